/*
 * Shows the current time and am/pm text for a chosen time zone, next to a country flag, and
 * refreshes the time once a minute while the view is attached. Attaching starts a java.util.Timer
 * aimed just past the next minute boundary. Each firing hops to the main thread, redraws the text
 * and schedules the next firing on a fresh Timer. Detaching cancels the timer and sets it to null,
 * so a tick that was already posted stops there. The view fields are filled by the generated
 * injector during construction.
 */
package co.prisalor.app.ui.widgets;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.utils.TimeUtils;

import com.google.common.base.Objects;

import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ContactTimeItem extends LinearLayout {
    /**
     * Package-private so that ContactTimeItem$$ViewInjector can assign these fields.
     */
    TextView remoteTimeView;
    TextView meridianView;
    ImageView countryFlagView;

    private static final int SECOND_IN_MILLIS = 1000;
    private static final int MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60;

    private Timer timer;

    private TimeZone currentTimeZone;

    public ContactTimeItem(Context context) {
        super(context);
        initView();
    }

    public ContactTimeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ContactTimeItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleTimeUpdate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        timer.cancel();
        // refresh checks for null to drop any tick posted before detach.
        timer = null;
    }

    class TimeUpdaterTask extends TimerTask {
        @Override
        public void run() {
            // Timer tasks run on the Timer's own background thread, so the refresh is posted
            // through the view to reach the main thread before touching views.
            runOnMainThread(() -> refresh());
        }

        void refresh() {
            if (timer == null) {
                return;
            }
            updateTimeText();
            scheduleTimeUpdate();
        }

        private void runOnMainThread(Runnable r) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                r.run();
            } else {
                post(r);
            }
        }
    }

    private void scheduleTimeUpdate() {
        // Time left until the next whole minute of epoch time: if the remainder is 42300 ms, the
        // delay is 60000 - 42300 = 17700 ms. With the 100 ms margin below, the task fires 0.1 s
        // after the minute has rolled over.
        long delayToNextMinute = MINUTE_IN_MILLIS - System.currentTimeMillis() % MINUTE_IN_MILLIS;
        delayToNextMinute += 100; // small margin past the minute boundary
        // Each Timer owns a thread; cancelling the old one first keeps a single live timer per
        // view.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimeUpdaterTask(), delayToNextMinute);
    }

    private void initView() {
        inflate(getContext(), R.layout.contact_time, this);
        ButterKnife.inject(this);
    }

    public void setTimeZone(TimeZone timeZone) {
        // Objects.equal accepts null on either side; an unchanged zone skips the redraw.
        if (!Objects.equal(currentTimeZone, timeZone)) {
            this.currentTimeZone = timeZone;
            updateTimeText();
        }
    }

    public void setFlag(@DrawableRes int flag) {
        // 0 means no flag, which is what ResourceUtils.getCountryFlagResId returns for a null code
        // or a code without a drawable.
        if(flag != 0) {
            countryFlagView.setImageResource(flag);
        } else {
            countryFlagView.setImageDrawable(null);
        }
    }

    private void updateTimeText() {
        if(currentTimeZone != null) {
            String currentTime = TimeUtils.formatTime(currentTimeZone);
            remoteTimeView.setText(currentTime);
            String meridian = TimeUtils.amPm(currentTimeZone);
            meridianView.setText(meridian);
        } else {
            remoteTimeView.setText("");
            meridianView.setText("");
        }
    }
}
