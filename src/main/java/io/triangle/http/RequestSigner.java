/*
 * Signs a request in place. sign adds a date header and, for a non-blank body, a Base64 MD5
 * header. It then collects the method, resource, date, Content-Type, MD5 and parameter lines,
 * joins them with CRLF, and adds an HMAC-SHA256 authorization header of the form
 * accessKeyId:Base64(signature). Headers that must be signed, such as Content-Type, have to be on
 * the request before sign is called.
 */
package io.triangle.http;

import android.util.Base64;

import io.triangle.ApiException;
import io.triangle.CryptoException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;

public final class RequestSigner {

    /**
     * Lombok's SneakyThrows lets checked exceptions escape without a throws clause.
     */
    @SneakyThrows
    final void sign(
            String accessKeyId,
            String secretAccessKey,
            String dateTimestamp,
            HttpRequest request,
            List queryParams,
            String content) {
        // Must come first, because createSignableString reads this header back and calls getValue
        // on it.
        request.addHeader("x-triangle-date", dateTimestamp);

        try {
            MessageDigest m = MessageDigest.getInstance("MD5");

            // only a non-empty body gets a digest header
            if (content != null && !"".equals(content.trim())) {
                byte[] mdbytes = m.digest(content.getBytes());
                String base64 = Base64.encodeToString(mdbytes, Base64.NO_WRAP);
                request.addHeader("ContentMd5", base64);
            }

        } catch (final NoSuchAlgorithmException e) {
            throw new CryptoException("The Encryption algorithm is not supported on your machine", e);
        }

        final List<String> stringToSign = createSignableString(request, queryParams);
        final byte[] signatureAsBytes;
        try {
            // The secret's ASCII bytes form the HMAC key, and the signed text is encoded as UTF-8;
            // Base64 NO_WRAP keeps the header value on one line.
            final byte[] secretAccessKeyAsBytes = secretAccessKey.getBytes("ASCII");
            Mac mac = Mac.getInstance("hmacSHA256");
            mac.init(new SecretKeySpec(secretAccessKeyAsBytes, "hmacSHA256"));
            signatureAsBytes = mac.doFinal(buildStringToSign(stringToSign).getBytes("UTF8"));
        } catch (final NoSuchAlgorithmException e) {
            throw new CryptoException("The Encryption algorithm is not supported on your machine", e);
        } catch (final UnsupportedEncodingException e) {
            throw new CryptoException("The Encoding is not supported on your machine", e);
        } catch (final InvalidKeyException e) {
            // A rejected key becomes ApiException, while the other failures here become
            // CryptoException.
            throw new ApiException("Invalid key");
        }

        request.addHeader(
                "x-triangle-authorization",
                accessKeyId + ":" + Base64.encodeToString(signatureAsBytes, Base64.NO_WRAP)
        );
    }

    private static List<String> createSignableString(HttpRequest request, List queryParams) {
        List<String> signableString = new ArrayList<>();

        //getAction if httpRequest instanceof HttpRequestBase
        if (request instanceof HttpRequestBase) {
            // Only HttpRequestBase subclasses such as HttpGet or HttpPost add a method line; other
            // HttpRequest types start with the resource.
            signableString.add(((HttpRequestBase) request).getMethod());
        }

        //getResource
        final String allResources = request.getRequestLine().getUri();
        // Only the text after the last slash is signed, e.g. "/x/authorize" gives "authorize"; a
        // URI ending in a slash gives an empty line.
        final String resource = allResources.substring(allResources.lastIndexOf("/") + 1);
        signableString.add(resource);

        //getDate
        final Header date = request.getFirstHeader("x-triangle-date");
        signableString.add(date.getValue());

        //Content-Type
        final Header contentTypeOrNull = request.getFirstHeader("Content-Type");
        if (contentTypeOrNull != null) {
            signableString.add(contentTypeOrNull.getValue());
        }

        final Header contentMD5 = request.getFirstHeader("ContentMd5");
        if (contentMD5 != null
            && contentMD5.getValue() != null
            && !"".equals(contentMD5.getValue().trim())) {
            signableString.add(contentMD5.getValue());
        }

        // query parameters are signed as name=value lines
        if (queryParams != null && queryParams.size() > 0) {
            for (int i = 0; i < queryParams.size(); i++) {
                final NameValuePair pair = (NameValuePair) queryParams.get(i);
                signableString.add(pair.getName() + "=" + pair.getValue());
            }
        }
        return signableString;
    }

    /**
     * Joins entries with CRLF and no trailing separator: ["POST","authorize","k=v"] gives
     * "POST\r\nauthorize\r\nk=v", and an empty list gives an empty string.
     */
    private static String buildStringToSign(final List<String> signableStringList) {
        String signReq = "";
        String seq = "";
        for (final String entry : signableStringList) {
            signReq += seq + entry;
            seq = "\r\n";
        }
        return signReq;
    }
}
