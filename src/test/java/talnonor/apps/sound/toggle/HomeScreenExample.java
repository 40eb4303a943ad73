/*
 * Drives the toggle widget through its whole life in Robolectric and prints what a person would
 * see instead of asserting. It places the widget through the shadow app-widget host, presses Add
 * on the configure screen, taps the icon three times and then sends the deletion broadcast. The
 * shadow manager and the audio service are shared by all of these steps, so each printed ringer
 * mode and icon depends on every step before it.
 */
package talnonor.apps.sound.toggle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the home screen's part, with Robolectric as the host: places the widget, configures it, taps
 * it three times and removes it, printing what a person would see. Run: mvn -B -q test -Dtest=HomeScreenExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenAppWidgetManager.class)
public class HomeScreenExample {

	private final Application context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(context));

	/**
	 * Gives the resource entry name of the drawable now set on the widget icon, read from the
	 * views the host holds at that moment, so it has to be called after each update has been
	 * handled.
	 */
	private String icon(int widgetId) {
		ImageView view = home.getViewFor(widgetId).findViewById(R.id.widgetIcon);
		return context.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void run() {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The ringer mode constants are 0 for silent, 1 for vibrate and 2 for normal, so
		// getRingerMode() can index this array directly; a mode of 2 prints "ring".
		String[] modes = { "mute", "vibrate", "ring" }; // indexed by AudioManager.RINGER_MODE_*
		// This must be set before createWidget so that even the first update replaces the views.
		home.setAlwaysRecreateViewsDuringUpdate(true); // each update replaces the views, as on a phone
		int widgetId = home.createWidget(ToggleWidget.class, R.layout.toggle_widget);
		System.out.println("Placed widget " + widgetId + ": ringer mode " + modes[audio.getRingerMode()] + ", icon " + icon(widgetId));

		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, ToggleWidgetConfigureActivity.class);
		// The widget ID extra tells the screen which widget it configures; setup() runs the
		// activity up to resumed so its views exist before the click.
		Activity screen = Robolectric.buildActivity(ToggleWidgetConfigureActivity.class, configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
		screen.findViewById(R.id.add_button).performClick();
		System.out.println("Configure screen: Add pressed, result " + (shadowOf(screen).getResultCode() == Activity.RESULT_OK ? "OK" : "canceled"));

		for (int tap = 1; tap <= 3; tap++) {
			home.getViewFor(widgetId).findViewById(R.id.widgetIcon).performClick();
			// The click only queues the tap broadcast, and idling the main looper runs the
			// widget's receiver so the mode read next is the one after the tap.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Tap " + tap + ": ringer mode " + modes[audio.getRingerMode()] + ", icon " + icon(widgetId));
		}

		// The explicit component delivers the deletion broadcast to ToggleWidget's receiver; the
		// idle that follows lets the receiver show its toast before it is read.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(context, ToggleWidget.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Removed: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
	}
}
