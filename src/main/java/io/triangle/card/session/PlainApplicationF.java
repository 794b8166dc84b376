package io.triangle.card.session;

public final class PlainApplicationF extends AbstractSession {
    public PlainApplicationF() {
        super(new byte[] {  });
    }
}
