/*
 * Returns a new ChronosWidgetFactory on the application context for each list-adapter request.
 */
package fr.bralarel.app;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ChronosWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ChronosWidgetFactory(getApplicationContext());
    }
}
