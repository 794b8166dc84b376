package io.triangle.card.session;

public final class PlainApplicationD extends CardApplication {

    public PlainApplicationD() {
        super(new byte[]{(byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x04, (byte) 0x10, (byte) 0x10});
    }
}
