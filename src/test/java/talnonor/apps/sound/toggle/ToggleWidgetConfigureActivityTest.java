/*
 * Tests the widget's configure activity in Robolectric. They cover the checkbox defaults,
 * finishing at once when no widget ID is given, both buttons of the write-settings dialog, saving
 * the choices with Add and the help dialog. Every test builds a fresh activity through open(), and
 * the instance initializer binds widget 1 to ToggleWidget first, so the manager already knows the
 * provider when the screen asks about it.
 */
package talnonor.apps.sound.toggle;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenAppWidgetManager.class)
public class ToggleWidgetConfigureActivityTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(context));
	/**
	 * This is a fixed ID; the Add test expects it back in the result intent.
	 */
	private final int widgetId = 1;

	{
		// A widget that has a configure screen is placed without onUpdate.
		home.bindAppWidgetId(widgetId, new ComponentName(context, ToggleWidget.class));
	}

	/**
	 * setClass points any intent at the configure activity, and setup() drives it through create
	 * and resume, so any finish or dialog from onCreate has already happened when the activity is
	 * returned.
	 */
	private ToggleWidgetConfigureActivity open(Intent intent) {
		return Robolectric.buildActivity(ToggleWidgetConfigureActivity.class, intent.setClass(context, ToggleWidgetConfigureActivity.class)).setup().get();
	}

	private ToggleWidgetConfigureActivity openForWidget() {
		return open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(EXTRA_APPWIDGET_ID, widgetId));
	}

	/**
	 * Marking the WRITE_SETTINGS app-op as errored for this app's uid before the activity opens
	 * makes the screen show the permission dialog; the helper checks that the dialog is up before
	 * handing the activity back.
	 */
	private ToggleWidgetConfigureActivity openWithoutWriteSettings() {
		shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
		ToggleWidgetConfigureActivity activity = openForWidget();
		assertDialog(R.string.permission_dialog_title, R.string.permission_dialog_message);
		return activity;
	}

	/**
	 * Only the most recent dialog is checked: a missing dialog fails on isShowing with a null, and
	 * a dialog that is not an AlertDialog fails the cast.
	 */
	private AlertDialog assertDialog(int title, int message) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(context.getString(title), shadowOf(dialog).getTitle());
		assertEquals(context.getString(message), shadowOf(dialog).getMessage());
		return dialog;
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs any work the button click posted, such as dismissing the dialog or starting
		// an activity, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private CheckBox box(Activity activity, int id) {
		return activity.findViewById(id);
	}

	@Test
	public void openShowsTheModesWithRingAndVibrateLockedAndNoDialogWhenAllowed() {
		ToggleWidgetConfigureActivity activity = openForWidget();
		assertTrue(box(activity, R.id.checkBoxRing).isChecked());
		assertTrue(box(activity, R.id.checkBoxMute).isChecked());
		assertTrue(box(activity, R.id.checkBoxVib).isChecked());
		CheckBox ringVib = box(activity, R.id.checkBoxRingVib);
		// The combined ring-and-vibrate box must be both unchecked and disabled.
		assertFalse(ringVib.isChecked() || ringVib.isEnabled());
		assertTrue(ringVib.getText().toString().endsWith(" (disabled for Android 6+ until the fix is released)"));
		assertTrue(activity.findViewById(R.id.add_button).isShown() && activity.findViewById(R.id.info_button).isShown());
		// The result stays canceled until Add is pressed, so leaving the screen before then
		// returns no widget.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertFalse(activity.isFinishing());
		// With write-settings allowed by default, no dialog may have been shown at all.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void openWithoutAWidgetIdFinishesAtOnce() {
		// There is no EXTRA_APPWIDGET_ID here, so the activity has no widget to configure.
		ToggleWidgetConfigureActivity activity = open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void withoutWriteSettingsOkOpensTheSystemScreen() {
		ToggleWidgetConfigureActivity activity = openWithoutWriteSettings();
		click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", started.getAction());
		// The data is a package: URI naming this app, so the settings screen opens for it.
		assertEquals("package:talnonor.apps.sound.toggle", started.getDataString());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void withoutWriteSettingsNoFinishesCanceled() {
		ToggleWidgetConfigureActivity activity = openWithoutWriteSettings();
		click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void addSavesTheChoicesAndTheWidgetFollowsThem() {
		// Setting ToggleWidget's static views field to null by reflection means Add has to build
		// the widget's views itself rather than rely on ones left from earlier code.
		ReflectionHelpers.setStaticField(ToggleWidget.class, "views", null); // a process started for this screen
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Starting in silent mode lets the check after Add expect the mute icon.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		ToggleWidgetConfigureActivity activity = openForWidget();
		// Mute starts checked, as the first test shows, so this click clears it.
		box(activity, R.id.checkBoxMute).performClick();
		activity.findViewById(R.id.add_button).performClick();
		// Expected saved values: ring on, ring-and-vibrate off (it was disabled), mute off
		// (cleared above) and vibrate on.
		assertTrue(ToggleWidgetConfigureActivity.getPreference(context, "isRing"));
		assertFalse(ToggleWidgetConfigureActivity.getPreference(context, "isRingVib"));
		assertFalse(ToggleWidgetConfigureActivity.getPreference(context, "isMute"));
		assertTrue(ToggleWidgetConfigureActivity.getPreference(context, "isVib"));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// A default of -1 cannot be mistaken for widget 1, so a missing extra fails the check.
		assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, -1));
		assertTrue(activity.isFinishing());
		ImageView icon = home.getViewFor(widgetId).findViewById(R.id.widgetIcon);
		assertEquals(R.drawable.ic_mute, shadowOf(icon.getDrawable()).getCreatedFromResId());
		icon.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// From silent, with mute off, the tap is expected to move to vibrate, which shows that the
		// widget uses the saved choices.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}

	@Test
	public void infoShowsTheHelpAndItsButtonClosesIt() {
		openForWidget().findViewById(R.id.info_button).performClick();
		AlertDialog dialog = assertDialog(R.string.info_dialog_title, R.string.info_dialog_message);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// Pressing the positive button has to close the help dialog.
		assertFalse(dialog.isShowing());
	}
}
