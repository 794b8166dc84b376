/*
 * Hands the base CardApplication this application's seven-byte AID, the identifier it is selected
 * by.
 */
package io.triangle.card.session;

public final class VisaApplication extends CardApplication {
    public VisaApplication() {
        super(new byte[]{(byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x03, (byte) 0x10, (byte) 0x10});
    }
}
