/*
 * TextView showing the current time in a chosen time zone, refreshed once a minute while attached
 * to a window. Attaching starts a Timer aimed just past the next minute boundary. Each tick hops
 * to the main thread, rewrites the text and, while timer is still set, starts the next one-shot
 * Timer. Detaching cancels and clears timer, which ends the chain.
 */
package co.prisalor.utils.ui.widget;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import co.prisalor.utils.TimeUtils;

import com.google.common.base.Objects;

import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class TimeView extends TextView {

    private static final int MINUTE_IN_MILLIS = 1 * 60 * 1000;
    private static final int SECOND_IN_MILLIS = 1 * 1000;
    private TimeZone currentTimeZone;
    private Timer timer;

    public TimeView(Context context) {
        super(context);
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        scheduleMinuteUpdate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // refreshTime checks this null, and both run on the UI thread, so a tick posted before
        // detaching sees null and stops rescheduling.
        timer.cancel();
        timer = null;
    }

    private void scheduleMinuteUpdate() {
        // Fire shortly after the start of the next minute
        long untilNextMinute = MINUTE_IN_MILLIS - System.currentTimeMillis() % MINUTE_IN_MILLIS + 100L;


        // Clear old timer
        if (timer != null) {
            timer.cancel();
        }

        // Each call builds a new one-shot Timer; with the clock 45000 ms into a minute, the delay
        // is 60000 - 45000 + 100 = 15100 ms.
        timer = new Timer();
        timer.schedule(new TimeUpdaterTask(), untilNextMinute);
    }

    public void setTimeZone(TimeZone timeZone) {
        // Objects.equal tolerates nulls, and setting the same zone again skips a redundant redraw.
        if (!Objects.equal(this.currentTimeZone, timeZone)) {
            this.currentTimeZone = timeZone;

            updateTimeText();
        }
    }

    private void updateTimeText() {
        // Until a zone is set, ticks leave the text empty.
        if (this.currentTimeZone != null) {
            final String time = TimeUtils.formatTime(this.currentTimeZone);
            final String amPm = TimeUtils.amPm(this.currentTimeZone);

            this.setText(time + " " + amPm);
        } else {
            this.setText("");
        }
    }

    private void runOnUiThread(Runnable runnable) {
        // Timer callbacks run on the Timer's own thread, so post moves the work to the UI thread
        // before the view is touched.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    class TimeUpdaterTask extends TimerTask {

        private TimeUpdaterTask() {}

        @Override
        public void run() {
            runOnUiThread(this::refreshTime);

        }

        final void refreshTime() {
            updateTimeText();
            // Reschedules after each tick while attached, keeping updates aligned to minute starts.
            if (timer != null) {
                scheduleMinuteUpdate();
            }
        }
    }

}
