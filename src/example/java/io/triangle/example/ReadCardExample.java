/*
 * Runs the library end to end inside Robolectric. It registers an account with the stub
 * AccountService, points the session at that service through the triangle.accounts.url system
 * property, initializes the Session singleton, and prints the credentials it got back along with
 * an RsaCipher encryption built from them. It then loads a ShadowIsoDep with canned card answers
 * and lets ApplicationSelector choose an application. That fills an AppFileInfo whose label,
 * preferred name and record tags are printed. The property must be set before initialize, and the
 * service is stopped in finally so it is shut down even when initialization throws.
 */
package io.triangle.example;

import android.app.Application;
import android.nfc.tech.IsoDep;
import android.provider.Settings;

import io.triangle.Credentials;
import io.triangle.Session;
import io.triangle.card.AppFileInfo;
import io.triangle.card.ApplicationSelector;
import io.triangle.crypto.RsaCipher;
import io.triangle.stubs.AccountService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * What an app does with the library: initialize the session with its account, then read a payment card.
 * Robolectric is the Android host, its ShadowIsoDep the card, and stubs/ the account service.
 * Run with: mvn -q test -Dtest=ReadCardExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the host a fixed ANDROID_ID before initialize runs, so every run sees the same
        // device identifier.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b");
        AccountService service = new AccountService();
        try {
            service.register("example-access-key", "example-secret", "example-app", app.getPackageName());
            // The base URL is only known once the stub exists, so the property is set after its
            // construction and before Session.initialize.
            System.setProperty("triangle.accounts.url", service.getBaseUrl());

            Session.getInstance().initialize("example-app", "example-access-key", "example-secret", app);
            Credentials credentials = Session.getInstance().getCredentials();
            System.out.println("application id: " + credentials.applicationId);
            System.out.println("account id:     " + credentials.accountId);
            System.out.println("acceptor id:    " + credentials.acceptorId);
            System.out.println("encrypted text: " + new RsaCipher(credentials.exponent, credentials.modulus,
                    credentials.privateExponent).encrypt("hello card"));
        } finally {
            service.stop();
        }

        // a card with two applications in its contactless directory and one record in SFI 1
        IsoDep isoDep = ShadowIsoDep.newInstance();
        ShadowIsoDep card = Shadow.extract(isoDep);
        // Each transceive call takes the next queued array in order: the directory answer, the
        // application's FCI, then one record. Each array ends in the two status bytes that
        // CardResponse splits off.
        card.setTransceiveResponseQueue(new LinkedList<byte[]>(Arrays.asList(
                hex("6F31840E325041592E5359532E4444463031A51FBF0C1C"
                        + "610C4F07A0000000031010870102" + "610C4F07A0000000041010870101" + "9000"),
                hex("6F2A8407A0000000041010A51F500A4D415354455243415244" + "9F12104465626974204D617374657263617264" + "9000"),
                hex("701F5A0854133300890104345F24032712315F200C444F452F4A414E452E4D5253" + "9000"))));
        // Once the queue is empty, every further command gets this answer, so record reading ends
        // after the single record.
        card.setTransceiveResponse(hex("6A83"));

        AppFileInfo afi = new AppFileInfo();
        boolean selected = ApplicationSelector.getInstance().selectApplication(isoDep, afi);
        System.out.println("selected:       " + selected);
        System.out.println("label:          " + afi.getLabel());
        System.out.println("preferred name: " + afi.getValue());
        System.out.println("card number:    " + toHex(afi.getTagValue(hex("5A"))));
        System.out.println("expiry date:    " + toHex(afi.getTagValue(hex("5F24"))));
        System.out.println("cardholder:     " + new String(afi.getTagValue(hex("5F20")), StandardCharsets.ISO_8859_1));
    }

    /**
     * Turns each pair of hex digits into one byte, so "5F24" becomes {0x5F, 0x24}. An odd trailing
     * digit is dropped by the integer division.
     */
    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * %02X keeps leading zeros, so the byte 0x05 prints as "05" rather than "5".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
