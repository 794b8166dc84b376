/*
 * Wraps a READ RECORD reply; it parses with no tag definitions and counts only status 90 00 as
 * success.
 */
package io.triangle.card.response;

import io.triangle.card.TagDefinition;

public final class RecordResponse extends RecordParser {

    public RecordResponse(byte[] data) {
        super(data);
    }

    @Override
    protected final TagDefinition[] getTagDefinitions() {
        return null;
    }

    public final boolean isSuccess() {
        return getSw1() == (byte) 0x90 && getSw2() == 0;
    }
}
