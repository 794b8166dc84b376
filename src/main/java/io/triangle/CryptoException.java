/*
 * Lets checked failures propagate unchecked, keeping the original exception as the cause.
 */
package io.triangle;

/**
 * Unchecked exception that wraps checked cryptographic, encoding and parsing exceptions.
 */
public final class CryptoException extends RuntimeException {
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
