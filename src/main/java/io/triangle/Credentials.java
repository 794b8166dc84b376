/*
 * Holds one account's identifiers and RSA key parts as strings, loaded either from an XML response
 * or from encrypted shared preferences. fetchCredentials sends a signed GET and hands the response
 * body to the XML constructor, while the preferences constructor decrypts each stored value with
 * the LocalCipher it is given. The int and byte helpers convert between an int and its shortest
 * little-endian bytes and touch no fields.
 */
package io.triangle;

import android.content.SharedPreferences;

import io.triangle.crypto.LocalCipher;
import io.triangle.http.HttpClient2;

import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidKeyException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Credentials {
    /**
     * platformName is filled only by the XML constructor, and Session compares it with the app's
     * package name.
     */
    public String platformName;
    public String accountId;
    public String accountToken;
    public String applicationId;
    public String acceptorId;
    public String exponent;
    public String privateExponent;
    public String modulus;

    /**
     * A missing key reads as null and decrypt passes null through, so an absent entry becomes a
     * null field, while a stored value that fails to decrypt throws CryptoException instead.
     */
    public Credentials(SharedPreferences prefs, LocalCipher cipher) {
        acceptorId = cipher.decrypt(prefs.getString("ElementAcceptorId",null));

        accountId = cipher.decrypt(prefs.getString("ElementAccountId", null));
        accountToken = cipher.decrypt(prefs.getString("ElementAccountToken",null));
        applicationId = cipher.decrypt(prefs.getString("ElementApplicationId",null));
        exponent = cipher.decrypt(prefs.getString("Exponent", null));
        privateExponent = cipher.decrypt(prefs.getString("D",null));
        modulus = cipher.decrypt(prefs.getString("Modulus",null));

        if (exponent == null || privateExponent == null || modulus == null) {
            // incomplete key material in storage, clear it so the caller can tell
            modulus = null;
            exponent = null;
            privateExponent = null;
        }
    }

    /**
     * Blank or whitespace-only input is rejected before parsing, and tags absent from the XML
     * leave their fields null.
     */
    public Credentials(String xml) {
        if(xml==null ||xml.trim().equals("")){
            throw new IllegalArgumentException("Can't parse null or null string");
        }
        final String EXPONENT = "Exponent";
        final String MODULUS = "Modulus";
        final String D = "D";
        final String APPLICATION_PLATFORM_NAME = "ApplicationPlatformName";


        final String ELEMENT_ACCOUNT_ID = "ElementAccountId";
        final String ELEMENT_ACCOUNT_TOKEN = "ElementAccountToken";
        final String ELEMENT_APPLICATION_ID = "ElementApplicationId";
        final String ELEMENT_ACCEPTOR_ID = "ElementAcceptorId";

        try {
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
            // With namespace processing off, getName returns the raw tag name with any prefix, so
            // prefixed tags match none of the names below.
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(new StringReader(xml));
            // Only start tags are inspected; nextText consumes the element's text up to its end
            // tag, and a repeated tag overwrites the earlier value.
            for (int eventType = xmlPullParser.getEventType(); eventType != xmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                if (eventType == xmlPullParser.START_TAG) {

                    if (EXPONENT.equals(xmlPullParser.getName())) {
                        exponent = xmlPullParser.nextText();
                    } else if (MODULUS.equals(xmlPullParser.getName())) {
                        modulus = xmlPullParser.nextText();
                    } else if (D.equals(xmlPullParser.getName())) {
                        privateExponent = xmlPullParser.nextText();
                    } else if (APPLICATION_PLATFORM_NAME.equals(xmlPullParser.getName())) {
                        platformName = xmlPullParser.nextText();
                    } else if (ELEMENT_ACCOUNT_ID.equals(xmlPullParser.getName())) {
                        accountId = xmlPullParser.nextText();
                    } else if (ELEMENT_ACCOUNT_TOKEN.equals(xmlPullParser.getName())) {
                        accountToken = xmlPullParser.nextText();
                    } else if (ELEMENT_APPLICATION_ID.equals(xmlPullParser.getName())) {
                        applicationId = xmlPullParser.nextText();
                    } else if (ELEMENT_ACCEPTOR_ID.equals(xmlPullParser.getName())) {
                        acceptorId = xmlPullParser.nextText();
                    }
                }
            }
        } catch (XmlPullParserException e) {
            throw new CryptoException("Xml parser exception", e);
        } catch (IOException e) {
            throw new CryptoException("IO Exception", e);
        }
    }

    /**
     * Byte i is shifted by 8*i, so {0x01,0x02} gives 1 + 512 = 513 and an empty array gives 0;
     * Java masks the shift to five bits, so a fifth byte lands at shift 0 again.
     */
    public static int bytesToInt(byte[] bytes) {
        int r = 0;
        for (int i = 0; i < bytes.length; i++) {
            r += (bytes[i] & 0xFF) << 8 * i;
        }
        return r;
    }

    /**
     * Little-endian bytes of the given int, without its high zero bytes.
     */
    public static byte[] intToBytes(int i) {
        byte[] big = new byte[4];
        big[0] = (byte) i;
        big[1] = (byte) (i >> 8);
        big[2] = (byte) (i >> 16);
        big[3] = (byte) (i >>> 24);

        // Counts zero bytes from the high end, and the j >= 0 test stops at index 0 when i is 0,
        // which then yields an empty array.
        int numZeros = 0;
        for (int j = 3; j >= 0 && big[j] == 0; j--) {
            ++numZeros;
        }

        // For 513, big is {0x01,0x02,0,0} with two zeros, so {0x01,0x02} is returned; a negative
        // int has a nonzero top byte and keeps all four.
        if (numZeros == 0) {
            return big;
        } else {
            byte[] small = new byte[4 - numZeros];
            for (int j = 0; j < 4 - numZeros; j++) {
                small[j] = big[j];
            }
            return small;
        }
    }

    /**
     * Throws IllegalArgumentException through the XML constructor if the response body is null or
     * blank, and CryptoException if sendRequest reports an invalid key or the XML is malformed.
     */
    public static Credentials fetchCredentials(String applicationId, String accessKeyId, String secretKey) {
        HttpClient2 client = new HttpClient2();

        try {
            ArrayList<BasicNameValuePair> urlParams = new ArrayList<BasicNameValuePair>();
            // applicationId travels as the Credentials query parameter, and the endpoint can be
            // overridden with the triangle.accounts.url system property.
            urlParams.add(new BasicNameValuePair("Credentials", applicationId));

            client.sendRequest(accessKeyId, secretKey, HttpClient2.HttpMethod.GET, System.getProperty("triangle.accounts.url", "http://accounts.service.example/api/accounts"), new ArrayList<>(), urlParams);

        } catch (InvalidKeyException e) {
            throw new CryptoException("Invalid key", e);
        }
        return new Credentials(client.responseBody);
    }
}
