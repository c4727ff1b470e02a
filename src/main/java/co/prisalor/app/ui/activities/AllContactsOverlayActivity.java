/*
 * Displays an instruction overlay whose image is placed using an int array extra passed by the
 * caller. The array's second element becomes the image's top margin in pixels, and the left margin
 * is fixed at 25dp. The got-it button only closes the overlay.
 */
package co.prisalor.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import co.prisalor.R;

public class AllContactsOverlayActivity extends BaseActivity {

    public static final String AVATAR_LOCATION = "avatar.location";

    private static final int LEFT_MARGIN = 25;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        Intent intent = getIntent();
        // The extra must be present with at least two elements. Index 1 is used as the top margin,
        // and index 0 is not read.
        int [] avatarLocation = intent.getIntArrayExtra(AVATAR_LOCATION);
        setContentView(R.layout.activity_all_contacts_overlay);
        ImageView instructionImage = (ImageView) findViewById(R.id.instruction_image);
        // The cast needs the image's parent layout to give it margin layout params.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) instructionImage.getLayoutParams();
        // This converts 25dp to pixels for the current display, so a density of 2.0 gives 25 × 2.0
        // = 50 pixels.
        layoutParams.leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LEFT_MARGIN, getResources().getDisplayMetrics()));
        layoutParams.topMargin = avatarLocation[1];
        instructionImage.setLayoutParams(layoutParams);

        Button gotIt = (Button) findViewById(R.id.got_it);
        gotIt.setOnClickListener(view -> onGotItClicked(view));
    }

    private void onGotItClicked(View view) {
        finish();
    }
}
