package io.triangle.card.session;

public final class PlainApplicationE extends CardApplication {

    public PlainApplicationE() {
        super(new byte[]{

        });
    }
}
