/*
 * Builds an alert with the message and an OK button that only dismisses it, posting the building
 * to the activity's UI thread through runOnUiThread.
 */
package utils.veldeza.pmarket;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows messages for an activity from any thread.
 */
public class UIHelper {

	private final Activity activity;

	public UIHelper(Activity activity) {
		this.activity = activity;
	}

	public void showErrorDialogOnGuiThread(final String message) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
			}
		});
	}
}
