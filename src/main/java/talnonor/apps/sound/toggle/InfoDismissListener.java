/*
 * Listener for the info dialog's OK button; it does nothing, so tapping it only closes the dialog.
 */
package talnonor.apps.sound.toggle;

import android.content.DialogInterface;

class InfoDismissListener implements DialogInterface.OnClickListener {

	final InfoClickListener listener;

	InfoDismissListener(InfoClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// do nothing
	}
}
