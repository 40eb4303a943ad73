// Stand-in for the home screen's part of AppWidgetManager (Robolectric is the host here, see the
// README): Android applies updateAppWidget(ComponentName, views) to every widget of the provider,
// and Robolectric's ShadowAppWidgetManager implements only the int and int[] forms.
package talnonor.apps.sound.toggle;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class HomeScreenAppWidgetManager extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
