/*
 * Collects the tags met while parsing BER-TLV data. It keeps the order in which tags first appear
 * and groups repeated tags, so each tag's values stay in arrival order. TagParser fills it through
 * the package-private add, and callers query it by tag bytes.
 */
package io.triangle.card;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The tags of a parsed BER-TLV structure in the order met, each with its values.
 */
public final class ParsedTags {
    private final ArrayList<byte[]> tagNames = new ArrayList<byte[]>();
    private final ArrayList<ArrayList<byte[]>> tagValues = new ArrayList<ArrayList<byte[]>>();

    /**
     * A tag already seen gets its value appended to its existing list. This keeps each tag in
     * tagNames only once, with tagNames and tagValues sharing the same index.
     */
    final void add(byte[] tag, byte[] value) {
        ArrayList<byte[]> values = valuesForTag(tag);
        if (values == null) {
            values = new ArrayList<byte[]>();
            tagNames.add(tag);
            tagValues.add(values);
        }
        values.add(value);
    }

    public final ArrayList<byte[]> getTagNames() {
        return tagNames;
    }

    public final boolean hasTag(byte[] tag) {
        return valuesForTag(tag) != null;
    }

    public final boolean hasTag(byte tag) {
        return hasTag(new byte[] { tag });
    }

    /**
     * @return the values of the tag in the order met, or null when the tag is absent
     */
    public final ArrayList<byte[]> valuesForTag(byte[] tag) {
        for (int i = 0; i < tagNames.size(); i++) {
            if (Arrays.equals(tagNames.get(i), tag)) {
                return tagValues.get(i);
            }
        }
        return null;
    }

    public final ArrayList<byte[]> getValues(byte tag) {
        return valuesForTag(new byte[] { tag });
    }
}
