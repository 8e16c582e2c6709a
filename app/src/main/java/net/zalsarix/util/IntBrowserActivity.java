/*
 * Callbacks a browser host implements for unsupported urls, title, url and progress.
 */
package net.zalsarix.util;

/**
 * Interface for generic browser
 */
public interface IntBrowserActivity {
	void handleUnsupportedUri(String url);
	void setTitle(String title);
	void setUri(String url);
    void progressChange(int progress);
}
