/*
 * Shows the configure screen's info dialog when its info button is tapped, with title, message and
 * button text from string resources; the button's listener does nothing, so the dialog just
 * closes.
 */
package talnonor.apps.sound.toggle;

import android.app.AlertDialog;
import android.view.View;

class InfoClickListener implements View.OnClickListener {

	final ToggleWidgetConfigureActivity activity;

	InfoClickListener(ToggleWidgetConfigureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.info_dialog_title)).setMessage(activity.getString(R.string.info_dialog_message))
		.setPositiveButton(activity.getString(R.string.info_dialog_ok), new InfoDismissListener(this)).show();
	}
}
