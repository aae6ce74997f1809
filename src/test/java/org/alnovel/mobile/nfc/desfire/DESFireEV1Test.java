/*
 * Exercises DESFireEV1 against DESFireCardStub. Before each test, MainActivity starts, a fresh
 * card is tapped and the test takes the card object the activity holds. Each test builds its state
 * through the card's own calls: either full personalization with initializeWithAlnovelApplication,
 * or a small two-key test application. It then authenticates, writes, reads, changes keys and
 * settings, and checks the ErrorCode of each CardException the card answers with. Reads are sent
 * as raw wrapped READ_DATA commands built with Utils.createApduc.
 */
package org.alnovel.mobile.nfc.desfire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.alnovel.mobile.MainActivity;
import org.alnovel.mobile.Start;
import org.alnovel.mobile.nfc.utils.Utils;
import org.alnovel.mobile.stubs.DESFireCardStub;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DESFireEV1's own calls, on a stand-in card tapped on MainActivity
 */
@RunWith(RobolectricTestRunner.class)
public class DESFireEV1Test {

    /**
     * ZERO_KEY is the key a fresh card accepts. The ISO authentication test shows that AMK ends up
     * as key 0 of the Alnovel application. NEW_KEY is the replacement in the key-change tests.
     */
    private static final byte[] ZERO_KEY = new byte[16];
    private static final byte[] AMK = Utils.hexStringToByteArray("11111111111111111111111111111111");
    private static final byte[] NEW_KEY = Utils.hexStringToByteArray("00112233445566778899AABBCCDDEEFF");
    private static final byte[] AID = {0x01, 0x02, 0x03};

    private DESFireEV1 card;

    @Before
    public void tapCard() {
        Start.tap(Start.start(), DESFireCardStub.present(Start.UID));
        card = MainActivity.get().getCard();
    }

    private void initialize() throws Exception {
        // Personalizes a fresh card while ZERO_KEY is still the current key. The plugin tests pass
        // the same 42 and read it back as tokenTypeId.
        card.initializeWithAlnovelApplication(ZERO_KEY, null, AMK, NEW_KEY, 42);
    }

    /** An application whose files are created without the master key: AES or TDES, two keys */
    private void createApplication(byte cryptoAndKeys) throws Exception {
        // Creating an application needs the PICC level selected first. Selecting the new
        // application afterwards makes the following file and key calls land in it.
        card.selectPiccApplication();
        card.createApplication(AID, (byte) 0x0F, cryptoAndKeys, new byte[] {0x10, 0x20}, Utils.encodeUTF8("TEST"));
        card.selectApplication(AID);
    }

    private byte[] read(byte fileNumber) throws Exception {
        // Seven bytes: the file number, then a 3-byte offset and a 3-byte length, all zero. The
        // tests expect a zero length to return the whole file: 4 bytes for file 2, 16 for file 1.
        byte[] data = {fileNumber, 0, 0, 0, 0, 0, 0};
        // 0x90 is the class byte of a wrapped native command. The trailing zero Le asks for every
        // response byte.
        return card.sendApduc(Utils.createApduc((byte) 0x90, DESFireEV1Command.READ_DATA.ins(), (byte) 0, (byte) 0, data,
                (byte) 0), "read");
    }

    /**
     * Passes only when the call throws a CardException with that ErrorCode. Any other exception
     * propagates and fails the test.
     */
    private static void assertCardError(ErrorCode expected, ThrowingRunnable call) throws Exception {
        try {
            call.run();
            fail("no card error");
        } catch (CardException e) {
            assertEquals(expected, e.getErrorCode());
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void inspectsAPersonalizedCard() throws Exception {
        // After personalization, the card lists only the Alnovel application and reports its key
        // settings and version 2 for key 0. The token type file is enciphered in communication,
        // readable and writable, but its writes are not enciphered.
        initialize();
        List<byte[]> ids = card.getApplicationIds();
        assertEquals(1, ids.size());
        assertArrayEquals(DESFireEV1.ALNOVEL_APP_ID_BYTES, ids.get(0));
        assertArrayEquals(new byte[] {0x09, (byte) 0xA2}, card.getMasterKeySettings(DESFireEV1.ALNOVEL_APP_ID_BYTES));
        assertEquals(2, card.getKeyVersion(DESFireEV1.ALNOVEL_APP_ID_BYTES, (byte) 0));
        FileSettings settings = new FileSettings(card.getFileSettings(DESFireEV1.TOKEN_TYPE_FILE_NUMBER));
        assertTrue(settings.isComEnciphered());
        assertTrue(settings.isReadable());
        assertTrue(settings.isWritable());
        assertFalse(settings.isWriteEnciphered());
    }

    @Test
    public void getApplicationIdsListsEveryApplication() throws Exception {
        initialize();
        // The personalized application comes first in the list, and the one created here second.
        createApplication((byte) 0x82);
        List<byte[]> ids = card.getApplicationIds();
        assertEquals(2, ids.size());
        assertArrayEquals(AID, ids.get(1));
    }

    @Test
    public void writesReadsAndChangesFiles() throws Exception {
        createApplication((byte) 0x82);
        // Key 0 of the new application is still ZERO_KEY. Authenticating with it opens the session
        // that the enciphered file needs.
        card.authenticate(CipherAlgorithm.AES, (byte) 0, ZERO_KEY);
        // file 1: enciphered, every access by key 0
        card.createStdFile((byte) 1, new byte[] {0x01, 0x00}, (byte) 0x03, new byte[] {0x00, 0x00}, 16);
        byte[] secret = Utils.hexStringToByteArray("0102030405060708090A");
        // Ten bytes are written enciphered at offset 2. The raw read returns the whole 16-byte
        // file, so bytes 2 to 11 must equal them.
        card.writeToStdFile((byte) 1, 2, secret, true);
        assertArrayEquals(secret, Arrays.copyOfRange(read((byte) 1), 2, 12));
        FileSettings enciphered = new FileSettings(card.getFileSettings((byte) 1));
        assertTrue(enciphered.isWriteEnciphered());
        // file 2: plain, free access
        card.createStdFile((byte) 2, new byte[] {0x02, 0x00}, (byte) 0x00, new byte[] {(byte) 0xEE, (byte) 0xEE}, 4);
        card.writeToStdFile((byte) 2, 0, new byte[] {9, 8, 7, 6}, false);
        assertArrayEquals(new byte[] {9, 8, 7, 6}, read((byte) 2));
        assertTrue(new FileSettings(card.getFileSettings((byte) 2)).isComPlain());
        // changeFileSettings takes only the file number. The test expects the file to become
        // enciphered in communication while its writes stay unenciphered.
        card.changeFileSettings((byte) 2);
        FileSettings changed = new FileSettings(card.getFileSettings((byte) 2));
        assertTrue(changed.isComEnciphered());
        assertFalse(changed.isWriteEnciphered());
        card.deleteFile((byte) 2);
        // A deleted file gives FILE_NOT_FOUND, and reusing file number 1 gives DUPLICATE_ERROR.
        assertCardError(ErrorCode.FILE_NOT_FOUND, () -> card.getFileSettings((byte) 2));
        assertCardError(ErrorCode.DUPLICATE_ERROR,
                () -> card.createStdFile((byte) 1, new byte[] {0x01, 0x00}, (byte) 0, new byte[] {0, 0}, 4));
    }

    @Test
    public void changesAnAesKey() throws Exception {
        createApplication((byte) 0x82);
        card.authenticate(CipherAlgorithm.AES, (byte) 0, ZERO_KEY);
        // Sets key 1 to NEW_KEY with version 5 while authenticated with key 0. Afterwards only
        // NEW_KEY authenticates key 1.
        card.changeKey(CipherAlgorithm.AES, (byte) 1, (byte) 5, NEW_KEY);
        assertEquals(5, card.getKeyVersion(AID, (byte) 1));
        card.authenticate(CipherAlgorithm.AES, (byte) 1, NEW_KEY);
        assertCardError(ErrorCode.AUTHENTICATION_ERROR, () -> card.authenticate(CipherAlgorithm.AES, (byte) 1, ZERO_KEY));
    }

    @Test
    public void changesATdesKey() throws Exception {
        createApplication((byte) 0x02);
        card.authenticate(CipherAlgorithm.TDES, (byte) 0, ZERO_KEY);
        // Key 0 is changed while the session runs on key 0 itself. The old key must then be
        // refused.
        card.changeKey(CipherAlgorithm.TDES, (byte) 0, (byte) 0, NEW_KEY);
        card.authenticate(CipherAlgorithm.TDES, (byte) 0, NEW_KEY);
        assertCardError(ErrorCode.AUTHENTICATION_ERROR, () -> card.authenticate(CipherAlgorithm.TDES, (byte) 0, ZERO_KEY));
    }

    @Test
    public void changesThePiccKey() throws Exception {
        // changePICCKey is given the old key and authenticates on its own. A second change that
        // names ZERO_KEY as the old key fails, because the key is now NEW_KEY.
        card.changePICCKey(CipherAlgorithm.TDES, (byte) 0, ZERO_KEY, NEW_KEY);
        card.authenticate(CipherAlgorithm.TDES, (byte) 0, NEW_KEY);
        assertCardError(ErrorCode.AUTHENTICATION_ERROR, () -> card.authenticate(CipherAlgorithm.TDES, (byte) 0, ZERO_KEY));
        assertCardError(ErrorCode.AUTHENTICATION_ERROR,
                () -> card.changePICCKey(CipherAlgorithm.TDES, (byte) 0, ZERO_KEY, NEW_KEY));
    }

    @Test
    public void isoAuthenticationOpensAnEncipheredSession() throws Exception {
        initialize();
        card.selectAlnovelApplication();
        // The ISO key is set through a static call on the helper before isoAuthenticate. With AMK
        // it matches key 0 of the Alnovel application.
        ISOAuthenticateAESHelper.setKeyForAuthentication(AMK);
        // The session is proven by the 32-byte result, an enciphered write, and getTokenTypeId
        // reading "77." back as 77.
        assertEquals(32, card.isoAuthenticate(CipherAlgorithm.AES, (byte) 0).length);
        card.writeToStdFile(DESFireEV1.TOKEN_TYPE_FILE_NUMBER, 0, Utils.encodeUTF8("77."), true);
        assertEquals(Long.valueOf(77), card.getTokenTypeId());
    }

    @Test
    public void isoAuthenticationWithAnotherKeyFails() throws Exception {
        initialize();
        card.selectAlnovelApplication();
        ISOAuthenticateAESHelper.setKeyForAuthentication(ZERO_KEY);
        // A wrong key shows up as UNKNOWN_ERROR, not AUTHENTICATION_ERROR. TDES is refused with
        // UnsupportedOperationException.
        assertCardError(ErrorCode.UNKNOWN_ERROR, () -> card.isoAuthenticate(CipherAlgorithm.AES, (byte) 0));
        try {
            card.isoAuthenticate(CipherAlgorithm.TDES, (byte) 0);
            fail("TDES accepted");
        } catch (UnsupportedOperationException e) {
            // only AES
        }
    }

    @Test
    public void cancelsAnExternalAuthenticationAndDisconnects() throws Exception {
        initialize();
        // On the PICC, startExternalAuthenticate returns JSON with a challenge. Cancelling it must
        // leave the card answering hasAlnovelApplication.
        assertTrue(card.startExternalAuthenticate((byte) 0, DESFireEV1.PICC_ID_BYTES).has("challenge"));
        card.cancelExternalAuthenticate();
        assertTrue(card.hasAlnovelApplication());
        // A second disconnect must not throw. Later commands fail with an IllegalStateException
        // that mentions the disconnected tech.
        card.disconnect();
        card.disconnect();
        try {
            card.authenticate(CipherAlgorithm.TDES, (byte) 0, ZERO_KEY);
            fail("authenticated after disconnect");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("Tech disconnected"));
        }
    }

    @Test
    public void unknownApplicationAndDuplicates() throws Exception {
        // Before the application exists, selecting it or asking for a key version gives
        // APPLICATION_NOT_FOUND. After it is created, creating it again gives DUPLICATE_ERROR, and
        // asking for key 7 of a two-key application gives PARAMETER_ERROR.
        assertCardError(ErrorCode.APPLICATION_NOT_FOUND, () -> card.selectApplication(AID));
        assertCardError(ErrorCode.APPLICATION_NOT_FOUND, () -> card.getKeyVersion(AID, (byte) 0));
        createApplication((byte) 0x82);
        assertCardError(ErrorCode.DUPLICATE_ERROR, () -> createApplication((byte) 0x82));
        assertCardError(ErrorCode.PARAMETER_ERROR, () -> card.getKeyVersion(AID, (byte) 7));
    }
}
