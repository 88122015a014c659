/*
 * Returns a new CTSummaryWidgetDataProvider, built with this service as context and the request
 * intent, for each factory request.
 */
package info.torsarex.torsarex;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class CTSummaryWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        return new CTSummaryWidgetDataProvider(this, intent);

    }
}
