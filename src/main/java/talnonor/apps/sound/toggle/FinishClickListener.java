/*
 * Closes the configure screen when the permission dialog's decline button is pressed, leaving its
 * canceled result in place.
 */
package talnonor.apps.sound.toggle;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {

	final ToggleWidgetConfigureActivity activity;

	FinishClickListener(ToggleWidgetConfigureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
