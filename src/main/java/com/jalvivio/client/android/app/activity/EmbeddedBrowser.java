/*
 * Shows a configured web page in a WebView and can add a single sign-on token and card number to
 * its URL when the user is signed in. onCreate restores the shared API object in AppUtil.sPxAPI
 * and fixes the sign-in state. On API 11 and above it builds the layout and the WebView, then
 * starts LoadURL, which builds the URL off the main thread and loads it in the WebView, or opens
 * it in an external browser on older versions. Tab buttons start other activities brought to
 * front. The lifecycle methods pause, reload and destroy the WebView only when the video resource
 * flag is true. The "PCN" preference records the card number after a successful SSO build.
 */
package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

public class EmbeddedBrowser extends DrawerActivity {
    private static final String TAG = "EmbeddedBrowser";
    /**
     * Every WebView step is guarded by this threshold; below it setupBrowser never runs, webView
     * stays null, and LoadURL hands the URL to an external browser instead.
     */
    private static final int MIN_SUPPORTED_VERSION = 11; // 11 is Android version 3.0 Honeycomb

    ProgressBar pBar;
    private WebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    /**
     * Computed once in onCreate; tabUI, initialUISetup and LoadURL all read this value instead of
     * asking the API again.
     */
    boolean isSignedIn;
    Context mContext;
    private ToggleButton select;
    /**
     * Assigned only in initialUISetup, which runs only on API 11 and above; each read sits behind
     * the same version check or inside a listener set up there, because unboxing it while null
     * would throw.
     */
    private Boolean isEmbeddedUrlVideo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentPosition = -1;
        if (savedInstanceState != null) {
            // Restores the object written by onSaveInstanceState so the sign-in check below sees
            // it when the activity is recreated.
            if (savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
                AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
            }
        }
        // Signed in only if the API object exists and reports a session
        isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();

        // The UI and WebView must exist before LoadURL finishes, because onPostExecute calls
        // webView.loadUrl on this path.
        if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {
            initialUISetup();
            setupBrowser();
        }

        // Runs on every create; on older versions its result goes to the system browser instead.
        new LoadURL().execute();
    }

    private void setupBrowser() {
        pBar = (ProgressBar) findViewById(R.id.progressBar1);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Shows the progress bar from the start to the end of each page load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pBar.setVisibility(View.GONE);
            }
        });
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.webview_fullscreen, null);

        // The callback set below is how this activity hears about fullscreen changes from the
        // chrome client.
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView);
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Do Fullscreen stuff here
                if (fullscreen) {
                    // Entering fullscreen hides the status bar, keeps the screen on and dims the
                    // system bars.
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    EmbeddedBrowser.this.getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else {
                    // Clears exactly the two flags set above and makes the system UI visible
                    // again, so leaving fullscreen undoes entering it.
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    EmbeddedBrowser.this.getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });
        webView.setWebChromeClient(webChromeClient);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void initialUISetup() {

        // Signed in: the layout is added at index 0 of the inherited frameLayout, padded by the
        // inherited actionBarHeight so it sits below the action bar, with its title bar hidden.
        // Signed out: the action bar is hidden and the layout becomes the whole content view. The
        // findViewById calls below work in both cases.
        if (isSignedIn) {
            // Check if signed in
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = inflater.inflate(R.layout.embedded_browser, null, false);
            RelativeLayout nonVideoLayout = (RelativeLayout) contentView.findViewById(R.id.nonVideoLayout);
            nonVideoLayout.setPaddingRelative(0, actionBarHeight, 0, 0);
            RelativeLayout titlebar_text = (RelativeLayout) contentView.findViewById(R.id.titlebar_text);
            titlebar_text.setVisibility(View.GONE);
            frameLayout.addView(contentView, 0);
        }
        if (!isSignedIn) {
            // User is not signed in: hide the action bar and use the layout directly
            getActionBar().hide();
            setContentView(R.layout.embedded_browser);
        }
        // getString on a boolean resource gives "true" or "false". new Boolean(String) is true
        // only for "true", ignoring case.
        String isEmbeddedUrl = getString(R.bool.is_embedded_browser_url_video);
        isEmbeddedUrlVideo = new Boolean(isEmbeddedUrl);
        Button btn = (Button) findViewById(R.id.embeddedbrowserbtn);
        btn.setVisibility(View.VISIBLE);
        // The same view is looked up again as a ToggleButton. It is held pressed and made
        // unclickable, so this tab shows as the current one.
        select = (ToggleButton) findViewById(R.id.embeddedbrowserbtn);
        select.setPressed(true);
        select.setClickable(false);
        Button btn1 = (Button) findViewById(R.id.locationbtn);
        btn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The locations_tab preference picks the screen: "2" opens the map, "3" opens
                // details, and anything else, null included, opens the list.
                String location_pref = AppUtil.getStringToPrefs(EmbeddedBrowser.this, "locations_tab");
                if ("2".equals(location_pref)) {
                    startActivity(new Intent(EmbeddedBrowser.this, LocationsMap.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                } else if ("3".equals(location_pref)) {
                    startActivity(new Intent(EmbeddedBrowser.this, LocationsDetails.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                } else {
                    startActivity(new Intent(EmbeddedBrowser.this, LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
                if (isEmbeddedUrlVideo) {
                    webView.stopLoading();
                }
            }
        });

    }

    /**
     * Called on every resume, so the listeners and the account button's visibility follow the
     * isSignedIn value fixed in onCreate.
     */
    public void tabUI() {
        if (isSignedIn) {
            Button btn0 = (Button) findViewById(R.id.accountbtn);
            btn0.setVisibility(View.VISIBLE);
            btn0.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(EmbeddedBrowser.this, Balance.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

                }
            });
            Button btn = (Button) findViewById(R.id.homebtn);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(EmbeddedBrowser.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    if (isEmbeddedUrlVideo) {
                        webView.stopLoading();
                    }
                }
            });
        } else {
            Button btn = (Button) findViewById(R.id.homebtn);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Signed out, the home button leads to the login screen; with the video flag
                    // set this activity also finishes, where the signed-in path only stops
                    // loading.
                    startActivity(new Intent(EmbeddedBrowser.this, SocialLogin.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    if (isEmbeddedUrlVideo) {
                        finish();
                    }
                }
            });
            ((Button) findViewById(R.id.accountbtn)).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the static API object as a Serializable so onCreate can put it back.
        outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change forces portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {
        currentPosition = -1;
        super.onResume();
        if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {
            // The tab buttons are wired here, not in onCreate, so they are set up again each time
            // the activity returns.
            tabUI();
            // With the video flag set, the WebView is resumed and the URL is built and loaded
            // again on each resume, including the first one after onCreate.
            if (isEmbeddedUrlVideo) {
                try {
                    webView.onResume();
                    new LoadURL().execute();
                } catch (Exception e) {
                    Log.e(TAG + ".onResume", e.getMessage(), e);
                }
            }
            if (isSignedIn) {
                // "PCN" is saved only by a successful SSO build in LoadURL. So a signed-in user
                // reloads on resume until that has happened once. If SSO is not configured, this
                // reload happens on every resume.
                if (AppUtil.getStringToPrefs(getApplicationContext(), "PCN") == null) {
                    new LoadURL().execute();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {
            // Only with the video flag set is the WebView paused and its loading stopped;
            // otherwise it is left as it is.
            if (isEmbeddedUrlVideo) {
                try {
                    webView.onPause();
                    webView.stopLoading();
                } catch (Exception e) {
                    Log.e(TAG + ".onPause", e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {
            if (isEmbeddedUrlVideo) {
                if (webView != null) {
                    // The WebView is detached from its parent before destroy(), and
                    // super.onDestroy runs last.
                    ViewGroup viewGroup = (ViewGroup) webView.getParent();
                    if (viewGroup != null) {
                        viewGroup.removeView(webView);
                    }
                    webView.destroy();
                }
            }
        }
        super.onDestroy();
    }

    /**
     * doInBackground returns a String, which is empty when building the URL fails.
     */
    private class LoadURL extends AsyncTask<Void, Void, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Display No Internet Connection message
            if (!AppUtil.isConnected(EmbeddedBrowser.this)) {
                AppUtil.notConnectedToast(EmbeddedBrowser.this);
                cancel(true);
            }
        }

        @Override
        protected Object doInBackground(Void... params) {
            String url;
            try {
                // The configured URL is a template. When the user is signed in and SSO is
                // configured, every "$OAUTH" is replaced with the access token and every "$PCN"
                // with the printed card number. For example, "...?t=$OAUTH&c=$PCN" becomes
                // "...?t=<token>&c=<card>". Otherwise the placeholders stay as they are.
                url = getString(R.string.embedded_browser_url);
                String isSSO = getString(R.bool.is_sso_configured);
                Boolean isSSOConfigured = new Boolean(isSSO);
                if (isSignedIn && isSSOConfigured) {
                    // Any exception thrown while getting the card number or the token goes to the
                    // catch below, and the result is an empty URL.
                    String printedCardNumber = AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber().toString();
                    String accessToken = AppUtil.sPxAPI.ssoAccessToken(EmbeddedBrowser.this, printedCardNumber, getString(R.string.sso_client_id), getString(R.string.sso_client_secret));
                    // Saved so onResume stops asking for another load once an SSO URL has been
                    // built.
                    AppUtil.saveStringToPrefs(getApplicationContext(), "PCN", printedCardNumber);
                    url = url.replace("$OAUTH", accessToken).replace("$PCN", printedCardNumber);
                }
                // The URL may carry the access token and card number, so it is not logged
                Log.d(TAG + "LoadURL.doInBackground", "ssoEnabled: " + isSSOConfigured);
            } catch (Exception e) {
                Log.e(TAG + ".LoadURL.doInBackground", e.getMessage(), e);
                url = "";
            }
            return url;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            String url = "";
            // A null result shows a toast here and again in the else below. An empty string shows
            // one toast, and loadUrl is still called with "".
            if (result == null || result instanceof String && ((String) result).isEmpty()) {
                Log.e(TAG + "LoadURL.onPostExecute", "url was null or empty. App was probably misconfigured. Loading blank page.");
                Toast.makeText(EmbeddedBrowser.this, "Could not load this webpage. The app may have been misconfigured.", Toast.LENGTH_SHORT).show();
            }
            if (result instanceof String) {
                url = (String) result;
            } else {
                Log.e(TAG + ".LoadURL.onPostExecute", "url returned was not an instance of a String. Loading blank page.");
                Toast.makeText(EmbeddedBrowser.this, "Could not load this webpage. The app may have been misconfigured.", Toast.LENGTH_SHORT).show();
            }
            if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {       // minimum supported version (Honeycomb) to use the WebView
                webView.loadUrl(url);
            } else {
                // Below API 11 there is no WebView, so the URL goes to any app that handles
                // ACTION_VIEW. webView is null on this path, so the stopLoading guard is skipped.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                if (webView != null) {
                    webView.stopLoading();
                }
            }
        }
    }
}
