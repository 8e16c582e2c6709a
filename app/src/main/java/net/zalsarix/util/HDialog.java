/*
 * Shows an alert dialog with one button that only closes it; back and outside taps cannot dismiss
 * it, and the title is left off when null.
 */
package net.zalsarix.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class HDialog {
	private static final String TAG = "HDialog";

	public static void alert(Context context, String title, String message, String ok_button) {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage(message);
			if (title != null) {
				dialog.setTitle(title);
			}
			dialog.setPositiveButton(ok_button, null);
			dialog.setCancelable(false);
			dialog.create().show();
		} catch (Exception e) {
			// Any exception while building or showing the dialog is logged and no dialog appears.
			Log.e(TAG, "Bad alert or context is dead!");
		}
	}

}
