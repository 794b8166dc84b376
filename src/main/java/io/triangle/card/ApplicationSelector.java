/*
 * Finds a card application on an IsoDep card, selects it and has it read its records into an
 * AppFileInfo. selectApplication first selects "2PAY.SYS.DDF01" and takes identifiers from its
 * 0x61 templates. If that yields none, it selects "1PAY.SYS.DDF01" and reads directory records
 * through the returned SFI. Identifiers are sorted by priority and matched against the built-in
 * applications. When nothing is listed, each built-in identifier is selected directly, and the
 * first candidate that selects successfully ends the search.
 */
package io.triangle.card;

import android.nfc.tech.IsoDep;
import android.util.Pair;

import io.triangle.card.command.ReadRecordCommand;
import io.triangle.card.command.SelectFileCommand;
import io.triangle.card.response.RecordResponse;
import io.triangle.card.response.SelectResponse;
import io.triangle.card.session.AmericanExpressApplication;
import io.triangle.card.session.CardApplication;
import io.triangle.card.session.DiscoverApplication;
import io.triangle.card.session.JcbApplication;
import io.triangle.card.session.MastercardApplication;
import io.triangle.card.session.SelectionResult;
import io.triangle.card.session.VisaApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

public final class ApplicationSelector extends TlvBase {
    /**
     * Built-in applications. Their array order sets the order of direct selects in findSupported
     * and the order of matches for a single listed identifier.
     */
    private CardApplication[] applications;
    private static ApplicationSelector instance = null;
    
    private ApplicationSelector() {
        applications = new CardApplication[] {
            new VisaApplication(), new MastercardApplication(), new AmericanExpressApplication(), new DiscoverApplication(), new JcbApplication()
        };
        
        setTagValue(new byte[] {}, new byte[] {});
        setTagValue(new byte[] {}, new byte[] {});
        setTagValue(new byte[] {}, new byte[] {});
    }
    
    public static ApplicationSelector getInstance() {
        if (instance == null) {
            instance = new ApplicationSelector();
        }
        
        return instance;
    }
    
    public final boolean selectApplication(IsoDep isoDep, AppFileInfo afi) throws UnsupportedEncodingException {
        // Starts empty, so a failed or empty directory select falls through to the record-reading
        // path below.
        byte[][] appIds = new byte[0][];
        ArrayList<CardApplication> supportedApplications = null;
        
        SelectResponse ppseResponse = (SelectResponse)new SelectFileCommand("2PAY.SYS.DDF01", true).execute(isoDep);
        
        if (ppseResponse.isSuccess()) {
            ArrayList<byte[]> templates = ppseResponse.getTagList((byte)0x61);
            ArrayList<Pair<Integer, byte[]>> apps = parseRecords(templates);
            // Sorts ascending, so the lowest priority number is tried first. Entries without a
            // priority indicator get 0 and lead, and the stable sort keeps card order among equal
            // values.
            sortByPriority(apps);
            
            appIds = new byte[apps.size()][];
            for (int i = 0; i < apps.size(); i++) {
                appIds[i] = apps.get(i).second;
            }
        }
        
        if (!(appIds.length > 0)) { // no identifiers in the select response, read the directory records through the SFI
            SelectResponse pseResponse = (SelectResponse)new SelectFileCommand("1PAY.SYS.DDF01", true).execute(isoDep);
            if (pseResponse.isSuccess()) {
                // Without an SFI no records can be read, and the identifier list stays empty.
                Byte sfi = pseResponse.getSfi();
                if (sfi != null) {
                    ArrayList<Pair<Integer, byte[]>> apps = new ArrayList<Pair<Integer, byte[]>>();
                    
                    // Seeded with 90 00 so the loop body runs at least once.
                    byte sw1 = (byte)0x90;
                    byte sw2 = 0x00;
                    byte idx = 1;
                    
                    // Stops as soon as SW1 is 6A or SW2 is 83, or when the byte index wraps to 0.
                    // The index counts 1 to 127, then -128 to -1, so at most 255 records are read.
                    while (sw1 != 0x6A && sw2 != (byte)0x83 && idx != 0) {
                        RecordResponse recordApdu = (RecordResponse)new ReadRecordCommand(idx, sfi.byteValue()).execute(isoDep);
                        if (recordApdu != null) {
                            // In ISO 7816, SW1 6C reports a wrong expected length with the exact
                            // length in SW2, so the same record is read again passing SW2.
                            if (recordApdu.getSw1() == 0x6C) {
                                recordApdu = (RecordResponse)new ReadRecordCommand(idx, sfi.byteValue(), recordApdu.getSw2()).execute(isoDep);
                            }
                            if (recordApdu.isSuccess()) {
                                ArrayList<byte[]> templates = recordApdu.getTagList((byte)0x61);
                                apps.addAll(parseRecords(templates));
                            }
                        }
                        
                        // A missing response counts as 6A 83, which ends the loop.
                        sw1 = (recordApdu == null) ? (byte)0x6A : recordApdu.getSw1();
                        sw2 = (recordApdu == null) ? (byte)0x83 : recordApdu.getSw2();
                        
                        idx++;
                    }
                    
                    // Entries from all records are ordered together by priority.
                    sortByPriority(apps);
                    
                    appIds = new byte[apps.size()][];
                    for (int i = 0; i < apps.size(); i++) {
                        appIds[i] = apps.get(i).second;
                    }
                } else {
                    appIds = new byte[0][];
                }
            } else {
                appIds = new byte[0][];
            }
        }
        
        // The outer loop follows the sorted identifiers, so candidates keep card priority order.
        // An identifier is kept only on an exact byte-for-byte match, and an identifier listed
        // twice is added twice.
        if (appIds != null && appIds.length > 0) { // match the listed identifiers against the known applications
            supportedApplications = new ArrayList<CardApplication>();
            
            for (int i = 0; i < appIds.length; i++) {
                for (int j = 0; j < applications.length; j++) {
                    CardApplication app = applications[j];
                    byte[] appId = app.getApplicationIdentifier();
                    
                    byte[] listedId = appIds[i];
                    
                    // Equal length is checked first, so a listed identifier that is only a prefix
                    // of a built-in one never matches.
                    if (appId.length == listedId.length) {
                        boolean isValid = true;
                        for (int k = 0; k < listedId.length; k++) {
                            if (listedId[k] != appId[k]) {
                                isValid = false;
                                break;
                            }
                        }
                        
                        if (isValid) {
                            supportedApplications.add(app);
                        }
                    }
                }
            }
        } else {
            // With no listed identifiers, every built-in application is probed by a direct select.
            supportedApplications = findSupported(isoDep);
        }
        
        if (supportedApplications != null && supportedApplications.size() > 0) {
            // Only the first application whose select returns SuccessfullySelected is read, and
            // the rest are not tried.
            for (CardApplication app : supportedApplications) {
                SelectionResult result = app.select(isoDep, afi);
                if (result == SelectionResult.SuccessfullySelected) {
                    app.readRecords(isoDep, afi);
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Sends one select per built-in application and keeps those that succeed, in array order.
     */
    private ArrayList<CardApplication> findSupported(IsoDep isoTag) {
        ArrayList<CardApplication> found = new ArrayList<CardApplication>();
        
        for (CardApplication app : applications) {
            SelectResponse sr = (SelectResponse)new SelectFileCommand(app.getApplicationIdentifier(), true).execute(isoTag);
            
            if (sr.isSuccess()) {
                found.add(app);
            }
        }
        return found;
    }
    
    /**
     * Lists of fewer than two entries are already in order. Otherwise entries are ordered by their
     * Integer priority, smallest first.
     */
    private void sortByPriority(ArrayList<Pair<Integer, byte[]>> apps) {
        if (apps.size() < 2) {
            return;
        }
        
        Collections.sort(apps, new java.util.Comparator<Pair<Integer, byte[]>>() {
            @Override
            public int compare(Pair<Integer, byte[]> object, Pair<Integer, byte[]> object2) {
                return object.first.compareTo(object2.first);
            }
        });
    }
    
    /**
     * Turns 0x61 template bodies into priority and identifier pairs by parsing each for tags 0x4F
     * and 0x87. A template without 0x4F adds nothing, only the first value of each tag is used,
     * and null or empty input yields an empty list.
     */
    private static ArrayList<Pair<Integer, byte[]>> parseRecords(ArrayList<byte[]> records) {
        ArrayList<Pair<Integer, byte[]>> appTemplates = new ArrayList<Pair<Integer, byte[]>>();
        
        if (records == null || records.size() == 0) {
            return appTemplates;
        }
        
        for (byte[] record : records) {
            ParsedTags pse = TagParser.parse(record, new TagDefinition[] { 
                TagParser.getInstance().lookup((byte)0x4f), TagParser.getInstance().lookup((byte)0x87)
            });
            
            if (pse.hasTag((byte)0x4f)) {
                // without a priority indicator the entry gets priority 0
                if (!pse.hasTag((byte)0x87)) {
                    appTemplates.add(Pair.create(0, pse.getValues((byte)0x4f).get(0)));
                    continue;
                }
                
                // entries whose priority indicator has the most significant bit set are skipped,
                // the low nibble holds the priority
                byte priorityByte = pse.getValues((byte)0x87).get(0)[0];
                // For example, a priority byte of 0x81 gives 1 after the shift and is skipped. A
                // byte of 0x12 is kept with priority 2, because only the low nibble survives the
                // mask.
                boolean selectable = ((priorityByte & 0xff) >> 7) == 0;
                int priorityOnly = priorityByte & 0xf;
                
                if (selectable) {
                    appTemplates.add(Pair.create(priorityOnly, pse.getValues((byte)0x4f).get(0)));
                }
            }
        }
        
        return appTemplates;
    }
}
