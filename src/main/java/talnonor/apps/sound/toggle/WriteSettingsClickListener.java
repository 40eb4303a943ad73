/*
 * When the permission dialog's agree button is tapped, opens the system screen where the user can
 * let this package write system settings, in a new task. If that screen cannot start, the error is
 * only logged.
 */
package talnonor.apps.sound.toggle;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

class WriteSettingsClickListener implements DialogInterface.OnClickListener {

	final ToggleWidgetConfigureActivity activity;

	WriteSettingsClickListener(ToggleWidgetConfigureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// display Android write permissions dialog
		Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

		intent.setData(Uri.parse("package:" + activity.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(intent);
		} catch (Exception aex) {
			Log.e("WidgetConfig", "error starting permission intent", aex);
		}
	}
}
