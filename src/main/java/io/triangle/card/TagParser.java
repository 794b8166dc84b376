/*
 * Holds a fixed table of EMV tag definitions and a recursive BER-TLV parser. parse walks the bytes
 * one tag at a time and descends into constructed tags. It keeps a tag only when find matches it
 * against the given definitions. lookup and lookupTwoByte pick single entries from the instance
 * table so callers can build such filter arrays. Parsing is static and shares no state; the table
 * is reached through a lazily created singleton.
 */
package io.triangle.card;

import java.util.Arrays;

/**
 * Knows the EMV tags the card reading looks up, and parses BER-TLV data.
 */
public final class TagParser {
    private static TagParser instance = null;

    private final TagDefinition[] definitions = new TagDefinition[] {
        new TagDefinition("File Control Information (FCI) Template", Party.Card, DataFormat.Variable, (byte)0x6F, 0, 252),
        new TagDefinition("Dedicated File (DF) Name", Party.Card, DataFormat.Binary, (byte)0x84, 5, 16),
        new TagDefinition("File Control Information (FCI) Proprietary Template", Party.Card, DataFormat.Variable, (byte)0xA5, 0, 252),
        new TagDefinition("Application Label", Party.Card, DataFormat.AlphaNumericSpecial, (byte)0x50, 1, 16),
        new TagDefinition("Application Priority Indicator", Party.Card, DataFormat.Binary, (byte)0x87, 1, 1),
        new TagDefinition("Processing Options Data Object List (PDOL)", Party.Card, DataFormat.Binary, (byte)0x9F, (byte)0x38, 0, 252),
        new TagDefinition("Language Preference", Party.Card, DataFormat.AlphaNumeric, (byte)0x5F, (byte)0x2D, 2, 8),
        new TagDefinition("Issuer Code Table Index", Party.Card, DataFormat.Numeric, (byte)0x9F, (byte)0x11, 1, 1),
        new TagDefinition("Application Preferred Name", Party.Card, DataFormat.AlphaNumericSpecial, (byte)0x9F, (byte)0x12, 1, 16),
        new TagDefinition("File Control Information (FCI) Issuer Discretionary Data", Party.Card, DataFormat.Variable, (byte)0xBF, (byte)0x0C, 0, 222),
        new TagDefinition("Log Entry", Party.Card, DataFormat.Binary, (byte)0x9F, (byte)0x4D, 2, 2),
        new TagDefinition("Short File Identifier (SFI)", Party.Card, DataFormat.Binary, (byte)0x88, 1, 1),
        new TagDefinition("Application Template", Party.Card, DataFormat.Binary, (byte)0x61, 0, 252),
        new TagDefinition("Application Identifier (AID) - card", Party.Card, DataFormat.Binary, (byte)0x4F, 5, 16)
    };

    private TagParser() {
    }

    public static TagParser getInstance() {
        if (instance == null) {
            instance = new TagParser();
        }

        return instance;
    }

    public final TagDefinition lookup(byte tag) {
        return find(definitions, new byte[] { tag });
    }

    public final TagDefinition lookupTwoByte(byte tag1, byte tag2) {
        return find(definitions, new byte[] { tag1, tag2 });
    }

    /**
     * Parses BER-TLV data, keeping the tags that match one of the definitions, or every tag when
     * definitions is null. A constructed tag keeps its own value and is parsed inside as well.
     */
    public static ParsedTags parse(byte[] data, TagDefinition[] definitions) {
        ParsedTags parsed = new ParsedTags();
        parseInto(parsed, data, 0, data.length, definitions);
        return parsed;
    }

    /**
     * Works on the half-open range data[start, end), so a nested call sees only the value of its
     * enclosing tag and cannot read past it.
     */
    private static void parseInto(ParsedTags parsed, byte[] data, int start, int end, TagDefinition[] definitions) {
        int pos = start;
        while (pos < end) {
            byte first = data[pos++];
            byte[] tag;
            // When the low five bits of the first byte are all set, the tag continues into a
            // second byte, so 9F 12 gives the tag {0x9F, 0x12} while 6F stays one byte. A lone
            // trailing byte becomes a one-byte tag and then stops at the length check.
            if ((first & 0x1F) == 0x1F && pos < end) {
                tag = new byte[] { first, data[pos++] };
            } else {
                tag = new byte[] { first };
            }

            // Data that ends right after a tag has no length byte, so this level stops quietly and
            // keeps whatever it has already added.
            if (pos >= end) {
                return;
            }
            int length = data[pos++] & 0xFF;
            // 0x81 and 0x82 announce one or two following length bytes. For example, 81 82 gives
            // 130 and 82 01 00 gives 256.
            if (length == 0x81 || length == 0x82) {
                int count = length & 0x7F;
                length = 0;
                for (int i = 0; i < count && pos < end; i++) {
                    length = (length << 8) | (data[pos++] & 0xFF);
                }
            }
            // A value that would run past end stops this level without keeping that tag, so
            // truncated data yields only the tags before it.
            if (pos + length > end) {
                return;
            }

            // A null definitions keeps every tag; otherwise only matched tags are added.
            // Constructed tags are still entered below even when not kept, which is how the test
            // finds 9F12 inside 6F and A5.
            if (definitions == null || find(definitions, tag) != null) {
                parsed.add(tag, Arrays.copyOfRange(data, pos, pos + length));
            }
            // Bit 0x20 of the first byte marks a constructed tag such as 6F or A5, whose value is
            // parsed again as nested TLV within its own bounds.
            if ((first & 0x20) != 0) {
                parseInto(parsed, data, pos, pos + length, definitions);
            }
            pos += length;
        }
    }

    private static TagDefinition find(TagDefinition[] definitions, byte[] tag) {
        for (TagDefinition definition : definitions) {
            // One-byte tags go through matchesSingle and two-byte tags through matchesPair. The
            // first definition in array order that matches is returned.
            if (tag.length == 1 ? definition.matchesSingle(tag[0]) : definition.matchesPair(tag[0], tag[1])) {
                return definition;
            }
        }
        return null;
    }
}
