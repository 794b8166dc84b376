/*
 * Base for ISO 7816-4 commands. Subclasses fix the header bytes, optional data and Le through the
 * constructors, toApdu lays them out as bytes, and execute is left to each subclass to return the
 * card's answer.
 */
package io.triangle.card.command;

import android.nfc.tech.IsoDep;

import io.triangle.card.response.CardResponse;

import java.io.ByteArrayOutputStream;

/**
 * An ISO 7816-4 command to the card.
 */
public abstract class CardCommand {
    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte p2;
    private final byte[] data;
    private final byte le;

    protected CardCommand(byte cla, byte ins, byte p1, byte p2, byte le) {
        this(cla, ins, p1, p2, null, le);
    }

    protected CardCommand(byte cla, byte ins, byte p1, byte p2, byte[] data, byte le) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.data = data;
        this.le = le;
    }

    /**
     * @return CLA INS P1 P2 [Lc data] Le
     */
    public final byte[] toApdu() {
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.write(cla);
        apdu.write(ins);
        apdu.write(p1);
        apdu.write(p2);
        // Lc and the data are written only when data is present; Lc is a single byte, so a 14-byte
        // name gives Lc 0E as in the tests.
        if (data != null && data.length > 0) {
            apdu.write(data.length);
            apdu.write(data, 0, data.length);
        }
        // Le is always appended. For example, ReadRecordCommand(3, 2) yields 00 B2 03 14 00 in the
        // tests.
        apdu.write(le);
        return apdu.toByteArray();
    }

    /**
     * @return the card's answer, or null when the card gave none
     */
    public abstract CardResponse execute(IsoDep isoDep);
}
