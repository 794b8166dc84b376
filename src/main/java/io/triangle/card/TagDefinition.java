/*
 * Describes a tag by its one or two identifying bytes and a data format. The public constructors
 * wrap the tag bytes in an array and delegate to the private one, which stores only the bytes and
 * the format.
 */
package io.triangle.card;

public final class TagDefinition {
    private byte[] bytes;
    private DataFormat format;
    
    public TagDefinition(String name, Party originator, DataFormat format, byte tag, int minLength, int maxLength) {
        this(name, originator, format, new byte[] { tag }, minLength, maxLength);
    }
    
    public TagDefinition(String name, Party originator, DataFormat format, byte tag1, byte tag2, int minLength, int maxLength) {
        this(name, originator, format, new byte[] { tag1, tag2 }, minLength, maxLength);
    }
    
    private TagDefinition(String name, Party originator, DataFormat format, byte[] data, int minLength, int maxLength) {
        this.bytes = data;
        this.format = format;
    }
    
    /**
     * Returns the stored array itself, not a copy.
     */
    public final byte[] getBytes() {
        return bytes;
    }
    
    public final boolean matchesSingle(byte tag) {
        return bytes.length == 1 && bytes[0] == tag;
    }
    
    public final boolean matchesPair(byte tag1, byte tag2) {
        return bytes.length == 2 && bytes[0] == tag1 && bytes[1] == tag2;
    }
    
    /**
     * False only for a single zero byte. Any two-byte definition counts as nonzero, even 00 00.
     */
    public final boolean isNotZeroValue() {
    	return !(bytes.length == 1 && bytes[0] == 0);
    }
    
    public final DataFormat getFormat() {
    	return format;
    }
}
