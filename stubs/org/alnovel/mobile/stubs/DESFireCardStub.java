// Stand-in for a MIFARE DESFire EV1 card, a device that these machines lack. It keeps its state
// (PICC master key, applications with their key settings, keys and key versions, ISO ids, standard
// files, the selected application, the session) and answers the APDUs that DESFireEV1 sends, with
// the real crypto of javax.crypto. ShadowCardIsoDep hands it each transceive of a tag's IsoDep.
package org.alnovel.mobile.stubs;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESFireCardStub {

    private static final Map<String, DESFireCardStub> CARDS = new HashMap<>();
    private static final SecureRandom RND = new SecureRandom();

    /** A fresh card with the given UID, as a tapped tag that lists IsoDep */
    public static Tag present(byte[] uid) {
        CARDS.put(Arrays.toString(uid), new DESFireCardStub());
        return Tag.createMockTag(uid, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0L);
    }

    /** Takes the card away from the reader: its tag's next transceive is lost */
    public static void remove(Tag tag) {
        CARDS.remove(Arrays.toString(tag.getId()));
    }

    static byte[] transceive(Tag tag, byte[] apdu) throws TagLostException {
        DESFireCardStub card = CARDS.get(Arrays.toString(tag.getId()));
        if (card == null) {
            throw new TagLostException("Tag was lost.");
        }
        return card.transceive(apdu);
    }

    /** A card answer that ends a command: SW1 and SW2 */
    private static class Status extends RuntimeException {
        final byte[] sw;

        Status(int sw1, int sw2) {
            sw = new byte[] {(byte) sw1, (byte) sw2};
        }
    }

    private static Status error(int code) {
        return new Status(0x91, code);
    }

    private static class Key {
        byte[] value = new byte[16];
        byte version;
    }

    private static class StdFile {
        byte comm;
        byte[] access;
        byte[] data;
    }

    private static class App {
        final byte keySettings1, keySettings2;
        final boolean aes;
        final Key[] keys;
        final Map<Integer, StdFile> files = new TreeMap<>();
        int isoId = -1;

        App(byte keySettings1, byte keySettings2) {
            this.keySettings1 = keySettings1;
            this.keySettings2 = keySettings2;
            aes = (keySettings2 & 0x80) != 0;
            // The key count is the low nibble of the second key-settings byte, with no upper bound
            // in this stub, while a real card refuses an application that asks for more than 14
            // keys.
            keys = new Key[keySettings2 & 0x0F];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = new Key();
            }
        }
    }

    private final App picc = new App((byte) 0x0F, (byte) 0x01);
    private final Map<Integer, App> apps = new LinkedHashMap<>();
    private App selected = picc;

    // the session of the last authentication: none while authKey is -1
    private int authKey = -1;
    private boolean sessionAes;
    private byte[] sessionKey;

    // a native authentication waiting for its second pass
    private int pendingKey = -1;
    private byte[] pendingRndB, pendingIv;

    // ISO authentication: the challenge sent, then RPCD1 once the external authentication passed
    private byte[] isoChallenge, rpcd1;
    private int isoKey;

    private byte[] transceive(byte[] apdu) {
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        // any command but the second pass ends a pending authentication
        if (apdu[1] != (byte) 0xAF) {
            pendingKey = -1;
        }
        try {
            if (apdu[0] == 0x00) {
                return iso(apdu[1], apdu[3] & 0xFF, data);
            }
            byte[] body = command(apdu[1], data);
            // an authentication waiting for its second pass asks for an additional frame
            return concat(body, new byte[] {(byte) 0x91, (byte) (pendingKey >= 0 ? 0xAF : 0x00)});
        } catch (Status s) {
            return s.sw;
        }
    }

    private byte[] command(byte ins, byte[] data) {
        switch (ins) {
            case 0x5A: // SELECT_APPLICATION
                int aid = le3(data, 0);
                App app = aid == 0 ? picc : apps.get(aid);
                if (app == null) {
                    throw error(0xA0);
                }
                select(app);
                return new byte[0];
            case (byte) 0xCA: // CREATE_APPLICATION
                if (selected != picc) {
                    throw error(0x9D);
                }
                if (apps.containsKey(le3(data, 0))) {
                    throw error(0xDE);
                }
                App created = new App(data[3], data[4]);
                if (data.length >= 7) {
                    created.isoId = (data[5] & 0xFF) | (data[6] & 0xFF) << 8;
                }
                apps.put(le3(data, 0), created);
                return new byte[0];
            case (byte) 0xDA: // DELETE_APPLICATION
                App deleted = apps.get(le3(data, 0));
                if (deleted == null) {
                    throw error(0xA0);
                }
                if (authKey != 0 || selected != picc && selected != deleted) {
                    throw error(0xAE);
                }
                apps.remove(le3(data, 0));
                if (selected == deleted) {
                    select(picc);
                }
                return new byte[0];
            case (byte) 0xFC: // FORMAT_PICC
                if (selected != picc || authKey != 0) {
                    throw error(0xAE);
                }
                apps.clear();
                return new byte[0];
            case 0x6A: // GET_APPLICATION_IDS
                ByteArrayOutputStream ids = new ByteArrayOutputStream();
                // This stub returns every application id in a single answer, whereas a real card
                // sends at most 19 ids per frame and asks for an additional frame for the rest.
                for (int id : apps.keySet()) {
                    ids.write(id);
                    ids.write(id >> 8);
                    ids.write(id >> 16);
                }
                return ids.toByteArray();
            case 0x45: // GET_KEY_SETTINGS
                return new byte[] {selected.keySettings1, selected.keySettings2};
            case 0x64: // GET_KEY_VERSION
                return new byte[] {key(data[0]).version};
            case (byte) 0xAA: // AUTHENTICATE_AES
            case 0x1A: // AUTHENTICATE_TDES
                return authenticate(ins == (byte) 0xAA, data[0]);
            case (byte) 0xAF: // GET_ADDITIONAL_FRAME
                return finishAuthentication(data);
            case (byte) 0xC4: // CHANGE_KEY
                changeKey(data);
                return new byte[0];
            case (byte) 0xCD: // CREATE_STD_FILE
                requireMasterKey();
                if (selected.files.containsKey((int) data[0])) {
                    throw error(0xDE);
                }
                // The ISO file id (2 bytes) comes after the file number when the data has 9 bytes
                int at = data.length == 9 ? 3 : 1;
                StdFile file = new StdFile();
                file.comm = data[at];
                file.access = Arrays.copyOfRange(data, at + 1, at + 3);
                file.data = new byte[le3(data, at + 3)];
                selected.files.put((int) data[0], file);
                return new byte[0];
            case (byte) 0xDF: // DELETE_FILE
                requireMasterKey();
                file(data[0]);
                selected.files.remove((int) data[0]);
                return new byte[0];
            case (byte) 0xF5: // GET_FILE_SETTINGS
                StdFile settings = file(data[0]);
                byte[] size = {(byte) settings.data.length, (byte) (settings.data.length >> 8),
                        (byte) (settings.data.length >> 16)};
                return concat(new byte[] {0x00, settings.comm, settings.access[0], settings.access[1]}, size);
            case 0x5F: // CHANGE_FILE_SETTINGS
                StdFile changed = file(data[0]);
                int change = changed.access[0] & 0x0F;
                if (change != 0x0E && change != authKey) {
                    throw error(0xAE);
                }
                // This stub takes the new communication and access bytes as plain data, whereas a
                // real card expects them enciphered with the session key unless the change right
                // is free access.
                changed.comm = data[1];
                changed.access = Arrays.copyOfRange(data, 2, 4);
                return new byte[0];
            case 0x3D: // WRITE_DATA
                writeData(data);
                return new byte[0];
            case (byte) 0xBD: // READ_DATA
                StdFile read = file(data[0]);
                int offset = le3(data, 1), length = le3(data, 4);
                if (length == 0) {
                    length = read.data.length - offset;
                }
                if (offset + length > read.data.length) {
                    throw error(0x7E);
                }
                access(read, (read.access[1] & 0xF0) >> 4);
                // This stub returns the file data in plain whatever the file's communication
                // setting, while a real card MACs or enciphers the answer when the file asks for
                // it and access is by key.
                return Arrays.copyOfRange(read.data, offset, offset + length);
            default:
                throw error(0x1C);
        }
    }

    private byte[] authenticate(boolean aes, byte keyNum) {
        Key key = key(keyNum);
        endSession();
        if (aes != selected.aes) {
            throw error(0xAE);
        }
        pendingRndB = random(aes ? 16 : 8);
        pendingIv = crypt(Cipher.ENCRYPT_MODE, aes, key.value, new byte[aes ? 16 : 8], pendingRndB);
        pendingKey = keyNum;
        return pendingIv;
    }

    private byte[] finishAuthentication(byte[] data) {
        if (pendingKey < 0) {
            throw error(0x1C);
        }
        int keyNum = pendingKey;
        pendingKey = -1;
        boolean aes = selected.aes;
        byte[] key = selected.keys[keyNum].value;
        int block = aes ? 16 : 8;
        if (data.length != 2 * block) {
            throw error(0x7E);
        }
        byte[] plain = crypt(Cipher.DECRYPT_MODE, aes, key, pendingIv, data);
        byte[] rndA = Arrays.copyOf(plain, block);
        if (!Arrays.equals(Arrays.copyOfRange(plain, block, 2 * block), rotateLeft(pendingRndB))) {
            throw error(0xAE);
        }
        byte[] answer = crypt(Cipher.ENCRYPT_MODE, aes, key, Arrays.copyOfRange(data, block, 2 * block),
                rotateLeft(rndA));
        authKey = keyNum;
        sessionAes = aes;
        sessionKey = sessionKey(aes, key, rndA, pendingRndB);
        return answer;
    }

    private void changeKey(byte[] data) {
        if (authKey < 0) {
            throw error(0xAE);
        }
        int keyNum = data[0];
        Key target = key(data[0]);
        // This stub starts the IV at zero for each command, whereas a real card in an AES session
        // carries the IV over from its previous cryptographic operation; writeData does the same.
        byte[] plain = crypt(Cipher.DECRYPT_MODE, sessionAes, sessionKey, new byte[sessionAes ? 16 : 8],
                Arrays.copyOfRange(data, 1, data.length));
        byte[] keyData = Arrays.copyOf(plain, 16);
        // AES: key data, version, CRC; and when another key is changed, the key data is the new
        // key XORed with the old one and a CRC of the new key follows. TDES: key data and CRC.
        int crcAt = sessionAes ? 17 : 16;
        byte[] signed = concat(new byte[] {(byte) 0xC4, (byte) keyNum}, Arrays.copyOf(plain, crcAt));
        checkCrc(signed, plain, crcAt);
        byte[] newKey = keyData;
        if (sessionAes && keyNum != authKey) {
            newKey = xor(keyData, target.value);
            checkCrc(newKey, plain, crcAt + 4);
        }
        target.value = newKey;
        if (sessionAes) {
            target.version = plain[16];
        }
        if (keyNum == authKey) {
            endSession();
        }
    }

    private void writeData(byte[] data) {
        StdFile file = file(data[0]);
        int offset = le3(data, 1), length = le3(data, 4);
        if (offset + length > file.data.length) {
            throw error(0x7E);
        }
        boolean byKey = access(file, file.access[1] & 0x0F);
        byte[] payload = Arrays.copyOfRange(data, 7, data.length);
        if (byKey && file.comm == 0x03) {
            if (payload.length < length + 4) {
                throw error(0x7E);
            }
            // As in changeKey, this stub deciphers with a zero IV rather than the IV a real card
            // carries over in an AES session.
            payload = crypt(Cipher.DECRYPT_MODE, sessionAes, sessionKey, new byte[sessionAes ? 16 : 8], payload);
            checkCrc(concat(new byte[] {0x3D}, concat(Arrays.copyOf(data, 7), Arrays.copyOf(payload, length))),
                    payload, length);
        } else if (payload.length != length) {
            throw error(0x7E);
        }
        System.arraycopy(payload, 0, file.data, offset, length);
    }

    /**
     * Checks that the session may read or write the file with the given access nibble (or the
     * read-write one): free access (0xE) or a session with that key. Returns true for the key.
     */
    private boolean access(StdFile file, int right) {
        int readWrite = (file.access[0] & 0xF0) >> 4;
        boolean byKey = authKey >= 0 && (authKey == right || authKey == readWrite);
        if (!byKey && right != 0x0E && readWrite != 0x0E) {
            throw error(0xAE);
        }
        return byKey;
    }

    private byte[] iso(byte ins, int p2, byte[] data) {
        switch (ins) {
            case (byte) 0xA4: // SELECT FILE, ISO id most significant byte first
                int isoId = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
                for (App app : apps.values()) {
                    if (app.isoId == isoId) {
                        select(app);
                        return isoOk(new byte[0]);
                    }
                }
                // This stub matches only the ISO ids of applications and ignores P1, whereas a
                // real card can also select files and the master file by ISO id.
                throw new Status(0x6A, 0x82);
            case (byte) 0x84: // GET CHALLENGE
                isoChallenge = random(16);
                return isoOk(isoChallenge);
            case (byte) 0x82: // EXTERNAL AUTHENTICATE: E(RPCD1 + RPICC1)
                byte[] challenge = isoChallenge;
                isoChallenge = null;
                rpcd1 = null;
                endSession();
                byte[] plain = crypt(Cipher.DECRYPT_MODE, true, key(p2).value, new byte[16], data);
                if (challenge == null || !Arrays.equals(Arrays.copyOfRange(plain, 16, 32), challenge)) {
                    throw new Status(0x63, 0x00);
                }
                rpcd1 = Arrays.copyOf(plain, 16);
                isoKey = p2;
                return isoOk(new byte[0]);
            case (byte) 0x88: // INTERNAL AUTHENTICATE: answers E(RPICC2 + RPCD2)
                if (rpcd1 == null || p2 != isoKey) {
                    throw new Status(0x69, 0x85);
                }
                byte[] rpicc2 = random(16);
                byte[] answer = crypt(Cipher.ENCRYPT_MODE, true, key(p2).value, new byte[16], concat(rpicc2, data));
                authKey = p2;
                sessionAes = true;
                sessionKey = sessionKey(true, null, rpcd1, rpicc2);
                rpcd1 = null;
                return isoOk(answer);
            default:
                throw new Status(0x6D, 0x00);
        }
    }

    private static byte[] isoOk(byte[] body) {
        return concat(body, new byte[] {(byte) 0x90, 0x00});
    }

    private void select(App app) {
        selected = app;
        endSession();
    }

    private void endSession() {
        authKey = -1;
        sessionKey = null;
    }

    private void requireMasterKey() {
        if (selected == picc) {
            throw error(0x9D);
        }
        // bit 2 of the key settings: files are created and deleted without the master key
        if ((selected.keySettings1 & 0x04) == 0 && authKey != 0) {
            throw error(0xAE);
        }
    }

    private Key key(int keyNum) {
        if (keyNum < 0 || keyNum >= selected.keys.length) {
            throw error(0x9E);
        }
        return selected.keys[keyNum];
    }

    private StdFile file(byte fileNum) {
        StdFile file = selected.files.get((int) fileNum);
        if (file == null) {
            throw error(0xF0);
        }
        return file;
    }

    /** The CRC32 of a DESFire command (no final XOR), least significant byte first, at data[at] */
    private static void checkCrc(byte[] signed, byte[] data, int at) {
        CRC32 crc = new CRC32();
        crc.update(signed);
        long value = ~crc.getValue();
        for (int i = 0; i < 4; i++) {
            if (at + i >= data.length || data[at + i] != (byte) (value >> (8 * i))) {
                throw error(0x1E);
            }
        }
    }

    /** Session key: A[0..3] B[0..3] then A[12..15] B[12..15] (AES), A[4..7] B[4..7] (TDES) or the first half again */
    static byte[] sessionKey(boolean aes, byte[] key, byte[] rndA, byte[] rndB) {
        int second = aes ? 12 : 4;
        byte[] ret = concat(concat(Arrays.copyOf(rndA, 4), Arrays.copyOf(rndB, 4)),
                concat(Arrays.copyOfRange(rndA, second, second + 4), Arrays.copyOfRange(rndB, second, second + 4)));
        if (!aes && Arrays.equals(Arrays.copyOf(key, 8), Arrays.copyOfRange(key, 8, 16))) {
            System.arraycopy(ret, 0, ret, 8, 8);
        }
        return ret;
    }

    static byte[] crypt(int mode, boolean aes, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(aes ? "AES/CBC/NoPadding" : "DESede/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, aes ? "AES" : "DESede"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // data that is not whole blocks
            throw error(0x7E);
        }
    }

    static byte[] rotateLeft(byte[] data) {
        byte[] ret = new byte[data.length];
        System.arraycopy(data, 1, ret, 0, data.length - 1);
        ret[data.length - 1] = data[0];
        return ret;
    }

    static byte[] random(int length) {
        byte[] ret = new byte[length];
        RND.nextBytes(ret);
        return ret;
    }

    static byte[] concat(byte[] first, byte[] second) {
        byte[] ret = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, ret, first.length, second.length);
        return ret;
    }

    private static byte[] xor(byte[] first, byte[] second) {
        byte[] ret = new byte[first.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) (first[i] ^ second[i]);
        }
        return ret;
    }

    /** Three bytes (an AID, an offset, a length), least significant byte first */
    private static int le3(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16;
    }
}
