package io.triangle.card.command;

import android.nfc.tech.IsoDep;

import io.triangle.card.response.CardResponse;
import io.triangle.card.response.SelectResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Selects the file by name on the card - please note that while the ISO Standard
 * defines this as a File that its really an 'Application' on your card.
 */
public final class SelectFileCommand extends CardCommand {

    public SelectFileCommand(byte[] applicationName,
                             boolean isFirstOccurence) {
        super(
                (byte) 0,
                (byte) 0xA4,
                (byte) 4,
                isFirstOccurence ? (byte) 0 : (byte) 2,
                applicationName,
                (byte) 0);

        if (applicationName == null) {
            throw new IllegalArgumentException("fileName can't be null");
        }

        if (applicationName.length > 16 || applicationName.length < 5) {
            throw new IllegalArgumentException("File name must be between 5 and 16 bytes");
        }
    }

    public SelectFileCommand(String applicationName,
                             boolean isFirstOccurence)
            throws UnsupportedEncodingException {
        this(applicationName.getBytes("US-ASCII"), isFirstOccurence);
    }

    public final CardResponse execute(IsoDep isoDep) {
        try {
            return new SelectResponse(isoDep.transceive(toApdu()));
        } catch (IOException e) {
            return null;
        }
    }
}
