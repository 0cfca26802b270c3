package com.evvorix.stdlib;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shown when the backend answers HTTP 503, see {@link Utils#showMaintenance}. It is started with
 * a cleared task, so it only shows the maintenance message; back closes the app.
 */
public class MaintenanceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintenance_activity);

        ((TextView) findViewById(R.id.std_maintenance_title)).setText(R.string.std_maintenance_title);
        ((TextView) findViewById(R.id.std_maintenance_message)).setText(R.string.std_maintenance_message);
    }
}
