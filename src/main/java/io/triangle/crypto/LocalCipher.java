/*
 * Encrypts and decrypts short strings for local storage with password-based encryption. Each call
 * derives a PBEWithMD5AndDES key from the password and uses the device's Android ID as salt with
 * 20 iterations. encrypt turns UTF-8 bytes into Base64 text and decrypt reverses it, so a value
 * reads back only with the same password on a device reporting the same Android ID. No key or
 * cipher is cached; the only state is the password and the application used to look up the Android
 * ID.
 */
package io.triangle.crypto;

import android.app.Application;
import android.provider.Settings;
import android.util.Base64;

import io.triangle.CryptoException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password Based Encryption of local values: takes a password and the Android ID as salt to
 * generate an encryption key.
 */
public final class LocalCipher {

    /**
     * Used only to get a ContentResolver for the Android ID lookup.
     */
    private Application application;
    /**
     * Must be non-null, because toCharArray is called on it in every encrypt and decrypt.
     */
    private String password;

    public LocalCipher(Application application, String localPassword) {
        this.application = application;
        this.password = localPassword;
    }

    /**
     * Encrypt a String with the underlying password and the Android ID as the salt.
     *
     * @param input
     *            a clear text String to encrypt
     * @return a String encoded in Base64 no wrap mode, or null for null input
     * @throws CryptoException if any of the underlying cryptographic operations fails
     */
    public String encrypt(String input) {

        // Null maps to null, so optional fields can be stored and read back without a special
        // case.
        if (input == null) {
            return null;
        }
        try {
            // First convert the String to an utf-8 encoded byte array
            byte[] clearTextBytes = input.getBytes("utf-8");

            // Build the secret key
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance("PBEWithMD5AndDES");
            // PBEKeySpec takes only the password here; the salt and iteration count are supplied
            // through PBEParameterSpec at init.
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray());
            SecretKey key = keyFactory.generateSecret(keySpec);

            // Initialize the cipher with the actual password
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");

            // The salt is the UTF-8 bytes of Settings.Secure.ANDROID_ID and 20 is the iteration
            // count, and decrypt must pass the same pair.
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(
                    Settings.Secure.getString(
                            application.getContentResolver(),
                            Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20));

            byte[] encryptedBytes = pbeCipher.doFinal(clearTextBytes);
            // NO_WRAP keeps the result on one line with no trailing newline, which suits a single
            // preferences string.
            return new String(Base64.encode(encryptedBytes, Base64.NO_WRAP), "utf-8");

        } catch (NoSuchAlgorithmException e) {
            // Each checked failure is rethrown as CryptoException with the original as cause, so
            // callers need no checked handling.
            throw new CryptoException(
                    "The Encryption algorithm is not supported on your machine", e);
        } catch (NoSuchPaddingException e) {
            throw new CryptoException(
                    "The Encryption algorithm is not supported on your machine", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CryptoException(
                    "The Encryption algorithm is not supported on your machine", e);
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException("The Encoding is not supported on your machine", e);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException(
                    "Some block size is not supported on your machine", e);
        } catch (BadPaddingException e) {
            throw new CryptoException("Invalid padding", e);
        } catch (InvalidKeyException e) {
            throw new CryptoException("Invalid key", e);
        } catch (InvalidKeySpecException e) {
            throw new CryptoException("Invalid key spec", e);
        }
    }

    /**
     * Decrypt a String with the underlying password and the Android ID as the salt.
     *
     * @param input
     *            base64 encoded ciphered string
     * @return a clear text String or null
     */
    public String decrypt(String input) {

        // Null passes through, so a missing preferences entry decrypts to null rather than
        // failing.
        if (input == null) {
            return null;
        }

        // DEFAULT decoding accepts the NO_WRAP text that encrypt produces, but malformed Base64
        // throws IllegalArgumentException, which is not wrapped.
        try {
            // First decode the Base64 String to a byte array
            byte[] encryptedBytes = Base64.decode(input, Base64.DEFAULT);

            // Build the secret key
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance("PBEWithMD5AndDES");
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray());
            SecretKey key = keyFactory.generateSecret(keySpec);
            // Initialize the cipher with the actual password
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");

            pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(
                    Settings.Secure.getString(
                            application.getContentResolver(),
                            Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20));

            // Ciphertext made with a different password or Android ID usually fails the padding
            // check here and comes out as CryptoException.
            byte[] decryptedBytes = pbeCipher.doFinal(encryptedBytes);
            // The bytes are read as UTF-8, matching the encoding used by encrypt.
            return new String(decryptedBytes, "utf-8");

        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(
                    "The Encryption algorithm is not supported on your machine", e);
        } catch (NoSuchPaddingException e) {
            throw new CryptoException(
                    "The Encryption algorithm is not supported on your machine", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CryptoException(
                    "The Encryption algorithm is not supported on your machine", e);
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException("The Encoding is not supported on your machine", e);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException(
                    "Some block size is not supported on your machine", e);
        } catch (BadPaddingException e) {
            throw new CryptoException("Invalid padding", e);
        } catch (InvalidKeyException e) {
            throw new CryptoException("Invalid key", e);
        } catch (InvalidKeySpecException e) {
            throw new CryptoException("Invalid key spec", e);
        }
    }
}
