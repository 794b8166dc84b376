package io.triangle.card.session;

public final class PlainApplicationD extends CardApplication {

    public PlainApplicationD() {
        super(new byte[]{
                
        });
    }
}
