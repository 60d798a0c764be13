/*
 * Shows a full-screen consent overlay inside an activity's content view, backed by a bundled HTML
 * page in a WebView. The constructor inflates the layout, scales the views and the page to the
 * screen, loads the page and animates the panel in. Links in the page that match the special URLs
 * record a choice through onConsentClick, or close through onCloseClick. Both paths reach
 * onFinishProcess, which stores any choice, logs an analytics event and calls fadeOutLayout. When
 * the exit animation ends, fadeOutLayout posts a finished message and detaches the view.
 */
package com.ixmedex.doodlejumpandroid;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Preconditions;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.mopub.common.privacy.ConsentStatus;
import com.safedk.android.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import unnamed.LayoutIds;
import unnamed.PrivacyPreferences;
import unnamed.ViewIds;

public class AppLovinConsentDialog extends LinearLayout {

    /**
     * The close button stays hidden for 10000 ms (10 s) after the dialog is built.
     */
    private static final int CLOSE_BUTTON_DELAY_MS = 10000;

    /**
     * The page navigates to these addresses to report a choice; shouldOverrideUrlLoading compares
     * them by exact string equality.
     */
    static final String URL_CONSENT_YES = "mopub://consent?yes";
    static final String URL_CONSENT_NO = "mopub://consent?no";
    static final String URL_CLOSE = "mopub://close";

    /**
     * Stays null until a consent link is clicked; onFinishProcess reads null as "closed without
     * choosing".
     */
    @Nullable
    private ConsentStatus mConsentStatus;


    private Activity activity = null;
    /**
     * Screen width in dp divided by 320, capped at 2; applied to view sizes, text sizes and the
     * page's %screenScale% placeholder.
     */
    private float viewScale = 1.0f;
    private LinearLayout thisLayout = null;
    private ImageButton exitButton = null;

    /**
     * Reverses the entry animation: the backdrop alpha drops from 123 to 0 while the container
     * slides down over 300 ms. The view is removed only in onAnimationEnd, so it stays attached
     * until the slide finishes.
     */
    private void fadeOutLayout()
    {
        ValueAnimator colorAnimation = new ValueAnimator();
        // Alpha on the 0–255 scale, so the backdrop peaks at roughly half-opaque black.
        colorAnimation.setIntValues(123, 0);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                thisLayout.setBackgroundColor(Color.argb((int)animator.getAnimatedValue(), 0, 0, 0));
            }
        });
        colorAnimation.setDuration(300); // milliseconds
        colorAnimation.start();

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        FrameLayout md = findViewById(ViewIds.consentContainer);
        // Moving down by the screen height plus 100 px places the container below the bottom edge.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0, dm.heightPixels + 100);
        animation.setInterpolator(new AccelerateInterpolator());
        // Without fill-after the view would snap back, but it is removed in the same end callback.
        animation.setFillAfter(false);
        animation.setDuration(300);                             //Animation time in milliseconds
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                NotificationCenter.sendMessageThreadSafe(Messages.Msg_Consent_Popup_Finished, null, 0, 0);
                // The parent is the content view that showDialog added this layout to.
                ViewManager viewManager = (ViewManager) thisLayout.getParent();
                viewManager.removeView(thisLayout);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        md.startAnimation(animation);
    }

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from trying to load the pseudo-URL itself.
            if (URL_CONSENT_YES.equals(url)) {
                onConsentClick(ConsentStatus.EXPLICIT_YES);
                return true;
            } else if (URL_CONSENT_NO.equals(url)) {
                onConsentClick(ConsentStatus.EXPLICIT_NO);
                return true;
            } else if (URL_CLOSE.equals(url)) {
                onCloseClick();
                return true;
            }
            // Any other non-empty URL is opened with an external viewer.
            else if (!TextUtils.isEmpty(url)) {
                try {
                    Uri uri = Uri.parse(url);
                    // If the activity is null, checkNotNull throws; the catch swallows it and
                    // control falls through to the default handling below.
                    Preconditions.checkNotNull(AppLovinConsentDialog.this.activity);
                    Preconditions.checkNotNull(uri);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if(AppLovinConsentDialog.this.activity == null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    startActivityLogged(AppLovinConsentDialog.this.activity, intent);
                    return true;
                } catch (Exception e) {
                    // Ignore.
                }
            }
            // The default client returns false, so the WebView loads the URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

        // Starts the activity, logging the call for SafeDK.
        private void startActivityLogged(Activity activity, Intent intent) {
            // Logs the call before the intent is started.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
            if (intent == null) {
                return;
            }
            activity.startActivity(intent);
        }
    };


    /**
     * Shows and adds consent dialog to the given activity.
     *
     * @param activity An activity to add this dialog's view.
     */
    public static AppLovinConsentDialog showDialog(@NonNull final Activity activity) {

        // Throws NullPointerException for a null activity before any view work is done.
        Preconditions.checkNotNull(activity);

        // The dialog is added as the last child of the content FrameLayout, so it draws above the
        // activity's own views.
        ViewGroup vg = (FrameLayout) activity.findViewById(android.R.id.content);
        final AppLovinConsentDialog appLovinConsentDialog = new AppLovinConsentDialog(activity);
        vg.addView(appLovinConsentDialog);

        return appLovinConsentDialog;
    }


    public AppLovinConsentDialog(Context context) {
        super(context, null);

        thisLayout = this;
        // The context must be an Activity; any other Context throws ClassCastException here.
        activity = (Activity) context;

        // Inflate this layout
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(LayoutIds.consentDialog, this);

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // Example: 1080 px wide at density 3 gives 1080 / 960 = 1.125; 2560 px at density 2 gives
        // 4.0, which is capped to 2.
        viewScale = (dm.widthPixels / (320.0f * dm.density));
        if(viewScale > 2.0f)
        {
            viewScale = 2.0f;
        }

        resizeView(findViewById(ViewIds.consentContainer));

        exitButton = (ImageButton) findViewById(ViewIds.closeButton);
        if(exitButton != null) {
            resizeView(exitButton);

            exitButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseClick();
                }
            });

            // The close button appears only after a delay
            exitButton.setVisibility(View.INVISIBLE);
            // The no-argument Handler posts to the current thread's looper, so the button is shown
            // on the thread that built the dialog.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitButton.setVisibility(View.VISIBLE);
                }
            },CLOSE_BUTTON_DELAY_MS);
        }

        // Returns an empty string when the asset is missing or cannot be read; the empty-page case
        // skips the WebView setup.
        String page = readOwnedConsentHtml(context);
        Preconditions.checkNotNull(page);

        if (!TextUtils.isEmpty(page)) {
            // Switch the page to the system language where it is supported
            String[] langs = new String[]{"fr", "de", "es", "it", "pt", "nl"};
            // Only the six listed codes are swapped in, e.g. system "fr" turns
            // localizedContent['en'] into localizedContent['fr']; any other language keeps
            // English.
            String lang = Util.getSystemLanguageCode();
            for (int i = 0; i < langs.length; i++) {
                if (langs[i].compareToIgnoreCase(lang) == 0) {
                    page = page.replace("localizedContent['en']", String.format("localizedContent['%s']", lang));
                }
            }

            // Locale.ROOT forces a dot decimal separator, e.g. 1.125 becomes "1.125" and 2 becomes
            // "2.000", whatever the device locale.
            page = page.replace("%screenScale%", String.format(Locale.ROOT, "%.3f", viewScale));

            WebView webView = findViewById(ViewIds.consentWebView);

            if (webView != null) {
                resizeView(webView);

                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(webViewClient);
                // The asset base URL lets relative references inside the page resolve to files in
                // the app's assets.
                webView.loadDataWithBaseURL("file:///android_asset/", page, "text/html", "utf-8", null);
            }
        }

        // Fades the backdrop in from transparent to alpha 123 over 300 ms, mirroring
        // fadeOutLayout.
        ValueAnimator colorAnimation = new ValueAnimator();
        colorAnimation.setIntValues(0, 123);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                 thisLayout.setBackgroundColor(Color.argb((int)animator.getAnimatedValue(), 0, 0, 0));
            }
        });
        colorAnimation.setDuration(300); // milliseconds
        colorAnimation.start();

        FrameLayout md = findViewById(ViewIds.consentContainer);
        // Slides the container up from below the screen to its laid-out position, slowing as it
        // arrives.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, dm.heightPixels + 100, 0.0f);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(false);
        animation.setDuration(300);                             //Animation time in milliseconds
        md.startAnimation(animation);
    }

    /**
     * Finishes with whatever status is already saved; usually none, which is logged as "closed".
     */
    public void onCloseClick() {
        onFinishProcess();
    }

    private void onFinishProcess() {

        if (mConsentStatus != null) {
            // Only EXPLICIT_YES and EXPLICIT_NO update AppLovin consent and log an event; the
            // other statuses are just persisted below.
            switch (mConsentStatus) {
                case EXPLICIT_YES:
                AppLovinPrivacySettings.setHasUserConsent(true, this.activity);
                sendFlurryConsentEvent("accepted");
                break;
                case EXPLICIT_NO:
                AppLovinPrivacySettings.setHasUserConsent(false, this.activity);
                sendFlurryConsentEvent("declined");
                break;
                case DNT:
                break;
                case POTENTIAL_WHITELIST:
                break;
                case UNKNOWN:
                break;
            }

            Context ctx = this.activity;
            // The status name, e.g. "EXPLICIT_YES", is written under info/consent_status; apply()
            // saves it asynchronously.
            final SharedPreferences sharedPreferences = PrivacyPreferences.getSharedPreferences(ctx, "com.mopub.privacy");
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("info/consent_status", mConsentStatus.name());
            editor.apply();
        } else {
            sendFlurryConsentEvent("closed");
        }

        // Every finish path ends in the exit animation, which also removes the view.
        fadeOutLayout();
    }

    /**
     * The status must be saved before onFinishProcess runs, because that method reads it to decide
     * what to store and log.
     */
    public void onConsentClick(ConsentStatus status) {
        saveConsentStatus(status);
        if(exitButton != null) {
            // Hides the close button so it cannot be pressed while the exit animation runs.
            exitButton.setVisibility(View.INVISIBLE);
        }
        onFinishProcess();
    }

    private void saveConsentStatus(@NonNull ConsentStatus consentStatus) {
        Preconditions.checkNotNull(consentStatus);
        mConsentStatus = consentStatus;
    }

    /**
     * Reads the bundled page as UTF-8; readLine drops line breaks, so the returned HTML is a
     * single joined line.
     */
    private static String readOwnedConsentHtml(Context ctx) {
        StringBuilder result = new StringBuilder();
        try {
            AssetManager assetManager = ctx.getAssets();
            InputStream inputStream = assetManager.open("consent/mopub_consent.html");
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;

            while ((line = r.readLine()) != null) {
                result.append(line);
            }
            r.close();
        } catch (IOException e) {
            // Deliberately empty
        }
        return result.toString();
    }

    /**
     * Multiplies the view's size and all four margins by viewScale in place; the view must use
     * MarginLayoutParams or the cast throws.
     */
    private void resizeView(View view) {

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

        if(view != null) {
            ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layout.width *= viewScale;
            layout.height *= viewScale;
            layout.rightMargin *= viewScale;
            layout.leftMargin *= viewScale;
            layout.topMargin *= viewScale;
            layout.bottomMargin *= viewScale;
            view.setLayoutParams(layout);

            // Scale text as well
            if(view instanceof TextView)
            {
                TextView tf = (TextView) view;
                float sz = tf.getTextSize();
                // getTextSize is in pixels and setTextSize(float) takes sp, hence the division,
                // e.g. 30 px × 1.125 / 3 = 11.25 sp.
                float newSize = sz * viewScale / dm.scaledDensity;
                tf.setTextSize(newSize);
            }
        }
    }

    /**
     * Sends the event "Consent popup activity" with a status parameter ("accepted", "declined" or
     * "closed") through NotificationCenter.
     */
    private void sendFlurryConsentEvent(String info) {

        String[] params = new String[] {"status", info};
        Messages.MsgFlurryLogEventData m = new Messages.MsgFlurryLogEventData();
        m.event = "Consent popup activity";
        m.params = params;

        NotificationCenter.sendMessage(Messages.Msg_Flurry_Log_Event, m, 0, 0);
    }
}
