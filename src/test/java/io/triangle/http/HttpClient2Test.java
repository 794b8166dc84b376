/*
 * Tests HttpClient2 and RequestSigner against an in-process JDK HttpServer on a free loopback
 * port. The /form handler keeps the last request's headers in received and echoes the request body
 * prefixed by "got ". It answers 403 when the path ends in denied and 200 otherwise. The tests
 * check the signature and content-type headers, the encoded form, the kept answer and that an
 * error status throws CryptoException.
 */
package io.triangle.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import io.triangle.CryptoException;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClient2Test {
    private HttpServer server;
    private Headers received;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back through getAddress, so
        // parallel runs do not collide.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/form", exchange -> {
            received = exchange.getRequestHeaders();
            byte[] body = ("got " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // getPath excludes the query string, so only the path itself can trigger the 403
            // answer.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("denied") ? 403 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/form";
    }

    @Test
    public void postSendsSignedFormAndKeepsAnswer() throws Exception {
        ArrayList<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
        form.add(new BasicNameValuePair("name", "Jane Doe"));
        form.add(new BasicNameValuePair("amount", "10"));
        ArrayList<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
        HttpClient2 client = new HttpClient2();

        client.sendRequest("key", "secret", HttpClient2.HttpMethod.POST, url(), headers, form);

        // A space is encoded as + in the form body, and responseBody gains a trailing newline
        // after the echoed text.
        assertEquals("got name=Jane+Doe&amount=10\n", client.responseBody);
        // The authorization header starts with the access key and a colon. The caller's header
        // list stays empty, so the client adds its own headers to the request, not to that list.
        assertTrue(received.getFirst("x-triangle-authorization").startsWith("key:"));
        assertTrue(received.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertTrue(headers.isEmpty());
    }

    @Test
    public void getCarriesDateAndErrorStatusFails() throws Exception {
        HttpClient2 client = new HttpClient2();
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("Credentials", "app"));

        client.sendRequest("key", "secret", HttpClient2.HttpMethod.GET, url(), new ArrayList<>(), params);
        // Every request must carry a non-blank x-triangle-date header.
        assertFalse(received.getFirst("x-triangle-date").trim().isEmpty());

        // The handler answers 403 only when the path ends in denied, so this case depends on the
        // GET placing the Credentials value at the end of the URL path.
        params.set(0, new BasicNameValuePair("Credentials", "denied"));
        try {
            client.sendRequest("key", "secret", HttpClient2.HttpMethod.GET, url(), new ArrayList<>(), params);
            fail("an error status was taken as an answer");
        } catch (CryptoException expected) {
        }

        HttpPost post = new HttpPost(url());
        // sign is called directly on a bare HttpPost with a null argument. The ContentMd5 header
        // it sets must fit on a single line.
        new RequestSigner().sign("key", "secret", "date", post, null, "body");
        assertFalse(post.getFirstHeader("ContentMd5").getValue().contains("\n"));
    }
}
