/*
 * Tracks whether the network country differs from the profile's active country and decides when a
 * roaming warning is due. The status is recomputed at construction, on signup completion and on
 * active number change. When it flips, or the active number changes, the cached flag is updated,
 * the saved home-number country is cleared and roamingStatusChangeEvent fires. Two stored
 * countries suppress the warning: shouldShowRoamingWarning checks the country where the home
 * number was last used, and isRoamingWarningDue checks the country where the dialog was ignored.
 * Both also require that VOIP out is unavailable or that roaming mode is off.
 */
package co.prisalor.app.location_detection;

import android.content.Context;
import android.telephony.TelephonyManager;

import co.prisalor.app.OnboardingService;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.services.UserPreferenceService;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.StringUtils;
import co.prisalor.utils.app.constants.CallFlowType;
import co.prisalor.utils.event.Event;

public class RoamingWarnService {
    private static final String LOG_TAG = RoamingWarnService.class.getSimpleName();
    private static final String LAST_HOME_NUMBER_USED_COUNTRY = "last_home_number_used_country";
    private static final String DIALOG_LAST_IGNORED_COUNTRY = "dialog_last_ignored_country";
    private final ZeusService zeusService;
    private final Context context;
    private final KeyValueStore store;
    /**
     * Held in memory only, so it starts false in each new instance; nothing in this class reads
     * it.
     */
    private boolean isWarningShownOnce = false;
    /**
     * Only updateRoamingStatus changes this cached value; the query methods read it without
     * recomputing.
     */
    private boolean isRoamingInternationally = false;
    public final Event<RoamingStatusChangeInfo> roamingStatusChangeEvent = new Event<>("RoamingStatusChange");
    /**
     * @param zeusService service to get the top level profile information
     */
    public RoamingWarnService(Context context, OnboardingService onboardingService, ZeusService zeusService, KeyValueStore store) {
        this.context = context;
        this.zeusService = zeusService;
        this.store = store;

        onboardingService.signupCompletedEvent.addHandler(this::onSignupCompleted);
        zeusService.activeNumberChangeEvent.addHandler(this::onActiveNumberChanged);

        // The flag starts false, so this first call fires the event only if the device is already
        // roaming.
        updateRoamingStatus(false);
    }

    private void onSignupCompleted(Void v) {
        updateRoamingStatus(false);
    }

    private void onActiveNumberChanged(String number) {
        // Passing true makes updateRoamingStatus fire the event even when the roaming status
        // itself is unchanged.
        updateRoamingStatus(true);
    }

    /**
     * Returns if roaming is international
     *
     * @return boolean
     */
    public boolean isRoamingInternationally() {
        return isRoamingInternationally;
    }

    public void updateRoamingStatus(boolean activeNumberChanged) {
        String currentRoamingCountry = getCurrentNetworkCountry();
        String activeCountryCode = zeusService.getProfile().getActiveCountry();
        String primaryCountryCode = zeusService.getProfile().getPrimaryCountry();
        // For example, network "fr" with active "IN" gives roaming, while "in" with "IN" does not
        // because the comparison ignores case. An empty network or active country always means not
        // roaming.
        boolean nowRoamingInternationally = StringUtils.isNotEmpty(currentRoamingCountry)
                && StringUtils.isNotEmpty(activeCountryCode)
                && !currentRoamingCountry.equalsIgnoreCase(activeCountryCode);
        WiccaLogger.info(LOG_TAG, "Roaming: primary country : " + primaryCountryCode +
                ", active country : " + activeCountryCode +
                ", roaming country : " + currentRoamingCountry +
                ", activeNumberChanged: " + activeNumberChanged +
                ", isNowRoaming: " + nowRoamingInternationally
        );

        boolean roamingStatusChanged = (isRoamingInternationally != nowRoamingInternationally);

        // not roaming internationally: reset the roaming mode flag
        if (!nowRoamingInternationally) {
            UserPreferenceService preferenceService = ServiceFactory.getUserPreferenceService();
            preferenceService.setRoamingModeEnabled(false);
        }
        if (roamingStatusChanged  || activeNumberChanged) {
            isRoamingInternationally = nowRoamingInternationally;
            // Clearing the saved home-number country lets shouldShowRoamingWarning return true
            // again in the new situation.
            store.remove(LAST_HOME_NUMBER_USED_COUNTRY);
            roamingStatusChangeEvent.fire(new RoamingStatusChangeInfo(isRoamingInternationally, activeNumberChanged));
        }
    }

    public boolean isWarningShownOnce() {
        return isWarningShownOnce;
    }

    public void setWarningShownOnce(boolean warningShownOnce) {
        isWarningShownOnce = warningShownOnce;
    }

    /**
     * True when roaming, when the current network country is not where the home number was last
     * saved, and when VOIP out is not offered for the active country or roaming mode is off.
     */
    public boolean shouldShowRoamingWarning() {
        UserPreferenceService preferenceService = ServiceFactory.getUserPreferenceService();
        return isRoamingInternationally && !isSameAsLastHomeCountry() &&
                (!isVoipOutEnabled() || !preferenceService.isRoamingModeEnabled());
    }

    public String getCurrentNetworkCountry() {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkCountryIso();
    }

    /**
     * Reads the profile through ServiceFactory rather than the zeusService field.
     */
    public boolean isVoipOutEnabled() {
        String activeCountryCode = ServiceFactory.getZeusService().getProfile().getActiveCountry();
        return ServiceFactory.getConfigService().getAllCallFlows(activeCountryCode).contains(CallFlowType.VOIP_OUT);
    }

    public void saveHomeNumberCountry() {
        // Records the current network country, so shouldShowRoamingWarning stays false while the
        // device remains in that country.
        store.putString(LAST_HOME_NUMBER_USED_COUNTRY, getCurrentNetworkCountry());
    }

    private boolean isSameAsLastHomeCountry() {
        // check if the last used home number and current country is same or not
        String currentCountry = getCurrentNetworkCountry();
        String lastHomeCountry = store.getString(LAST_HOME_NUMBER_USED_COUNTRY);
        // This comparison is case-sensitive, unlike the roaming check.
        return currentCountry.equals(lastHomeCountry);
    }

    /**
     * Storing the current country suppresses isRoamingWarningDue only while the network country
     * matches it; passing false clears the stored country.
     */
    public void setRoamingWarningIgnored(boolean isIgnored) {
        // this roaming dialog is ignored in this country, shouldn't show the dialog until next country
        if (isIgnored) {
            store.putString(DIALOG_LAST_IGNORED_COUNTRY, getCurrentNetworkCountry());
        } else {
            store.remove(DIALOG_LAST_IGNORED_COUNTRY);
        }
    }

    /**
     * Same rule as shouldShowRoamingWarning, but it checks against the ignored-dialog country
     * instead of the home-number country.
     */
    public boolean isRoamingWarningDue() {
        UserPreferenceService preferenceService = ServiceFactory.getUserPreferenceService();
        return isRoamingInternationally && !isSameAsIgnoredCountry() &&
                (!isVoipOutEnabled() || !preferenceService.isRoamingModeEnabled());
    }

    private boolean isSameAsIgnoredCountry() {
        // check if the ignored Roaming Country and current country is same or not
        String currentCountry = getCurrentNetworkCountry();
        String lastIgnoredRoamingCountry = store.getString(DIALOG_LAST_IGNORED_COUNTRY);
        return currentCountry.equals(lastIgnoredRoamingCountry);
    }

    /**
     * Payload of roamingStatusChangeEvent: the new roaming flag and whether an active number
     * change caused the event.
     */
    public static class RoamingStatusChangeInfo {
        boolean internationalRoaming;
        boolean activeNumberChanged; //Indicates whether the status change occured because of a change in
        //active number(and hence active/primary country) or the roaming (network country) changed.
        public RoamingStatusChangeInfo(boolean internationalRoaming, boolean activeNumberChanged) {
            this.internationalRoaming = internationalRoaming;
            this.activeNumberChanged = activeNumberChanged;
        }

        public boolean isInternationalRoaming() {
            return internationalRoaming;
        }

        public boolean isActiveNumberChanged() {
            return activeNumberChanged;
        }
    }
}
