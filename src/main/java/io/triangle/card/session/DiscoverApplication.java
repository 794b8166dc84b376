/*
 * Hands the base CardApplication this application's seven-byte AID, the identifier it is selected
 * by on the card.
 */
package io.triangle.card.session;

public final class DiscoverApplication extends CardApplication {
    public DiscoverApplication() {
        super(new byte[]{(byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x52, (byte) 0x30, (byte) 0x10});
    }
}
