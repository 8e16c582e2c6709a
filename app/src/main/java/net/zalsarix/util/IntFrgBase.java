/*
 * Contract every fragment exposes: loading through go, a refresh flag, a NapController, a title
 * and named data.
 */
package net.zalsarix.util;

/**
 * Interface for all Fragments
 */
public interface IntFrgBase {
	void go();
	void performGo();
	void refresh();
	boolean getNeedRefresh();
	void setNeedRefresh(boolean value);
	void setNap(NapController nap);
	boolean isValidActivity();
	void setTitle(String title);
	String getTitle();
	Object getData(String name);
	void setData(String name, Object obj);
}
