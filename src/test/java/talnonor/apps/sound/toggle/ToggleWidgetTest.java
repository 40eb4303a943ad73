/*
 * Tests ToggleWidget's behavior in Robolectric through the shadow host and the shadow audio
 * manager. place() creates the widget and stores its ID, tap() clicks the icon and drains the main
 * looper so the receiver runs, and icon() reads the drawable resource shown afterwards. Each test
 * checks the ringer mode and icon together after changes to the saved choices, the
 * vibrate-when-ringing setting, broadcasts from outside the app, removal, or an audio manager that
 * refuses changes.
 */
package talnonor.apps.sound.toggle;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenAppWidgetManager.class)
public class ToggleWidgetTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(context));
	/**
	 * This is set by place(), which each test calls before it uses tap() or icon().
	 */
	private int widgetId;

	private void place() {
		// As on a phone, each updateAppWidget replaces the widget's views instead of merging them.
		home.setAlwaysRecreateViewsDuringUpdate(true);
		widgetId = home.createWidget(ToggleWidget.class, R.layout.toggle_widget);
	}

	private void tap() {
		home.getViewFor(widgetId).findViewById(R.id.widgetIcon).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Gives the resource ID the current icon drawable was created from, taken from the views the
	 * host last received.
	 */
	private int icon() {
		ImageView view = home.getViewFor(widgetId).findViewById(R.id.widgetIcon);
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private void assertMode(int ringerMode, int icon) {
		assertEquals(ringerMode, audio.getRingerMode());
		assertEquals(icon, icon());
	}

	@Test
	public void placingShowsTheCurrentModeAndTapsSendTheTapAction() {
		audio.setRingerMode(RINGER_MODE_SILENT);
		place();
		assertEquals(R.drawable.ic_mute, icon());
		// Clicking the widget's root view is enough to send the broadcast; the test expects the
		// first recorded broadcast to carry the tap action.
		home.getViewFor(widgetId).performClick();
		assertEquals("talnonor.apps.sound.toggle.TAP_ACTION", shadowOf(context).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void tapMovesToTheNextModeAndTheIconFollows() {
		// Robolectric starts in normal mode, so three taps are expected to go normal, silent,
		// vibrate and back to normal.
		place();
		tap();
		assertMode(RINGER_MODE_SILENT, R.drawable.ic_mute);
		tap();
		assertMode(RINGER_MODE_VIBRATE, R.drawable.ic_vib);
		tap();
		assertMode(RINGER_MODE_NORMAL, R.drawable.ic_launcher);
	}

	@Test
	public void theCycleSkipsModesSavedOffAndStaysPutWithAllOff() {
		place();
		// With mute saved off, a tap from normal is expected to skip silent and go straight to
		// vibrate.
		ToggleWidgetConfigureActivity.savePreference(context, false, "isMute");
		tap();
		assertMode(RINGER_MODE_VIBRATE, R.drawable.ic_vib);
		tap();
		assertMode(RINGER_MODE_NORMAL, R.drawable.ic_launcher);
		// With all four modes off, taps are expected to leave the mode alone. When the mode is
		// changed outside the widget, a tap keeps that mode and only brings the icon up to date.
		for (String key : new String[] { "isRing", "isRingVib", "isVib" })
			ToggleWidgetConfigureActivity.savePreference(context, false, key);
		tap();
		assertMode(RINGER_MODE_NORMAL, R.drawable.ic_launcher);
		audio.setRingerMode(RINGER_MODE_SILENT);
		tap();
		assertMode(RINGER_MODE_SILENT, R.drawable.ic_mute);
		audio.setRingerMode(RINGER_MODE_VIBRATE);
		tap();
		assertMode(RINGER_MODE_VIBRATE, R.drawable.ic_vib);
	}

	@Test
	public void ringingThatVibratesShowsRingAndVibrateAndTapsToMute() {
		// With vibrate-when-ringing set to 1, normal mode is expected to show the ring-and-vibrate
		// icon, and a tap still goes to mute.
		Settings.System.putInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 1);
		place();
		assertEquals(R.drawable.ic_sound_vib, icon());
		tap();
		assertMode(RINGER_MODE_SILENT, R.drawable.ic_mute);
	}

	@Test
	public void anotherAppsChangeIsFollowed() {
		place();
		// The broadcast's extra says vibrate while the audio manager stays normal, so the icon is
		// expected to follow the extra and not read the mode back.
		context.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, RINGER_MODE_VIBRATE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.ic_vib, icon());
		assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void removingClearsTheChoicesAndSaysBye() {
		place();
		// After removal, isMute is expected to read true again even though it was saved false
		// here.
		ToggleWidgetConfigureActivity.savePreference(context, false, "isMute");
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(context, ToggleWidget.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ToggleWidgetConfigureActivity.getPreference(context, "isMute"));
		assertEquals(context.getString(R.string.bye_message), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Any attempt to set the ringer mode throws through this shadow, so the widget's error path
	 * runs; it is used only by the test below.
	 */
	@Implements(AudioManager.class)
	public static class RefusingAudioManager extends ShadowAudioManager {
		@Implementation
		protected void setRingerMode(int ringerMode) {
			throw new IllegalArgumentException("refused");
		}
	}

	@Test
	@Config(shadows = { HomeScreenAppWidgetManager.class, RefusingAudioManager.class })
	public void aRefusedChangeShowsTheError() {
		place();
		tap();
		assertEquals(context.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
	}
}
