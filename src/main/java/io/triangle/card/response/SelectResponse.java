/*
 * Wraps the reply to an application SELECT: it parses the data with a fixed list of known tags and
 * exposes the status check plus the label, preferred name and SFI values.
 */
package io.triangle.card.response;

import io.triangle.card.TagDefinition;
import io.triangle.card.TagParser;

/**
 * The response from selecting an application (file on the card)
 */
public final class SelectResponse extends RecordParser {

    public SelectResponse(byte[] data) {
        super(data);
    }

    @Override
    protected final TagDefinition[] getTagDefinitions() {
        // Builds a fresh array on each call, but ensureParsed only calls it while nothing is
        // cached. One-byte tags use lookup; two-byte tags use lookupTwoByte with the first and
        // second byte.
        return new TagDefinition[]{
                TagParser.getInstance().lookup((byte) 0x6F) /*FCI Template*/,
                TagParser.getInstance().lookup((byte) 0x84) /*DedicatedFileName*/,
                TagParser.getInstance().lookup((byte) 0xA5) /*FCIProprietaryTemplate*/,
                TagParser.getInstance().lookup((byte) 0x50) /*application label*/,
                TagParser.getInstance().lookup((byte) 0x87) /*application priority indicator ?*/,
                TagParser.getInstance().lookupTwoByte((byte) 0x9F, (byte) 0x38) /*PDOL*/,
                TagParser.getInstance().lookupTwoByte((byte) 0x5F, (byte) 0x2D) /*language preference*/,
                TagParser.getInstance().lookupTwoByte((byte) 0x9F, (byte) 0x11) /*issuer code table index*/,
                TagParser.getInstance().lookupTwoByte((byte) 0x9F, (byte) 0x12) /*application preferred name*/,
                TagParser.getInstance().lookupTwoByte((byte) 0xBF, (byte) 0x0C) /*FCI Issuer Discretionary data*/,
                TagParser.getInstance().lookupTwoByte((byte) 0x9F, (byte) 0x4D) /*Log Entry*/,
                TagParser.getInstance().lookup((byte) 0x88) /*SFI*/,
                TagParser.getInstance().lookup((byte) 0x61) /*application template*/
        };
    }

    public final boolean isSuccess() {
        return getSw1() == (byte) 0x90 && getSw2() == 0;
    }

    public final byte[] getLabel() {
        return getSingleTagValue((byte) 0x50);
    }

    public final byte[] getPreferredName() {
        // The preferred name has a two-byte tag, so it goes through getTagValue with the full name
        // instead of getSingleTagValue.
        return getTagValue(new byte[]{
                (byte) 0x9F,
                (byte) 0x12
        });
    }

    /**
     * Returns a boxed Byte so that null can mean the tag is missing or empty; otherwise only the
     * first byte is returned, e.g. value {0x02, 0x07} gives 0x02.
     */
    public final Byte getSfi() {
        byte[] tagValue = getSingleTagValue((byte) 0x88);
        if (tagValue != null && tagValue.length > 0) {
            return tagValue[0];
        }
        return null;
    }
}
