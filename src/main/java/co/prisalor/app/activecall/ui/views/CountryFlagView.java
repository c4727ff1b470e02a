/*
 * Shows a circular flag image for a region code by looking up a drawable named after that code in
 * the app's own package. Each constructor records the package name, which setView needs for the
 * lookup.
 */
package co.prisalor.app.activecall.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

public class CountryFlagView extends CircleImageView {

    private String packageName;
    private String regionCode;

    public CountryFlagView(Context context) {
        super(context);

        initPackageName(context);
    }

    public CountryFlagView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPackageName(context);
    }

    public CountryFlagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPackageName(context);
    }

    private void initPackageName(Context context) {
        packageName =  context.getPackageName();
    }

    /**
     * Passing the current code again skips the resource lookup. Null clears both the image and the
     * stored code, so the next non-null code is looked up again.
     */
    public void setView(String regionCode) {
        if (regionCode == null) {
            setImageBitmap(null);
            this.regionCode = null;

        } else if (isNewRegion(regionCode)) {
            this.regionCode = regionCode;

            // A code such as "US" becomes the drawable name "iso_us". Locale.US keeps the
            // lowercasing independent of the device locale, and an unknown name yields 0, which
            // clears the image.
            int resourceId = getContext().getResources().getIdentifier("iso_" + regionCode.toLowerCase(Locale.US), "drawable", packageName);
            if (resourceId != 0)
                setImageResource(resourceId);
            else
                setImageBitmap(null);
        }
    }

    private boolean isNewRegion(String regionCode) {
        return this.regionCode == null || !this.regionCode.equals(regionCode);
    }
}
