/*
 * Drives a DESFire EV1 card over Android IsoDep by building native DESFire commands wrapped in ISO
 * frames, and plain ISO commands, then layering selection, authentication, key change, file and
 * application management on top. Every command goes through one sendApduc loop, which joins
 * additional frames and turns error statuses into CardException. Each authentication stores its
 * key number and session key in authenticateResult, which enciphered steps such as changeKey and
 * writeToStdFile read, so an authentication must come first. An external authentication is split
 * between startExternalAuthenticate and finishExternalAuthenticate, while a KeepAlive thread
 * repeatedly reconnects the tag service in between.
 */
package org.alnovel.mobile.nfc.desfire;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.alnovel.mobile.log.LogLevel;
import org.alnovel.mobile.log.LogTag;
import org.alnovel.mobile.nfc.utils.AES;
import org.alnovel.mobile.nfc.utils.AuthenticationResult;
import org.alnovel.mobile.nfc.utils.TDES;
import org.alnovel.mobile.nfc.utils.Utils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DESFireEV1 implementation for communication with card with NFC communication
 */
public class DESFireEV1 {
    private static final LogTag TAG = LogTag.DESFireEV1;
    /**
     * Every trace of this class goes through here at debug level under the DESFireEV1 tag.
     */
    private static void log(final String msg) {
        LogLevel.DEBUG.log(TAG, msg);
    }

    /**
     * ALNOVEL_APP_ID (3 characters) becomes the native AID, ALNOVEL_APP_ISO_ID and
     * TOKEN_TYPE_FILE_ISO_ID (2 characters each) are ISO file IDs, and ALNOVEL_APP_ISO_DF_NAME is
     * the DF name; all are sent as UTF-8 bytes.
     */
    public static final String ALNOVEL_APP_ISO_ID = "C4", ALNOVEL_APP_ISO_DF_NAME = "ALNOVEL4",
            TOKEN_TYPE_FILE_ISO_ID = "TT", ALNOVEL_APP_ID = "CY4";

    /**
     * File number of the standard file holding the token type id as decimal digits ended by a dot.
     */
    public static final byte TOKEN_TYPE_FILE_NUMBER = 0;

    public static final byte[] ALNOVEL_APP_ID_BYTES = Utils.encodeUTF8(ALNOVEL_APP_ID);
    /**
     * Three-byte AID of the card level; selectPiccApplication selects it, and isPICC recognises it
     * because all its bytes are zero.
     */
    public static final byte[] PICC_ID_BYTES = new byte[3];

    /**
     * Written with the new AMK in initializeWithAlnovelApplication and compared in
     * startExternalAuthenticate.
     */
    private static final byte AMK_VERSION = 2;
    /**
     * Status values read in sendApduc: OPERATION_OK as SW2 ends a command, ADDITIONAL_FRAME as SW2
     * means more frames follow or the card awaits the next pass, and ISO_OK_SW1 is also required
     * as SW1 for ISO commands.
     */
    private static final byte OPERATION_OK = (byte) 0x00;
    private static final byte ADDITIONAL_FRAME = (byte) 0xAF, ISO_OK_SW1 = (byte) 0x90;

    /* Default TDES key */
    private static final byte[] DEFAULT_TDES_KEY = new byte[16];

    /*
     * Default AES key. Same bytes than DEFAULT_TDES_KEY, so reuse it
     */
    private static final byte[] DEFAULT_AES_KEY = DEFAULT_TDES_KEY;

    /**
     * IsoDep handle from the constructor; every exchange and the keep-alive thread go through it.
     */
    private IsoDep tech;

    /**
     * Null until an authentication runs. authenticateAES, authenticateTDES and isoAuthenticate
     * replace it with key number and session key; startExternalAuthenticate replaces it with only
     * the key number until finishExternalAuthenticate records the session key. Selecting another
     * application does not clear it.
     */
    private AuthenticationResult authenticateResult;

    /**
     * Constructor
     *
     * @param tag The discovered tag
     * @throws IOException
     */
    public DESFireEV1(final Tag tag) throws IOException {
        // Rejects tags without IsoDep before anything else, then connects at once so later
        // commands can assume a live link.
        checkTag(tag);
        tech = IsoDep.get(tag);
        connect();
    }

    /**
     * Dispatches to the three-pass native authentication for the chosen cipher; on success
     * authenticateResult holds the new session. Any other algorithm value raises
     * IllegalArgumentException.
     */
    public byte[] authenticate(final CipherAlgorithm cipherAlgorithm, final byte keyNum, final byte[] key)
            throws IOException {
        byte[] ret = null;
        switch (cipherAlgorithm) {
            case AES:
                ret = authenticateAES(keyNum, key);
                break;
            case TDES:
                ret = authenticateTDES(keyNum, key);
                break;
            default:
                throw new IllegalArgumentException("Unsupported cipher algorithm: " + cipherAlgorithm);
        }

        return ret;
    }

    /**
     * Ends the keep-alive thread started by startExternalAuthenticate without sending the second
     * pass.
     */
    public void cancelExternalAuthenticate() {
        stopKeepAlive();
    }

    public byte[] changeFileSettings(final byte fileNumber) throws IOException {
        // Acts on a file of the currently selected application, sending its number with fixed
        // communication settings and the two access-rights bytes below.
        final byte commSettings = 0x03;
        // Access rights
        final byte[] data = {fileNumber, commSettings, (byte) 0xEF, (byte) 0xFF};
        byte[] apduc = createWrappedApduc(DESFireEV1Command.CHANGE_FILE_SETTINGS, data);
        final byte[] apdur = sendApduc(apduc, "Changing settings for file: " + fileNumber);
        return apdur;
    }

    /**
     * The version argument reaches only the AES path, since the TDES cryptogram carries no version
     * byte. Both paths need a prior authentication for their session key.
     */
    public byte[] changeKey(final CipherAlgorithm cipherAlgorithm, final byte keyNum, final byte version,
                            final byte[] key) throws IOException {
        byte[] ret = null;
        switch (cipherAlgorithm) {
            case AES:
                ret = changeKeyAES(keyNum, version, key);
                break;
            case TDES:
                ret = changeKeyTDES(keyNum, key);
                break;
            default:
                throw new IllegalArgumentException("Unsupported cipher algorithm: " + cipherAlgorithm);
        }

        return ret;
    }

    /**
     * Switches card-level key 0: the PICC is selected and oldKey authenticated so changeKey has a
     * session, the key is changed, then newKey is authenticated, whose response is returned and
     * whose session stays in authenticateResult.
     */
    public byte[] changePICCKey(final CipherAlgorithm cipherAlgorithm, final byte keyVersion,
                                final byte[] oldKey, final byte[] newKey) throws IOException {
        // Step 1, selects the card application
        this.selectPiccApplication();
        // Step 2, authenticates using the old key
        authenticate(cipherAlgorithm, (byte) 0x00, oldKey);
        changeKey(cipherAlgorithm, (byte) 0x00, keyVersion, newKey);
        // Step 3, re-authenticates using the new key
        return authenticate(cipherAlgorithm, (byte) 0x00, newKey);
    }

    /**
     * Creates an application to support AES or TDES cipher
     * For Alnovel application: key settings = 0x09, key setting 2 = 0xA2
     *
     * @param appId        Application ID to be set (3 bytes)
     * @param keySettings1 See User Manual DESFire EV1
     * @param keySettings2 See  User Manual DESFire EV1
     * @param isoId        Used for ISOSelectFile (2 bytes)
     * @param isoDFName    DF Name
     * @throws IOException
     */
    public byte[] createApplication(final byte[] appId, final byte keySettings1, final byte keySettings2,
                                    final byte[] isoId, final byte[] isoDFName) throws IOException {
        // Layout: reversed 3-byte AID, two key-settings bytes, ISO file ID, DF name; for the
        // Alnovel values that is 3 + 2 + 2 + 8 = 15 bytes. appId must hold at least 3 bytes.
        byte[] data = new byte[2 + appId.length + isoId.length + isoDFName.length];
        // The AID goes out in reverse, so appId {a0, a1, a2} is sent as a2 a1 a0;
        // selectApplication and deleteApplication use the same order.
        data[0] = appId[2];
        data[1] = appId[1];
        data[2] = appId[0];
        data[3] = keySettings1;
        data[4] = keySettings2;
        System.arraycopy(isoId, 0, data, 5, isoId.length);
        System.arraycopy(isoDFName, 0, data, 5 + isoId.length, isoDFName.length);
        byte[] apduc = createWrappedApduc(DESFireEV1Command.CREATE_APPLICATION, data);
        String prefix = "Creating application with id " + Utils.formatHex("", appId);
        final byte[] apdur = sendApduc(apduc, prefix + "...");
        return apdur;
    }

    /**
     * Creates a standard data file
     *
     * @param fileNumber   File number
     * @param isoId        ISO file ID (2 bytes)
     * @param commSettings Communication settings
     * @param accessRight  Access rights (2 bytes)
     * @param length       File size
     * @throws IOException
     */
    public byte[] createStdFile(final byte fileNumber, final byte[] isoId, final byte commSettings,
                                final byte[] accessRight, final int length) throws IOException {
        // Nine bytes: file number, 2-byte ISO ID, communication settings, 2-byte access rights,
        // 3-byte size. isoId and accessRight must be exactly 2 bytes, as the fixed offsets assume.
        byte[] data = new byte[7 + 2];
        data[0] = fileNumber;
        System.arraycopy(isoId, 0, data, 1, isoId.length);
        data[3] = commSettings;
        System.arraycopy(accessRight, 0, data, 4, accessRight.length);
        // The size uses the same 3-byte Utils.reverse encoding that writeToStdFile uses for offset
        // and length.
        byte[] size = Utils.reverse(3, length);
        System.arraycopy(size, 0, data, 6, size.length);
        final byte[] apduc = createWrappedApduc(DESFireEV1Command.CREATE_STD_FILE, data);
        final byte[] apdur = sendApduc(apduc, "Creating standard file with ISO ID: " + Utils.formatHex(isoId));
        return apdur;
    }

    /**
     * With isAMK the application itself is selected and its key 0 authenticated; otherwise the
     * card level is selected and its key 0 used. DeleteApplication then goes out with the reversed
     * AID.
     */
    public byte[] deleteApplication(final CipherAlgorithm cipherAlgorithm, final byte[] appId,
                                    final boolean isAMK, final byte[] key)
            throws IOException {
        // Authenticate
        selectApplication(isAMK ? appId : PICC_ID_BYTES);
        authenticate(cipherAlgorithm, (byte) 0x00, key);
        // Now can call DeleteApp
        byte[] data = new byte[3];
        data[0] = appId[2];
        data[1] = appId[1];
        data[2] = appId[0];
        byte[] apduc = createWrappedApduc(DESFireEV1Command.DELETE_APPLICATION, data);
        final byte[] apdur = sendApduc(apduc, "Deleting application by AID: " + Utils.formatHex(appId));
        return apdur;
    }

    /**
     * Uses the Alnovel application's own AES key 0, the key initializeWithAlnovelApplication sets.
     */
    public byte[] deleteAlnovelApplication(final byte[] AMKKey) throws IOException {
        return this.deleteApplication(CipherAlgorithm.AES, ALNOVEL_APP_ID_BYTES, true, AMKKey);
    }

    public byte[] deleteFile(final byte fileNumber) throws IOException {
        byte[] data = new byte[1];
        data[0] = fileNumber;
        byte[] apduc = createWrappedApduc(DESFireEV1Command.DELETE_FILE, data);
        final byte[] apdur = sendApduc(apduc, "Deleting file: " + fileNumber);
        return apdur;
    }

    /*
     * Disconnects from the tag
     */
    public void disconnect() throws IOException {
        // Closing only a live link makes repeated calls harmless; afterwards checkConnection
        // rejects authentication and key work.
        if (!tech.isConnected()) {
            return;
        }
        tech.close();
    }

    /**
     * Second pass of the exchange begun by startExternalAuthenticate, which must have set
     * authenticateResult. The keep-alive thread is stopped and joined first so none of its connect
     * calls overlaps this exchange. enc is the externally computed E(RndA + RndB'), and the
     * externally derived session key is stored through authenticateResult.success.
     */
    public byte[] finishExternalAuthenticate(final byte[] enc, final byte[] sessionKey) throws IOException {
        stopKeepAlive();
        /* Send GET ADDITIONAL FRAME */
        byte[] apduc = createWrappedApduc(DESFireEV1Command.GET_ADDITIONAL_FRAME, enc);
        // reply is false, so an additional-frame status returns the frame as is instead of
        // fetching more.
        byte[] apdur = sendApduc(apduc, false, "Finishing external authenticate. Sending E(RndA + RndB')");
        log("External authenticate, sessionKey: "
                + ((sessionKey == null) ? "null" : "<" + sessionKey.length + " bytes>"));
        authenticateResult.success(sessionKey, apdur);
        return apdur;
    }

    public byte[] formatPICC(final CipherAlgorithm cipherAlgorithm, final byte[] PMKKey)
            throws IOException {
        byte[] apduc;
        byte[] apdur = null;
        // A null PMKKey picks the external path, which relies on a card-level session already
        // finished through finishExternalAuthenticate; any other key selects the PICC and
        // authenticates with it here.
        final boolean externalAuthenticate = (PMKKey == null);
        if (!externalAuthenticate) {
            // When an earlier authentication left a result, an additional frame of 32 bytes is
            // sent and its outcome ignored, so that a first pass still waiting on the card is
            // closed before the new authentication.
            if (authenticateResult != null) {
                try {
                    /* Finish a pending external authentication in any case */
                    byte[] data = new byte[32];
                    apduc = createWrappedApduc(DESFireEV1Command.GET_ADDITIONAL_FRAME, data);
                    sendApduc(apduc, false, "Finishing failed external authenticate (Required to complete the authentication process)");
                } catch (Exception e) {
                    // Just ignore
                }
            }
            // Step 1, select the card application
            this.selectPiccApplication();
            // Step 2, authenticate using current PMK
            authenticate(cipherAlgorithm, (byte) 0x00, PMKKey);
        }
        if (externalAuthenticate) {
            /*
             * After an external authentication, changes the PMK back to the
             * default one and authenticates again with it.
             */
            changeKeyTDES((byte) 0x00, DEFAULT_TDES_KEY);
            authenticateTDES((byte) 0x00, DEFAULT_TDES_KEY);
        }
        // Send Format PICC
        apduc = createWrappedApduc(DESFireEV1Command.FORMAT_PICC, null);
        final String prefix = "Formatting PICC "
                + (externalAuthenticate ? "(external authenticate)" : "(authenticating using + " + cipherAlgorithm
                + ")...");
        apdur = sendApduc(apduc, prefix);
        return apdur;
    }

    /**
     * Selects the card level first, since the AID list is read there.
     */
    public List<byte[]> getApplicationIds() throws IOException {
        // Select the card master application
        this.selectPiccApplication();
        // Step 2, now the app IDs can be retrieved
        final byte[] apduc = createWrappedApduc(DESFireEV1Command.GET_APPLICATION_IDS, null);
        final byte[] apdur = sendApduc(apduc, "Getting the Application IDs...");
        final List<byte[]> apps = new ArrayList<byte[]>();
        byte[] appId;
        // The loop adds the 3 bytes before index i at i = 3, 6, ..., and the final group is added
        // after it, each reversed: a 6-byte reply b0..b5 gives {b2,b1,b0} then {b5,b4,b3}, a
        // 3-byte reply gives one AID, an empty reply an empty list.
        if (apdur.length > 0) {
            for (int i = 0; i < apdur.length; i++) {
                appId = new byte[3];
                if (i > 0) {
                    if ((i % 3) == 0) {
                        // Reverse the bytes
                        appId[0] = apdur[i - 1];
                        appId[1] = apdur[i - 2];
                        appId[2] = apdur[i - 3];
                        apps.add(appId);
                    }
                }
            }
            // Parse last array
            appId = new byte[3];
            appId[0] = apdur[apdur.length - 1];
            appId[1] = apdur[apdur.length - 2];
            appId[2] = apdur[apdur.length - 3];
            apps.add(appId);
        }
        return apps;
    }

    /**
     * Returns the raw settings bytes of a file in the currently selected application.
     */
    public byte[] getFileSettings(final byte fileNumber) throws IOException {
        final byte[] data = new byte[1];
        data[0] = fileNumber;
        final byte[] apduc = createWrappedApduc(DESFireEV1Command.GET_FILE_SETTINGS, data);
        final byte[] apdur = sendApduc(apduc, "Getting settings for file: " + fileNumber);
        return apdur;
    }

    /**
     * Selects appId, then returns only the first reply byte as the version of keyNum; an empty
     * reply throws ArrayIndexOutOfBoundsException.
     */
    public byte getKeyVersion(final byte[] appId, final byte keyNum) throws IOException {
        // Step 1, select the application
        selectApplication(appId);
        // Step 2, send Get Key Version
        byte[] data = new byte[1];
        data[0] = keyNum;
        final byte[] apduc = createWrappedApduc(DESFireEV1Command.GET_KEY_VERSION, data);
        final byte[] apdur = sendApduc(apduc, "Getting version of key: " + keyNum);
        return apdur[0];
    }

    /**
     * Selects appId and returns the raw key-settings reply.
     */
    public byte[] getMasterKeySettings(final byte[] appId) throws IOException {
        // Select the application
        selectApplication(appId);
        // Now the key settings can be retrieved
        final byte[] apduc = createWrappedApduc(DESFireEV1Command.GET_KEY_SETTINGS, null);
        final String prefix = "Getting Master Key Settings for AID=" + Utils.formatHex(appId) + ")...";
        final byte[] apdur = sendApduc(apduc, prefix);
        return apdur;
    }

    /**
     * tokenValue is the tag UID in hex; tokenTypeId is added as a string only when the Alnovel
     * application exists, which also leaves it selected.
     */
    public JSONObject getPersonalizedData() throws IOException, JSONException {
        final JSONObject jsonObj = new JSONObject();
        jsonObj.put("tokenValue", Utils.toHexString(tech.getTag().getId()));
        // Token type id
        final Long tokenTypeId = this.getTokenTypeId();
        if (tokenTypeId != null) {
            jsonObj.put("tokenTypeId", String.valueOf(tokenTypeId));
        }
        return jsonObj;
    }

    public Long getTokenTypeId() throws IOException {
        Long result = null;
        // hasAlnovelApplication leaves the Alnovel application selected, and the read below depends
        // on that. Without the application, null is returned.
        if (hasAlnovelApplication()) {
            // File number, then 3-byte offset and 3-byte length both left at zero.
            final byte[] data = new byte[1 + 3 + 3];
            data[0] = TOKEN_TYPE_FILE_NUMBER;
            final byte[] apduc = createWrappedApduc(DESFireEV1Command.READ_DATA, data);
            final byte[] apdur = sendApduc(apduc, "Reading token type id from file number " + TOKEN_TYPE_FILE_NUMBER + "...");
            // Token type id ends with a dot
            final String tokenId = new String(apdur, "UTF-8");
            final int idx = tokenId.indexOf(".");
            if (idx == -1) {
                throw new CardException(ErrorCode.LENGTH_ERROR);
            }
            result = Long.parseLong(tokenId.substring(0, idx));
        }

        return result;
    }

    /**
     * APPLICATION_NOT_FOUND means false; any other card error or I/O failure propagates, and on
     * true the application stays selected.
     */
    public boolean hasAlnovelApplication() throws IOException {
        boolean hasApplication = false;
        try {
            selectAlnovelApplication();
            hasApplication = true;
        } catch (final CardException e) {
            /* A missing application is expected. Ignore */
            if (e.getErrorCode() != ErrorCode.APPLICATION_NOT_FOUND) {
                throw e;
            }
        }
        return hasApplication;
    }

    /**
     * Personalises a card in this order: creates the Alnovel application at the currently selected
     * level, selects it by ISO ID, authenticates key 0 with the default AES key, creates and
     * enciphered-writes the token type file, sets key 0 to AMKKey, key 1 to APKKey, and optionally
     * the PICC key. Each authentication refreshes authenticateResult for the enciphered step after
     * it.
     */
    public byte[] initializeWithAlnovelApplication(
            final byte[] PMKOldKey,
            final byte[] PMKNewKey,
            final byte[] AMKKey,
            final byte[] APKKey,
            final long tokenTypeId)
            throws IOException {
        // Content of Alnovel ISO DF Name
        final byte[] alnovelApplicationIsoId = Utils.encodeUTF8(ALNOVEL_APP_ISO_ID),
                alnovelIsoDFName = Utils.encodeUTF8(ALNOVEL_APP_ISO_DF_NAME);

        createApplication(ALNOVEL_APP_ID_BYTES, (byte) 0x09, (byte) 0xA2, alnovelApplicationIsoId, alnovelIsoDFName);

        // Select application by ISO id
        isoSelectFile(alnovelApplicationIsoId);
        // Step 5, create file that stores the TT token id
        // Authenticate with master key first
        authenticate(CipherAlgorithm.AES, (byte) 0x00, DEFAULT_AES_KEY);
        // Create the file now
        createTokenTypeFile();

        // Step 7b, now write Token Id to File number 0
        authenticate(CipherAlgorithm.AES, (byte) 0x00, DEFAULT_AES_KEY);
        byte[] tokenIdBytes, dataToWrite;
        // Token type id 42 becomes the bytes of "42" plus one dot byte, three bytes in all;
        // getTokenTypeId stops at that dot.
        tokenIdBytes = Long.toString(tokenTypeId).getBytes("UTF-8");
        dataToWrite = new byte[tokenIdBytes.length + 1];
        System.arraycopy(tokenIdBytes, 0, dataToWrite, 0,
                tokenIdBytes.length);
        dataToWrite[dataToWrite.length - 1] = ".".getBytes("UTF-8")[0];
        /* Write token id to File 0 */
        writeToStdFile(TOKEN_TYPE_FILE_NUMBER, 0, dataToWrite, true);

        // Step 8, changes the AMK
        authenticate(CipherAlgorithm.AES, (byte) 0x00, DEFAULT_AES_KEY);
        // Key 0 is the authenticated key here, so changeKeyAES takes its plain branch and stores
        // AMK_VERSION with the key. Changing key 1 next under AMKKey takes the XOR branch instead.
        changeKeyAES((byte) 0x00, AMK_VERSION, AMKKey);

        // Step 9, changes the APP key
        // Authenticate using AMK key
        authenticate(CipherAlgorithm.AES, (byte) 0x00, AMKKey);
        // Change now the App Key
        byte[] apdur = changeKeyAES((byte) 0x01, (byte) 0x01, APKKey);

        // Step 10, authenticate again using the new AMK key
        authenticate(CipherAlgorithm.AES, (byte) 0x00, AMKKey);

        // Step 11, change the application PMK
        if (PMKOldKey != null && PMKNewKey != null) {
            // Runs only when both PICC keys are given. It selects the PICC, so the Alnovel
            // application is no longer selected afterwards.
            this.changePICCKey(CipherAlgorithm.TDES, (byte) 0x00, PMKOldKey, PMKNewKey);
        }

        // Returns the response of the key 1 change, not of the later authentications.
        return apdur;
    }

    /**
     * ISO mutual authentication, AES only. GET CHALLENGE asks for 16 bytes (Le 0x10), the helper
     * builds the EXTERNAL AUTHENTICATE data from that challenge, INTERNAL AUTHENTICATE sends a new
     * host challenge and expects 32 bytes (Le 0x20), and verify turns the card's answer into the
     * session key stored in authenticateResult.
     */
    public byte[] isoAuthenticate(final CipherAlgorithm cipherAlgorithm, final byte keyNum) throws IOException {
        if (CipherAlgorithm.AES != cipherAlgorithm) {
            throw new UnsupportedOperationException("Only AES algorithm is supporting for ISO authentication");
        }
        checkConnection();
        log("ISO authentication...");
        long startTime = System.currentTimeMillis();

        ISOAuthenticateAESHelper authenticateHelper = new ISOAuthenticateAESHelper();
        byte[] apduc, apdur, rpcd2, enc;
        DESFireEV1ISOCommand cmd;

        // Get Challenge
        cmd = DESFireEV1ISOCommand.GET_CHALLENGE;
        apduc = createIsoApduc(cmd, (byte) 0x00, (byte) 0x00, null, (byte) 0x10);
        apdur = sendApduc(apduc, cmd.name());
        // External Authenticate (ISO)
        cmd = DESFireEV1ISOCommand.EXERNAL_AUTHENTICATE;
        enc = authenticateHelper.getEncDataForExternalAuthenticate(apdur);
        apduc = createIsoApduc(cmd, (byte) 0x09, keyNum, enc, null);
        apdur = sendApduc(apduc, cmd.name());
        // Internal Authenticate (ISO)
        cmd = DESFireEV1ISOCommand.INTERNAL_AUTHENTICATE;
        rpcd2 = authenticateHelper.getNewChallenge();
        apduc = createIsoApduc(cmd, (byte) 0x09, keyNum, rpcd2, (byte) 0x20);
        apdur = sendApduc(apduc, cmd.name());
        byte[] sessionKey = authenticateHelper.verify(apdur);
        log("ISO authentication elapsed time: " + (System.currentTimeMillis() - startTime) + " ms");
        authenticateResult = new AuthenticationResult(keyNum, sessionKey, apdur);
        return apdur;
    }

    /**
     * The 2-byte ID goes out with its bytes swapped: for "C4" the byte of '4' comes before 'C'.
     */
    public byte[] isoSelectFile(final byte[] isoId) throws IOException {
        final byte[] data = new byte[]{isoId[1], isoId[0]};
        final byte[] apduc = createIsoApduc(DESFireEV1ISOCommand.SELECT_FILE, (byte) 0x00, (byte) 0x00, data, null);
        final byte[] apdur = sendApduc(apduc, "Selecting application by ISO file ID: " + Utils.formatHex(isoId));
        return apdur;
    }

    /**
     * A missing AID surfaces as CardException with APPLICATION_NOT_FOUND from inspectError.
     */
    public byte[] selectApplication(final byte[] appId) throws IOException {
        final byte[] data = new byte[3];
        data[0] = appId[2];
        data[1] = appId[1];
        data[2] = appId[0];
        final byte[] apduc = createWrappedApduc(DESFireEV1Command.SELECT_APPLICATION, data);
        final byte[] apdur = sendApduc(apduc, "Selecting application by AID: " + Utils.formatHex(appId));
        return apdur;
    }

    public byte[] selectAlnovelApplication() throws IOException {
        return this.selectApplication(ALNOVEL_APP_ID_BYTES);
    }

    public byte[] selectPiccApplication() throws IOException {
        return this.selectApplication(PICC_ID_BYTES);
    }

    /**
     * Always follows additional frames, returning the body bytes of all frames joined, without
     * status bytes.
     */
    public byte[] sendApduc(byte[] apduc, final String comment) throws IOException, RuntimeException {
        return sendApduc(apduc, true, comment);
    }

    /**
     * First half of an authentication whose cryptography happens outside this class. Without a
     * token type id on the card the JSON holds only tokenValue and nothing is sent. Otherwise it
     * chooses TDES at card level or AES in appId, sends the first pass, returns the card's reply
     * as "challenge" and starts the keep-alive thread, which finishExternalAuthenticate or
     * cancelExternalAuthenticate must stop.
     */
    public JSONObject startExternalAuthenticate(byte keyNum, final byte[] appId) throws IOException, JSONException {
        byte[] data = new byte[1];
        data[0] = keyNum;
        byte[] apduc;
        byte[] apdur;
        final JSONObject jsonObj = new JSONObject();
        jsonObj.put("tokenValue", Utils.toHexString(tech.getTag().getId()));
        final Long tokenTypeId = this.getTokenTypeId();
        if (tokenTypeId != null) {
            jsonObj.put("tokenTypeId", String.valueOf(tokenTypeId));
            final DESFireEV1Command cmd;
            if (isPICC(appId)) {
                this.selectPiccApplication();
                cmd = DESFireEV1Command.AUTHENTICATE_TDES;
            } else {
                cmd = DESFireEV1Command.AUTHENTICATE_AES;
                // Only key 0's version is read, whatever keyNum is, and getKeyVersion leaves appId
                // selected for the AES first pass. With key 0 at version 1 and keyNum 1, key 0 is
                // used.
                byte keyVersion = getKeyVersion(appId, (byte) 0x00);
                // Key 0 receives version AMK_VERSION when initializeWithAlnovelApplication changes
                // it. Below that version, authentication falls back to key 0 whatever keyNum was
                // asked for.
                if (keyVersion < AMK_VERSION) {
                    keyNum = 0x00;
                    data[0] = keyNum;
                }
            }
            apduc = createWrappedApduc(cmd, data);
            // reply is false so the challenge comes back while the card waits for the second pass.
            apdur = sendApduc(apduc, false, "Starting external authenticate using " + cmd.name());
            jsonObj.put("challenge", Utils.toHexString(apdur));
            // Holds only the key number until finishExternalAuthenticate adds the session key.
            authenticateResult = new AuthenticationResult(keyNum);
            startKeepAlive();
        }
        return jsonObj;
    }

    /**
     * Writes data at offset to a standard file of the selected application; with enciphered a
     * prior authentication is required and the payload is AES-enciphered under the session key,
     * otherwise data goes out as is.
     */
    public byte[] writeToStdFile(final byte fileNumber, final int offset, final byte[] data,
                                 final boolean enciphered) throws IOException {
        final byte[] offsetBytes = Utils.reverse(3, offset), lenBytes = Utils.reverse(3, data.length);
        byte[] dataToSend;
        final DESFireEV1Command cmd = DESFireEV1Command.WRITE_DATA;

        if (enciphered) {
            checkAuthentication();

            // CRC
            final CRC32 crc32 = new CRC32();
            // The CRC covers command byte, file number, offset, length and plaintext in that
            // order.
            crc32.update(cmd.ins());
            crc32.update(fileNumber);
            crc32.update(offsetBytes);
            crc32.update(lenBytes);
            crc32.update(data);

            final byte[] crc32Bytes = crc32(crc32);
            log("CRC32 (write): " + Utils.formatHex(crc32Bytes));

            // Plaintext followed by the 4 CRC bytes, sized by Utils.newPaddedArray; for the 3-byte
            // token id that is 7 bytes before padding.
            final byte[] dataToEncrypt = Utils.newPaddedArray(data.length + crc32Bytes.length);
            System.arraycopy(data, 0, dataToEncrypt, 0, data.length);
            System.arraycopy(crc32Bytes, 0, dataToEncrypt, data.length, crc32Bytes.length);

            // The key is the session of the latest authentication, whichever key that was.
            final AES aes = new AES(authenticateResult.getSessionKey());
            aes.updateIV(null);
            dataToSend = aes.enc(dataToEncrypt);
        } else {
            dataToSend = data;
        }

        /* Unencrypted content */
        final byte[] bytesToSend = new byte[1 + offsetBytes.length + lenBytes.length + dataToSend.length];
        // File number
        int position = 0;
        // Frame: file number, 3-byte offset, 3-byte length of the plaintext rather than the
        // ciphertext, then the plain or enciphered bytes.
        bytesToSend[position] = fileNumber;
        position++;
        // Offset
        System.arraycopy(offsetBytes, 0, bytesToSend, position, offsetBytes.length);
        position += offsetBytes.length;
        // Len
        System.arraycopy(lenBytes, 0, bytesToSend, position, lenBytes.length);
        position += lenBytes.length;
        // Data
        System.arraycopy(dataToSend, 0, bytesToSend, position, dataToSend.length);
        // Now send the Write command
        final byte[] apduc = createWrappedApduc(cmd, bytesToSend);
        // reply is false, so an additional-frame status ends the call instead of requesting more
        // frames.
        return sendApduc(apduc, false, "Writing data to file number " + fileNumber + ": " + Utils.formatHex(data) + "...");
    }

    /**
     * Native three-pass authentication: keyNum goes out and the card answers under an
     * additional-frame status, left unanswered because reply is false; the helper turns that reply
     * into the E(RndA + RndB') frame sent next, and decRndARotated turns the final reply into the
     * session key.
     */
    private byte[] authenticateAES(final byte keyNum, final byte[] aesKey) throws IOException {
        checkConnection();
        log("AES standard mode authentication...");
        final long start = System.currentTimeMillis();

        AuthenticateAESHelper authenticateHelper = new AuthenticateAESHelper(aesKey);
        final byte[] keyByte = new byte[]{keyNum};
        DESFireEV1Command cmd = DESFireEV1Command.AUTHENTICATE_AES;
        byte[] apduc = createWrappedApduc(cmd, keyByte);
        byte[] apdur = sendApduc(apduc, false, cmd.name());
        // Decipher RndB
        byte[] encData = authenticateHelper.decRndB(apdur);
        cmd = DESFireEV1Command.GET_ADDITIONAL_FRAME;
        apduc = createWrappedApduc(cmd, encData);
        apdur = sendApduc(apduc, false, "E(RndA + RndB')");
        final byte[] sessionKey = authenticateHelper.decRndARotated(apdur);

        log("AES standard mode authentication elapsed time: " + (System.currentTimeMillis() - start) + " ms");
        // Replaces any earlier result, so later enciphered commands use this session and key
        // number.
        authenticateResult = new AuthenticationResult(keyNum, sessionKey, apdur);
        return apdur;
    }

    /**
     * Same three passes as authenticateAES with the TDES helper and command.
     */
    private byte[] authenticateTDES(final byte keyNum, final byte[] key) throws IOException {
        checkConnection();
        log("TDES Standard mode authentication...");
        final long start = System.currentTimeMillis();

        AuthenticateTDESHelper authenticateHelper = new AuthenticateTDESHelper(key);
        final byte[] keyByte = new byte[]{keyNum};
        DESFireEV1Command cmd = DESFireEV1Command.AUTHENTICATE_TDES;
        byte[] apduc = createWrappedApduc(cmd, keyByte);
        byte[] apdur = sendApduc(apduc, false, cmd.name());
        // Decipher RndB
        byte[] encData = authenticateHelper.decRndB(apdur);
        cmd = DESFireEV1Command.GET_ADDITIONAL_FRAME;
        apduc = createWrappedApduc(cmd, encData);
        apdur = sendApduc(apduc, false, "E(RndA + RndB')");
        final byte[] sessionKey = authenticateHelper.decRndARotated(apdur);

        log("TDES standard mode authentication elapsed time: " + (System.currentTimeMillis() - start) + " ms");
        authenticateResult = new AuthenticationResult(keyNum, sessionKey, apdur);
        return apdur;
    }

    /**
     * Builds the AES ChangeKey cryptogram under the current session key. For the authenticated key
     * number, the plain key, version and CRC are enciphered; for another key, the key XORed with
     * DEFAULT_AES_KEY as old value is sent and a second CRC over the new key alone follows.
     */
    private byte[] changeKeyAES(final byte keyNum, final byte keyVersion, final byte[] key) throws IOException {
        checkAuthentication();

        byte[] keyToFeedCRC32 = key, dataToEncrypt;
        final byte[] oldAESKeyBytes = DEFAULT_AES_KEY;
        // Authenticated as key 0 and changing key 1, as initializeWithAlnovelApplication does for
        // APKKey, takes the XOR branch.
        final boolean changeOtherKey = (authenticateResult.getKeyNum() != keyNum);
        if (changeOtherKey) {
            keyToFeedCRC32 = Utils.xor(oldAESKeyBytes, key);
        }
        final DESFireEV1Command cmd = DESFireEV1Command.CHANGE_KEY;
        // CRC
        final int keyByteLen = key.length;
        // CRC over command byte, key number, the key as sent (plain or XORed) and version.
        final CRC32 crc32 = new CRC32();
        crc32.update(cmd.ins());
        crc32.update(keyNum);
        crc32.update(keyToFeedCRC32);
        crc32.update(keyVersion);
        final byte[] crc32Bytes = crc32(crc32);
        if (changeOtherKey) {
            final CRC32 newKeyCrc32 = new CRC32();
            newKeyCrc32.update(key);
            final byte[] newKeyCrc32Bytes = crc32(newKeyCrc32);
            // XOR layout: key, version, 4-byte command CRC, 4-byte new-key CRC; 16 + 1 + 4 + 4 =
            // 25 bytes for a 16-byte key before padding.
            dataToEncrypt = Utils.newPaddedArray(keyByteLen + 1 + crc32Bytes.length + newKeyCrc32Bytes.length);
            System.arraycopy(keyToFeedCRC32, 0, dataToEncrypt, 0, keyByteLen);
            dataToEncrypt[keyByteLen] = keyVersion;
            System.arraycopy(crc32Bytes, 0, dataToEncrypt, keyByteLen + 1, crc32Bytes.length);
            System.arraycopy(newKeyCrc32Bytes, 0, dataToEncrypt, keyByteLen + 1 + crc32Bytes.length, newKeyCrc32Bytes.length);
        } else {
            // Plain layout: key, version, CRC; 21 bytes for a 16-byte key before padding.
            dataToEncrypt = Utils.newPaddedArray(keyByteLen + 1 + crc32Bytes.length);
            System.arraycopy(key, 0, dataToEncrypt, 0, keyByteLen);
            dataToEncrypt[keyByteLen] = keyVersion;
            System.arraycopy(crc32Bytes, 0, dataToEncrypt, keyByteLen + 1, crc32Bytes.length);
        }
        log(cmd.name() + " DATA (Case " + (changeOtherKey ? "I" : "II") + "): " + dataToEncrypt.length + " bytes");
        // Encrypt the data now
        final AES aes = new AES(authenticateResult.getSessionKey());
        dataToEncrypt = aes.enc(dataToEncrypt);
        // Send the command now
        byte[] data = new byte[1 + dataToEncrypt.length];
        data[0] = keyNum;
        System.arraycopy(dataToEncrypt, 0, data, 1, dataToEncrypt.length);
        final byte[] apduc = createWrappedApduc(cmd, data);
        final byte[] apdur = sendApduc(apduc, cmd.name());
        return apdur;
    }

    /**
     * TDES ChangeKey: CRC over command byte, key number and key, appended to the key and
     * enciphered under the TDES session; no version and no XOR with an old key, whichever key
     * changes. A 16-byte key gives 20 bytes before Utils.newPaddedArray with 8.
     */
    private byte[] changeKeyTDES(final byte keyNum, final byte[] key) throws IOException {
        checkAuthentication();

        final DESFireEV1Command cmd = DESFireEV1Command.CHANGE_KEY;

        // CRC
        final int keyByteLen = key.length;
        final CRC32 crc32 = new CRC32();
        crc32.update(cmd.ins());
        crc32.update(keyNum);
        crc32.update(key);
        final byte[] crc32Bytes = crc32(crc32);

        byte[] dataToEncrypt = Utils.newPaddedArray(keyByteLen + crc32Bytes.length, 8);
        System.arraycopy(key, 0, dataToEncrypt, 0, keyByteLen);
        System.arraycopy(crc32Bytes, 0, dataToEncrypt, keyByteLen, crc32Bytes.length);
        log(cmd.name() + " DATA: " + dataToEncrypt.length + " bytes");
        // Encrypt the data now
        final TDES tdes = new TDES(authenticateResult.getSessionKey());
        dataToEncrypt = tdes.enc(dataToEncrypt);
        // Send the command now
        byte[] data = new byte[1 + dataToEncrypt.length];
        data[0] = keyNum;
        System.arraycopy(dataToEncrypt, 0, data, 1, dataToEncrypt.length);
        final byte[] apduc = createWrappedApduc(cmd, data);
        final byte[] apdur = sendApduc(apduc, cmd.name());
        return apdur;
    }

    /**
     * Guard for commands that encipher with the session key: connection first, then a result from
     * any authentication.
     */
    private void checkAuthentication() {
        checkConnection();
        if (authenticateResult == null) {
            throw new IllegalStateException("Missing authentication!");
        }
    }

    /**
     * Throws before IsoDep is used once disconnect has closed the link.
     */
    private void checkConnection() {
        if (!tech.isConnected()) {
            throw new IllegalStateException("I/O operations to the tag were disabled. Tech disconnected.");
        }
    }

    /**
     * Checks that the tag supports the "IsoDep" technology. Throws an exception
     * otherwise
     */
    private void checkTag(final Tag tag) {
        // Logs the UID and all technologies, and accepts the tag only when IsoDep's class name is
        // in its tech list.
        log(Utils.formatHex("Card Id:", tag.getId()));
        final StringBuilder str = new StringBuilder("Supported technologies: ");
        boolean isSupported = false;
        for (final String tech : tag.getTechList()) {
            str.append(tech).append(", ");
            isSupported |= tech.equals(IsoDep.class.getName());
        }
        log(str.toString());

        if (!isSupported) {
            throw new IllegalArgumentException(String.format("The discovered tag doesn't support %s technology.",
                    IsoDep.class.getName()));
        }
    }

    /**
     * Connects once per instance and then sets the 20-second timeout, so every exchange waits up
     * to that long for the card.
     */
    private void connect() throws IOException {
        if (tech.isConnected()) {
            return;
        }
        tech.connect();
        tech.setTimeout(TRANSCEIVE_TIMEOUT);
    }

    /**
     * java.util.zip.CRC32 applies a final inversion and complementing getValue removes it. The low
     * 32 bits go out least significant byte first: 0x11223344 becomes 44 33 22 11.
     */
    private byte[] crc32(final CRC32 crc32) {
        final byte[] crc32Bytes = new byte[4]; /* int32 */
        final long crc32Value = ~crc32.getValue();
        crc32Bytes[0] = (byte) (crc32Value & 0xFF);
        crc32Bytes[1] = (byte) ((crc32Value >> 8) & 0xFF);
        crc32Bytes[2] = (byte) ((crc32Value >> 16) & 0xFF);
        crc32Bytes[3] = (byte) (((crc32Value >> 24)) & 0xFF);
        return crc32Bytes;
    }

    private byte[] createIsoApduc(final DESFireEV1ISOCommand isoCmd, final byte p1, final byte p2, final byte[] data,
                                  final Byte le)
            throws IOException {
        // ISO frames use the ISO class byte with caller-chosen P1, P2 and Le; a null Le is handed
        // on to Utils.createApduc.
        return Utils.createApduc(DESFireEV1ISOCommand.cla(), isoCmd.ins(), p1, p2, data, le);
    }

    private byte[] createTokenTypeFile() throws IOException {
        // File 0 with ISO ID "TT" and 32 bytes, which bounds the token id text plus dot that
        // writeToStdFile can store.
        final byte[] accessRight = new byte[]{(byte) 0xE0, (byte) 0x00};
        final byte commSettings = 0x03;
        final int fileSize = 32;
        final byte[] ttIsoId = Utils.encodeUTF8(TOKEN_TYPE_FILE_ISO_ID);
        return this.createStdFile(TOKEN_TYPE_FILE_NUMBER, ttIsoId, commSettings, accessRight, fileSize);
    }

    private byte[] createWrappedApduc(final DESFireEV1Command cmd, final byte[] payload) throws IOException {
        // Native commands are wrapped with P1 and P2 zero and a trailing Le byte.
        return Utils.createApduc(DESFireEV1Command.cla(), cmd.ins(), (byte) 0x00, (byte) 0x00, payload, (byte) 0x00);
    }

    /**
     * Every path throws: known SW2 codes map to their ErrorCode, anything else becomes
     * UNKNOWN_ERROR with both status bytes in the message. Only SW2 is compared, SW1 only appears
     * in that message.
     */
    private void inspectError(final byte sw1, final byte sw2) {
        // Should treat all errors. Refer to DESFIRE EV1 Datasheet
        if (sw2 == DESFireErrorCode.PERMISSION_DENIED.getCode()) {
            throw new CardException(ErrorCode.PERMISSION_DENIED, "Permission denied");
        } else if (sw2 == DESFireErrorCode.AUTHENTICATION_ERROR.getCode()) {
            throw new CardException(ErrorCode.AUTHENTICATION_ERROR, "Authentication failed");
        } else if (sw2 == DESFireErrorCode.LENGTH_ERROR.getCode()) {
            throw new CardException(ErrorCode.LENGTH_ERROR, "Length of command string invalid");
        } else if (sw2 == DESFireErrorCode.INTEGRITY_ERROR.getCode()) {
            throw new CardException(ErrorCode.INTEGRITY_ERROR, "CRC or MAC does not match data. Padding bytes not valid");
        } else if (sw2 == DESFireErrorCode.PARAMETER_ERROR.getCode()) {
            throw new CardException(ErrorCode.PARAMETER_ERROR, "Value of the parameter(s) invalid");
        } else if (sw2 == DESFireErrorCode.APPLICATION_NOT_FOUND.getCode()) {
            throw new CardException(ErrorCode.APPLICATION_NOT_FOUND, "Requested AID not present on PICC");
        } else if (sw2 == DESFireErrorCode.FILE_NOT_FOUND.getCode()) {
            throw new CardException(ErrorCode.FILE_NOT_FOUND, "Specified file number does not exist");
        } else if (sw2 == DESFireErrorCode.DUPLICATE_ERROR.getCode()) {
            throw new CardException(ErrorCode.DUPLICATE_ERROR,
                    "Create of file/application failed because file/application with same number already exists");
        } else {
            throw new CardException(ErrorCode.UNKNOWN_ERROR, "Unknown status codes (SW1 | SW2): "
                    + Utils.formatHex(new byte[]{sw1, sw2}));
        }
    }

    private boolean isPICC(final byte[] appId) {
        // True only when all three bytes are zero, as in PICC_ID_BYTES; appId must hold at least 3
        // bytes.
        return (appId[0] | appId[1] | appId[2]) == 0;
    }

    /**
     * Core exchange: each reply's last two bytes are SW1 and SW2 and the rest is appended to
     * output. Wrapped commands need the wrapped SW1, else RuntimeException. The loop ends on
     * success; on ADDITIONAL_FRAME it requests the next frame when reply is true, or returns what
     * it has when false; any other status goes to inspectError, which throws.
     */
    private byte[] sendApduc(byte[] apduc, final boolean reply, final String comment) throws IOException,
            RuntimeException {
        byte[] apdur;

        apdur = transceive(apduc, comment);
        boolean isIso;
        byte sw1, sw2;

        // Concatenate all frames when applicable
        final ByteArrayOutputStream output = new ByteArrayOutputStream();

        while (true) {

            // Checked every turn because apduc becomes the wrapped additional-frame request after
            // the first reply.
            isIso = DESFireEV1ISOCommand.isIso(apduc);

            sw1 = apdur[apdur.length - 2];
            if (isIso || sw1 == DESFireEV1Command.wrappedSW1()) {
                /* Read body and append the first n-2 bytes to outputbuffer */
                output.write(apdur, 0, apdur.length - 2);
            } else {
                throw new RuntimeException("Invalid response: " + Utils.formatHex("", apdur));
            }

            // SW2 must be OK; for ISO commands SW1 must be OK too
            sw2 = apdur[apdur.length - 1];
            if ((!isIso || sw1 == ISO_OK_SW1) && sw2 == OPERATION_OK) {
                break;
            } else if (sw2 == ADDITIONAL_FRAME) {
                if (reply) {
                    // A first frame of 5 body bytes with AF and a second of 3 body bytes with OK
                    // return 8 bytes.
                    apduc = createWrappedApduc(DESFireEV1Command.GET_ADDITIONAL_FRAME, null);
                    apdur = transceive(apduc, "Getting additional frame");
                    continue;
                }
                break;
            }
            inspectError(sw1, sw2);
        }
        return output.toByteArray();
    }

    /**
     * Current keep-alive thread, if any; startKeepAlive replaces it.
     */
    private KeepAlive keepAlive;

    private static final boolean ENABLE_KEEP_ALIVE = true;
    /**
     * The loop calls connect about every 100 ms and gives up after 60 s, so under 600 calls per
     * thread.
     */
    private static final int KEEP_ALIVE_MAX_WAIT = 60000;
    private static final int KEEP_ALIVE_WAIT_TIMEOUT = 100;
    /**
     * Set on the IsoDep link in connect.
     */
    private static final int TRANSCEIVE_TIMEOUT = 20000;

    /**
     * Keeps the tag session open while the second pass is computed elsewhere. It reaches Tag
     * methods by reflection for the connected technology, the tag service and the service handle,
     * then calls the service's connect(handle, technology) in a loop.
     */
    private class KeepAlive extends Thread {

        /**
         * volatile so a stop set by another thread is seen by the loop.
         */
        private volatile boolean isStopped;

        public void run() {
            try {
                // A stop before the thread runs skips the lookups entirely.
                if (!isStopped) {
                    final Tag tag = tech.getTag();
                    // Now we need access to the Tag service
                    final int techType = ((Integer) tag.getClass().getMethod("getConnectedTechnology").invoke(tag))
                            .intValue();
                    final Object tagService = Tag.class.getMethod("getTagService").invoke(tag);

                    final Integer serviceHandle = (Integer) Tag.class.getMethod("getServiceHandle").invoke(tag);
                    final Method connectMethod = tagService.getClass().getMethod("connect", int.class, int.class);
                    final long start = System.currentTimeMillis();
                    while (true) {
                        // The check precedes the sleep, so a stop takes effect within one sleep
                        // and one connect call.
                        if (isStopped || System.currentTimeMillis() - start >= KEEP_ALIVE_MAX_WAIT) {
                            break;
                        }
                        // Wait before performing the next call
                        Thread.sleep(KEEP_ALIVE_WAIT_TIMEOUT);
                        LogLevel.DEBUG.log(TAG, "Keeping connection alive...");
                        // Invoke connect
                        connectMethod.invoke(tagService, serviceHandle, techType);
                    }
                    // Marks the thread stopped also when it ran out of time on its own.
                    isStopped = true;
                }
                LogLevel.DEBUG.log(TAG, "Keep alive thread finished");
            } catch (final Exception e) {
                // Any reflection failure or interrupt ends the thread with only a log entry.
                LogLevel.DEBUG.log(TAG, "Keep alive thread finished with error", e);
            }
        }

        /**
         * Sets the flag and joins, so on return no connect call from this thread is running; an
         * interrupt while waiting is passed on by restoring the flag.
         */
        public void stopKeepAlive() {
            isStopped = true;
            // Waits for a connect call under way, so that it ends before the next card exchange
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Stops and joins any earlier thread first, so a new start never leaves an older one running.
     */
    private void startKeepAlive() {
        if (keepAlive != null) {
            keepAlive.stopKeepAlive();
        }
        keepAlive = new KeepAlive();
        keepAlive.start();
    }

    /**
     * Does nothing without a thread; joining one that has finished returns at once.
     */
    private void stopKeepAlive() {
        if (keepAlive != null) {
            keepAlive.stopKeepAlive();
        }
    }

    /**
     * Logs the command with its optional comment, sends it through IsoDep.transceive and logs the
     * raw reply with its status bytes; I/O errors propagate.
     */
    private byte[] transceive(final byte[] apduc, String comment) throws IOException {
        log(String
                .format("APDUC -> %s %s...", Utils.formatHex(apduc), comment == null ? "" : "(" + comment + ")"));

        final byte[] apdur = tech.transceive(apduc);

        log(Utils.formatHex("APDUR <- ", apdur));

        return apdur;
    }
}
