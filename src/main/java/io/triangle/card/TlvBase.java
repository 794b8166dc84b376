/*
 * Stores tag values keyed by wrapped tag bytes. ByteBuffer compares content where byte[] compares
 * identity, so a fresh array with equal bytes finds the entry.
 */
package io.triangle.card;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Holds tag/value pairs, looked up by the tag's bytes.
 */
public abstract class TlvBase {
    private final HashMap<ByteBuffer, byte[]> tagValues = new HashMap<ByteBuffer, byte[]>();

    public final void setTagValue(byte[] tag, byte[] value) {
        tagValues.put(ByteBuffer.wrap(tag), value);
    }

    public final byte[] getTagValue(byte[] tag) {
        return tagValues.get(ByteBuffer.wrap(tag));
    }
}
