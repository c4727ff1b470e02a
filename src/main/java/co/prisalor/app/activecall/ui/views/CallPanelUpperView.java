/*
 * Lays out a row of three call controls, speaker, mute and DTMF dial pad, separated by gray
 * dividers, and toggles the speaker and mute state through the shared SoundManager instance. Only
 * the speaker gets its click listener at construction; mute and dial pad respond once
 * enableMuteButton and enableDtmfButton are called. Clicks change the audio state but not the
 * buttons' selected look, and refreshToggleStates reads SoundManager back to select the buttons to
 * match. The dial pad button tracks its own toggle state inside the listener built by
 * setDTMFButtonListener.
 */
package co.prisalor.app.activecall.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import co.prisalor.R;
import co.prisalor.app.activecall.CallItem;
import co.prisalor.app.activecall.CallManager;
import co.prisalor.app.activecall.SoundManager;

public class CallPanelUpperView extends LinearLayout {
    private CallPanelButton muteView;
    private CallPanelButton speakerView;
    private CallPanelButton holdView;
    private CallPanelButton dtmfDialPadView;
    private SoundManager soundManager;
    private CallManager callManager;
    private OnClickListener dtmfOnClickListener;

    public CallPanelUpperView(Context context) {
        super(context);
        setUp(context);
    }

    public CallPanelUpperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public CallPanelUpperView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(context);
    }

    /**
     * Turning off clickable makes these buttons ignore touches and makes refreshToggleStates skip
     * them, so their selected look stays as it was. A later enableMuteButton re-enables mute and
     * makes it clickable again.
     */
    public void disableAudioControls() {
        speakerView.setClickable(false);
        speakerView.setEnabled(false);
        muteView.setClickable(false);
        muteView.setEnabled(false);
    }

    private void setUp(Context context) {
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
        callManager = CallManager.getInstance();
        soundManager = SoundManager.getInstance();
        addView(createSpeakerView(context));
        addView(createDivider(context));
        addView(createMuteView(context));
        addView(createDivider(context));

        addView(createDtmfView(context));

        bindSpeakerListener();
    }

    private View createDtmfView(Context context) {
        this.dtmfDialPadView = createButton(R.drawable.calling_screen_dtmf_dial_pad_selector, context);

        return dtmfDialPadView;
    }

    private View createDivider(Context context) {
        View divider = new View(context);
        divider.setLayoutParams(new LayoutParams(1, LayoutParams.MATCH_PARENT));
        divider.setBackgroundColor(Color.parseColor("#999999"));
        return divider;
    }

    private View createSpeakerView(Context context) {
        this.speakerView = createButton(R.drawable.calling_screen_speaker_selector, context);
        return speakerView;
    }

    private View createMuteView(Context context) {
        this.muteView = createButton(R.drawable.calling_screen_mike_selector, context);
        return muteView;
    }

    private CallPanelButton createButton(int drawable, Context context) {
        CallPanelButton button = new CallPanelButton(context, drawable);


        return button;
    }

    /**
     * The enabled check makes repeated calls bind the listener only once.
     */
    public void enableMuteButton() {
        if (!muteView.isEnabled()) {
            muteView.setEnabled(true);
            muteView.setIconClickListener(getMuteToggleListener());
        }
    }

    /**
     * Must come before enableDtmfButton, which installs whatever listener is stored at that
     * moment. A null listener leaves the button ignoring touches, and the enabled check stops a
     * later enable call from binding again. The toggle flag lives in each wrapper, so calling this
     * again restarts the toggle from unselected.
     */
    public void setDTMFButtonListener(final OnClickListener onClickListener) {
        this.dtmfOnClickListener = new OnClickListener() {
            private boolean isSelected = false;

            @Override
            public void onClick(View view) {
                // The selected look flips before the caller's listener runs: the first click
                // selects the button and the second clears it.
                dtmfDialPadView.setSelected(!isSelected);
                isSelected = !isSelected;
                onClickListener.onClick(view);
            }
        };
    }

    public void enableDtmfButton() {
        if (!dtmfDialPadView.isEnabled()) {
            dtmfDialPadView.setEnabled(true);
            dtmfDialPadView.setIconClickListener(dtmfOnClickListener);
        }
    }

    public void refreshToggleStates() {
        refreshMuteState();

        refreshSpeakerState();


    }

    private void prepareToggle() {

    }

    private void refreshSpeakerState() {
        if (speakerView.isClickable()) {
            boolean speaker = soundManager.isSpeakerEnabled();

            speakerView.setSelected(speaker);
        }
    }

    private void refreshMuteState() {
        if (muteView.isClickable()) {
            boolean mute = soundManager.isOutgoingMuteEnabled();
            muteView.setSelected(mute);
        }
    }

    public void onCallItemChanged(CallItem item) {
    }


    public void bindSpeakerListener() {
        speakerView.setIconClickListener(getSpeakerToggleClickListener());
    }

    View.OnClickListener getMuteToggleListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                onMuteClick(view);
            }
        };
    }

    /**
     * Reads the current mute flag and writes its opposite, so a muted call becomes unmuted; the
     * button's look changes only through refreshToggleStates.
     */
    private void onMuteClick(View view) {
        prepareToggle();
        boolean mute = soundManager.isOutgoingMuteEnabled();
        soundManager.setOutgoingMuteEnabled(!mute);
    }

    View.OnClickListener getSpeakerToggleClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                onSpeakerClick(view);
            }
        };
    }

    private void onSpeakerClick(View view) {
        prepareToggle();
        boolean speaker = soundManager.isSpeakerEnabled();
        soundManager.setSpeakerEnabled(!speaker);
    }


}
