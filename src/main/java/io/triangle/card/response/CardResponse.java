/*
 * Splits a raw card answer into its data and the trailing two status bytes; subclasses read the
 * data through responseData.
 */
package io.triangle.card.response;

import java.util.Arrays;

/**
 * The card's answer to a command: its data and the two status bytes that end it.
 */
public abstract class CardResponse {
    protected final byte[] responseData;
    private final byte sw1;
    private final byte sw2;

    public CardResponse(byte[] data) {
        // The last two bytes are the status, so a bare status answer leaves responseData empty,
        // and an answer shorter than two bytes throws.
        responseData = Arrays.copyOf(data, data.length - 2);
        sw1 = data[data.length - 2];
        sw2 = data[data.length - 1];
    }

    public final byte getSw1() {
        return sw1;
    }

    public final byte getSw2() {
        return sw2;
    }
}
