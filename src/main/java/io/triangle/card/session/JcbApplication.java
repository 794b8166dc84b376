/*
 * Hands the base CardApplication this application's seven-byte AID, the identifier it is selected
 * by.
 */
package io.triangle.card.session;

public final class JcbApplication extends CardApplication {
    public JcbApplication() {
        super(new byte[]{(byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x65, (byte) 0x10, (byte) 0x10});
    }
}
