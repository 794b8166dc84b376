package io.triangle.card.session;

public final class PlainApplicationC extends CardApplication {
    public PlainApplicationC() {
        super(new byte[]{(byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x03, (byte) 0x10, (byte) 0x10});
    }
}
