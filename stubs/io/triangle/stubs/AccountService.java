/*
 * Stand-in for the account service that Credentials.fetchCredentials asks for an account's credentials.
 * The real service can't be had here: this one runs on the JDK's HTTP server, on a free loopback port,
 * for the accounts its caller registers.
 * GET <base>/Credentials/<applicationId> answers the account's credentials as XML, with an RSA key pair generated
 * for it, once the request's x-triangle-authorization header ("accessKey:" and the base64 HMAC-SHA256 of the
 * signed lines, keyed with the account's secret) checks out; otherwise 403.
 */
package io.triangle.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AccountService {
    private static final String PATH = "/api/accounts";

    private static final class Account {
        String accessKey;
        String secret;
        String xml;
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final HttpServer server;

    public AccountService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The address to point triangle.accounts.url at. */
    public String getBaseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + PATH;
    }

    public void register(String accessKey, String secret, String applicationId, String platformName) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keyPair = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();

        Account account = new Account();
        account.accessKey = accessKey;
        account.secret = secret;
        account.xml = "<Credentials>"
                + element("ApplicationPlatformName", platformName)
                + element("ElementAccountId", UUID.randomUUID().toString())
                + element("ElementAccountToken", UUID.randomUUID().toString())
                + element("ElementApplicationId", applicationId)
                + element("ElementAcceptorId", UUID.randomUUID().toString())
                + element("Exponent", unsigned(publicKey.getPublicExponent()))
                + element("Modulus", unsigned(publicKey.getModulus()))
                + element("D", unsigned(privateKey.getPrivateExponent()))
                + "</Credentials>";
        accounts.put(applicationId, account);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String prefix = PATH + "/Credentials/";
        Account account = path.startsWith(prefix) ? accounts.get(path.substring(prefix.length())) : null;

        if (!"GET".equals(exchange.getRequestMethod()) || account == null || !isSigned(exchange, account)) {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
            return;
        }

        byte[] body = account.xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Checks the signature of the lines the client signs: method, resource, date, content type, content digest. */
    private static boolean isSigned(HttpExchange exchange, Account account) {
        Headers headers = exchange.getRequestHeaders();
        String uri = exchange.getRequestURI().getRawPath();
        List<String> lines = new ArrayList<String>();
        lines.add(exchange.getRequestMethod());
        lines.add(uri.substring(uri.lastIndexOf('/') + 1));
        lines.add(headers.getFirst("x-triangle-date"));
        for (String optional : new String[] { "Content-Type", "ContentMd5" }) {
            String value = headers.getFirst(optional);
            if (value != null && !value.trim().isEmpty()) {
                lines.add(value);
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(account.secret.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
            String expected = account.accessKey + ":" + Base64.getEncoder().encodeToString(
                    mac.doFinal(String.join("\r\n", lines).getBytes(StandardCharsets.UTF_8)));
            String given = headers.getFirst("x-triangle-authorization");
            return given != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static String unsigned(BigInteger number) {
        byte[] bytes = number.toByteArray();
        int start = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, start, bytes.length));
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }
}
