/*
 * Checked exception type whose message is passed unchanged to Exception.
 */
package io.triangle;

/**
 * Checked exception carrying an error message.
 */
public final class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
