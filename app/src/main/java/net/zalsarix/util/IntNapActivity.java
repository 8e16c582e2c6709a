package net.zalsarix.util;

/**
 * Interface for Activitys that implemented NAP
 */
public interface IntNapActivity {
	Object napActivityAction (String action, Object params_obj, String frgTag);
}
