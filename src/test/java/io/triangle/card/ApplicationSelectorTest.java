/*
 * Tests ApplicationSelector, TagParser and the card commands against an IsoDep whose shadow also
 * records every APDU sent. Each test queues card answers with answers(), which feeds them to
 * transceive in order and then repeats one fallback answer forever. It then runs selectApplication
 * and checks the exact commands by index with assertSent. The helpers write one-byte lengths, so
 * their values must stay under 128 bytes; longer ones are built by hand, as in the long-length
 * test.
 */
package io.triangle.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.IsoDep;

import io.triangle.card.command.ReadRecordCommand;
import io.triangle.card.command.SelectFileCommand;
import io.triangle.card.response.SelectResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * Registers RecordingIsoDep as the IsoDep shadow for this class; without it, Shadow.extract would
 * not return a RecordingIsoDep and setUp's assignment would fail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApplicationSelectorTest.RecordingIsoDep.class)
public class ApplicationSelectorTest {
    static final byte[] OK = { (byte) 0x90, 0x00 };
    static final byte[] NOT_FOUND = { 0x6A, (byte) 0x82 };
    static final byte[] NO_RECORD = { 0x6A, (byte) 0x83 };
    static final String VISA = "A0000000031010";
    static final String MASTERCARD = "A0000000041010";
    static final String JCB = "A0000000651010";

    /** ShadowIsoDep that also keeps the commands the card was sent. */
    @Implements(IsoDep.class)
    public static class RecordingIsoDep extends ShadowIsoDep {
        final List<byte[]> sent = new ArrayList<byte[]>();

        @Implementation
        @Override
        protected byte[] transceive(byte[] data) throws IOException {
            // Each APDU is kept before the parent picks the queued answer, so sent.get(i) is the
            // i-th command and pairs with the i-th queued answer.
            sent.add(data);
            return super.transceive(data);
        }
    }

    private IsoDep isoDep;
    private RecordingIsoDep card;
    private AppFileInfo afi;

    @Before
    public void setUp() {
        isoDep = ShadowIsoDep.newInstance();
        card = Shadow.extract(isoDep);
        afi = new AppFileInfo();
    }

    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static byte[] tlv(String tag, byte[]... value) {
        byte[] data = cat(value);
        // The length is written as a single byte; a value of 128 bytes or more would be read back
        // wrongly by TagParser, which treats 0x81 and 0x82 as long-length markers.
        return cat(hex(tag), new byte[] { (byte) data.length }, data);
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * One directory entry: the AID under 4F and the priority byte under 87, wrapped in template
     * 61.
     */
    static byte[] entry(String aid, int priority) {
        return tlv("61", tlv("4F", hex(aid)), tlv("87", new byte[] { (byte) priority }));
    }

    static byte[] fci(String aid, String label, String preferredName) {
        return cat(tlv("6F", tlv("84", hex(aid)), tlv("A5", tlv("50", text(label)), tlv("9F12", text(preferredName)))), OK);
    }

    /**
     * The fallback comes first because varargs must be last. It answers every command after the
     * queue runs out, which usually ends the selector's record or AID loop.
     */
    private void answers(byte[] afterwards, byte[]... inOrder) {
        card.setTransceiveResponseQueue(new LinkedList<byte[]>(Arrays.asList(inOrder)));
        card.setTransceiveResponse(afterwards);
    }

    private void assertSent(int index, byte[] command) {
        assertArrayEquals(command, card.sent.get(index));
    }

    static byte[] select(String aid) {
        return new SelectFileCommand(hex(aid), true).toApdu();
    }

    @Test
    public void selectsByContactlessDirectoryPriorityAndReadsRecords() throws Exception {
        // The directory lists priorities 2, 0x81 and 3. The expected SELECT at index 1 shows that
        // the entry with priority 2 wins over both others.
        byte[] directory = cat(tlv("6F", tlv("84", text("2PAY.SYS.DDF01")),
                tlv("A5", tlv("BF0C", entry(MASTERCARD, 2), entry(VISA, 0x81), entry(JCB, 3)))), OK);
        // Answers in order: the directory, the chosen application's FCI and two records. The
        // fallback answer to the third READ RECORD then ends the reading.
        answers(NO_RECORD, directory, fci(MASTERCARD, "MASTERCARD", "Debit Mastercard"),
                cat(tlv("70", tlv("5A", hex("5413330089010434")), tlv("5F24", hex("271231"))), OK),
                cat(tlv("70", tlv("5F20", text("DOE/JANE"))), OK));

        assertTrue(ApplicationSelector.getInstance().selectApplication(isoDep, afi));

        assertSent(0, cat(hex("00A404000E"), text("2PAY.SYS.DDF01"), hex("00")));
        assertSent(1, select(MASTERCARD));
        // The record number counts up from 1 in P1 while P2 stays 0C.
        assertSent(2, hex("00B2010C00"));
        assertSent(3, hex("00B2020C00"));
        assertEquals("MASTERCARD", afi.getLabel());
        assertEquals("Debit Mastercard", afi.getValue());
        assertArrayEquals(hex("5413330089010434"), afi.getTagValue(hex("5A")));
        assertArrayEquals(hex("271231"), afi.getTagValue(hex("5F24")));
        assertArrayEquals(text("DOE/JANE"), afi.getTagValue(hex("5F20")));
    }

    @Test
    public void readsPaymentSystemEnvironmentRecordsUntilRecordNotFound() throws Exception {
        byte[] record = tlv("70", entry(VISA, 1));
        // Answer sequence: not found for the contactless directory; the contact directory's FCI
        // carrying SFI 01 under 88; a 6C status with the record length, which asks for the same
        // read again with that Le; the record; the end-of-records status; and finally the chosen
        // application's FCI.
        answers(NO_RECORD, NOT_FOUND,
                cat(tlv("6F", tlv("84", text("1PAY.SYS.DDF01")), tlv("A5", tlv("88", hex("01")))), OK),
                new byte[] { 0x6C, (byte) record.length }, cat(record, OK),
                NO_RECORD,
                fci(VISA, "VISA", "Visa Credit"));

        assertTrue(ApplicationSelector.getInstance().selectApplication(isoDep, afi));

        assertSent(1, cat(hex("00A404000E"), text("1PAY.SYS.DDF01"), hex("00")));
        assertSent(2, hex("00B2010C00"));
        assertSent(3, cat(hex("00B2010C"), new byte[] { (byte) record.length }));
        assertSent(4, hex("00B2020C00"));
        assertSent(5, select(VISA));
        assertEquals("VISA", afi.getLabel());
        assertEquals("Visa Credit", afi.getValue());
    }

    @Test
    public void withoutDirectorySelectsEachKnownApplication() throws Exception {
        // Both directory selects are refused. Then one SELECT per known AID follows, and only the
        // second gets a bare OK. After all five are tried, a second SELECT of that AID gets the
        // full FCI.
        answers(NO_RECORD, NOT_FOUND, NOT_FOUND,
                NOT_FOUND, OK, NOT_FOUND, NOT_FOUND, NOT_FOUND,
                fci(MASTERCARD, "MASTERCARD", "Mastercard"));

        assertTrue(ApplicationSelector.getInstance().selectApplication(isoDep, afi));

        // The order in which the selector tries known AIDs when no directory answers, as sent at
        // indexes 2 to 6.
        String[] known = { VISA, MASTERCARD, "A00000002501", "A0000001523010", JCB };
        for (int i = 0; i < known.length; i++) {
            assertSent(2 + i, select(known[i]));
        }
        assertSent(7, select(MASTERCARD));
        assertEquals("MASTERCARD", afi.getLabel());
    }

    @Test
    public void cardWithoutKnownApplicationIsRefused() throws Exception {
        answers(NOT_FOUND);

        assertFalse(ApplicationSelector.getInstance().selectApplication(isoDep, afi));
        // Seven commands: the two directory selects plus one SELECT for each of the five known
        // AIDs, all refused by the fallback.
        assertEquals(7, card.sent.size());
    }

    @Test
    public void parsesNestedTemplatesTwoByteTagsAndLongLengths() {
        // 130 bytes do not fit a one-byte length, so 5F20's length is written by hand as 81 82.
        byte[] name = new byte[130];
        Arrays.fill(name, (byte) 'A');
        byte[] inner = cat(tlv("A5", tlv("9F12", text("NAME"))), hex("5F208182"), name);
        // The outer 6F length also uses the 81 form, because the inner data is longer than 127
        // bytes.
        byte[] data = cat(hex("6F81"), new byte[] { (byte) inner.length }, inner);

        ParsedTags all = TagParser.parse(data, null);
        assertEquals(Arrays.asList("6F", "A5", "9F12", "5F20"), names(all));
        assertArrayEquals(name, all.valuesForTag(hex("5F20")).get(0));
        assertArrayEquals(text("NAME"), all.valuesForTag(hex("9F12")).get(0));

        // Filters on 9F12 alone. The result holds only 9F12 though it sits inside 6F and A5,
        // showing that constructed tags are still entered when not kept.
        ParsedTags known = TagParser.parse(data, new TagDefinition[] { TagParser.getInstance().lookupTwoByte((byte) 0x9F, (byte) 0x12) });
        assertEquals(Arrays.asList("9F12"), names(known));
        assertFalse(known.hasTag((byte) 0x6F));
    }

    @Test
    public void commandsAndResponsesFollowTheirArguments() throws Exception {
        // P2 is the SFI times eight plus four: SFI 2 gives 14, as SFI 1 gives 0C in the other
        // tests.
        assertArrayEquals(hex("00B2031400"), new ReadRecordCommand((byte) 3, 2).toApdu());
        // Byte 3 is P2. The flag false gives 02, while the true used by select() gives 00, as seen
        // in assertSent(0).
        assertEquals(2, new SelectFileCommand("1PAY.SYS.DDF01", false).toApdu()[3]);
        assertArrayEquals(text("VISA"), new SelectResponse(fci(VISA, "VISA", "Visa")).getTagList((byte) 0x50).get(0));
        // SFI 32 is refused, and so are AIDs of 4 and 17 bytes, just outside the 5 to 16 byte
        // range of the AID definitions.
        assertThrows(() -> new ReadRecordCommand((byte) 1, 32));
        assertThrows(() -> new SelectFileCommand(hex("A0000000"), true));
        assertThrows(() -> new SelectFileCommand(new byte[17], true));
    }

    /**
     * Only IllegalArgumentException counts as a pass. Any other exception escapes and fails the
     * test, and no exception raises AssertionError.
     */
    private static void assertThrows(Runnable command) {
        try {
            command.run();
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError("IllegalArgumentException expected");
    }

    /**
     * Converts each tag to uppercase hex, so multi-byte tags compare as strings such as "9F12" in
     * list assertions.
     */
    private static List<String> names(ParsedTags tags) {
        List<String> names = new ArrayList<String>();
        for (byte[] tag : tags.getTagNames()) {
            StringBuilder name = new StringBuilder();
            for (byte b : tag) {
                name.append(String.format("%02X", b));
            }
            names.add(name.toString());
        }
        return names;
    }
}
