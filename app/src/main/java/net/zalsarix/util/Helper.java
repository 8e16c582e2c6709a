/*
 * Stateless static helpers for a connectivity check, map-driven text replacement, a lowercase hex
 * SHA-1 digest, an enum name check, and building a JavaScript call string. The call builder passes
 * each parameter through HJSONfunctions.toJSON and, for strings, through javaScriptEscapeString
 * before joining them into "name(arg, arg);".
 */
package net.zalsarix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;

public class Helper {

	/**
	 * Check if device is online
	 * @param context
	 * @return true = online
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Counts a network that is still connecting as online; no active network means offline.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * String replace by map
	 */
	public static String strReplace (String orig, HashMap<String, String> replace) {
		String ret = orig;
		// A null text returns null, and a null map returns the text unchanged.
		if (replace != null && orig != null) {
			Set<Entry<String, String>> set = replace.entrySet();
			Iterator<Entry<String, String>> i = set.iterator();
			while(i.hasNext()) {
				Entry<String, String> me = i.next();
				String key = me.getKey();
				String value = me.getValue();
				// Pairs are applied one after another in HashMap order, each on the previous
				// result, so {"a"→"b", "b"→"c"} can turn "a" into "c" or "b" depending on which
				// pair comes first.
				if (key != null && value != null) {
					ret = ret.replace(key, value);
				}
			}
		}
		return ret;
	}

	/**
	 * Sha1
	 */
	public static String sha1(String input) {
		byte[] sha1hash;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.reset();
			// getBytes() uses the platform default charset, so non-ASCII input is hashed as those
			// bytes.
			md.update(input.getBytes());
			sha1hash = md.digest();
		} catch (Exception e) {
			// Any failure yields an empty string instead of an exception.
			return "";
		}
		return convertToHex(sha1hash);
	}
	private static String convertToHex(byte[] data) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) { 
			// The mask drops the sign-extension bits a negative byte brings into the shift; for
			// example, byte 0xA3 gives the high nibble 0xA.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			// The body runs exactly twice per byte, first for the high nibble and then for the low
			// one, so 0xA3 becomes "a3".
			do { 
				if ((0 <= halfbyte) && (halfbyte <= 9)) 
					buf.append((char) ('0' + halfbyte));
				else 
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while(two_halfs++ < 1);
		}
		return buf.toString();
	} 

	/**
	 * Prepare Javascript function call
	 * @param map function name and optional param list
	 */
	public static String prepareRunJsUri(HashMap<String, Object> map) {
		
		Object function = map.get("function");
		// The function name is joined as text, so a missing entry yields "null(".
		String ret = function + "(";
		
		// For example, function "f" with param ["a", 2] gives f("a", 2);.
		if (map.containsKey("param")) {
			@SuppressWarnings("unchecked")
			ArrayList<Object> list = (ArrayList<Object>) map.get("param");
			if (list != null) {
				String param = "";
				for (int i = 0;i < list.size(); i++) {
					if(i > 0) param += ", ";
					try {
						Object obj = HJSONfunctions.toJSON(list.get(i));
						if (obj instanceof String) {
							// Strings are quoted and escaped; any other converted value is
							// appended through its toString form.
							param += "\"" + javaScriptEscapeString((String) obj) + "\"";
						} else {
							param += obj;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A single parameter that cannot be converted drops the whole call and
						// returns null.
						return null;
					}
				}
				ret += param;
			}
		}
		
		return ret + ");";
	}
	
	/**
	 * Escape string for use in a JavaScript string literal
	 */
	public static String javaScriptEscapeString (String str) {
		String new_str = str;
		// Backslashes are doubled first; otherwise the backslashes added by the later replacements
		// would be doubled again.
		new_str = new_str.replace("\\", "\\\\");
		new_str = new_str.replace("\"", "\\\"");
		// For example, "</b>" becomes "<\/b>".
		new_str = new_str.replace("/", "\\/");
		new_str = new_str.replace("\n", "\\n");
		new_str = new_str.replace("\r", "\\r");
		new_str = new_str.replace("\t", "\\t");
		new_str = new_str.replace("\b", "\\b");
		new_str = new_str.replace("\f", "\\f");
		return new_str;
	}

	/**
	 * checking if string is in enum
	 * @param value
	 * @param enumClass
	 * @return true, if string is in enum
	 */
	public static <E extends Enum<E>> boolean isInEnum(String value, Class<E> enumClass) {
	    // Names are compared exactly and case-sensitively; a null value matches no constant, so
	    // the result is false.
	    for (E e: enumClass.getEnumConstants()) {
	        if(e.name().equals(value)) { return true; }
	    }
	    return false;
	}

}
