/*
 * Shows a summary screen for one phone number or saved contact: a contact card with avatar, number
 * type, price, country flag and remote local time, the most recent call with its duration, older
 * calls grouped by day, and a star rating form for the last call. onReady picks the contact path
 * or the raw-number path from the intent extras, fills the card and requests the call history. The
 * history future's callback fills the last-call and history sections and wires the rating and
 * checkbox listeners. The save menu item stays disabled until a nonzero rating arrives; saving
 * then posts the rating and remarks against the id kept from the last call.
 */
package co.prisalor.app.ui.activities;

import android.animation.LayoutTransition;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;

import co.prisalor.R;
import co.prisalor.app.conman.EffectivePriceView;
import co.prisalor.app.conman.OriginalPriceView;
import co.prisalor.app.conman.PriceInfo;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.adapters.CallLogListAdapter;
import co.prisalor.app.ui.widgets.ExpandableHeightListView;
import co.prisalor.atropos.CallLog;
import co.prisalor.atropos.CallQualityFeedback;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.TaggerString;
import co.prisalor.utils.bitmap.BitmapCache;
import co.prisalor.utils.bitmap.BitmapUtils;
import co.prisalor.utils.threading.ExecutorUtils;
import co.prisalor.utils.ui.widget.TimeView;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberToTimeZonesMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

public class CallSummaryActivity extends BaseActivity {
  /**
   * Intent extra keys. When CONTACT_ID is present the contact path runs and NUMBER is never read.
   */
  public static final String CONTACT_ID = "contact_id";
  public static final String NUMBER = "number";
  static final String LOG_TAG = CallSummaryActivity.class.getSimpleName();
  /**
   * Formats the last call's time in the default locale, for example "March 5 at 3:07 PM";
   * DATE_FORMAT below yields the per-day headings of older calls.
   */
  private static final SimpleDateFormat DATE_TIME_FORMAT =
      new SimpleDateFormat("MMMM d 'at' h:mm a");
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMM d, yyyy");
  /**
   * Remark codes indexed by checkbox position: the first three boxes send "1", "2" and "3", and
   * the last box sends "0" only when its text field is empty.
   */
  private static final String[] USER_FEEDBACK_CODES = {"1", "2", "3", "0"};
  @InjectView(R.id.scroll_view)
  ScrollView _scrollView;
  @InjectView(R.id.container)
  LinearLayout _containerView;
  /* Contact information */
  @InjectView(R.id.contact_avatar)
  ImageView _avatarImageView;
  @InjectView(R.id.contact_name)
  TextView _contactNameTextView;
  @InjectView(R.id.contact_number)
  TextView _contactNumberTextView;
  @InjectView(R.id.phone_type)
  ImageView _phoneTypeImageView;
  @InjectView(R.id.cost)
  EffectivePriceView _effectivePriceView;
  @InjectView(R.id.originalCost)
  OriginalPriceView _originalPriceView;
  @InjectView(R.id.flag)
  ImageView _flagImageView;
  @InjectView(R.id.timeRemote)
  TimeView _remoteTimeView;
  /* Last Call */
  @InjectView(R.id.last_call)
  TextView _lastCallTextView;
  @InjectView(R.id.last_call_details)
  TextView _lastCallDetailsTextView;
  /* Call History */
  @InjectView(R.id.call_log)
  View _callLogView;
  @InjectView(R.id.call_history)
  ViewGroup _callHistoryView;
  /* Call quality */
  @InjectView(R.id.call_quality_feedback)
  View _callQualityFeedbackView;
  @InjectView(R.id.rating_bar)
  RatingBar _ratingBar;
  @InjectView(R.id.older_calls)
  TextView _olderCallsHeadingTextView;
  @InjectView(R.id.feedback_description)
  View _feedbackDescriptionView;
  @InjectViews({R.id.first_check_box, R.id.second_check_box, R.id.third_check_box,
      R.id.fourth_check_box})
  List<CheckBox> _checkBoxes;
  @InjectView(R.id.problem_description)
  EditText _problemDescriptionTextView;
  @InjectView(R.id.details_and_feedback)
  View _detailsAndFeedbackView;
  @InjectView(R.id.expand_collapse_button)
  ImageView _expandCollapseButton;
  @InjectView(R.id.older_calls_header)
  View _olderCallsHeaderView;
  /**
   * Set from the newest call log in setupLastCallInformationView and used as the target of
   * postFeedback; it stays null when the history is empty or its request fails.
   */
  private String _lastCallId;
  /**
   * Assigned in onCreateOptionsMenu and enabled by the rating listener once a nonzero rating is
   * chosen.
   */
  MenuItem _saveButtonMenuItem;

  @Override
  protected void onReady(Bundle savedInstanceState) {
    // Window features must be requested before any content is set, so this comes ahead of
    // super.onReady and setContentView.
    supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    super.onReady(savedInstanceState);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setContentView(R.layout.activity_call_summary);
    // Binds every annotated field and routes clicks on the older-calls header to
    // handleOlderCallsHeaderClick.
    ButterKnife.inject(this);
    _problemDescriptionTextView = (EditText) findViewById(R.id.problem_description);
    _detailsAndFeedbackView = findViewById(R.id.details_and_feedback);
    _expandCollapseButton = (ImageView) findViewById(R.id.expand_collapse_button);
    _olderCallsHeaderView = findViewById(R.id.older_calls_header);
    // Only runs on API 17 and above. CHANGING transitions are off by default, and
    // handleOlderCallsHeaderClick waits for one to end before it scrolls.
    if (Build.VERSION.SDK_INT > 16) {
      _containerView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    }

    boolean isContact = getIntent().hasExtra(CONTACT_ID);
    if (isContact) {
      // The -1 default is never used, because hasExtra was checked first.
      long contactId = getIntent().getLongExtra(CONTACT_ID, -1);
      // The lookup is asynchronous, so the card and the history request only happen inside
      // success.
      ModuleFactory.getContactsStore().getContactById(contactId, new ICallback<Contact, Void>() {
        @Override
        public void onSuccess(Contact contact) {
          setupContactCard(Futures.getUnchecked(ModuleFactory.getPhonebookClient().getAvatar(contact.getPhonebookContactId())),
              contact.getName(), contact.getSavedNumber());
          ListenableFuture<List<CallLog>> future =
              ServiceFactory.getAtroposService().getCallHistory(contact.getSavedNumber());
          // The first whitespace-separated word of the name becomes the older-calls heading, e.g.
          // "Ana Maria Lopez" gives "Ana".
          String firstName = contact.getName().split("\\s+")[0];
          // The callback updates views, so it is dispatched through ExecutorUtils.ui.
          Futures.addCallback(future, getCallHistoryFutureCallBack(firstName), ExecutorUtils.ui);
        }
      });
    } else {
      // With no contact, the raw number string is both parsed and shown as the heading name.
      String number = getIntent().getStringExtra(NUMBER);
      PhoneNumber phoneNumber = PhoneNumber.parse(number);
      setupContactCard(null, null, phoneNumber);
      ListenableFuture<List<CallLog>> future =
          ServiceFactory.getAtroposService().getCallHistory(phoneNumber);
      Futures.addCallback(future, getCallHistoryFutureCallBack(number), ExecutorUtils.ui);
    }
    // The spinner stays up until onSuccess or onFailure of the history callback hides it.
    setSupportProgressBarIndeterminateVisibility(true);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.call_summary_action_bar, menu);
    setupSaveButtonActions(menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retValue = true;
    switch (item.getItemId()) {
      case R.id.save_button:
        // Posts the feedback, thanks the user and closes the screen; nothing waits for the post to
        // finish.
        sendFeedbackToServer();
        Toast.makeText(this, R.string.thank_you, Toast.LENGTH_SHORT).show();
        finish();
        break;
      default:
        retValue = super.onOptionsItemSelected(item);
        break;
    }
    return retValue;
  }

  private void setupSaveButtonActions(Menu menu) {
    _saveButtonMenuItem = menu.findItem(R.id.save_button);
    // Disabled until the rating listener sees a nonzero rating.
    _saveButtonMenuItem.setEnabled(false);
  }

  private void sendFeedbackToServer() {
    // The cast truncates half stars, e.g. 3.5 becomes 3.
    int rating = (int) (_ratingBar.getRating());
    CallQualityFeedback feedback = new CallQualityFeedback(rating);
    // Remarks are gathered only below 4, the same threshold at which the rating listener shows the
    // feedback description.
    if (rating < 4) {
      int lastCheckBoxLocation = _checkBoxes.size() - 1;
      // Stops before the last checkbox, which is handled separately because it pairs with free
      // text.
      for (int location = 0; location < lastCheckBoxLocation; location++) {
        if (_checkBoxes.get(location).isChecked()) {
          feedback.addRemark(USER_FEEDBACK_CODES[location]);
        }
      }
      CheckBox lastCheckBox = _checkBoxes.get(lastCheckBoxLocation);
      String problemDescription = _problemDescriptionTextView.getText().toString();
      // When the last box is checked, typed text replaces its code: "echo" is sent as "echo", and
      // an empty field sends "0". When the box is unchecked, any typed text is dropped.
      if (lastCheckBox.isChecked()) {
        if (!TextUtils.isEmpty(problemDescription)) {
          feedback.addRemark(problemDescription);
        } else {
          feedback.addRemark(USER_FEEDBACK_CODES[lastCheckBoxLocation]);
        }
      }
    }
    ServiceFactory.getAtroposService().postFeedback(_lastCallId, feedback);
  }

  /**
   * The avatar and name may be null (the raw-number path passes both as null); the number is
   * required and is used for the avatar, type icon, price, flag and time zone.
   */
  private void setupContactCard(byte[] avatar, String name, PhoneNumber number) {
    if (avatar != null) {
      BitmapUtils.loadBitmap(this, avatar, _avatarImageView, new BitmapCache(), number.toString());
    } else {
      _avatarImageView.setImageResource(R.drawable.default_avatar);
    }

    if (name != null) {
      _contactNameTextView.setText(name);
    } else {
      // Hides the name row entirely for numbers with no contact.
      _contactNameTextView.setVisibility(View.GONE);
    }
    _contactNumberTextView.setText(number.getFullNumber());

    // The user's own ISO country serves as the default region for numbers written without a
    // country code.
    String isoCountry = ServiceFactory.getZeusService().getProfile().getActiveCountry();
    Phonenumber.PhoneNumber libPhoneNumber = null;
    try {
      // On a parse failure the exception is swallowed and libPhoneNumber stays null, so the type
      // lookup and the time zone lookup below are skipped.
      libPhoneNumber = PhoneNumberBoilingUtils.toPhonenumber(number, isoCountry);
    } catch (NumberParseException nfe) {
    }
    PhoneNumberUtil.PhoneNumberType phoneNumberType = libPhoneNumber == null
        ? PhoneNumberUtil.PhoneNumberType.UNKNOWN
        : PhoneNumberUtil.getInstance().getNumberType(libPhoneNumber);
    // Only FIXED_LINE gets the phone icon; every other type, unknown included, gets the mobile
    // icon.
    if (phoneNumberType == PhoneNumberUtil.PhoneNumberType.FIXED_LINE) {
      _phoneTypeImageView.setImageResource(R.drawable.roster_phone_icon);
    } else {
      _phoneTypeImageView.setImageResource(R.drawable.roster_mobile_icon);
    }

    // One price future is shared by both price views.
    ListenableFuture<PriceInfo> future = ServiceFactory.getConManService().getPrice(number, ServiceFactory.getConManService().getCallFlowType(number));
    _effectivePriceView.setPrice(future, isoCountry);
    _originalPriceView.setPriceView(future, isoCountry);
    String regionCode = getCountryFromPhone(number, isoCountry);
    if (regionCode != null) {
      // Finds the flag drawable by naming convention, e.g. region "IN" looks up iso_in.
      // getIdentifier returns 0 when no such drawable exists, and the flag is then cleared.
      int resourceId = getResources().getIdentifier("iso_" + regionCode.toLowerCase(Locale.ROOT),
          "drawable", getPackageName());
      if (resourceId != 0) {
        _flagImageView.setImageResource(resourceId);
      } else {
        _flagImageView.setImageDrawable(null);
      }
    } else {
      _flagImageView.setImageDrawable(null);
    }
    _remoteTimeView.setTimeZone(libPhoneNumber == null ? null
        : getTimeZoneFromNumber(libPhoneNumber));
  }

  /**
   * A number can map to several zones; only the first is used, and libphonenumber's unknown-zone
   * marker maps to null.
   */
  private static TimeZone getTimeZoneFromNumber(Phonenumber.PhoneNumber number) {
    PhoneNumberToTimeZonesMapper mapper = PhoneNumberToTimeZonesMapper.getInstance();
    List<String> timeZonesForNumber = mapper.getTimeZonesForNumber(number);
    WiccaLogger.logD(LOG_TAG, "Time Zones for number," + number + ": " + timeZonesForNumber);
    String tzId = timeZonesForNumber.get(0);
    return tzId.equals(PhoneNumberToTimeZonesMapper.getUnknownTimeZone()) ? null
        : TimeZone.getTimeZone(tzId);
  }

  /**
   * Returns the region code for the number parsed against the user's country, or null after
   * logging when parsing fails.
   */
  private static String getCountryFromPhone(PhoneNumber savedNumber, String isoCountry) {
    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    Phonenumber.PhoneNumber number;
    try {
      number = phoneNumberUtil.parse(savedNumber.getFullNumber(), isoCountry);
    } catch (NumberParseException npe) {
      WiccaLogger.logE(
          LOG_TAG,
          "Failed to parse country from phone number \n"
              + npe.getMessage()
      );
      return null;
    }

    return phoneNumberUtil.getRegionCodeForNumber(number);
  }

  /**
   * nameOrNumber only feeds the older-calls heading text.
   */
  public FutureCallback<List<CallLog>> getCallHistoryFutureCallBack(final String nameOrNumber) {
    return new FutureCallback<List<CallLog>>() {
      @Override
      public void onSuccess(List<CallLog> callLogs) {
        _lastCallTextView.setVisibility(View.VISIBLE);
        setSupportProgressBarIndeterminateVisibility(false);
        // With an empty history no rating listener is attached, so the save button stays disabled.
        if (callLogs.size() == 0) {
          _lastCallTextView.setText(getText(R.string.no_calls));
        } else {
          // Treats the first entry as the most recent call; remove(0) also shortens the list so
          // the rest becomes older history, e.g. 5 logs give 1 last call and 4 history rows.
          setupLastCallInformationView(callLogs.remove(0));
          if (callLogs.size() > 0) {
            setupCallHistoryView(callLogs, nameOrNumber);
          }
          _ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            WiccaLogger.logD(LOG_TAG, "Selected rating: " + rating);
            // A rating of zero snaps back to 1, which fires this listener again with 1 and then
            // enables save.
            if (rating == 0.0) {
              _ratingBar.setRating(1);
            } else {
              _saveButtonMenuItem.setEnabled(true);
              if (rating < 4.0f) {
                _feedbackDescriptionView.setVisibility(View.VISIBLE);
              } else {
                _feedbackDescriptionView.setVisibility(View.GONE);
              }
            }
          });
          CheckBox lastCheckBox = _checkBoxes.get(_checkBoxes.size() - 1);
          InputMethodManager inputMethodManager =
              (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
          // Checking the last box reveals the problem text field and raises the keyboard;
          // unchecking hides both.
          lastCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
              _problemDescriptionTextView.setVisibility(View.VISIBLE);
              _problemDescriptionTextView.requestFocus();
              inputMethodManager.showSoftInput(_problemDescriptionTextView,
                  InputMethodManager.SHOW_IMPLICIT);
            } else {
              _problemDescriptionTextView.setVisibility(View.GONE);
              _problemDescriptionTextView.clearFocus();
              inputMethodManager.hideSoftInputFromWindow(
                  _problemDescriptionTextView.getWindowToken(),
                  0
              );
            }
          });
        }
      }

      @Override
      public void onFailure(Throwable t) {
        setSupportProgressBarIndeterminateVisibility(false);
        if (t instanceof TimeoutException) {
          WiccaLogger.logE(LOG_TAG, "Request timed out");
        }
        // Replaces the whole layout, so the bound views are no longer on screen.
        setContentView(R.layout.internet_connection_unavailable);
      }
    };
  }

  final void setupLastCallInformationView(CallLog lastCallLog) {
    // epochTime is passed to Date, which reads it as milliseconds since the epoch.
    String date = DATE_TIME_FORMAT.format(new Date(lastCallLog.epochTime));
    _lastCallTextView.setText(date);
    _lastCallId = lastCallLog.callId;

    _callQualityFeedbackView.setVisibility(View.VISIBLE);

    // Fills the "duration" placeholder in the string resource, and the result is rendered as HTML,
    // e.g. 125 seconds gives "2:05".
    String formattedDuration = TaggerString.from(getString(R.string.call_duration))
        .with("duration", getCallDurationString(lastCallLog.duration))
        .format();
    _lastCallDetailsTextView.setText(Html.fromHtml(formattedDuration));

  }

  final void setupCallHistoryView(List<CallLog> callLogs, String nameOrNumber) {
    _callLogView.setVisibility(View.VISIBLE);
    // Fills the "name_or_number" placeholder with the first name or the raw number.
    String olderCallsHeading = TaggerString.from(getString(R.string.older_calls_heading))
        .with("name_or_number", nameOrNumber)
        .format();
    _olderCallsHeadingTextView.setText(olderCallsHeading);
    displayCallHistory(callLogs);
  }

  @SuppressWarnings("unused")
  @OnClick(R.id.older_calls_header)
  void handleOlderCallsHeaderClick() {
    // Toggles the history and its arrow; collapsing needs no scroll.
    if (_callHistoryView.getVisibility() == View.VISIBLE) {
      _callHistoryView.setVisibility(View.GONE);
      _expandCollapseButton.setImageResource(R.drawable.old_call_arrow_closed);
    } else {
      _callHistoryView.setVisibility(View.VISIBLE);
      // A one-shot listener: once the CHANGING transition on _callLogView ends, the view scrolls
      // to the bottom of the details section so the newly shown history comes into view, and the
      // listener removes itself. Other transitions leave it in place.
      _containerView.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
        @Override
        public void startTransition(final LayoutTransition transition, final ViewGroup container,
                                    final View view, final int transitionType) {}

        @Override
        public void endTransition(final LayoutTransition transition, final ViewGroup container,
                                  final View view, final int transitionType) {
          if (transitionType == LayoutTransition.CHANGING
              && view == _callLogView) {
            _scrollView.smoothScrollTo(0, _detailsAndFeedbackView.getBottom());
            transition.removeTransitionListener(this);
          }
        }
      });
      _expandCollapseButton.setImageResource(R.drawable.old_call_arrow_expanded);
    }
  }

  private void displayCallHistory(List<CallLog> callLogs) {
    // LinkedListMultimap keeps keys in first-insertion order, so days appear in the same order as
    // the logs, and each day's calls keep their order.
    ListMultimap<String, CallLog> callHistoryByDay = LinkedListMultimap.create();
    for (CallLog callLog : callLogs) {
      String heading = DATE_FORMAT.format(new Date(callLog.epochTime));
      callHistoryByDay.put(heading, callLog);
    }
    LayoutInflater inflater = getLayoutInflater();
    // Only the first day's block shows the duration column heading.
    boolean hasDisplayedDurationHeading = true;
    for (String heading : callHistoryByDay.keySet()) {
      List<CallLog> callLogsForDay = callHistoryByDay.get(heading);
      addDailyCallLogToView(inflater, heading, callLogsForDay, hasDisplayedDurationHeading);
      hasDisplayedDurationHeading = false;
    }
  }

  private void addDailyCallLogToView(LayoutInflater inflater, String heading,
                                     List<CallLog> callLogsForDay, boolean shouldDisplayDurationHeading) {
    View dailyLog = inflater.inflate(R.layout.call_log_for_day, null);
    TextView dateTextView = (TextView) dailyLog.findViewById(R.id.date);
    dateTextView.setText(heading);
    if (shouldDisplayDurationHeading) {
      dailyLog.findViewById(R.id.duration).setVisibility(View.VISIBLE);
    }
    // Each day becomes its own block appended to the history container, with its own list and
    // adapter.
    _callHistoryView.addView(dailyLog);
    ExpandableHeightListView callLogListView = (ExpandableHeightListView) dailyLog.findViewById(R.id.call_log_list_view);
    CallLogListAdapter adapter = new CallLogListAdapter(this, callLogsForDay);
    callLogListView.setAdapter(adapter);
  }

  /**
   * For example, 125.7 seconds gives 2 minutes and 5 seconds, formatted as "2:05"; the fraction is
   * truncated.
   */
  private static String getCallDurationString(float duration) {
    int minutes = (int) (duration / 60);
    int seconds = (int) (duration % 60);
    return String.format("%d:%02d", minutes, seconds);
  }
}
