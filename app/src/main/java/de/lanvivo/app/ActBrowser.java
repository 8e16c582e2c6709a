/*
 * Shows a web page in an in-app WebView, with a title bar, a share button and a close button.
 * onCreate configures the view, reads "title" and "uri" from the intent extras and starts loading.
 * The web clients get this activity as IntBrowserActivity, whose callbacks update the title, the
 * domain subtitle and the progress bar, or pass unsupported links to other apps. The uri and title
 * fields are shared with the share action, so sharing uses whatever values were stored last.
 */
package de.lanvivo.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

import net.zalsarix.util.BrowserWebChromeClient;
import net.zalsarix.util.BrowserWebClient;
import net.zalsarix.util.FA;
import net.zalsarix.util.IntBrowserActivity;
import net.zalsarix.util.Log;

public class ActBrowser extends AppCompatActivity implements View.OnClickListener, IntBrowserActivity {

    private static final String TAG = "ActBrowser";

    /**
     * Makes the FA.analyticsScreenLast call in onResume run only on the first resume of this
     * activity instance, not each time the user comes back to it.
     */
    private boolean analyticsScreenWasSet = false;

    private String uri, title;
    private WebView webContent;
    private ProgressBar progress;
    private TextView tvTitle, tvSubtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Slides in from the right; onPause plays the reverse slide when the activity is left.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.browser);

        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setTypeface(Typeface.createFromAsset(getAssets(), "font/NotoSans-Bold.ttf"));
        tvSubtitle = findViewById(R.id.tvSubtitle);
        tvSubtitle.setTypeface(Typeface.createFromAsset(getAssets(), "font/NotoSans-Regular.ttf"));
        findViewById(R.id.ivClose).setOnClickListener(this);
        findViewById(R.id.ivShare).setOnClickListener(this);

        progress = findViewById(R.id.progress);
        webContent = findViewById(R.id.webContent);
        webContent.setWebViewClient(new BrowserWebClient(this));
        webContent.setWebChromeClient(new BrowserWebChromeClient(this));
        webContent.setBackgroundColor(Color.TRANSPARENT);
        webContent.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webContent.getSettings().setUseWideViewPort(false);
        webContent.getSettings().setJavaScriptEnabled(true);
        webContent.getSettings().setBuiltInZoomControls(false);
        // setMixedContentMode exists only from API 21, so older devices keep their default
        // mixed-content handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webContent.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Read title and uri from the intent extras
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras, uri stays null and only the missing-URL toast is shown.
        if (bundle != null) {
            // Goes through the overridden setTitle, so a missing or empty title leaves the
            // layout's default text in place.
            setTitle(bundle.getString("title"));
            uri = bundle.getString("uri");
        }

        if (uri != null) {
            webContent.loadUrl(uri);
        } else {
            Toast.makeText(ActBrowser.this, "Fehlende URL", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        if (!analyticsScreenWasSet) {
            FA.analyticsScreenLast(ActBrowser.this);
            analyticsScreenWasSet = true;
        }
    }

    @Override
    protected void onPause() {
        // Runs on every pause, so the exit animation is also requested when another activity opens
        // over this one.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onPause();
    }

    @Override
    public void setTitle(String title) {
        Log.v(TAG, "setTitle: " + title);
        this.title = title;
        // The field is stored even when the text is null or empty, so the share subject can be
        // empty while the bar still shows an older title.
        if (this.title != null && !"".equals(this.title)) {
            tvTitle.setText(this.title);
        }
    }

    @Override
    public void setUri(String uri) {
        Log.v(TAG, "setUri: " + uri);
        this.uri = uri;
        if (this.uri != null) {
            String domain = stringUrlToDomain(uri);
            if (domain != null) {
                tvSubtitle.setText(domain);
            }
        }
    }

    private String stringUrlToDomain (String strUrl) {
        if (strUrl != null) {
            URL url = null;
            try {
                url = new URL(strUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (url != null) {
                return url.getHost();
            }
        }
        return null;
    }

    @Override
    public void handleUnsupportedUri(String uri) {
        Log.v(TAG, "handleUnsupportedUri: " + uri);
        try {
            // Passes the link to whichever app handles ACTION_VIEW; if no app can open it, the
            // exception is caught and a toast is shown instead of crashing.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        }
        catch (Exception e) {
            // Device/browser doesn't support the file type
            Log.e(TAG, "exception: " + e.getMessage());
            Toast.makeText(ActBrowser.this, "Das Gerät unterstützt dies nicht", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ivClose:
                finish();
                break;
            case R.id.ivShare:
                Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                        .setType("text/plain")
                        .setText(uri)
                        .setSubject(title)
                        .getIntent();
                // Checks that some app accepts text/plain first, because startActivity would throw
                // if none does.
                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.head_share)));
                } else {
                    Toast.makeText(ActBrowser.this, getString(R.string.common_device_unsupported_action), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves through the WebView's history first and closes the activity only when there
        // is no earlier page.
        if (webContent.canGoBack()) {
            webContent.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void progressChange(int progress) {
        // A finished load (100) resets the bar to 0; for example, 40 is shown as 40 while 100 is
        // shown as 0.
        this.progress.setProgress(progress == 100 ? 0 : progress);
    }
}
