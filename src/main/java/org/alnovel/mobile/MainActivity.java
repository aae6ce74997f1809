package org.alnovel.mobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.alnovel.mobile.log.LogLevel;
import org.alnovel.mobile.log.LogTag;
import org.alnovel.mobile.nfc.desfire.CardException;
import org.alnovel.mobile.nfc.desfire.DESFireEV1;
import org.alnovel.mobile.nfc.desfire.ErrorCode;

/**
 * Cordova host activity. The last created instance is kept in a static so that other classes can
 * reach it through get().
 */
public class MainActivity  extends CordovaActivity {

	/**
	 * The running activity instance
	 */
	private static MainActivity instance = null;
	
	public static MainActivity get(){ return instance; }
	
	/**
	 * Turns debug logging on or off
	 * 
	 * @param isDebug
	 */
	public static void setDebug(final boolean isDebug) {
		LogLevel.setAppDebuggable(isDebug);
		instance.preferences.set("loglevel", isDebug ? Log.VERBOSE : Log.INFO);
		// Window flags are changed on the UI thread, so the flag is posted there.
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// if debug is requested, keep the screen on
				if(isDebug){
					instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}
	
	private DESFireEV1 card = null;
	
	/**
	 * Throws CardException with INVALID_CARD instead of returning null; call hasCard first to
	 * avoid the exception.
	 */
	public DESFireEV1 getCard() {
		if (card == null) {
			throw new CardException(ErrorCode.INVALID_CARD);
		}
		return card;
	}
	
	public CordovaWebView getWebView(){
		return this.appView;
	}

	public boolean hasCard() {
		return card != null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so that anything running during Cordova setup already
		// sees this activity through get().
		instance = this;
		super.onCreate(savedInstanceState);

		super.init();

		// starting in background?
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            this.moveTaskToBack(true);
        }

		this.loadUrl(launchUrl);
		
		// Runs after init and loadUrl, so appView already exists.
		setWebViewSettings();

		connectCard(getIntent());
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		connectCard(intent);
	}

	/**
	 * Connects a tapped card and keeps it. A tag that fails leaves no card.
	 */
	private void connectCard(Intent intent) {
		if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
			return;
		}
		DESFireEV1 tapped = null;
		try {
			tapped = new DESFireEV1((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
		} catch (IOException | RuntimeException e) {
			LogLevel.ERROR.log(LogTag.DESFireEV1, "The tapped card could not be connected", e);
		}
		setCard(tapped);
	}

	public void setCard(DESFireEV1 card) {
		this.card = card;
	}
	
	/**
	 * Configures the webview: fixed text zoom, black background, no saved form data
	 * and no default focus highlight
	 */
	@SuppressLint("NewApi")
	private void setWebViewSettings() {
		WebView wv = (WebView)this.appView.getView();
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ){
		     WebSettings settings = wv.getSettings();
		     // Text zoom is fixed at 100% so system font scaling does not resize the page.
		     settings.setTextZoom(100);
		}
		wv.setBackgroundColor(Color.BLACK); // get rid of white background
		wv.clearFormData();
		wv.getSettings().setSaveFormData(false);
		// The NoSuchMethodError is swallowed so the rest of the setup is kept on platforms that
		// lack this method.
		try{
			wv.setDefaultFocusHighlightEnabled(false);
		}catch(NoSuchMethodError err){
			// not available on older APIs
		}
	}

}
