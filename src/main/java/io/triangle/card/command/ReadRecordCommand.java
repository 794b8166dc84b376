package io.triangle.card.command;

import android.nfc.tech.IsoDep;

import io.triangle.card.response.CardResponse;
import io.triangle.card.response.RecordResponse;

import java.io.IOException;

/**
 * Reads from the card. You need to know the record number and the file you are
 * going to read from.
 */
public final class ReadRecordCommand extends CardCommand {

    public ReadRecordCommand(byte recordNumber, int sfi, byte p3) {
        super((byte) 0, (byte) 0xB2, recordNumber, (byte) ((sfi << 3) | 4), p3);
        if (sfi >> 5 != 0) {
            throw new IllegalArgumentException("File index must fit within 5 bits");
        }
    }

    public ReadRecordCommand(byte recordNumber, int sfi) {
        this(recordNumber, sfi, (byte) 0);
    }

    public final CardResponse execute(IsoDep isoDep) {
        try {
            return new RecordResponse(isoDep.transceive(toApdu()));
        } catch (IOException e) {
            return null;
        }
    }
}
