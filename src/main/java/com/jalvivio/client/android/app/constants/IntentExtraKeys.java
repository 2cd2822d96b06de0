package com.jalvivio.client.android.app.constants;

/**
 * Keys of the values that screens put into Intents and saved-state Bundles.
 */
public class IntentExtraKeys {
	/** The JalvivioAPI instance (AppUtil.sPxAPI), saved and restored with a screen's state. */
	public static final String PXCONTEXT_EXTRA = "pxcontext";
}
