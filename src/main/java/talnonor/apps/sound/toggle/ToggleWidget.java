/*
 * Home-screen widget that moves the phone's ringer through ring, ring+vibrate, silent and
 * vibrate-only on each tap, skipping the modes turned off in the configure screen's preferences.
 * onReceive handles its own tap broadcast and the system ringer-change broadcast. A tap reads the
 * current mode, picks the next one in refreshIcon and applies it through setRingerMode. An outside
 * change only redraws the icon with updateIcon. onUpdate builds the layout and tap intent for the
 * given ids. The RemoteViews is a static field shared by every instance, so each path builds it
 * before the icon setters or updateWidget touch it.
 */
package talnonor.apps.sound.toggle;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

/**
 * The main widget class
 */
public class ToggleWidget extends AppWidgetProvider {

	/**
	 * Assigned in onReceive and onUpdate before any mode setter runs; setRingerMode reads it, so
	 * it must be set before that call.
	 */
	private AudioManager audioManager;
	/**
	 * Shared across receiver instances and replaced by each handled broadcast and each onUpdate;
	 * icon changes are written here and then pushed with updateAppWidget.
	 */
	private static RemoteViews views;
	private int ringerMode;
	private int vibrateMode;

	/**
	 * Cached copies of the four enabled options, reloaded by loadSettings before refreshIcon reads
	 * them; true until loaded, matching the preference default.
	 */
	private static Boolean isRing = true;
	private static Boolean isRingVib = true;
	private static Boolean isMute = true;
	private static Boolean isVib = true;

	/**
	 * Chooses the settings key by API level and ringer mode. Below API 23, silent or vibrate reads
	 * vibrate_in_silent; from 23, those modes read vibrate_on; normal ringing reads
	 * vibrate-when-ringing on any level. A missing setting leaves the result 0, which equals
	 * VIBRATE_SETTING_OFF.
	 */
	private int getVibrateSetting(Context context, int ringerMode) {
		int vibrateMode = 0;
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
				vibrateMode = Settings.System.getInt(context.getContentResolver(), "vibrate_in_silent");
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
				vibrateMode = Settings.System.getInt(context.getContentResolver(), "vibrate_on");
			} else {
				vibrateMode = Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING);
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return vibrateMode;
	}

	/**
	 * Only changes the icon in the shared views, and the caller must push them. Normal ringing
	 * with a vibrate value other than off or on matches no branch and keeps the layout's icon.
	 */
	private void updateIcon(int ringerMode, int vibrateMode) {
		Log.d("ToggleWidget", String.format("Setting icon - ringer mode %d, vib %d", ringerMode, vibrateMode));
		// we go by the vibrate mode unless ringer is dead
		if (ringerMode == AudioManager.RINGER_MODE_NORMAL && vibrateMode == AudioManager.VIBRATE_SETTING_OFF) views.setImageViewResource(R.id.widgetIcon, R.drawable.ic_launcher);
		else if (ringerMode == AudioManager.RINGER_MODE_NORMAL && vibrateMode == AudioManager.VIBRATE_SETTING_ON) views.setImageViewResource(R.id.widgetIcon, R.drawable.ic_sound_vib);
		else if (ringerMode == AudioManager.RINGER_MODE_SILENT) views.setImageViewResource(R.id.widgetIcon, R.drawable.ic_mute);
		else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) views.setImageViewResource(R.id.widgetIcon, R.drawable.ic_vib);

	}

	/**
	 * Picks the next enabled mode in the cycle ring, ring+vibrate, silent, vibrate, ring, starting
	 * after the current one, and keeps the current mode if no other is enabled. From API 23, plain
	 * ring goes straight to silent. Example: in silent with vibrate off and ring on, the next mode
	 * is ring. Each else binds to the nearest open if, and that is what keeps the branches grouped
	 * by the current mode.
	 */
	private void refreshIcon(int ringerMode, int vibrateMode, Context context) {
		// change the icon based on the chosen sequence
		loadSettings(context);
		Log.d("ToggleWidget", String.format("Refreshing icon - from ringer mode %d, vib %d to next", ringerMode, vibrateMode));
		Log.d("ToggleWidget", String.format("Options: ring %b, ringvib %b, mute %b, vib %b", isRing, isRingVib, isMute, isVib));
		if (ringerMode == AudioManager.RINGER_MODE_NORMAL && vibrateMode == AudioManager.VIBRATE_SETTING_OFF) if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) if (isRingVib) setRingVibMode(context);
			else if (!isRingVib && isMute) setSilentMode(context);
			else if (!isRingVib && !isMute && isVib) setVibrateMode(context);
			else setRingMode(context);
		else if (isMute) setSilentMode(context);
		else if (!isMute && isVib) setVibrateMode(context);
		else setRingMode(context);
		else if (ringerMode == AudioManager.RINGER_MODE_NORMAL && vibrateMode == AudioManager.VIBRATE_SETTING_ON) if (isMute) setSilentMode(context);
		else if (!isMute && isVib) setVibrateMode(context);
		else if (!isMute && !isVib && isRing) setRingMode(context);
		else setRingVibMode(context);
		else if (ringerMode == AudioManager.RINGER_MODE_SILENT) if (isVib) setVibrateMode(context);
		else if (!isVib && isRing) setRingMode(context);
		else if (!isVib && !isRing && isRingVib) setRingVibMode(context);
		else setSilentMode(context);
		else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) if (isRing) setRingMode(context);
		else if (!isRing && isRingVib) setRingVibMode(context);
		else if (!isRing && !isRingVib && isMute) setSilentMode(context);
		else setVibrateMode(context);
		// Pushes the updated views to every instance of this provider, not only the tapped one.
		ComponentName thisWidget = new ComponentName(context.getPackageName(), ToggleWidget.class.getName());
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, views);
	}

	/**
	 * Each mode setter applies its ringer mode and sets the matching icon on the shared views
	 * without pushing them; refreshIcon pushes them afterwards.
	 */
	private void setRingMode(Context context) {
		setRingerMode(context, AudioManager.RINGER_MODE_NORMAL, false);
		views.setImageViewResource(R.id.widgetIcon, R.drawable.ic_launcher);
		Log.d("ToggleWidget", "Ring mode set");
	}

	/**
	 * Below API 23 it first writes the vibrate flag, 1 or 0, to vibrate_in_silent for silent and
	 * vibrate or to vibrate-when-ringing for normal ringing. It also sets notification and ringer
	 * vibration to the same value. From API 23 only the ringer mode changes. Writing system
	 * settings can throw, and onReceive catches that.
	 */
	private void setRingerMode(Context ctx, int ringerMode, boolean vibrate) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			int v = 0;
			if (vibrate) v = 1;
			String key = "vibrate_in_silent";
			if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) Settings.System.putInt(ctx.getContentResolver(), key, v);
			else {
				key = Settings.System.VIBRATE_WHEN_RINGING;
				Settings.System.putInt(ctx.getContentResolver(), key, v);
			}
			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, v);
			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, v);
		}
		audioManager.setRingerMode(ringerMode);
	}

	/**
	 * Static, and called by onUpdate for each widget id. It relies on views already holding a layout.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		loadSettings(context);
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	private void setRingVibMode(Context context) {
		setRingerMode(context, AudioManager.RINGER_MODE_NORMAL, true);
		views.setImageViewResource(R.id.widgetIcon, R.drawable.ic_sound_vib);
		Log.d("ToggleWidget", "Ring and vibration mode set");
	}

	private void setSilentMode(Context context) {
		setRingerMode(context, AudioManager.RINGER_MODE_SILENT, false);
		views.setImageViewResource(R.id.widgetIcon, R.drawable.ic_mute);
		Log.d("ToggleWidget", "Silent mode set");
	}

	private void setVibrateMode(Context context) {
		setRingerMode(context, AudioManager.RINGER_MODE_VIBRATE, true);
		views.setImageViewResource(R.id.widgetIcon, R.drawable.ic_vib);
		Log.d("ToggleWidget", "Vibration mode set");
	}

	/**
	 * A key missing from the preferences reads as true, so after onDeleted clears them every mode
	 * is enabled again.
	 */
	private static void loadSettings(Context context) {
		isRing = ToggleWidgetConfigureActivity.getPreference(context, "isRing");
		isRingVib = ToggleWidgetConfigureActivity.getPreference(context, "isRingVib");
		isMute = ToggleWidgetConfigureActivity.getPreference(context, "isMute");
		isVib = ToggleWidgetConfigureActivity.getPreference(context, "isVib");
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Clears the single preference file shared by every instance, so deleting one widget also
		// resets the options of the others.
		ToggleWidgetConfigureActivity.clearPreferences(context);
		Toast.makeText(context, context.getString(R.string.bye_message), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Only the tap broadcast and the system ringer-change broadcast are handled here; a
			// broadcast with no action throws inside the try and is dropped.
			if (intent.getAction().equals("talnonor.apps.sound.toggle.TAP_ACTION") || intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
				// A new RemoteViews for each broadcast, because the receiver instance may be new
				// and the static copy may be stale. updateAppWidget replaces the whole layout, so
				// the tap intent is set again.
				views = new RemoteViews(context.getPackageName(), R.layout.toggle_widget);
				Intent tapIntent = new Intent(context, getClass());
				tapIntent.setAction("talnonor.apps.sound.toggle.TAP_ACTION");
				// Request code 0 with the same action yields the same PendingIntent each time, so
				// every rebuild points the icon at the same tap broadcast.
				views.setOnClickPendingIntent(R.id.widgetIcon, PendingIntent.getBroadcast(context, 0, tapIntent, 0));
				audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

				if (intent.getAction().equals("talnonor.apps.sound.toggle.TAP_ACTION")) {
					Log.d("ToggleWidget", String.format("Action %s received", "talnonor.apps.sound.toggle.TAP_ACTION"));
					// Clicked the button, set to the next mode
					ringerMode = audioManager.getRingerMode();
					vibrateMode = getVibrateSetting(context, ringerMode);
					refreshIcon(ringerMode, vibrateMode, context);
				} else if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
					Log.d("ToggleWidget", String.format("Action %s received", AudioManager.RINGER_MODE_CHANGED_ACTION));
					// some other app has changed the sound mode - update the
					// icon
					ringerMode = intent.getExtras().getInt(AudioManager.EXTRA_RINGER_MODE);
					vibrateMode = getVibrateSetting(context, ringerMode);
					updateIcon(ringerMode, vibrateMode);
					ComponentName thisWidget = new ComponentName(context.getPackageName(), ToggleWidget.class.getName());
					AppWidgetManager manager = AppWidgetManager.getInstance(context);
					manager.updateAppWidget(thisWidget, views);
				}
			}

		} catch (Exception ex) {
			// On platform level 23 and above, an IllegalArgumentException or SecurityException is
			// taken to mean the mode change was refused, and an error message is shown. Every other
			// exception is swallowed silently.
			if ((ex instanceof IllegalArgumentException || ex instanceof SecurityException) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Toast.makeText(context, context.getString(R.string.error_message), Toast.LENGTH_LONG).show();
			}
		}
		// Runs after the try, so standard widget broadcasts still reach onUpdate, onDeleted and
		// the other callbacks.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d("ToggleWidget", "Updating toggle widget");

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The layout is built, given the current-mode icon and the tap intent, and only then sent
		// to each id by updateWidget, which pushes the shared views unchanged.
		views = new RemoteViews(context.getPackageName(), R.layout.toggle_widget);

		// set me to my current mode
		ringerMode = audioManager.getRingerMode();
		vibrateMode = getVibrateSetting(context, ringerMode);
		updateIcon(ringerMode, vibrateMode);

		Intent intent = new Intent(context, getClass());
		intent.setAction("talnonor.apps.sound.toggle.TAP_ACTION");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.widgetIcon, pendingIntent);

		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int i = 0; i < appWidgetIds.length; i++)
			updateWidget(context, appWidgetManager, appWidgetIds[i]);
	}
}
