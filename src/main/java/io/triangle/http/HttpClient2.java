/*
 * Sends one signed HTTP request. sendRequest builds a GET or POST from the given headers and
 * name/value data, has RequestSigner add date and authorization headers, then runs it with a new
 * DefaultHttpClient. The reply body lands in the public responseBody field, so callers read it
 * after sendRequest returns. A status of 300 or more, protocol errors and I/O errors all surface
 * as CryptoException.
 */
package io.triangle.http;

import io.triangle.CryptoException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public final class HttpClient2 {

    /**
     * Set only when a reply has an entity; otherwise it keeps whatever an earlier call left.
     */
    public String responseBody;

    public enum HttpMethod {
        GET,
        POST
    }

    public final void sendRequest(final String accessKeyId,
                                  final String secretKey,
                                  final HttpMethod httpMethod,
                                  final String url,
                                  final ArrayList headers,
                                  final ArrayList data) throws InvalidKeyException {
        HttpUriRequest uriRequest = null;
        RequestSigner requestSigner = new RequestSigner();
        switch (httpMethod) {
            case GET: {
                String queryString = "";

                // GET data becomes path segments, not a query string. Each pair adds
                // name/encodedValue, and segments are joined by slashes after a leading slash. For
                // example, pairs (a,"1") and (b,"x y") give "/a/1/b/x+y", since URLEncoder turns a
                // space into +. The length check skips the separator before the first pair.
                if (data != null) {
                    queryString += "/";
                    for (final NameValuePair pair : (ArrayList<NameValuePair>) data) {
                        final String join;
                        try {
                            join = pair.getName() + "/" + URLEncoder.encode(pair.getValue(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            throw new CryptoException("UTF-8 Encoding is not supported your machine", e);
                        }
                        if (queryString.length() > 1) {
                            queryString += "/" + join;
                        } else {
                            queryString += join;
                        }
                    }
                }

                // The last segment is what RequestSigner signs as the resource, because it takes
                // the text after the final slash; in the example above that is "x+y".
                HttpGet getRequest = new HttpGet(url + queryString);
                ArrayList<NameValuePair> httpHeaders;
                // A Content-Type header is added only when headers is non-null; with null headers
                // the request carries none, and the signer leaves that line out.
                if (headers != null) {
                    httpHeaders = addContentType(headers, "text/xml");
                    for (final NameValuePair pair : httpHeaders) {
                        getRequest.addHeader(pair.getName(), pair.getValue());
                    }
                }

                // GET passes null params and content, so only method, resource, date and any
                // Content-Type are signed.
                requestSigner.sign(
                        accessKeyId, secretKey, createDateTimestamp(), getRequest, null, null);

                uriRequest = getRequest;
                break;
            }
            case POST: {
                HttpPost postRequest = new HttpPost(url);
                ArrayList<NameValuePair> httpHeaders;
                if (headers != null) {
                    // Form data gets the form-urlencoded type matching the UrlEncodedFormEntity
                    // below; without data it falls back to text/xml.
                    httpHeaders = addContentType(headers, data != null ? "application/x-www-form-urlencoded; charset=UTF-8" : "text/xml");
                    for (final NameValuePair pair : httpHeaders) {
                        postRequest.addHeader(pair.getName(), pair.getValue());
                    }
                }

                if (data != null) {
                    try {
                        postRequest.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        throw new CryptoException("UTF-8 Encoding is not supported your machine", e);
                    }
                }

                // POST signs the data pairs as name=value lines. Content is null, so this class
                // never produces a ContentMd5 header.
                requestSigner.sign(
                        accessKeyId, secretKey, createDateTimestamp(), postRequest, data, null);

                uriRequest = postRequest;
                break;
            }
        }
        execute(uriRequest);
    }

    /**
     * Copies the list so the caller's headers stay unaltered, then appends Content-Type last.
     */
    private static ArrayList addContentType(ArrayList inputList, String contentType) {
        ArrayList outputList = new ArrayList(inputList);
        outputList.add(new BasicNameValuePair("Content-Type", contentType));
        return outputList;
    }

    private void execute(final HttpUriRequest request) {
        final HttpClient client = new DefaultHttpClient();
        try {
            final HttpResponse response = client.execute(request);

            final int statusCode = response.getStatusLine().getStatusCode();
            final String reasonPhrase = response.getStatusLine().getReasonPhrase();
            // Redirects and errors both throw, with code and reason phrase in the message, before
            // any body is read.
            if (statusCode >= 300) {
                throw new CryptoException("The server answered " + statusCode + " " + reasonPhrase, null);
            }

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                final InputStream instream = entity.getContent();
                responseBody = readStream(instream);
                instream.close();
            }
        } catch (final ClientProtocolException e) {
            // Caught before IOException, of which it is a subclass, so protocol errors get their
            // own message.
            throw new CryptoException("Unsupported http protocol", e);
        } catch (final IOException e) {
            throw new CryptoException("IO exception", e);
        }
    }

    /**
     * Reads with the platform default charset and appends \n to each line read, so CRLF line ends
     * become LF.
     */
    private static String readStream(final InputStream stream) {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        final StringBuilder builder = new StringBuilder();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
            stream.close();
        } catch (IOException e) {
            throw new CryptoException("IO exception", e);
        }

        return builder.toString();
    }

    /**
     * Formats the current time in GMT with a US locale so day and month names are English; this
     * string goes into the date header and into the signed text.
     */
    private static String createDateTimestamp() {

        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);

    }
}
