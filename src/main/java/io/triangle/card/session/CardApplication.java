/*
 * Drives one card application over NFC. select sends a SELECT by the stored identifier, keeps the
 * response and copies its label and preferred name into the caller's AppFileInfo. readRecords then
 * walks short file identifiers and record numbers, copying every parsed tag value into the same
 * AppFileInfo. The identifier is fixed at construction by the subclass.
 */
package io.triangle.card.session;

import android.nfc.tech.IsoDep;

import io.triangle.card.AppFileInfo;
import io.triangle.card.command.ReadRecordCommand;
import io.triangle.card.command.SelectFileCommand;
import io.triangle.card.response.RecordResponse;
import io.triangle.card.response.SelectResponse;

/**
 * Represents the application on the card. Has the ability to select the application.
 * Subclasses have a constructor taking no parameters - the actual application is determined
 * by which subclass is used, through the application identifier it passes in.
 */
public abstract class CardApplication {

    private SelectResponse selectResponse;
    private byte[] applicationIdentifier;

    protected CardApplication(byte[] applicationIdentifier) {
        if (applicationIdentifier == null) {
            throw new NullPointerException("applicationIdentifier");
        }

        this.applicationIdentifier = applicationIdentifier;
    }

    public final byte[] getApplicationIdentifier() {
        return applicationIdentifier;
    }

    public final SelectionResult select(IsoDep isoTag, AppFileInfo info) {
        SelectFileCommand cmd = new SelectFileCommand(applicationIdentifier, true);
        selectResponse = (SelectResponse) cmd.execute(isoTag);
        // Accepts 90 00, or any reply whose SW1 is 0x62 (the ISO 7816 warning class); any other
        // status returns TryAnotherApplication and leaves info untouched.
        if (!selectResponse.isSuccess() && selectResponse.getSw1() != (byte) 0x62) {
            return SelectionResult.TryAnotherApplication;
        }

        info.setLabel(selectResponse.getLabel());
        info.setValue(selectResponse.getPreferredName());
        return SelectionResult.SuccessfullySelected;
    }

    public final void readRecords(IsoDep isoTag, AppFileInfo info) {
        boolean done = false;

        // Each pass reads one file from record 1 until a read fails. For example, SFI 1 returns
        // records 1 and 2 and fails on 3, so the scan moves to SFI 2; if SFI 2 then fails on
        // record 1, the loop ends.
        for (byte sfi = 1; !done; sfi++) {
            byte record = 1;
            while (true) {
                boolean recordFound = false;
                RecordResponse recordResponse;

                ReadRecordCommand cmd = new ReadRecordCommand(record, sfi);
                recordResponse = (RecordResponse) cmd.execute(isoTag);
                // A null response, which execute returns on an I/O failure, counts the same as a
                // failed read.
                if (recordResponse != null) {
                    if (recordResponse.isSuccess()) {
                        recordFound = true;
                        for (byte[] tag : recordResponse.getRecords().getTagNames()) {
                            byte[] value = recordResponse.getTagValue(tag);
                            info.setTagValue(tag, value);
                        }
                    }
                }

                if (recordFound) {
                    record++;
                } else {
                    // a file whose first record can't be read ends the scan
                    done = checkDone(done, record);
                    break;
                }
            }
        }
    }

    /**
     * Returns true only when the failure was at record 1; otherwise it passes done through
     * unchanged.
     */
    private boolean checkDone(boolean done, byte currentIndex) {
        if (currentIndex == 1) {
            return true;
        }

        return done;
    }
}
