/*
 * Configure screen shown when the widget is placed. It reads the widget id from the launch intent
 * and sets a canceled result first, so leaving early drops the widget. On API 23+ it disables the
 * ring+vibrate box and asks for write-settings permission if that is missing. The static helpers
 * keep the four mode options in one private preference file shared by every widget instance;
 * ToggleWidget reads it and the save button's listener writes it.
 */
package talnonor.apps.sound.toggle;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

/**
 * Configuration screen
 */

public class ToggleWidgetConfigureActivity extends Activity {

	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	View.OnClickListener infoListener = new InfoClickListener(this);

	View.OnClickListener addListener = new SaveSettingsClickListener(this);

	/**
	 * A key never saved reads as true, so with no saved choices every mode is enabled.
	 */
	static Boolean getPreference(Context context, String key) {
		// always default to true
		SharedPreferences sp = context.getSharedPreferences("talnonor.apps.sound.toggle.ToggleWidget", Context.MODE_PRIVATE);
		return sp.getBoolean(key, true);
	}

	private void checkPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			CheckBox box = (CheckBox) findViewById(R.id.checkBoxRingVib);
			box.setChecked(false);
			box.setEnabled(false);
			box.setText(box.getText() + " (disabled for Android 6+ until the fix is released)");

		}
		// Get permission for API 23+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Do we have write settings permission?
			if (!Settings.System.canWrite(this)) {
				shouldShowRequestPermissionRationale("android.permission.WRITE_SECURE_SETTINGS");
				// Agreeing opens the system write-settings screen; declining finishes with the
				// canceled result, so the widget is not added.
				new AlertDialog.Builder(ToggleWidgetConfigureActivity.this).setTitle(getString(R.string.permission_dialog_title)).setMessage(getString(R.string.permission_dialog_message))
				.setPositiveButton(getString(R.string.permission_dialog_ok), new WriteSettingsClickListener(this)).setNegativeButton(getString(R.string.permission_dialog_no), new FinishClickListener(this)).show();
			}
		}
	}

	static void clearPreferences(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("talnonor.apps.sound.toggle.ToggleWidget", Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}

	static void savePreference(Context context, Boolean value, String key) {
		SharedPreferences.Editor editor = context.getSharedPreferences("talnonor.apps.sound.toggle.ToggleWidget", Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setResult(RESULT_CANCELED);

		setContentView(R.layout.toggle_widget_configure);

		// Must follow setContentView, since it looks up the ring+vibrate box.
		checkPermission();

		findViewById(R.id.add_button).setOnClickListener(addListener);

		findViewById(R.id.info_button).setOnClickListener(infoListener);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// Without a valid widget id there is nothing to configure, so the screen closes with the
		// canceled result.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

	}

}
