package talnonor.apps.sound.toggle;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;

/**
 * Saves the four mode choices, refreshes the widget, and returns RESULT_OK so the host keeps the
 * widget.
 */
class SaveSettingsClickListener implements View.OnClickListener {

	final ToggleWidgetConfigureActivity activity;

	SaveSettingsClickListener(ToggleWidgetConfigureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {

		// save the prefs based on the user screen's selections
		Boolean isRing = ((CheckBox) activity.findViewById(R.id.checkBoxRing)).isChecked();
		// the ring+vib option is always off for API 23+
		Boolean isRingVib = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? false : ((CheckBox) activity.findViewById(R.id.checkBoxRingVib)).isChecked();
		// Unchecked boxes are saved as false. If all are off, the cycle stays on the current mode
		// or falls back to ring.
		Boolean isMute = ((CheckBox) activity.findViewById(R.id.checkBoxMute)).isChecked();
		Boolean isVib = ((CheckBox) activity.findViewById(R.id.checkBoxVib)).isChecked();

		// All four choices are written before the update, because updateWidget reloads them from
		// preferences.
		ToggleWidgetConfigureActivity.savePreference(activity, isRing, "isRing");
		ToggleWidgetConfigureActivity.savePreference(activity, isRingVib, "isRingVib");
		ToggleWidgetConfigureActivity.savePreference(activity, isMute, "isMute");
		ToggleWidgetConfigureActivity.savePreference(activity, isVib, "isVib");

		// force the widget to update

		// Through onUpdate, which builds the views with the tap intent: a widget that has a
		// configure screen is placed without onUpdate, so the shared views may not exist yet.
		new ToggleWidget().onUpdate(activity, AppWidgetManager.getInstance(activity), new int[] { activity.appWidgetId });

		// return to the home screen
		Intent resultValue = new Intent();
		// The host needs the same widget id back to accept the configuration.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, activity.appWidgetId);
		activity.setResult(Activity.RESULT_OK, resultValue); // trigger widget creation
		activity.finish();
	}
}
