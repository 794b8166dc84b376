/*
 * Holds a label and a value as raw bytes and returns each as an ISO-8859-1 string, or null while
 * it is unset. The constructor registers a fixed two-byte tag and a six-byte value through the
 * inherited setTagValue.
 */
package io.triangle.card;

import java.io.UnsupportedEncodingException;

public final class AppFileInfo extends TlvBase {
    private byte[] label;
    private byte[] value;
    
    public AppFileInfo() {
        byte[] tag = new byte[] { (byte)0x9f, 0x02 };
        byte[] value = new byte[] { 0, 0, 0, 0, 0, 0x20 };
        
        setTagValue(tag, value);
    }
    
    /**
     * ISO-8859-1 maps each byte to exactly one character, so no byte sequence is rejected when
     * decoding.
     */
    public final String getLabel() throws UnsupportedEncodingException {
        if (label != null) {
            return new String(label, "ISO-8859-1");
        } else {
            return null;
        }
    }
    
    public final String getValue() throws UnsupportedEncodingException {
        if (value != null) {
            return new String(value, "ISO-8859-1");
        } else {
            return null;
        }
    }
    
    public final void setLabel(byte[] label) {
        this.label = label;
    }
    
    public final void setValue(byte[] value) {
        this.value = value;
    }
}
