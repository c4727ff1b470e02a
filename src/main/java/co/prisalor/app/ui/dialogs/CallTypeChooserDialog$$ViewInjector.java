/*
 * Binds the views of the call type chooser layout to the package-visible fields of
 * CallTypeChooserDialog, and clears them again. inject looks up each view by resource id in the
 * given source and assigns it, casting to TextView, ImageView or TimeView where the dialog needs
 * that type. reset sets every one of those fields back to null, so the dialog holds no views after
 * it is called. inject must run before the dialog touches any of these fields; onCreateView calls
 * it through ButterKnife.inject right after inflating the layout.
 */
package co.prisalor.app.ui.dialogs;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.utils.ui.widget.TimeView;

public class CallTypeChooserDialog$$ViewInjector
{
  /**
   * Each findRequiredView call fails with an exception naming the field if the id is absent from
   * the source, so every id listed here must exist in the layout. A view whose actual type differs
   * from the cast fails with a ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, CallTypeChooserDialog dialog, Object source)
  {
    // Contact header: the name, the number, the country flag, the landline or mobile icon and the
    // clock that shows the contact's local time.
    dialog.contactNameTextView = ((TextView)finder.findRequiredView(source, R.id.contact_name, "field 'contactNameTextView'"));
    dialog.contactNumberTextView = ((TextView)finder.findRequiredView(source, R.id.contact_number, "field 'contactNumberTextView'"));
    dialog.flagView = ((ImageView)finder.findRequiredView(source, R.id.flag, "field 'flagView'"));
    dialog.phoneTypeImageView = ((ImageView)finder.findRequiredView(source, R.id.phone_type, "field 'phoneTypeImageView'"));
    dialog.timeView = ((TimeView)finder.findRequiredView(source, R.id.local_time, "field 'timeView'"));
    // Section containers stay plain View because the dialog only sets their visibility and click
    // listeners. Their cost and per-minute text views are filled in later by the price callbacks.
    dialog.ringoCallSection = finder.findRequiredView(source, R.id.ringo_call_section, "field 'ringoCallSection'");
    dialog.ringoCallCost = ((TextView)finder.findRequiredView(source, R.id.ringo_call_cost, "field 'ringoCallCost'"));
    dialog.ringoCostPerMinute = ((TextView)finder.findRequiredView(source, R.id.ringo_cost_per_minute, "field 'ringoCostPerMinute'"));
    // The Wi-Fi icon, heading and texts are typed so that bindContact can swap in the greyed icon
    // and the disabled colour when there is no data connection.
    dialog.wifiCallSection = finder.findRequiredView(source, R.id.wifi_call_section, "field 'wifiCallSection'");
    dialog.wifiCallIconImageView = ((ImageView)finder.findRequiredView(source, R.id.wifi_call_icon, "field 'wifiCallIconImageView'"));
    dialog.wifiCallCost = ((TextView)finder.findRequiredView(source, R.id.wifi_call_cost, "field 'wifiCallCost'"));
    dialog.wifiHeadingTextView = ((TextView)finder.findRequiredView(source, R.id.wifi_heading, "field 'wifiHeadingTextView'"));
    dialog.wifiCostPerMinute = ((TextView)finder.findRequiredView(source, R.id.wifi_cost_per_minute, "field 'wifiCostPerMinute'"));
    // Call-back title and description are bound, but the dialog shown here never changes them
    // after binding.
    dialog.callBackTitle = ((TextView)finder.findRequiredView(source, R.id.call_back_title, "field 'callBackTitle'"));
    dialog.callBackDesc = ((TextView)finder.findRequiredView(source, R.id.call_back_desc, "field 'callBackDesc'"));
    dialog.callBackSection = finder.findRequiredView(source, R.id.call_back_section, "field 'callBackSection'");
    dialog.callBackCost = ((TextView)finder.findRequiredView(source, R.id.call_back_cost, "field 'callBackCost'"));
    dialog.callBackCostPerMinute = ((TextView)finder.findRequiredView(source, R.id.call_back_cost_per_minute, "field 'callBackCostPerMinute'"));
    // The conference description is a plain View because fetchConfCallPrice only hides it, or
    // hides the cost views in its place.
    dialog.confCallSection = finder.findRequiredView(source, R.id.conf_call_section, "field 'confCallSection'");
    dialog.confCallCost = ((TextView)finder.findRequiredView(source, R.id.conf_call_cost, "field 'confCallCost'"));
    dialog.confCallDescription = finder.findRequiredView(source, R.id.conf_call_desc, "field 'confCallDescription'");
    dialog.confCallCostPerMinute = ((TextView)finder.findRequiredView(source, R.id.conf_call_cost_per_minute, "field 'confCallCostPerMinute'"));
    // Help sections, one per flow. setCardExpanded shows or hides them together with the
    // hide-details section.
    dialog.ringoCallHelpSection = finder.findRequiredView(source, R.id.ringo_call_help, "field 'ringoCallHelpSection'");
    dialog.callBackHelpSection = finder.findRequiredView(source, R.id.call_back_help, "field 'callBackHelpSection'");
    dialog.confCallHelpSection = finder.findRequiredView(source, R.id.conf_call_help, "field 'confCallHelpSection'");
    dialog.wifiCallHelpSection = finder.findRequiredView(source, R.id.wifi_call_help, "field 'wifiCallHelpSection'");
    // Toggle pair: exactly one of these two is visible after each setCardExpanded call.
    dialog.helpMeChooseSection = finder.findRequiredView(source, R.id.help_me_choose_section, "field 'helpMeChooseSection'");
    dialog.hideDetailsSection = finder.findRequiredView(source, R.id.hide_details_section, "field 'hideDetailsSection'");
    // Peer-to-peer views. The availability and invite views and the status spinner are switched by
    // the registration callback in CallTypeChooserDialog$2.
    dialog.p2pCallSection = finder.findRequiredView(source, R.id.ringo_p2p_section, "field 'p2pCallSection'");
    dialog.p2pCallCost = ((TextView)finder.findRequiredView(source, R.id.ringo_p2p_cost, "field 'p2pCallCost'"));
    dialog.p2pIconImageView = ((ImageView)finder.findRequiredView(source, R.id.ringo_p2p_icon, "field 'p2pIconImageView'"));
    dialog.p2pHeadingTextView = ((TextView)finder.findRequiredView(source, R.id.ringo_p2p_heading, "field 'p2pHeadingTextView'"));
    dialog.p2pAvailability = ((ImageView)finder.findRequiredView(source, R.id.ringo_availability, "field 'p2pAvailability'"));
    dialog.p2pInviteTextView = ((TextView)finder.findRequiredView(source, R.id.ringo_p2p_invite_text, "field 'p2pInviteTextView'"));
    dialog.p2pInviteIcon = ((ImageView)finder.findRequiredView(source, R.id.ringo_p2p_invite_icon, "field 'p2pInviteIcon'"));
    dialog.p2pCallHelpSection = finder.findRequiredView(source, R.id.ringo_p2p_help, "field 'p2pCallHelpSection'");
    dialog.p2pGetStatus = ((ImageView)finder.findRequiredView(source, R.id.p2p_getting_user_status, "field 'p2pGetStatus'"));
    // The roaming indicator is shown by bindContact only when the roaming mode preference is on.
    dialog.roamingModeSection = finder.findRequiredView(source, R.id.roaming_mode_indicator, "field 'roamingModeSection'");
  }
  
  /**
   * Must mirror inject field for field; a field that is left out here keeps its view reference
   * after reset.
   */
  public static void reset(CallTypeChooserDialog dialog)
  {
    dialog.contactNameTextView = null;
    dialog.contactNumberTextView = null;
    dialog.flagView = null;
    dialog.phoneTypeImageView = null;
    dialog.timeView = null;
    dialog.ringoCallSection = null;
    dialog.ringoCallCost = null;
    dialog.ringoCostPerMinute = null;
    dialog.wifiCallSection = null;
    dialog.wifiCallIconImageView = null;
    dialog.wifiCallCost = null;
    dialog.wifiHeadingTextView = null;
    dialog.wifiCostPerMinute = null;
    dialog.callBackTitle = null;
    dialog.callBackDesc = null;
    dialog.callBackSection = null;
    dialog.callBackCost = null;
    dialog.callBackCostPerMinute = null;
    dialog.confCallSection = null;
    dialog.confCallCost = null;
    dialog.confCallDescription = null;
    dialog.confCallCostPerMinute = null;
    dialog.ringoCallHelpSection = null;
    dialog.callBackHelpSection = null;
    dialog.confCallHelpSection = null;
    dialog.wifiCallHelpSection = null;
    dialog.helpMeChooseSection = null;
    dialog.hideDetailsSection = null;
    dialog.p2pCallSection = null;
    dialog.p2pCallCost = null;
    dialog.p2pIconImageView = null;
    dialog.p2pHeadingTextView = null;
    dialog.p2pAvailability = null;
    dialog.p2pInviteTextView = null;
    dialog.p2pInviteIcon = null;
    dialog.p2pCallHelpSection = null;
    dialog.p2pGetStatus = null;
    dialog.roamingModeSection = null;
  }
}
