/*
 * Hands the base CardApplication this application's seven-byte AID, the identifier it is selected
 * by on the card.
 */
package io.triangle.card.session;

public final class MastercardApplication extends CardApplication {

    public MastercardApplication() {
        super(new byte[]{(byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x04, (byte) 0x10, (byte) 0x10});
    }
}
