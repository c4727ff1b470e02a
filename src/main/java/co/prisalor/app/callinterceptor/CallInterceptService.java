/*
 * Decides whether an outgoing call to a number should be intercepted. It weighs existing number
 * mappings, the profile's active country, international roaming, user preferences, the configured
 * call flows and network speed. It also keeps a per-number intercept window: interceptNumber opens
 * a 60-second window, isIntercepting reports whether that window is still open, and
 * shouldIntercept refuses while it is. The pendingIntercept flag is only stored and returned for
 * callers.
 */
package co.prisalor.app.callinterceptor;

import android.content.Context;

import co.prisalor.app.confundo.ConfundoService;
import co.prisalor.app.conman.ConfigService;
import co.prisalor.app.location_detection.RoamingWarnService;
import co.prisalor.app.services.UserPreferenceService;
import co.prisalor.app.utils.province_data.ProvinceCheckService;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.app.constants.CallFlowType;
import co.prisalor.utils.network.NetworkUtils;
import co.prisalor.utils.network.objects.MobileNetworkConnectionType;
import co.prisalor.utils.network.objects.NetworkConnectionType;
import co.prisalor.utils.network.objects.NetworkInfo;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallInterceptService {

  /**
   * The intercept window is 60 × 1000 = 60000 ms.
   */
  private static final long TIMEOUT_VALUE_IN_MILLIS = 60 * 1000;
  private static final String LOG_TAG = CallInterceptService.class.getSimpleName();

  private final Context context;
  private final ZeusService zeusService;
  private final ConfundoService confundoService;
  private final ConfigService configService;
  private final RoamingWarnService roamingWarnService;
  private final UserPreferenceService preferenceService;

  /**
   * Holds each number's expiry time in epoch milliseconds. Entries are never removed here; an
   * expired entry simply fails the time check in isIntercepting.
   */
  private Map<PhoneNumber, Long> interceptTimeoutMap = new HashMap<>();
  private boolean pendingIntercept = false;

  public CallInterceptService(Context context,
                              ZeusService zeusService,
                              ConfundoService confundoService,
                              ConfigService configService,
                              RoamingWarnService roamingWarnService,
                              UserPreferenceService preferenceService) {
    this.context = context;
    this.zeusService = zeusService;
    this.confundoService = confundoService;
    this.configService = configService;
    this.roamingWarnService = roamingWarnService;
    this.preferenceService = preferenceService;
  }

  public void interceptNumber(PhoneNumber number) {
    setInterceptTimeout(number, System.currentTimeMillis() + TIMEOUT_VALUE_IN_MILLIS);
  }

  public void setInterceptTimeout(PhoneNumber number, long timeout) {
    // Calling this again for the same number overwrites its earlier expiry.
    interceptTimeoutMap.put(number, timeout);
  }

  public boolean isIntercepting(PhoneNumber number) {
    // containsKey is checked first, so get never returns null into the unboxing comparison.
    return interceptTimeoutMap.containsKey(number) && System.currentTimeMillis() < interceptTimeoutMap.get(number);
  }

  public boolean shouldIntercept(PhoneNumber number) {
    boolean shouldIntercept = false;

    // A number that already has a destination mapping, or whose caller is mapped, is never
    // intercepted, and the method returns false.
    if (!confundoService.hasDestinationMapping(number) && !confundoService.isCallerMapped(number)) {
      boolean interceptCall = false;
      List<CallFlowType> callFlows;

      String profileCountry = zeusService.getProfile().getActiveCountry();
      boolean isRoamingOutsideNativeCountry = roamingWarnService.isRoamingInternationally();
      boolean isRoamingModeEnabled =preferenceService.isRoamingModeEnabled();

      // For international numbers, the country's international flows and the general intercept
      // preference apply, adjusted for roaming.
      if (isInternational(number, profileCountry)) {
        callFlows = configService.getInternationalCallFlows(profileCountry);
        interceptCall = preferenceService.isCallInterceptEnabled(isRoamingOutsideNativeCountry);
      } else {  // national or local
        callFlows = configService.getNationalCallFlows(profileCountry);
        boolean hasCallFlowsForAreaCodesWithoutLocalRates = configService.hasCallFlows(profileCountry);
        // The in-province check uses the province data of the profile country, not the number's
        // own country.
        boolean isNumberInProvince = !ProvinceCheckService.forCountry(context, profileCountry).isOutOfProvince(number);

        boolean isDomesticCallingEnabled = preferenceService.isDomesticCallingEnabled(profileCountry);
        // Both domestic calling and in-province are required. Otherwise interceptCall stays false.
        // When both hold, configured flows use the local-intercept preference. Without them,
        // roaming mode uses the general preference, and with neither interceptCall stays false.
        if (isDomesticCallingEnabled && isNumberInProvince){
          if (hasCallFlowsForAreaCodesWithoutLocalRates) {
            interceptCall = preferenceService.isLocalCallInterceptEnabled(isRoamingOutsideNativeCountry);
          } else if (isRoamingModeEnabled) {
            interceptCall = preferenceService.isCallInterceptEnabled(isRoamingOutsideNativeCountry);
          }
        }
      }

      // This is true only for a flow list of exactly [VOIP_OUT]. For example, [VOIP_OUT, another]
      // gives false.
      boolean onlyPossibleCallIsVoip = callFlows.size() == 1 && callFlows.contains(CallFlowType.VOIP_OUT);
      // If a VoIP route is needed, through roaming mode or a VoIP-only flow, but the network is
      // too slow, the result is false whatever interceptCall holds.
      if ((isRoamingModeEnabled || onlyPossibleCallIsVoip) && !isWifiOrFastMobile()) {
        WiccaLogger.info(LOG_TAG, "Only VOIP call possible, but cannot make WiFi call.");
      } else if (interceptCall
          && !isIntercepting(number)
          && (!isRoamingOutsideNativeCountry || isRoamingModeEnabled)) {

        shouldIntercept = true;
      }
    }

    return shouldIntercept;
  }

  public void setPendingIntercept(boolean pendingIntercept) {
    this.pendingIntercept = pendingIntercept;
  }

  public boolean isPendingIntercept() {
    return pendingIntercept;
  }

  /**
   * A number that cannot be parsed counts as not international. Otherwise a valid number counts
   * only if its region is known and differs from countryCode. For example, with countryCode "IN",
   * a number in region "US" gives true and one in region "IN" gives false.
   */
  public static boolean isInternational(PhoneNumber destinationNumber, String countryCode) {
    Phonenumber.PhoneNumber phonenumber;
    try {
      phonenumber = PhoneNumberBoilingUtils.toPhonenumber(destinationNumber, countryCode);
    } catch (NumberParseException e) {
      return false;
    }

    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    String phoneNumberRegion = phoneNumberUtil.getRegionCodeForNumber(phonenumber);

    return phoneNumberUtil.isValidNumber(phonenumber)
      && phoneNumberRegion != null
      && !phoneNumberRegion.equals(countryCode);
  }

  private boolean isWifiOrFastMobile() {
    // A WiFi connection, or a 4G, 3G or HSPA+ mobile connection, counts as fast enough. Any other
    // mobile type gives false.
    NetworkInfo info = NetworkUtils.getInstance(context).getNetworkInfo();
    boolean isWifi = info.getConnectionType() == NetworkConnectionType.WIFI;
    MobileNetworkConnectionType connectionType = info.getMobileConnectionType();
    boolean isFourG = connectionType == MobileNetworkConnectionType.FOUR_G;
    boolean isFastThreeG = connectionType == MobileNetworkConnectionType.THREE_G || connectionType == MobileNetworkConnectionType.HSPAP;
    return isWifi || isFourG || isFastThreeG;
  }
}
