package io.triangle.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClient2Test {

    @Test
    public void postSendsFormAndKeepsAnswer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/form", exchange -> {
            byte[] body = ("got " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            ArrayList<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
            form.add(new BasicNameValuePair("name", "Jane Doe"));
            form.add(new BasicNameValuePair("amount", "10"));
            HttpClient2 client = new HttpClient2();

            client.sendRequest("key", "secret", HttpClient2.HttpMethod.POST,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/form", null, form);

            assertEquals("got name=Jane+Doe&amount=10\n", client.responseBody);
        } finally {
            server.stop(0);
        }
    }
}
