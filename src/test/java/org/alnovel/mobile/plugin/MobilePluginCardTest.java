/*
 * Drives MobilePlugin through Start.exec with JSON arguments as the page sends them, on a
 * DESFireCardStub tag tapped before each test. The ok and error helpers assert the callback status
 * and return its message, and errorCode reads the code field of the error JSON built by
 * Util.createError. Tests personalize with initialize, then check isPersonalized, external
 * authentication answered by BackEndStub through Start.answer, deleteApp and formatCard, and how
 * card errors reach the page.
 */
package org.alnovel.mobile.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.nfc.Tag;

import org.alnovel.mobile.Start;
import org.alnovel.mobile.nfc.desfire.ErrorCode;
import org.alnovel.mobile.nfc.utils.Utils;
import org.alnovel.mobile.stubs.DESFireCardStub;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plugin's card jobs, as the page calls them, on a stand-in card tapped on MainActivity
 */
@RunWith(RobolectricTestRunner.class)
public class MobilePluginCardTest {

    /**
     * Hex keys as the plugin receives them. PMK becomes the PICC key when given to initialize, and
     * DEFAULT_KEY is a blank card's PICC key. AMK is the key deleteApp accepts, and APK answers
     * external authentication on key 1.
     */
    private static final String PMK = "0123456789ABCDEF0123456789ABCDEF";
    private static final String DEFAULT_KEY = "00000000000000000000000000000000";
    private static final String AMK = "11111111111111111111111111111111";
    private static final String APK = "22222222222222222222222222222222";

    private Tag tag;

    @Before
    public void tapCard() {
        tag = DESFireCardStub.present(Start.UID);
        Start.tap(Start.start(), tag);
    }

    static String ok(String action, String args) throws Exception {
        PluginResult result = Start.exec(action, args);
        // The message is the assert text, so a failure shows what the plugin answered.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    static String error(String action, String args) throws Exception {
        PluginResult result = Start.exec(action, args);
        assertEquals(result.getMessage(), PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    private static int errorCode(String action, String args) throws Exception {
        return new JSONObject(error(action, args)).getInt("code");
    }

    private static void initialize(String pmk) throws Exception {
        // Concatenating a null String writes the text null, so without a PMK the first argument is
        // a JSON null. "42" comes back from getPersonalizedData as tokenTypeId.
        ok("initialize", "[" + (pmk == null ? null : "\"" + pmk + "\"") + ", \"" + AMK + "\", \"" + APK + "\", \"42\"]");
    }

    @Test
    public void initializePersonalizesTheCard() throws Exception {
        assertEquals("false", ok("isPersonalized", "[]"));
        initialize(null);
        assertEquals("true", ok("isPersonalized", "[]"));
        JSONObject data = new JSONObject(ok("getPersonalizedData", "[]"));
        // tokenValue is the card UID in hex.
        assertEquals(Utils.toHexString(Start.UID), data.getString("tokenValue"));
        assertEquals("42", data.getString("tokenTypeId"));
    }

    @Test
    public void deleteAppNeedsTheAmk() throws Exception {
        initialize(null);
        // APK is refused with AUTHENTICATION_ERROR and the application stays; AMK then deletes it.
        assertEquals(ErrorCode.AUTHENTICATION_ERROR.getCode(), errorCode("deleteApp", "[\"" + APK + "\"]"));
        assertEquals("true", ok("isPersonalized", "[]"));
        ok("deleteApp", "[\"" + AMK + "\"]");
        assertEquals("false", ok("isPersonalized", "[]"));
    }

    @Test
    public void externalAuthenticationOnThePiccThenFormat() throws Exception {
        initialize(PMK);
        // Arguments are the key number "0" and "true" for the PICC. The challenge is 16 hex
        // characters (8 bytes), and the finish result is 16 characters too.
        String start = ok("startExternalAuthenticate", "[\"0\", \"true\"]");
        assertEquals(16, new JSONObject(start).getString("challenge").length());
        assertEquals(16, ok("finishExternalAuthenticate", Start.answer(PMK, start)).length());
        // A null key makes formatCard rely on the session opened above. The second format succeeds
        // only with DEFAULT_KEY.
        ok("formatCard", "[null, \"TDES\"]");
        assertEquals("false", ok("isPersonalized", "[]"));
        // the PICC key is the default one again
        ok("formatCard", "[\"" + DEFAULT_KEY + "\", \"TDES\"]");
    }

    @Test
    public void externalAuthenticationOnTheAlnovelApplication() throws Exception {
        initialize(null);
        // Key 1 of the Alnovel application. Here the start also returns tokenTypeId, and the
        // finish result is 32 hex characters.
        String start = ok("startExternalAuthenticate", "[\"1\", \"false\"]");
        assertEquals("42", new JSONObject(start).getString("tokenTypeId"));
        assertEquals(32, ok("finishExternalAuthenticate", Start.answer(APK, start)).length());
    }

    @Test
    public void externalAuthenticationAnsweredWithAnotherKeyFails() throws Exception {
        initialize(null);
        String start = ok("startExternalAuthenticate", "[\"1\", \"false\"]");
        // BackEndStub answers with AMK, which is not key 1, so the card refuses with
        // AUTHENTICATION_ERROR.
        assertEquals(ErrorCode.AUTHENTICATION_ERROR.getCode(),
                errorCode("finishExternalAuthenticate", Start.answer(AMK, start)));
    }

    @Test
    public void externalAuthenticationStartsOnlyOnAPersonalizedCard() throws Exception {
        // On a blank card, the start returns the UID as tokenValue and no challenge.
        JSONObject start = new JSONObject(ok("startExternalAuthenticate", "[\"0\", \"true\"]"));
        assertEquals(Utils.toHexString(Start.UID), start.getString("tokenValue"));
        assertFalse(start.has("challenge"));
    }

    @Test
    public void formatCardWithThePmk() throws Exception {
        initialize(PMK);
        // Once PMK is the PICC key, DEFAULT_KEY is refused and PMK formats the card.
        assertEquals(ErrorCode.AUTHENTICATION_ERROR.getCode(),
                errorCode("formatCard", "[\"" + DEFAULT_KEY + "\", \"TDES\"]"));
        ok("formatCard", "[\"" + PMK + "\", \"TDES\"]");
        assertEquals("false", ok("isPersonalized", "[]"));
    }

    @Test
    public void cardErrorsReachThePage() throws Exception {
        // With the tag removed, the next command fails with the bare message TAG_LOST. After a
        // fresh start with no tap, the plugin answers INVALID_CARD as a coded error.
        DESFireCardStub.remove(tag);
        assertEquals("TAG_LOST", error("isPersonalized", "[]"));
        Start.start();
        assertEquals(ErrorCode.INVALID_CARD.getCode(), errorCode("isPersonalized", "[]"));
    }
}
