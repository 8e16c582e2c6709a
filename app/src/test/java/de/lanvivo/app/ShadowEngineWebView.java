package de.lanvivo.app;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The engine's title of the shown page, which AppDriver reads from the page's HTML (Robolectric's
 * WebView answers its URL). Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class ShadowEngineWebView extends ShadowWebView {

    String title;

    @Implementation
    @Override
    protected String getTitle() {
        return title;
    }
}
