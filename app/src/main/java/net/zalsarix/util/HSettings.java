/*
 * Static helpers over the single SharedPreferences instance returned by AppBase.getSettings().
 * Each typed put method returns early on a null key and saves with apply(), which writes to disk
 * asynchronously. Most get methods pass the default straight through. putStringSecure and
 * getStringSecure run values through HKeyStore.encrypt and decrypt, so a key written by one of
 * that pair must be read by the other.
 */
package net.zalsarix.util;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class HSettings {
	
	private static final String TAG = "HSettings";

	public static void putString(String key, String value){
		Log.v(TAG, "putString, "+key+": "+value);
		if(key == null) return;
		SharedPreferences.Editor edit = AppBase.getSettings().edit();
		edit.putString(key, value);
		edit.apply(); 
	}
	
	/**
	 * On any exception nothing is written and the earlier value stays, and the error is only
	 * logged. Unlike putString, this method does not log the value.
	 */
	public static void putStringSecure(String key, String value){
		Log.v(TAG, "putStringSecure, "+key);
		if(key == null) return;
		SharedPreferences.Editor edit = AppBase.getSettings().edit();
		try {
			edit.putString(key, HKeyStore.encrypt(value));
			edit.apply();
		} catch (Exception e) {
			Log.e(TAG, "putStringSecure, exception: "+e);
		}
	}
	
	public static void putStringSet(String key, Set<String> value){
		Log.v(TAG, "putStringSet, "+key+": "+value);
		if(key == null) return;
		SharedPreferences.Editor edit = AppBase.getSettings().edit();
		edit.putStringSet(key, value);
		edit.apply(); 
	}
	
	public static void putInt(String key, int value){
		Log.v(TAG, "putInt, "+key+": "+value);
		if(key == null) return;
		SharedPreferences.Editor edit = AppBase.getSettings().edit();
		edit.putInt(key, value);
		edit.apply(); 
	}
	
	public static void putLong(String key, long value){
		Log.v(TAG, "putLong, "+key+": "+value);
		if(key == null) return;
		SharedPreferences.Editor edit = AppBase.getSettings().edit();
		edit.putLong(key, value); 
		edit.apply(); 
	}
	
	public static void putBoolean(String key, boolean value){
		Log.v(TAG, "putBoolean, "+key+": "+value);
		if(key == null) return;
		SharedPreferences.Editor edit = AppBase.getSettings().edit();
		edit.putBoolean(key, value);
		edit.apply(); 
	}
	
	/**
	 * Dispatches on the runtime type, so only String, Long, Integer and Boolean are stored.
	 * Anything else, including null, only logs a warning; sets must go through putStringSet.
	 */
	public static void put(String key, Object obj){
		
		if(obj instanceof String) putString(key, (String) obj);
		else if(obj instanceof Long) putLong(key, (Long) obj);
		else if(obj instanceof Integer) putInt(key, (Integer) obj);
		else if(obj instanceof Boolean) putBoolean(key, (Boolean) obj);
		else if(obj == null) Log.w(TAG, "put: key: "+key+"="+obj+", cancel");
		else Log.w(TAG, "put: key: "+key+"="+obj+", unsupported type!, cancel");
	}
	
	public static int getInt(String key, int defValue){
		return AppBase.getSettings().getInt(key, defValue);
	}
	
	public static long getLong(String key, long defValue){
		return AppBase.getSettings().getLong(key, defValue);
	}
	
	public static String getString(String key, String defValue){
		return AppBase.getSettings().getString(key, defValue);
	}
	
	/**
	 * Returns defValue when the key is absent or when decrypt throws or returns null, so an
	 * unreadable entry behaves like a missing one.
	 */
	public static String getStringSecure(String key, String defValue){
		String value = AppBase.getSettings().getString(key, null);
		if(value == null) return defValue;
		String dec = null;
		try {
			dec = HKeyStore.decrypt(value);
		} catch (Exception e) {
			Log.e(TAG, "getStringSecure, exception: "+e);
			e.printStackTrace();
		}
		if(dec == null) return defValue;
		else return dec;
	}
	
	public static Set<String> getStringSet(String key, Set<String> defValue){
		return AppBase.getSettings().getStringSet(key, defValue);
	}
	
	public static boolean getBoolean(String key, boolean defValue){
		return AppBase.getSettings().getBoolean(key, defValue);
	}

	/**
	 * Scans getAll() for a stored key equal to key and returns its value, whatever its type;
	 * returns null when no key matches.
	 */
	public static Object get(String key){
		Log.v(TAG, "get: "+key+" (by search)");
		Map<String, ?> all = AppBase.getSettings().getAll();
		for(Map.Entry<String, ?> s : all.entrySet()){
			if(s.getKey().equals(key))return s.getValue();
		}
		return null;
	}

	/**
	 * When log is true, every key and value goes through Log.v, with values from putStringSecure
	 * in their stored form.
	 */
	public static Map<String, ?> getAll(boolean log) {
		Map<String, ?> all = AppBase.getSettings().getAll();
		if (log) {
			for (Map.Entry<String, ?> s : all.entrySet()){
				Log.v(TAG, "getAll, "+s.getKey()+": "+s.getValue());
			}
		}
		return all;
	}
	
	public static void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
		Log.v(TAG, "registerOnSharedPreferenceChangeListener: "+listener);
		AppBase.getSettings().registerOnSharedPreferenceChangeListener(listener);
	}
	
	public static void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
		Log.v(TAG, "unregisterOnSharedPreferenceChangeListener: "+listener);
		AppBase.getSettings().unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	/**
	 * Removal is applied asynchronously like the puts, and removing a key that is absent changes
	 * nothing.
	 */
	public static void remove(String key){
		Log.v(TAG, "remove: "+key);
		SharedPreferences.Editor edit = AppBase.getSettings().edit();
		edit.remove(key); 
		edit.apply(); 
	}
}
