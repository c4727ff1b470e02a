/*
 * SwitchCompat that can change its checked state without notifying its listener, by keeping its
 * own reference to the listener and detaching it around the change.
 */
package co.prisalor.utils.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;

@TargetApi(14)
public class SmartListenerAwareSwitch extends SwitchCompat {

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public SmartListenerAwareSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Restoring saved state can set the checked state; detaching first keeps that from
        // reaching the listener, which is then reattached.
        super.setOnCheckedChangeListener(null);
        super.onRestoreInstanceState(state);
        super.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public void setCheckedWithoutFiringListener(boolean enabled) {
        // Same detach, change, reattach order as on restore; leaving out the reattach would
        // silence later user toggles.
        super.setOnCheckedChangeListener(null);
        super.setChecked(enabled);
        super.setOnCheckedChangeListener(onCheckedChangeListener);
    }
}
