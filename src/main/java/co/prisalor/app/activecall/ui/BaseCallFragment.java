/*
 * Base for call-screen fragments. onCreate gathers shared services and the CallItem from the
 * "extra_call" argument; onCreateView inflates the call layout, finds the upper panel and then
 * runs the bindCallPanel and onCallPanelReady hooks in that order. The fragment receives bus
 * events only between onResume and onPause, and mute or speaker changes refresh the panel toggles
 * on the UI thread.
 */
package co.prisalor.app.activecall.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.prisalor.R;
import co.prisalor.app.activecall.CallItem;
import co.prisalor.app.activecall.CallManager;
import co.prisalor.app.activecall.SoundManager;
import co.prisalor.app.activecall.contracts.VoipApplication;
import co.prisalor.app.activecall.ui.views.CallPanelUpperView;
import co.prisalor.app.conman.ConManService;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.zeus.ZeusService;

import de.greenrobot.event.EventBus;

public abstract class BaseCallFragment extends Fragment {
    private static final long MILLISECONDS_IN_ONE_MINUTE = 60000;
    protected CallPanelUpperView callPanelUpperView;
    protected CallManager callManager;
    protected LayoutInflater layoutInflater;
    protected CallPanelViewHelper callPanelViewHelper;
    protected ZeusService zeusService;
    protected ConManService conmanService;
    protected CallItem call;
    protected EventBus eventBus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.callManager = CallManager.getInstance();
        this.eventBus = EventBus.getDefault();
        this.conmanService = VoipApplication.getConManService();
        this.zeusService = ServiceFactory.getZeusService();
        layoutInflater = LayoutInflater.from(getActivity());
        callPanelViewHelper = new CallPanelViewHelper();
        // bindCallPanel and its overrides read this in onCreateView, so it must be set here first.
        call = (CallItem) getArguments().getParcelable("extra_call");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_view, container, false);
        // Assigned before bindCallPanel so that overrides can use it.
        callPanelUpperView = (CallPanelUpperView) view.findViewById(R.id.call_panel_options);
        bindCallPanel(savedInstanceState, view, call);
        onCallPanelReady(view, call);
        return view;
    }

    protected void onCallPanelReady(final View view, final CallItem call) {
    }

    protected void bindCallPanel(Bundle savedInstanceState, View view, CallItem call) {
        callPanelViewHelper.bindRemoteName(view, call);
        callPanelViewHelper.bindDetail(getActivity(), view, call);
        callPanelViewHelper.bindAvatar(view, call);
        if (!call.isP2PCall()) {
            callPanelViewHelper.bindRate(view, call);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        eventBus.register(this);
        refreshUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        eventBus.unregister(this);
    }

    public void onEvent(SoundManager.MuteSettingChangedEvent muteSettingChangedEvent) {
        refreshUi();
    }

    public void onEvent(SoundManager.SpeakerSettingChangedEvent speakerSettingChangedEvent) {
        refreshUi();
    }

    protected void refreshUi() {
        // getActivity() returns null once the fragment is detached, so the refresh is skipped
        // then.
        if (isAdded()) {
            getActivity().runOnUiThread(() -> updateUpperPanel());
        }
    }

    private void updateUpperPanel() {
        callPanelUpperView.refreshToggleStates();
    }

    /**
     * Hook for new arguments; it does nothing here.
     */
    public void applyArguments(Bundle arguments) {
    }

    /**
     * Zero when the call manager holds no start time for this call.
     */
    protected Long getElapsedMillis() {
        final Long startTimeAsLong = callManager.getStartTime(call.getUniqueCallIdentifier());
        return (startTimeAsLong != null) ? System.currentTimeMillis() - startTimeAsLong : 0;
    }

    /**
     * Integer division plus one counts the minute in progress: 0 ms gives 1, 59,999 ms gives 1 and
     * 60,000 ms gives 2.
     */
    protected long getElapsedMinutes() {
        return getElapsedMillis() / MILLISECONDS_IN_ONE_MINUTE + 1;
    }
}
