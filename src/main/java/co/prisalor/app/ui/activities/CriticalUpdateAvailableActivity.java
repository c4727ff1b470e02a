/*
 * Shows the critical update layout and wires its single button so that a tap calls
 * UpdateUtils.startUpdate with this activity as the context.
 */
package co.prisalor.app.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import co.prisalor.R;
import co.prisalor.apputils.updates.UpdateUtils;

public class CriticalUpdateAvailableActivity extends BaseActivity {

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        setContentView(R.layout.critical_update_activity);

        setUpUpdateButton();
    }

    private void setUpUpdateButton() {
        Button updateButton = (Button) findViewById(R.id.update_button);
        updateButton.setOnClickListener((View view) -> {
            launchUpdate(CriticalUpdateAvailableActivity.this, view);
        });
    }

    /**
     * Static and package-visible, so code elsewhere in this package can start the same update with
     * any Context.
     */
    static void launchUpdate(Context context, View view) {
        UpdateUtils.startUpdate(context);
    }
}
