/*
 * Tests Session and Credentials against the stub AccountService inside Robolectric. setUp fixes
 * ANDROID_ID, points triangle.accounts.url at a fresh service and clears the Session singleton by
 * reflection, so every test starts uninitialized. tearDown stops the service and removes the
 * property. The tests cover initialization with encrypted storage in shared preferences, refusal
 * of a wrong secret or a foreign package, RSA encryption with the fetched key (checked by a JCE
 * decryption), and the parsing and byte conversion rules of Credentials.
 */
package io.triangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import io.triangle.crypto.LocalCipher;
import io.triangle.crypto.RsaCipher;
import io.triangle.stubs.AccountService;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private static final String APP_ID = "app-42";
    private static final String ACCESS_KEY = "access-key";
    private static final String SECRET = "secret";

    private Application app;
    private AccountService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before any test initializes, so every test and the LocalCipher built from the app
        // see the same ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        service = new AccountService();
        System.setProperty("triangle.accounts.url", service.getBaseUrl());
        // a new app process: the session singleton starts empty
        Field instance = Session.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        service.stop();
        System.clearProperty("triangle.accounts.url");
    }

    @Test
    public void initializeFetchesChecksAndKeepsEncryptedCredentials() throws Exception {
        service.register(ACCESS_KEY, SECRET, APP_ID, app.getPackageName());

        Session session = Session.getInstance();
        session.initialize(APP_ID, ACCESS_KEY, SECRET, app);

        assertTrue(session.isInitialized());
        assertEquals(APP_ID, session.getApplicationId());
        Credentials credentials = session.getCredentials();
        assertEquals(APP_ID, credentials.applicationId);
        assertEquals(app.getPackageName(), credentials.platformName);
        assertNotNull(credentials.accountId);
        assertNotNull(credentials.modulus);

        SharedPreferences prefs = app.getSharedPreferences("TriangleSharedPref", Context.MODE_PRIVATE);
        // The stored account id must differ from the plain one, showing the preference holds an
        // encrypted value. Reading it back through a LocalCipher for the same app and application
        // id must restore every field.
        assertNotEquals(credentials.accountId, prefs.getString("ElementAccountId", null));
        Credentials stored = new Credentials(prefs, new LocalCipher(app, APP_ID));
        assertEquals(credentials.accountId, stored.accountId);
        assertEquals(credentials.accountToken, stored.accountToken);
        assertEquals(credentials.acceptorId, stored.acceptorId);
        assertEquals(credentials.modulus, stored.modulus);
        assertEquals(credentials.privateExponent, stored.privateExponent);
    }

    @Test
    public void initializeRefusesWrongSecretAndOtherApps() throws Exception {
        // Before any initialize, getCredentials must throw IllegalStateException rather than
        // return something.
        try {
            Session.getInstance().getCredentials();
            fail("credentials before initialize");
        } catch (IllegalStateException expected) {
        }

        service.register(ACCESS_KEY, SECRET, APP_ID, app.getPackageName());
        try {
            // A wrong secret may fail with any RuntimeException, but the session must stay
            // uninitialized afterwards.
            Session.getInstance().initialize(APP_ID, ACCESS_KEY, "wrong", app);
            fail("a wrong secret was accepted");
        } catch (RuntimeException expected) {
        }
        assertFalse(Session.getInstance().isInitialized());

        // Re-registers the key under another application id and package name. Initializing from
        // this app must then throw IllegalStateException and leave the session uninitialized.
        service.register(ACCESS_KEY, SECRET, "other-app", "com.example.other");
        try {
            Session.getInstance().initialize("other-app", ACCESS_KEY, SECRET, app);
            fail("an account for another app was accepted");
        } catch (IllegalStateException expected) {
        }
        assertFalse(Session.getInstance().isInitialized());
    }

    @Test
    public void rsaCipherEncryptsWithTheFetchedKey() throws Exception {
        service.register(ACCESS_KEY, SECRET, APP_ID, app.getPackageName());
        // fetchCredentials is called directly, without a Session, so only the running stub and the
        // system property are needed.
        Credentials credentials = Credentials.fetchCredentials(APP_ID, ACCESS_KEY, SECRET);

        String encrypted = new RsaCipher(credentials.exponent, credentials.modulus, credentials.privateExponent).encrypt("4111 1111");

        // Decrypts with the fetched modulus and private exponent under PKCS#1 padding. Getting the
        // plaintext back proves that encrypt used the matching public key and produced Base64
        // without line breaks.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(
                unsigned(credentials.modulus), unsigned(credentials.privateExponent))));
        assertEquals("4111 1111", new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8"));
    }

    @Test
    public void credentialsRules() {
        try {
            // An empty XML string must be refused with IllegalArgumentException.
            new Credentials("");
            fail("empty xml parsed");
        } catch (IllegalArgumentException expected) {
        }

        LocalCipher cipher = new LocalCipher(app, APP_ID);
        SharedPreferences prefs = app.getSharedPreferences("partial", Context.MODE_PRIVATE);
        // Only the account id, exponent and modulus are stored. The expected nulls show that a
        // missing private exponent leaves all three key fields null, not just the missing one.
        prefs.edit().putString("ElementAccountId", cipher.encrypt("account"))
                .putString("Exponent", cipher.encrypt("AQAB")).putString("Modulus", cipher.encrypt("AQID")).commit();
        Credentials partial = new Credentials(prefs, cipher);
        assertEquals("account", partial.accountId);
        assertNull(partial.exponent);
        assertNull(partial.modulus);
        assertNull(partial.privateExponent);

        // 0x00010200 has a zero high byte, which intToBytes drops, leaving three bytes; bytesToInt
        // still turns them back into the same value.
        byte[] shortened = Credentials.intToBytes(0x00010200);
        assertEquals(3, shortened.length);
        assertEquals(0x00010200, Credentials.bytesToInt(shortened));
    }

    /**
     * The sign argument 1 reads the Base64 bytes as a positive number, so a key whose first byte
     * has its top bit set is not taken as negative.
     */
    private static BigInteger unsigned(String base64) {
        return new BigInteger(1, Base64.decode(base64, Base64.NO_WRAP));
    }
}
