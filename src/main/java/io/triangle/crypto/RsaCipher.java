/*
 * Encrypts strings under an RSA public key built from Base64 modulus and exponent strings, such as
 * the Credentials fields. The constructor decodes the key once and keeps it, and each encrypt call
 * creates a fresh PKCS#1 v1.5 cipher and returns Base64 text.
 */
package io.triangle.crypto;

import android.util.Base64;

import io.triangle.CryptoException;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class RsaCipher {
    private PublicKey publicKey;

    /**
     * The parameter order is exponent, modulus, privateExponent, and all three are decoded as
     * NO_WRAP Base64; because generatePrivate runs here, any InvalidKeySpecException it raises
     * fails construction even though the key is discarded.
     */
    public RsaCipher(String exponent,String modulus, String privateExponent ) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // Signum 1 reads the bytes as unsigned, so a leading 0x80 byte counts as 128 rather
            // than making the value negative.
            publicKey =
                    keyFactory
                            .generatePublic(new RSAPublicKeySpec(new BigInteger(1, Base64.decode(modulus,
                                    Base64.NO_WRAP)), new BigInteger(1, Base64.decode(exponent,
                                    Base64.NO_WRAP))));
            // the private key is only generated, not kept
            keyFactory.generatePrivate(new RSAPrivateKeySpec(new BigInteger(1, Base64
                            .decode(modulus, Base64.NO_WRAP)), new BigInteger(1, Base64.decode(privateExponent,
                            Base64.NO_WRAP))));

        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(
                    "The Encryption algorithm is not supported on your machine", e);
        } catch (InvalidKeySpecException e) {
            throw new CryptoException("Invalid key spec", e);
        }

    }

    /**
     *  Use the specific modulus and exponent to encrypt a String
     * @param input the clear text to encrypt
     * @return base64 encoded ciphered string
     */
    public String encrypt(String input) {
        try {
            // Input must be non-null; PKCS#1 v1.5 padding takes at least 11 bytes, so the UTF-8
            // input can be at most the modulus length minus 11, e.g. 245 bytes for a 2048-bit key.
            byte[] clearTextBytes = input.getBytes("UTF-8");

            // A new Cipher per call means encrypt keeps no cipher state between calls.
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.ENCRYPT_MODE,publicKey);

            byte[] encryptedBytes = rsaCipher.doFinal(clearTextBytes);

            return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(
                    "The Encryption algorithm is not supported on your machine", e);
        } catch (NoSuchPaddingException e) {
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
        }
    }
}
