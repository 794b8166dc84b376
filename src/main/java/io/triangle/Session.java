/*
 * Process-wide holder for the Credentials, the application and its id, created lazily by
 * getInstance. initialize must run first: it fetches credentials, checks that they belong to the
 * calling package, then keeps them in memory. It also writes an encrypted copy to private shared
 * preferences under the keys the Credentials preferences constructor reads back. getCredentials
 * and getApplicationId throw IllegalStateException until then.
 */
package io.triangle;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import io.triangle.crypto.LocalCipher;

/**
 * Session is a singleton object that holds the credentials and other information that needs to be pre-fetched before any API
 * call can be made.
 *
 * After Session has been initialized by passing in your app's credentials, you generally do not need to interact with it any further.
 */
public final class Session {
    private Application application;
    private String applicationId;
    private Credentials credentials;
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static Session instance;

    private Session() {

    }


    public static Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    /**
     * Fetches the credentials, checks that they belong to this application and stores them into shared preferences (encrypted).
     * @param applicationId The application id, also used as the password for the locally stored values
     * @param accessKeyId The access key id that signs the account request
     * @param secretKey The secret key that signs the account request
     * @param initializationContext The application that is invoking this API
     */
    public void initialize(String applicationId, String accessKeyId, String secretKey, Application initializationContext) {
        //fetch credentials

        Credentials fetched = Credentials.fetchCredentials(applicationId, accessKeyId,
                secretKey);

        // The check runs before any field is assigned, so a mismatch leaves the session as it was.
        if (!initializationContext.getPackageName().equals(fetched.platformName)) {
            throw new IllegalStateException("The API is being used in an application it was not intended for. Please" +
                    " make sure you are initializing the API with an account that has keys specific for this application");
        }

        this.application = initializationContext;
        this.applicationId = applicationId;
        this.credentials = fetched;

        // applicationId is the LocalCipher password, so getCredentials must rebuild the cipher
        // with the same id to read these values back.
        LocalCipher cipher = new LocalCipher(application, applicationId);
        SharedPreferences.Editor preferences = getPreferences().edit();

        // platformName is not written, so credentials reloaded from storage have it null.
        preferences.putString("ElementAcceptorId", cipher.encrypt(credentials.acceptorId))
                .putString("ElementAccountId", cipher.encrypt(credentials.accountId))
                .putString("ElementAccountToken", cipher.encrypt(credentials.accountToken))
                .putString("ElementApplicationId", cipher.encrypt(credentials.applicationId))
                .putString("Exponent", cipher.encrypt(credentials.exponent))
                .putString("D", cipher.encrypt(credentials.privateExponent))
                .putString("Modulus", cipher.encrypt(credentials.modulus));
        // commit writes synchronously, so the values are persisted by the time initialize returns.
        preferences.commit();
    }

    /**
     * Fetches the fully initialized credentials object. You should only call this once you have initialized
     * your Session object.
     * @return A complete Credentials object, access it's fields to get individual credentials.
     */
    public Credentials getCredentials() {
        this.ensureInitialized();

        // The reloaded object is accepted only if exponent is non-null, which the preferences
        // constructor allows only when all three key parts decrypted; otherwise null is returned.
        if (this.credentials == null) {
            // nothing held in memory, so load it from storage
            Credentials c = new Credentials(getPreferences(), new LocalCipher(application, applicationId));
            if (c.exponent != null) {
                credentials = c;
            }

        }
        return credentials;
    }

    /**
     * The application ID of this session
     * @return the application ID.
     */
    public String getApplicationId() {
        this.ensureInitialized();

        return this.applicationId;
    }

    /**
     * Returns whether or not Session has been initialized
     * @return whether or not Session has been initialized
     */
    public boolean isInitialized() {
        // application is assigned only after the package check in initialize passes.
        return application != null;

    }

    private SharedPreferences getPreferences() {
        // Needs application to be non-null, so callers go through ensureInitialized first.
        return application.getSharedPreferences("TriangleSharedPref", Context.MODE_PRIVATE);
    }

    private void ensureInitialized() {
        if (!this.isInitialized()) {
            throw new IllegalStateException("Session has not been initialized. Please ensure you call" +
                    " exchangeKeys first before attempting to interact with the Session object.");
        }
    }
}
