package org.alnovel.mobile;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.alnovel.mobile.nfc.utils.Utils;
import org.alnovel.mobile.stubs.BackEndStub;
import org.alnovel.mobile.stubs.DESFireCardStub;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs MainActivity in its host (Robolectric), taps a fresh stand-in card, then runs each
 * line of the file named by -Dactions, "action [json arguments]", on the MobilePlugin that Cordova
 * created, as cordova.exec does, and prints each callback's status and message. The page's back end
 * answers an external authentication: "finishExternalAuthenticate ["key"]" answers the last
 * challenge with that key. The tests use the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The UID of the card presented at start */
    public static final byte[] UID = Utils.hexStringToByteArray("04A1B2C3D4E5F6");

    /** Starts MainActivity as the host does */
    public static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Delivers a tag to the running activity as a tap does */
    public static void tap(ActivityController<MainActivity> controller, Tag tag) {
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    /** Runs an action on the plugin that Cordova created and gives back the last callback result */
    public static PluginResult exec(String action, String jsonArgs) throws Exception {
        final PluginResult[] result = new PluginResult[1];
        CordovaPlugin plugin = MainActivity.get().getWebView().getPluginManager().getPlugin("MobilePlugin");
        CallbackContext callback = new CallbackContext(action, MainActivity.get().getWebView()) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result[0] = pluginResult;
            }
        };
        if (!plugin.execute(action, new JSONArray(jsonArgs), callback)) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        return result[0];
    }

    /** The arguments of finishExternalAuthenticate: the back end's answer to the challenge, and the session key */
    public static String answer(String keyHex, String startResult) throws Exception {
        byte[] challenge = Utils.hexStringToByteArray(new JSONObject(startResult).getString("challenge"));
        byte[][] answer = BackEndStub.answer(Utils.hexStringToByteArray(keyHex), challenge);
        return new JSONArray().put(Utils.toHexString(answer[0])).put(Utils.toHexString(answer[1])).toString();
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = start();
        tap(controller, DESFireCardStub.present(UID));
        String last = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("actions")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            String args = parts.length > 1 ? parts[1] : "[]";
            if (parts[0].equals("finishExternalAuthenticate") && new JSONArray(args).length() == 1) {
                args = answer(new JSONArray(args).getString(0), last);
            }
            PluginResult result = exec(parts[0], args);
            if (result == null) {
                System.out.println(parts[0] + " -> (no callback)");
                continue;
            }
            last = result.getStrMessage();
            System.out.println(parts[0] + " -> " + PluginResult.StatusMessages[result.getStatus()] + " "
                    + result.getMessage());
        }
    }
}
