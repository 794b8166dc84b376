package io.triangle.card.session;

public final class PlainApplicationC extends CardApplication {
    public PlainApplicationC() {
        super(new byte[]{});
    }
}
