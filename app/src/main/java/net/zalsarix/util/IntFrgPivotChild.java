/*
 * Child page tied to a parent tag, with an index, data and refresh.
 */
package net.zalsarix.util;

public interface IntFrgPivotChild {
	String getParentTag();
	void setParentTag(String parentTag);
	int getNum();
	void setNum(int num);
	void setData(String key, Object value);
	void refresh();
}
