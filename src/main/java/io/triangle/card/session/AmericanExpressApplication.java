/*
 * Hands the base CardApplication this application's six-byte AID, the identifier the card
 * application is selected by.
 */
package io.triangle.card.session;

public final class AmericanExpressApplication extends CardApplication {

    public AmericanExpressApplication() {
        super(new byte[]{(byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x25, (byte) 0x01});
    }
}
