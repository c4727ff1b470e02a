/*
 * Looks up the call-intercept screen's views in a source and stores them in an activity's fields,
 * and later clears those same seventeen fields. inject must run before the activity reads any of
 * these fields; reset then leaves all of them null, so the activity no longer holds the views.
 */
package co.prisalor.app.ui.activities;

import butterknife.ButterKnife;

import co.prisalor.R;

public class CallInterceptActivity$$ViewInjector {
  /**
   * The source goes to the finder unchanged, so the same code binds from whatever object the
   * finder can search.
   */
  public static void inject(ButterKnife.Finder finder, final co.prisalor.app.ui.activities.CallInterceptActivity target, Object source) {
    // The first three views are required, and each lookup passes a label naming its field for the
    // finder to use when the layout lacks that id.
    target.interceptHeadingTextView = (android.widget.TextView) finder.findRequiredView(source, R.id.intercept_heading, "field 'interceptHeadingTextView'");
    target.skipButtonView = (android.widget.TextView) finder.findRequiredView(source, R.id.skip_button, "field 'skipButtonView'");
    target.interceptReminder = (android.widget.TextView) finder.findRequiredView(source, R.id.intercept_reminder, "field 'interceptReminder'");
    // The remaining views are optional and stay null when the layout has no such id, so a layout
    // may include only some call sections and readers must check for null.
    target.ringoCallSection = finder.findOptionalView(source, R.id.ringo_call_section);
    target.ringoCallCost = (android.widget.TextView) finder.findOptionalView(source, R.id.ringo_call_cost);
    target.ringoCostPerMinute = (android.widget.TextView) finder.findOptionalView(source, R.id.ringo_cost_per_minute);
    target.callBackSection = finder.findOptionalView(source, R.id.call_back_section);
    target.callBackTitle = (android.widget.TextView) finder.findOptionalView(source, R.id.call_back_title);
    target.callBackDesc = (android.widget.TextView) finder.findOptionalView(source, R.id.call_back_desc);
    target.callBackCost = (android.widget.TextView) finder.findOptionalView(source, R.id.call_back_cost);
    target.callBackCostPerMinute = (android.widget.TextView) finder.findOptionalView(source, R.id.call_back_cost_per_minute);
    target.wifiCallSection = finder.findOptionalView(source, R.id.wifi_call_section);
    target.wifiCallCost = (android.widget.TextView) finder.findOptionalView(source, R.id.wifi_call_cost);
    target.wifiCostPerMinute = (android.widget.TextView) finder.findOptionalView(source, R.id.wifi_cost_per_minute);
    target.singleFlowCallCost = (android.widget.TextView) finder.findOptionalView(source, R.id.call_cost);
    target.ringoCallButton = (android.widget.Button) finder.findOptionalView(source, R.id.ringo_call_button);
    target.firstCallFreeText = (android.widget.TextView) finder.findOptionalView(source, R.id.first_call_free);
  }
  /**
   * Nulls every field that inject sets, the required ones included.
   */
  public static void reset(co.prisalor.app.ui.activities.CallInterceptActivity target) {
    target.interceptHeadingTextView = null;
    target.skipButtonView = null;
    target.interceptReminder = null;
    target.ringoCallSection = null;
    target.ringoCallCost = null;
    target.ringoCostPerMinute = null;
    target.callBackSection = null;
    target.callBackTitle = null;
    target.callBackDesc = null;
    target.callBackCost = null;
    target.callBackCostPerMinute = null;
    target.wifiCallSection = null;
    target.wifiCallCost = null;
    target.wifiCostPerMinute = null;
    target.singleFlowCallCost = null;
    target.ringoCallButton = null;
    target.firstCallFreeText = null;
  }
}
