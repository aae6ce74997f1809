/*
 * Starts MainActivity under Robolectric and checks the settings the page loads with, the
 * background start flag, and how a tapped card is kept or dropped. Start.start and Start.tap drive
 * the activity the way a launch and an NFC tap do, and DESFireCardStub.present builds the tag.
 */
package org.alnovel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.webkit.WebView;

import org.alnovel.mobile.stubs.DESFireCardStub;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * MainActivity as the host starts it, and the cards tapped on it
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsThePageWithItsSettings() {
        // Start.start runs setup, so the page and its plugins exist before the asserts. The test
        // expects index.html from the app assets, text zoom 100, form data not saved, MobilePlugin
        // registered and the task still in front.
        MainActivity activity = Start.start().get();
        WebView page = (WebView) activity.getWebView().getView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(100, page.getSettings().getTextZoom());
        assertFalse(page.getSettings().getSaveFormData());
        assertNotNull(activity.getWebView().getPluginManager().getPlugin("MobilePlugin"));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void startsInTheBackgroundWhenAsked() {
        // The extra cdvStartInBackground set to true must move the task to the back once setup has
        // run.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("cdvStartInBackground", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void keepsATappedCard() {
        // A tag in the launch intent counts as a tap, so the card is held from the first start. A
        // plain start holds none until Start.tap delivers one through a new intent.
        Intent tap = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, DESFireCardStub.present(Start.UID));
        assertTrue(Robolectric.buildActivity(MainActivity.class, tap).setup().get().hasCard());
        ActivityController<MainActivity> controller = Start.start();
        assertFalse(controller.get().hasCard());
        Start.tap(controller, DESFireCardStub.present(Start.UID));
        assertTrue(controller.get().hasCard());
    }

    @Test
    public void aTagWithoutIsoDepLeavesNoCard() {
        ActivityController<MainActivity> controller = Start.start();
        Start.tap(controller, DESFireCardStub.present(Start.UID));
        // This mock tag has only NFC-A and no IsoDep. Tapping it after a DESFire card must drop
        // the earlier card rather than keep it.
        Tag nfcA = Tag.createMockTag(Start.UID, new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 0L);
        Start.tap(controller, nfcA);
        assertFalse(controller.get().hasCard());
    }
}
