/*
 * Probes each profile the caller asked for and reports which ones the device can serve. run checks
 * SMC_DEFI, BLE and UICC in that order and skips each remaining check once the thread is
 * interrupted. Each success appends to detectedProfiles, and the SMC_DEFI probe also stores the
 * card serial. When the checks end, the serial goes to the string callback and the detected list
 * goes to the technologies listener, so an interrupted run still reports the profiles found so
 * far.
 */
package com.telmerex.core.worker;

import android.content.Context;
import android.nfc.NfcManager;

import com.calrolix.lokplatform.PlatformException;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.SeType;
import com.elrevia.params.Technologies;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.telmerex.core.SdkController;
import com.telmerex.core.callback.StringCallback;
import com.telmerex.core.technology.BleTechnology;
import com.telmerex.core.technology.TechnologyFactory;
import com.telmerex.core.technology.UidReader;

import java.util.ArrayList;
import java.util.List;

/**
 * This thread searches for supported technologies of the SDK. Prefetched data such as the UID of the SMC-D is returned with
 * string callback. The detected technologies are returned with the technologies listener.
 *
 * @see ProfileIDs
 * @see com.elrevia.params.Technologies
 */
public final class TechnologyDetectionThread extends Thread {

    private List<ProfileIDs> requestedProfiles;
    /**
     * Filled only by run in probe order, so the listener receives profiles ordered SMC_DEFI, BLE,
     * UICC, with each at most once.
     */
    private List<ProfileIDs> detectedProfiles = new ArrayList<>();
    /**
     * Stays null unless the SD card UID read returns a non-empty string, and the serial callback
     * is skipped while it is null.
     */
    private String smcDefiSerial = null;
    private SdkController seManager;
    private Context context;
    private BLEListener bleListener;
    private TechnologiesListener technologiesListener;
    private StringCallback serialCallback;


    public TechnologyDetectionThread(SdkController seManager,
                                     Context context,
                                     TechnologiesListener technologiesListener,
                                     BLEListener bleListener,
                                     StringCallback serialCallback,
                                     List<ProfileIDs> requestedProfiles) {
        this.seManager = seManager;
        this.context = context;
        this.technologiesListener = technologiesListener;
        this.bleListener = bleListener;
        this.serialCallback = serialCallback;
        this.requestedProfiles = requestedProfiles;
    }


    public final void run() {
        if (!isInterrupted() && requestedProfiles.contains(ProfileIDs.SMC_DEFI)) {
            try {
                // Both the SD card and BLE lookups pass true as the second argument; a null result
                // simply leaves the profile undetected.
                SecureElement defiSecureElement = seManager.getSecureElement(SeType.SDCARD, true);

                if (defiSecureElement != null) {
                    String smcDefiSerialNumber = new UidReader(defiSecureElement,
                            "A000000003000000").getUid();

                    if (smcDefiSerialNumber != null && !smcDefiSerialNumber.isEmpty()) {
                        // All whitespace is stripped before storing; for example, a UID read as
                        // "04 A1 B2" becomes "04A1B2".
                        smcDefiSerial = smcDefiSerialNumber.replaceAll("\\s+", "");
                        detectedProfiles.add(ProfileIDs.SMC_DEFI);
                    }
                }
            } catch (SeConnectionException | SETypeNotSupportedException | PlatformException e) {
                // Nothing to do here
            }
        }

        if (!isInterrupted() && requestedProfiles.contains(ProfileIDs.BLE)) {
            try {
                SecureElement bleSecureElement = seManager.getSecureElement(SeType.BLE, true);

                if (bleSecureElement != null) {
                    BleTechnology bleTechnology = (BleTechnology) TechnologyFactory.create(
                            Technologies.BLE,
                            bleSecureElement,
                            bleListener,
                            seManager);

                    // BLE counts as detected only when the created technology reports BLE support.
                    // The cast relies on the factory returning a BleTechnology for
                    // Technologies.BLE.
                    if (bleTechnology.isBleSupported()) {
                        detectedProfiles.add(ProfileIDs.BLE);
                    }
                }
            } catch (SETypeNotSupportedException | PlatformException e) {
                // Nothing to do here
            }
        }

        if (!isInterrupted() && requestedProfiles.contains(ProfileIDs.UICC)) {
            // UICC detection only checks that the NFC system service and its default adapter
            // exist; no secure element is opened for it.
            NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);

            if (nfcManager != null) {
                if (nfcManager.getDefaultAdapter() != null) {
                    detectedProfiles.add(ProfileIDs.UICC);
                }
            }
        }

        // Both reports run after all probes, even when the thread was interrupted, and each is
        // skipped if its receiver is null.
        if (serialCallback != null && smcDefiSerial != null) {
            serialCallback.onValue(smcDefiSerial);
        }

        if (technologiesListener != null) {
            technologiesListener.supportedTechnologies(detectedProfiles);
        }
    }

}
