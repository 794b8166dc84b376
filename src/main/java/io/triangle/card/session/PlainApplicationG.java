package io.triangle.card.session;

public final class PlainApplicationG extends AbstractSession {
    public PlainApplicationG() {
        super(new byte[] {  });
    }
}
