/*
 * Parses a card response's data into tags lazily: the first call to any accessor runs TagParser
 * with the subclass's tag definitions and caches the result, and later calls read the cache.
 * Single-value lookups return the first entry for a tag, or null when the tag is absent.
 */
package io.triangle.card.response;

import io.triangle.card.ParsedTags;
import io.triangle.card.TagDefinition;
import io.triangle.card.TagParser;

import java.util.ArrayList;

/**
 * Response that understands the tlv record structure
 */
public abstract class RecordParser extends CardResponse {

    /**
     * Null means not parsed yet; ensureParsed fills it on first access.
     */
    private ParsedTags records = null;

    public RecordParser(byte[] data) {
        super(data);
    }

    public final ParsedTags getRecords() {
        ensureParsed();
        return records;
    }

    public final ArrayList<byte[]> getTagList(byte tagName) {
        ensureParsed();

        if (records.hasTag(tagName)) {
            return records.getValues(tagName);
        }

        return null;
    }

    protected abstract TagDefinition[] getTagDefinitions();

    public final byte[] getTagValue(byte[] tagName) {
        ensureParsed();

        if (records.hasTag(tagName)) {
            ArrayList<byte[]> entries = records.valuesForTag(tagName);

            // A tag is expected to occur once; with assertions off, extra entries are ignored and
            // the first one is returned.
            assert entries.size() == 1;

            return entries.get(0);
        }

        return null;
    }

    public final byte[] getSingleTagValue(byte tagName) {
        return getTagValue(new byte[]{tagName});
    }

    /**
     * Parses the response data on first access.
     */
    private void ensureParsed() {
        if (records == null) {
            records = TagParser.parse(responseData, getTagDefinitions());
        }
    }
}
