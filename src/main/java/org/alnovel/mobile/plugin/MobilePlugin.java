/*
 * Routes named actions from the Cordova JavaScript layer to Android services and to the DESFire
 * card held by MainActivity. execute matches the action string, reads arguments by position and
 * calls one private handler, returning false for unknown names so Cordova treats them as invalid
 * actions. Card handlers turn hex strings into bytes, call the card from
 * MainActivity.get().getCard(), reply with strings, and route failures through handleException.
 * Preferences are strings kept in one private SharedPreferences file. Plugin start-up installs a
 * layout listener that calls onHideKeyBoard() in the page when the keyboard area shrinks.
 */
package org.alnovel.mobile.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.nfc.TagLostException;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.alnovel.mobile.BaseAndroidException;
import org.alnovel.mobile.MainActivity;
import org.alnovel.mobile.log.LogLevel;
import org.alnovel.mobile.log.LogTag;
import org.alnovel.mobile.nfc.desfire.CipherAlgorithm;
import org.alnovel.mobile.nfc.desfire.DESFireEV1;
import org.alnovel.mobile.nfc.utils.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class MobilePlugin extends CordovaPlugin {

    /**
     * Name of the SharedPreferences file shared by savePreference and getPreference; a different
     * name would give a separate, empty store.
     */
    public static final String DATA_PREFS = "DATA_PREFS";
    /**
     * The action names below are compared with equals, so the strings sent from JavaScript must
     * match them exactly, including case.
     */
    private static final String DELETE_APP = "deleteApp";
    private static final String DISABLE_SCREEN_CAPTURE = "disableScreenCapture";
    private static final String FINISH_EXTERNAL_AUTHENTICATE = "finishExternalAuthenticate";
    private static final String FORMAT_CARD = "formatCard";
    private static final String GET_PERSONALIZED_DATA = "getPersonalizedData";
    private static final String GET_PREFERENCE = "getPreference";
    private static final String HIDE_KEYBOARD = "hideKeyBoard";
    private static final String INITIALIZE = "initialize";
    /**
     * IO and TAG_LOST are plain error strings passed to the callback by handleException, not
     * action names.
     */
    private static final String IO = "IO";
    private static final String IS_PERSONALIZED = "isPersonalized";
    private static final String IS_SUPPORT_BLUETOOTH = "isSupportBluetooth";
    private static final String IS_SUPPORT_CAMERA = "isSupportCamera";
    private static final String IS_SUPPORT_NFC = "isSupportNfc";
    /**
     * NFC_SETTINGS and WIFI_SETTINGS are the only values openSettings acts on.
     */
    private static final String NFC_SETTINGS = "nfc_settings";
    private static final String OPEN_SETTINGS = "openSettings";
    private static final String SAVE_PREFERENCE = "savePreference";
    private static final String SET_DEBUG = "setDebug";
    private static final String START_EXTERNAL_AUTHENTICATE = "startExternalAuthenticate";
    private static final String TAG_LOST = "TAG_LOST";
    private static final String WIFI_SETTINGS = "wifi";

    /**
     * Tag attached to every log entry written by handleException.
     */
    private static final LogTag TAG = LogTag.MobilePlugin;

    @Override
    public boolean execute(String action, JSONArray jsonArgs, CallbackContext callbackContext) throws JSONException {
        // Arguments are read by index below, so each action relies on the JavaScript caller
        // sending them in this order.
        Util.PluginArguments args = Util.getPluginArguments(jsonArgs);
        if (action.equals(SAVE_PREFERENCE)) {
            String key = args.getString(0);
            String value = args.getString(1);
            savePreference(key, value, callbackContext);
        } else if (action.equals(GET_PREFERENCE)) {
            String key = args.getString(0);
            getPreference(key, callbackContext);
        } else if (action.equals(HIDE_KEYBOARD)) {
            hideKeyBoard();
        } else if (action.equals(IS_SUPPORT_NFC)) {
            isSupportNfc(callbackContext);
        } else if (action.equals(IS_SUPPORT_CAMERA)) {
            isSupportCamera(callbackContext);
        } else if (action.equals(IS_SUPPORT_BLUETOOTH)) {
            isSupportBluetooth(callbackContext);
        } else if (action.equals(INITIALIZE)) {
            String pmk = args.getString(0);
            String amk = args.getString(1);
            String apk = args.getString(2);
            String tokenTypeId = args.getString(3);
            initialize(pmk, amk, apk, tokenTypeId, callbackContext);
        } else if (action.equals(DELETE_APP)) {
            String amk = args.getString(0);
            deleteApp(amk, callbackContext);
        } else if (action.equals(START_EXTERNAL_AUTHENTICATE)) {
            // Byte.valueOf parses a decimal string in the range -128..127; "200" or "abc" throws
            // NumberFormatException here, outside any try, so it leaves execute instead of
            // reaching handleException.
            byte keyNum = Byte.valueOf(args.getString(0));
            // Boolean.valueOf yields true only for "true" in any letter case; any other text, or
            // null, selects the application instead of the card level.
            boolean isPICC = Boolean.valueOf(args.getString(1));
            startExternalAuthenticate(keyNum, isPICC, callbackContext);
        } else if (action.equals(FINISH_EXTERNAL_AUTHENTICATE)) {
            String alnovelChallenge = args.getString(0);
            String sessionKey = args.getString(1);
            finishExternalAuthenticate(alnovelChallenge, sessionKey, callbackContext);
        } else if (action.equals(FORMAT_CARD)) {
            formatCard(args.getString(0), args.getString(1), callbackContext);
        } else if (action.equals(GET_PERSONALIZED_DATA)) {
            getPersonalizedData(callbackContext);
        } else if (action.equals(IS_PERSONALIZED)) {
            isPersonalized(callbackContext);
        } else if (action.equals(SET_DEBUG)) {
            // setDebug, hideKeyBoard, disableScreenCapture and openSettings never use
            // callbackContext, so callbacks passed for these actions are never called.
            setDebug(args.getBoolean(0));
        } else if (action.equals(DISABLE_SCREEN_CAPTURE)) {
            disableScreenCapture();
        } else if (action.equals(OPEN_SETTINGS)) {
            String settings = args.getString(0);
            openSettings(settings);
        } else {
            // False tells Cordova the action was not handled.
            return false;
        }
        return true;
    }
    /**
     * Hides the soft keyboard
     */
    public void hideKeyBoard() {
        InputMethodManager inputManager = (InputMethodManager)
                cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        //check if no view has focus:
        View v = cordova.getActivity().getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (v == null)
            return;
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // super.initialize must run first because it sets the cordova and webView fields that
        // setupKeyBoard reads.
        super.initialize(cordova, webView);
        this.setupKeyBoard();
    }

    /**
     * Sets the debug flag
     * @param isDebug
     */
    public void setDebug(boolean isDebug){
        MainActivity.setDebug(isDebug);
    }

    private void deleteApp(String amk, CallbackContext callbackContext) {
        // Runs outside the try, so any exception from the hex conversion goes to execute's caller
        // rather than through handleException; the same holds in formatCard and initialize.
        byte[] amkBytes = Utils.hexStringToByteArray(amk);
        try {
            MainActivity.get().getCard().deleteAlnovelApplication(amkBytes);
            callbackContext.success();
        } catch (Exception e) {
            handleException(e, callbackContext);
        }
    }

    private void disableScreenCapture() {
        final Activity activity = cordova.getActivity();
        // FLAG_SECURE blocks screenshots and display on non-secure outputs. Nothing in this plugin
        // clears it again. Window flags are changed on the UI thread, so the flag is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }

    private void finishExternalAuthenticate(String alnovelChallenge, String sessionKey, CallbackContext callbackContext) {
        try {
            byte[] challenge = Utils.hexStringToByteArray(alnovelChallenge);
            byte[] sessionKeyBytes = Utils.hexStringToByteArray(sessionKey);
            // The card's reply bytes go back to JavaScript as a hex string.
            byte[] result = MainActivity.get().getCard().finishExternalAuthenticate(challenge, sessionKeyBytes);
            callbackContext.success(Utils.toHexString(result));
        } catch (Exception e) {
            handleException(e, callbackContext);
        }
    }

    private void formatCard(String pmk, String algorithm, CallbackContext callbackContext) {
        // A null pmk is passed on to formatPICC as a null array instead of being converted.
        byte[] pmkBytes = pmk == null ? null : Utils.hexStringToByteArray(pmk);
        try {
            // valueOf needs the exact name of a CipherAlgorithm constant; an unknown name throws
            // IllegalArgumentException and a null one NullPointerException, both reported by
            // handleException's last branch.
            CipherAlgorithm alg = CipherAlgorithm.valueOf(algorithm);
            MainActivity.get().getCard().formatPICC(alg, pmkBytes);
            callbackContext.success();
        } catch (Exception e) {
            handleException(e, callbackContext);
        }
    }

    private Activity getActivity() {
        return cordova.getActivity();
    }

    private PackageManager getPackageManager() {
        return this.getActivity().getPackageManager();
    }

    private void getPersonalizedData(CallbackContext callbackContext) {
        try {
            JSONObject result = MainActivity.get().getCard().getPersonalizedData();
            // The caller gets the JSON as serialized text, not as an object.
            callbackContext.success(result.toString());
        } catch (Exception e) {
            handleException(e, callbackContext);
        }
    }

    private void getPreference(String key, CallbackContext callbackContext) {
        try {
            // MODE_PRIVATE keeps the file readable only by this app.
            SharedPreferences preferences = this.getActivity().getSharedPreferences(DATA_PREFS, Context.MODE_PRIVATE);
            // A missing key yields null, which is passed to success; the catch below handles only
            // thrown exceptions, for example a value stored under the key that is not a string.
            String value = preferences.getString(key, null);
            callbackContext.success(value);
        } catch (Exception e) {
            callbackContext.error("No preference found for key " + key);
        }
    }

    /**
     * Checks run in order: BaseAndroidException gives a JSON error, TagLostException gives
     * TAG_LOST, IOException gives IO, anything else gives its message. TagLostException extends
     * IOException, so its check must stay ahead of the IOException one or lost tags would report
     * IO.
     */
    private void handleException(Exception e, CallbackContext callbackContext) {
        if (e instanceof BaseAndroidException) {
            BaseAndroidException ae = (BaseAndroidException) e;
            JSONObject json = Util.createError(ae.getIntCode(), ae.getMessage());
            callbackContext.error(json.toString());
        } else if (e instanceof TagLostException) {
            LogLevel.ERROR.log(TAG, "Tag was lost error");
            callbackContext.error(TAG_LOST);
        } else if (e instanceof IOException) {
            LogLevel.ERROR.log(TAG, "IO error", e);
            callbackContext.error(IO);
        } else {
            LogLevel.ERROR.log(TAG, "Unknown error", e);
            // getMessage can be null, in which case the error carries no text.
            callbackContext.error(e.getMessage());
        }
    }

    private void initialize(String pmk, String amk, String apk, String tokenTypeId, CallbackContext callbackContext) {
        byte[] pmkBytes = pmk == null ? null : Utils.hexStringToByteArray(pmk);
        byte[] amkBytes = Utils.hexStringToByteArray(amk);
        byte[] apkBytes = Utils.hexStringToByteArray(apk);
        try {
            // The first argument is a new zero-filled 16-byte array; Long.valueOf(tokenTypeId)
            // throws NumberFormatException for non-numeric text, which is caught below.
            MainActivity.get().getCard().initializeWithAlnovelApplication(new byte[16], pmkBytes, amkBytes, apkBytes,
                    Long.valueOf(tokenTypeId));
            callbackContext.success();
        } catch (Exception e) {
            handleException(e, callbackContext);
        }
    }

    private void isPersonalized(CallbackContext callbackContext) {
        try {
            boolean result = MainActivity.get().getCard().hasAlnovelApplication();
            // The boolean is sent as the text "true" or "false", like the feature checks below.
            callbackContext.success(String.valueOf(result));
        } catch (Exception e) {
            handleException(e, callbackContext);
        }
    }

    private void isSupportBluetooth(CallbackContext callbackContext) {
        // hasSystemFeature reports what the device declares, not whether the feature is switched
        // on.
        callbackContext.success(String.valueOf(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)));
    }

    private void isSupportCamera(CallbackContext callbackContext) {
        callbackContext.success(String.valueOf(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)));
    }

    private void isSupportNfc(CallbackContext callbackContext) {
        callbackContext.success(String.valueOf(getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)));
    }

    /**
     * Any other value is ignored and no callback is sent; each known value opens the system
     * settings screen on top of the plugin's activity.
     */
    private void openSettings(String settings) {
        if (WIFI_SETTINGS.equals(settings)) {
            cordova.getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if (NFC_SETTINGS.equals(settings)) {
            cordova.getActivity().startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        }
    }

    private void savePreference(String key, String value, CallbackContext callbackContext) {
        try {
            SharedPreferences preferences = this.getActivity().getSharedPreferences(DATA_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            // commit writes synchronously and returns whether the write succeeded, sent back as
            // "true" or "false"; a null value removes the key instead of storing null.
            callbackContext.success(String.valueOf(editor.commit()));
        } catch (Exception e) {
            callbackContext.error("Preference with key "+key+" and value "+value+" could not be saved");
        }
    }

    private void setupKeyBoard() {
        DisplayMetrics dm = new DisplayMetrics();
        cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Density turns pixel differences into density-independent units, so despite its name
        // pixelHeightDiff is in dp: with density 3.0, a 900 px gap becomes 300.
        final float density = dm.density;

        final CordovaWebView appView = this.webView;

        final View rootView = cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Kept in the listener between layout passes so each pass is compared with the one
            // before.
            int previousHeightDiff = 0;
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                // Height of the root view below the bottom of the visible frame, that is, the area
                // covered at the bottom of the screen.
                int heightDiff = rootView.getRootView().getHeight() - r.bottom;
                int pixelHeightDiff = (int) (heightDiff / density);

                // A show is only recorded. The hide event fires only when the previous value
                // exceeds the new one by more than 100, as when 300 drops to 0; 300 to 250 fires
                // nothing. Because the first branch is tested first, 400 to 150 also fires
                // nothing, since 150 is still above 100.
                if (pixelHeightDiff > 100 && pixelHeightDiff != previousHeightDiff) { // if more than 100 pixels, its probably a keyboard...
                    // Keyboard is shown.
                } else if (pixelHeightDiff != previousHeightDiff && (previousHeightDiff - pixelHeightDiff) > 100) {
                    // Keyboard is hidden.
                    appView.sendJavascript("onHideKeyBoard();");
                }
                // Updated on every pass, so a repeated layout with the same gap matches neither
                // branch.
                previousHeightDiff = pixelHeightDiff;
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void startExternalAuthenticate(byte keyNum, boolean isPICC, CallbackContext callbackContext) {
        try {
            // isPICC chooses between authenticating against the card level and against the Alnovel
            // application.
            JSONObject object = MainActivity.get().getCard().startExternalAuthenticate(keyNum, isPICC ? DESFireEV1.PICC_ID_BYTES : DESFireEV1.ALNOVEL_APP_ID_BYTES);
            callbackContext.success(object.toString());
        } catch (Exception e) {
            handleException(e, callbackContext);
        }
    }

}
