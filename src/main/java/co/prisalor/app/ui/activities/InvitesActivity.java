/*
 * Shows the device's contacts for the profile's active country, with fixed-line numbers filtered
 * out, lets the user pick them one by one or all at once, and sends each picked number an SMS
 * invite. Contact rows arrive as Cursor futures from ContactsStore, with callbacks on the UI
 * executor: the first result builds the list adapter, and later results from searches or store
 * updates swap the adapter's cursor. selectedContacts is shared with the adapter, which draws the
 * checks from it. Sending first resolves the message text, with a fallback request under a
 * timeout, then sends in the background, syncs the invitees, shows a sent dialog and returns to
 * MainActivity.
 */
package co.prisalor.app.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.CallDialHelper;
import co.prisalor.app.conman.ConfigService;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.kuber.KuberService;
import co.prisalor.app.modules.ErrorStatesManager;
import co.prisalor.app.pontus.PontusService;
import co.prisalor.app.services.UserPreferenceService;
import co.prisalor.app.ui.ShareAppInfo;
import co.prisalor.app.ui.adapters.LocalContactsCursorAdapter;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.utils.FilteredCursor;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.contacts.store.ContactsSqlStore;
import co.prisalor.contacts.store.ContactsStore;
import co.prisalor.contacts.store.models.ChangedContacts;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.AnalyticsEvent;
import co.prisalor.pontus.InviteInfo;
import co.prisalor.pontus.Medium;
import co.prisalor.pontus.ReferralConstants;
import co.prisalor.utils.CurrencyUtils;
import co.prisalor.utils.FutureUtils;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.TaggerString;
import co.prisalor.utils.UIUtils;
import co.prisalor.utils.UserInfoHelper;
import co.prisalor.utils.event.EventHandler;
import co.prisalor.utils.threading.ExecutorUtils;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class InvitesActivity extends BaseActivity {

  private static final String INSTALL_URL = "http://invite.example/s1";

  /**
   * These six view fields are filled by the view injector during onCreateActivity and nulled by
   * its reset.
   */
  ListView contactsListView;
  View inviteButtonView;
  EditText searchBox;
  ImageView searchCloseButtonView;
  TextView selectedContactsTextView;
  TextView offerTextView;
  /**
   * One shared progress dialog covers both the referral request before the confirmation and the
   * whole send, until the sent dialog appears.
   */
  ProgressDialog progressDialog;
  static final String LOG_TAG = InvitesActivity.class.getSimpleName();
  /**
   * In seconds; passed to FutureUtils.withTimeout when the fallback invite message is requested.
   */
  private static final int NETWORK_TIMEOUT = 10;
  private LocalContactsCursorAdapter listAdapter;
  private CheckedTextView selectAllItem;
  /**
   * Set by select-all and by manual picks that reach the full count; when true, sending asks for
   * confirmation first.
   */
  private boolean hasSelectedAllContacts = false;
  /**
   * Taken only from the first cursor shown, since showContacts runs only while listAdapter is
   * null; later reloads and searches do not update it.
   */
  private int totalNumberOfContacts = 0;
  private ContactsStore contactsStore;
  private ZeusService zeusService;
  /**
   * The same list instance is handed to the adapter, so any change here needs notifyDataSetChanged
   * to redraw the rows.
   */
  private List<Contact> selectedContacts = new ArrayList<>();
  private PontusService pontusService;
  private String isoCountry;
  /**
   * Registered only between onResume and onPause, so store updates reload the list only while the
   * screen is in the foreground.
   */
  private EventHandler<List<ChangedContacts>> contactsStoreUpdatedHandler;
  /**
   * Last search text; reloadContacts reuses it so a store update keeps the current filter.
   */
  private String searchString;

  @Override
  protected void onCreateActivity(Bundle savedInstanceState) {
    super.onCreateActivity(savedInstanceState);

    setContentView(R.layout.invites_activity);
    // Injection must come before any use of the bound views, such as offerTextView and
    // searchCloseButtonView just below.
    ButterKnife.inject(this);

    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.inviting_dialog));
    progressDialog.setCancelable(false);

    contactsStore = ModuleFactory.getContactsStore();
    zeusService = ServiceFactory.getZeusService();
    pontusService = ServiceFactory.getPontusService();

    loadOfferText(getString(R.string.invite_friends_offer_description), offerTextView, this);

    searchCloseButtonView.setOnClickListener(view1 -> clearSearchBox(view1));
    addLayoutListener();

    // Every contact query and the landline check use this country code.
    isoCountry = zeusService.getProfile().getActiveCountry();

    Futures.addCallback(contactsStore.findContactRows(isoCountry), new FutureCallback<Cursor>() {
      @Override
      public void onSuccess(Cursor cursor) {
        // A search or reload that completed first has already shown a newer cursor.
        if (listAdapter == null) {
          showContacts(new NoLandlineCursor(cursor));
        } else {
          cursor.close();
        }
      }

      @Override
      public void onFailure(Throwable throwable) {
        WiccaLogger.error(LOG_TAG, "Error while fetching from DB: {}", throwable);
      }
    }, ExecutorUtils.ui);

    // Runs in onCreate, so the handler exists before onResume registers it.
    initContactsHandler();
  }

  /**
   * Emptying the text fires the search watcher with an empty string, which reloads the full list
   * and hides this close button.
   */
  final void clearSearchBox(View button) {
    searchBox.setText("");
  }

  @Override
  protected void onResume() {
    super.onResume();
    contactsStore.contactStoreUpdateEvent.addHandler(contactsStoreUpdatedHandler);
  }

  @Override
  protected void onPause() {
    super.onPause();
    contactsStore.contactStoreUpdateEvent.removeHandler(contactsStoreUpdatedHandler);
  }

  @Override
  protected void onStop() {
    // The adapter only exists once the contacts have been loaded
    if (listAdapter != null) {
      listAdapter.clearBitmapCache();
    }
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    if (listAdapter != null) {
      // Passing null detaches the adapter from its cursor, and CursorAdapter.changeCursor closes
      // the cursor it replaces.
      listAdapter.changeCursor(null);
    }
    super.onDestroy();
  }

  /**
   * The number is parsed with the active country as its default region. Only FIXED_LINE counts, so
   * a FIXED_LINE_OR_MOBILE number is kept. An unparseable number returns false and stays in the
   * list.
   */
  private static boolean isLandline(PhoneNumber phoneNumber) {
    try {
      Phonenumber.PhoneNumber number = PhoneNumberBoilingUtils.toPhonenumber(phoneNumber, ServiceFactory.getZeusService().getProfile().getActiveCountry());
      return PhoneNumberUtil.getInstance().getNumberType(number) == PhoneNumberUtil.PhoneNumberType.FIXED_LINE;
    } catch (NumberParseException e) {
      return false;
    }
  }

  /**
   * True only when domestic calling is enabled for the active country and the config has call
   * flows for it; the result is passed into the offer text formatters.
   */
  public static boolean canInvite() {
    UserPreferenceService userPreferenceService = ServiceFactory.getUserPreferenceService();
    ConfigService configService = ServiceFactory.getConfigService();
    String country = ServiceFactory.getZeusService().getProfile().getActiveCountry();
    return userPreferenceService.isDomesticCallingEnabled(country) && configService.hasCallFlows(country);
  }

  /**
   * The global layout listener fires on every layout pass of the root view, including when the
   * soft keyboard changes the window size.
   */
  private void addLayoutListener() {
    final View defaultRootView = findViewById(R.id.invites_root);
    defaultRootView.getViewTreeObserver().addOnGlobalLayoutListener(
      () -> updateInviteButtonVisibility(defaultRootView));
  }

  private void updateInviteButtonVisibility(View rootView) {
    WiccaLogger.debug(LOG_TAG, "Layout changed");
    View inviteSection = findViewById(R.id.invite_section);
    int rootViewHeight = rootView.getRootView().getHeight();
    int rootViewVisibleHeight = rootView.getHeight();
    int statusBarHeight = UIUtils.getStatusBarHeight(getResources());
    int actionBarHeight = UIUtils.getActionBarHeight(getResources());
    int navigationBarHeight = UIUtils.getNavigationBarHeight(getResources());
    // Example: root height 1920, status bar 50, action bar 112, visible height 1000 gives 758,
    // minus a 96 px navigation bar on Lollipop and later gives 662.
    int heightDiff = rootViewHeight - statusBarHeight - actionBarHeight - rootViewVisibleHeight;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      heightDiff -= navigationBarHeight;
    }

    WiccaLogger.debug(LOG_TAG, "heightDiff = " + heightDiff);
    // The threshold is 50dp converted to pixels, so it is 100 px at density 2; the 662 from the
    // example is larger, so the invite section is hidden.
    if (heightDiff > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics())) {
      // Probably the keyboard is shown
      WiccaLogger.debug(LOG_TAG, "Hiding invite button");
      inviteSection.setVisibility(View.GONE);
    } else {
      WiccaLogger.debug(LOG_TAG, "Showing invite button");
      inviteSection.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.invite_bar, menu);
    // selectAllItem is assigned only here, when the options menu is created, and select-all and
    // item clicks set its checked state.
    setupSelectAllItem();
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onBackPressed() {
    // The first back press clears an active search (setting null text fires the watcher with empty
    // text); only with an empty box does back leave the screen.
    if (!TextUtils.isEmpty(searchBox.getText())) {
      searchBox.setText(null);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        NavUtils.navigateUpFromSameTask(this);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void toggleSelectAll() {
    WiccaLogger.debug(LOG_TAG, "Select all button clicked");
    if (!hasSelectedAllContacts) {
      AnalyticsTracker.getInstance().trackEventWithoutLabel("client_invite", "select_all_enabled");
      final ProgressDialog progressDialog = new ProgressDialog(InvitesActivity.this);
      progressDialog.setMessage(getString(R.string.please_wait));
      progressDialog.setCancelable(false);
      progressDialog.show();
      UIUtils.tintDialog(progressDialog, getResources().getColor(R.color.theme_color));
      // Select-all loads the full contact list for the country, not the rows the current search
      // shows.
      Futures.addCallback(contactsStore.findContactsAsync(isoCountry), new FutureCallback<List<Contact>>() {
        @Override
        public void onSuccess(List<Contact> contacts) {
          UIUtils.dismissDialog(progressDialog);
          // The selection is cleared first, so a contact already picked by hand is not listed
          // twice. Fixed-line numbers are skipped, matching the rows the list shows.
          selectedContacts.clear();
          for (Contact contact : contacts) {
            if (!isLandline(contact.getSavedNumber())) {
              selectedContacts.add(contact);
            }
          }
          listAdapter.notifyDataSetChanged();
          updateSelectionUi();
          // The flag and the checkbox are set only after the list has loaded; while it loads, the
          // blocking dialog prevents further taps.
          hasSelectedAllContacts = true;
          selectAllItem.setChecked(true);
        }

        @Override
        public void onFailure(Throwable throwable) {

        }
      }, ExecutorUtils.ui);
    } else {
      // Turning select-all off clears the whole selection, including contacts picked by hand.
      selectedContacts.clear();
      listAdapter.notifyDataSetChanged();
      updateSelectionUi();
      hasSelectedAllContacts = false;
      selectAllItem.setChecked(false);
    }
  }

  private void onContactsChanged(List contacts) {
    // runOnUiThread runs the reload directly when already on the UI thread and posts it otherwise,
    // so adapter work stays on the UI thread.
    runOnUiThread(() -> reloadContacts());
  }

  private void initContactsHandler() {
    contactsStoreUpdatedHandler = contacts -> onContactsChanged(contacts);
  }

  final void reloadContacts() {
    ListenableFuture<Cursor> future;
    // Picks the same query as onSearchTextChanged but leaves the close button's visibility
    // unchanged.
    if (TextUtils.isEmpty(searchString)) {
      future = contactsStore.findContactRows(isoCountry);
    } else {
      future = contactsStore.queryContactRowsByPair(isoCountry, searchString);
    }
    Futures.addCallback(future, new FutureCallback<Cursor>() {
      @Override
      public void onSuccess(Cursor cursor) {
        showOrChangeContacts(new NoLandlineCursor(cursor));
      }

      @Override
      public void onFailure(Throwable throwable) {
        WiccaLogger.error(LOG_TAG, "Error while fetching from DB: {}", throwable);
      }
    }, ExecutorUtils.ui);
  }

  /**
   * A search or reload result becomes the list's first cursor if the initial load has not shown
   * one yet.
   */
  private void showOrChangeContacts(Cursor cursor) {
    if (listAdapter == null) {
      showContacts(cursor);
    } else {
      listAdapter.changeCursor(cursor);
    }
  }

  /**
   * Builds the single adapter for this activity. It shares selectedContacts so rows can show their
   * checked state.
   */
  private void showContacts(Cursor cursor) {
    WiccaLogger.debug(LOG_TAG, "Displaying contacts fetched");


    totalNumberOfContacts = cursor.getCount();
    listAdapter = new LocalContactsCursorAdapter(this,
      R.layout.local_contact_item,
      cursor,
      0,
      selectedContacts,
      isoCountry,
      false);
    contactsListView.setAdapter(listAdapter);

    // Enable click on non-focusable inside items.
    contactsListView.setItemsCanFocus(true);
    contactsListView.setEmptyView(findViewById(R.id.empty_view));
    contactsListView.setOnItemClickListener((parent, view, position, id) -> onContactItemClick(parent, view, position, id));

    updateSelectionUi();
  }

  final void onContactItemClick(AdapterView parent, View view, int position, long id) {
    // The contact is read from the cursor row at the clicked position; contains and remove then
    // rely on Contact's equality, not on identity.
    Contact contact = ContactsSqlStore.readContact((Cursor) listAdapter.getItem(position));

    if (selectedContacts.contains(contact)) {
      selectedContacts.remove(contact);
    } else {
      selectedContacts.add(contact);
    }

    // Example: with 5 rows counted at first load and 4 picked, picking a fifth makes 5 equal 5, so
    // select-all is checked; unpicking one unchecks it.
    if (selectedContacts.size() == totalNumberOfContacts) {
      selectAllItem.setChecked(true);
      hasSelectedAllContacts = true;
    } else {
      selectAllItem.setChecked(false);
      hasSelectedAllContacts = false;
    }
    listAdapter.notifyDataSetChanged();

    updateSelectionUi();
  }

  //TODO: use layout inseatd of java
  private void setupSelectAllItem() {
    selectAllItem = (CheckedTextView) LayoutInflater.from(this).inflate(R.layout.select_all, null);
    selectAllItem.setOnClickListener(view -> onSelectAllClicked(view));

    ActionBar.LayoutParams layout = new ActionBar.LayoutParams(Gravity.RIGHT);
    getSupportActionBar().setCustomView(selectAllItem, layout);
    getSupportActionBar().setDisplayShowCustomEnabled(true);
  }

  private void onSelectAllClicked(View view) {
    toggleSelectAll();
  }

  private void updateSelectionUi() {
    // With nothing selected the invite section is dimmed to 30% opacity but still receives clicks;
    // handleInviteButtonClick then does nothing.
    if (selectedContacts.size() > 0) {
      inviteButtonView.setAlpha(1);
      selectedContactsTextView.setTypeface(null, Typeface.BOLD);
      offerTextView.setTypeface(null, Typeface.BOLD);
    } else {
      inviteButtonView.setAlpha((float) 0.3);
      selectedContactsTextView.setTypeface(null, Typeface.NORMAL);
      offerTextView.setTypeface(null, Typeface.NORMAL);
    }

    // The count shown is distinct phone numbers, not contacts: three selected contacts where two
    // share a number show 2.
    String selectedContacts = TaggerString.from(getString(R.string.contacts_selected))
      .with("number", getSelectedPhoneNumbers().size())
      .format();
    selectedContactsTextView.setText(selectedContacts);
  }

  @SuppressWarnings("unused")
  public void onSearchTextChanged(CharSequence text) {
    searchString = text.toString();
    ListenableFuture<Cursor> future;
    if (TextUtils.isEmpty(searchString)) {
      future = contactsStore.findContactRows(isoCountry);
      searchCloseButtonView.setVisibility(View.GONE);
    } else {
      future = contactsStore.queryContactRowsByPair(isoCountry, searchString);
      searchCloseButtonView.setVisibility(View.VISIBLE);
    }
    Futures.addCallback(future, new FutureCallback<Cursor>() {
      @Override
      public void onSuccess(Cursor cursor) {
        showOrChangeContacts(new NoLandlineCursor(cursor));
      }

      @Override
      public void onFailure(Throwable throwable) {

      }
    }, ExecutorUtils.ui);
  }

  @SuppressWarnings("unused")
  void handleInviteButtonClick() {
    // The analytics event counts selected contacts, while sending uses the de-duplicated number
    // set.
    if (selectedContacts.size() > 0) {
      Set<PhoneNumber> phoneNumbers = getSelectedPhoneNumbers();
      AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
      analyticsTracker.trackEvent("client_invite", "invited_contacts", null, selectedContacts.size());
      analyticsTracker.trackEventWithLabel("client_invite", "invited_with_select_all",
        Boolean.toString(hasSelectedAllContacts));

      // Only a select-all send shows a confirmation; manual picks send at once.
      if (hasSelectedAllContacts) {
        showInviteConfirmation(phoneNumbers);
      } else {
        sendSmsInvites(phoneNumbers);
      }
    }
  }

  @NonNull
  private Set<PhoneNumber> getSelectedPhoneNumbers() {
    // A HashSet, so contacts that share a saved number send one invite to it.
    Set<PhoneNumber> phoneNumbers = new HashSet<>();
    for (Contact contact : selectedContacts) {
      phoneNumbers.add(contact.getSavedNumber());
    }
    return phoneNumbers;
  }

  /**
   * Fetches the referral constants first so the confirmation can state the offer multiplied by the
   * number count.
   */
  private void showInviteConfirmation(Set<PhoneNumber> selectedNumbers) {
    progressDialog.show();
    Futures.addCallback(ServiceFactory.getPontusService().fetchReferralConstants(), new FutureCallback<ReferralConstants>() {
      @Override
      public void onSuccess(ReferralConstants constants) {
        progressDialog.dismiss();

        String receipentTemplate = InvitesActivity.this.getString(R.string.send_invites_confirmation_message);
        final String title = TaggerString.from(InvitesActivity.this.getString(R.string.send_invites_confirmation_title))
          .with("number", selectedNumbers.size()).format();

        String countryISO = ServiceFactory.getZeusService().getProfile().getActiveCountry();
        float conversionRate = ServiceFactory.getKuberService().getConversionRate();
        final String message = PontusService.formatOfferTextWithMultiplier(receipentTemplate,
          constants,
          canInvite(),
          countryISO,
          conversionRate,
          InvitesActivity.this.getString(R.string.minutes),
          selectedNumbers.size());

        AlertDialog dialog = new AlertDialog.Builder(InvitesActivity.this).
          setTitle(title).
          setMessage(message).
          setNegativeButton(R.string.cancel, (dialog1, which) -> {  }).
          setPositiveButton(R.string.send_invites_button_text,
                            (dialog1, which) -> sendSmsInvites(selectedNumbers)).
          show();
        UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
      }

      // If the constants cannot be fetched, the invites go out with no confirmation.
      @Override
      public void onFailure(Throwable throwable) {
        progressDialog.dismiss();
        sendSmsInvites(selectedNumbers);
      }
    }, ExecutorUtils.ui);
  }

  /**
   * Resolves the message text in two stages: the SMS invite description from PontusService, and if
   * that fails for any reason, a message built locally from a free-credit amount. The progress
   * dialog stays up through sending and is dismissed only by the sent dialog or by the error
   * branch.
   */
  private void sendSmsInvites(Set<PhoneNumber> selectedNumbers) {
    // A null full name becomes an empty string so the message template never receives null.
    String name = UserInfoHelper.getFullName() == null ? "" : UserInfoHelper.getFullName();
    progressDialog.show();
    int color = getResources().getColor(R.color.theme_color);
    UIUtils.tintDialog(progressDialog, color);

    ListenableFuture<String> inviteMessageFuture = Futures.transform(pontusService.fetchInviteInfo(Medium.SMS, false),
      (Function<InviteInfo, String>) inviteInfo -> inviteInfo.getDescription());

    // catchingAsync replaces any failure of the first future with the fallback future; the
    // original error is not used.
    ListenableFuture fallbackInviteMessageFuture = Futures.catchingAsync(inviteMessageFuture, Throwable.class,
                                                             e -> fallbackInviteMessage(name, e));
    Futures.addCallback(fallbackInviteMessageFuture, new FutureCallback<String>() {
      @Override
      public void onSuccess(String inviteMessage) {
        new AsyncSMSSenderTask(inviteMessage, selectedNumbers).execute();
      }

      @Override
      public void onFailure(Throwable t) {
        WiccaLogger.error(LOG_TAG, t.getMessage());
        UIUtils.dismissDialog(progressDialog);
        ErrorStatesManager.showGenericError(InvitesActivity.this, getSupportFragmentManager());
      }
    }, ExecutorUtils.ui);
  }

  private ListenableFuture fallbackInviteMessage(String name, Throwable e) {
    return fetchInviteMessage(name);
  }

  /**
   * The credit request is bounded by NETWORK_TIMEOUT, 10 seconds, so a stalled request ends in the
   * error branch instead of leaving the progress dialog up.
   */
  private ListenableFuture<String> fetchInviteMessage(String name) {
    ListenableFuture<String> messageFuture = Futures.transform(ServiceFactory.getKuberService().requestFreeCredit(),
                                                       (Function<Float, String>) balance -> buildInviteMessage(name, balance));
    return FutureUtils.withTimeout(messageFuture, NETWORK_TIMEOUT, TimeUnit.SECONDS);
  }

  private String buildInviteMessage(String name, Float balance) {
    String countryISO = ServiceFactory.getZeusService().getProfile().getActiveCountry();
    float conversionRate = ServiceFactory.getKuberService().getConversionRate();
    String amount = CurrencyUtils.formatCurrencyWithSmallAmounts(balance, countryISO, conversionRate);
    // Fills four template placeholders; the hour count is fixed at 48 and the link is the
    // INSTALL_URL constant.
    return TaggerString.from(getString(R.string.invite_message))
      .with("name", name)
      .with("amount", amount)
      .with("num_of_hours", 48)
      .with("url", INSTALL_URL)
      .format();
  }

  private void showInviteSentDialog(int numInvites) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

    LayoutInflater li = LayoutInflater.from(this);
    final View promptsView = li.inflate(R.layout.invite_confirmation_dialog, null);
    alertDialogBuilder.setView(promptsView);
    // A single invite uses a fixed title; any other count goes through the template with
    // number_of_invites, for example 3 gives a title built around the value 3.
    if(numInvites == 1) {
      alertDialogBuilder.setTitle(getString(R.string.invite_sent));
    } else {
      alertDialogBuilder.setTitle(formatInvitesSentTitle(getString(R.string.invites_sent), numInvites));
    }

    alertDialogBuilder.setPositiveButton(R.string.ok, (dialog1, id) -> onConfirmationOk(dialog1, id));

    TextView offerTextView = (TextView) promptsView.findViewById(R.id.invite_friends_offer_description);
    // The offer text loads asynchronously, so the dialog may appear before this view is filled in.
    loadOfferText(getString(R.string.invite_friends_offer_applied),
      offerTextView,
      this);
    AlertDialog alertDialog = alertDialogBuilder.show();
    UIUtils.tintDialog(alertDialog, getResources().getColor(R.color.theme_color));
  }

  private void onConfirmationOk(DialogInterface dialog1, int id) {
    returnToMain();
  }

  private String formatInvitesSentTitle(String titleTemplate, int numInvites) {
    return TaggerString.from(titleTemplate).
      with("number_of_invites", numInvites).
      format();
  }

  /**
   * Static so both the screen's offer line and the sent dialog can share it. The conversion rate
   * and country are read once before the request; on success the template may contain HTML, and on
   * failure a fixed string is shown.
   */
  public static void loadOfferText(final String offerStringTemplate, final TextView offerTextView, final Context context) {
    KuberService kuberService = ServiceFactory.getKuberService();
    PontusService pontusService = ServiceFactory.getPontusService();
    final float conversionRate = kuberService.getConversionRate();
    final String isoCountry = ServiceFactory.getZeusService().getProfile().getActiveCountry();

    Futures.addCallback(pontusService.fetchReferralConstants(), new FutureCallback<ReferralConstants>() {
      @Override
      public void onSuccess(ReferralConstants referralConstants) {
        String offerString = PontusService.formatOfferText(offerStringTemplate,
                                                           referralConstants,
                                                           canInvite(),
                                                           isoCountry,
                                                           conversionRate,
                                                           context.getString(R.string.minutes));
        offerTextView.setText(Html.fromHtml(offerString));
      }

      @Override
      public void onFailure(Throwable throwable) {
        WiccaLogger.debug(LOG_TAG, throwable.getMessage());
        offerTextView.setText(R.string.free_credits_per_friend);
      }
    }, ExecutorUtils.ui);
  }

  private void returnToMain() {
    // Starts MainActivity and finishes this screen, so back from main does not return to the
    // finished invite flow.
    Intent intent = new Intent(InvitesActivity.this, MainActivity.class);
    startActivity(intent);
    finish();
  }

  /**
   * Formats each byte as two lowercase hex digits followed by a comma; masking with 0xff turns a
   * signed byte into 0 to 255, so bytes {10, -1} become "0a,ff,".
   */
  private static String toHexString(byte[] bytes) {
    StringBuilder builder = new StringBuilder();
    for (byte b: bytes) {
      builder.append(String.format("%02x", b & 0xff)).append(',');
    }
    return builder.toString();
  }

  /**
   * Runs the sends in doInBackground, off the UI thread, then reports to ZeusService from
   * onPostExecute on the UI thread.
   */
  class AsyncSMSSenderTask extends AsyncTask<Void, Void, Void> {
    final Set<PhoneNumber> phoneNumbers;

    private final String text;

    private static final char NBSP = (char) 0xA0;

    AsyncSMSSenderTask(String message, Set<PhoneNumber> phoneNumbers) {
      // Replace non-breaking spaces with regular spaces before sending
      this.text = message.replace(NBSP, ' ');
      this.phoneNumbers = phoneNumbers;
    }

    @Override
    protected Void doInBackground(Void... voids) {
      SmsManager sms = SmsManager.getDefault();
      WiccaLogger.debug(LOG_TAG, "SMS message being sent: " + text);
      WiccaLogger.debug(LOG_TAG, "SMS bytes being sent:" + toHexString(text.getBytes(Charsets.UTF_8)));

      // The text is split once and the same parts are reused for every recipient.
      ArrayList<String> messageParts = sms.divideMessage(text);
      for (PhoneNumber phoneNumber : phoneNumbers) {
        WiccaLogger.debug(LOG_TAG, "Sending invite to : " + phoneNumber);
        String number = CallDialHelper.formatNumber(phoneNumber);
        // A rejected address is logged and skipped, and the loop goes on to the other numbers.
        try {
          sms.sendMultipartTextMessage(number, null, messageParts, null, null);
        } catch (IllegalArgumentException e) {
          WiccaLogger.error(LOG_TAG, "Invalid destination address: " + number);
        }
      }
      WiccaLogger.debug(LOG_TAG, "Finished sending SMS messages");
      // The count is the size of the number set, including any numbers whose send was rejected.
      AnalyticsEvent analyticsEvent = new AnalyticsEvent("invite_initiated")
        .addAnalyticsParameter("type", ShareAppInfo.SMS.medium.getKey())
        .addAnalyticsParameter("count", phoneNumbers.size());
      MedusaAnalyticsTracker.getInstance().enqueueEvent(analyticsEvent);
      return null;
    }

    @Override
    protected void onPostExecute(Void param) {
      // Both outcomes of the invitee sync lead to the same sent dialog; a failure is only logged.
      zeusService.syncInvitees(phoneNumbers, new ICallback<Void, Void>() {
        @Override
        public void onSuccess(Void t) {
          hideProgressAndUpdate();
        }

        @Override
        public void onError(Void t) {
          WiccaLogger.error(LOG_TAG, "Request to update invitees failed.");
          hideProgressAndUpdate();
        }

        private void hideProgressAndUpdate() {
          // Posted with runOnUiThread because the callback's thread is not known here.
          runOnUiThread(() -> showSentDialog());
        }

        final void showSentDialog() {
          UIUtils.dismissDialog(progressDialog);
          // The dialog reports the number of distinct numbers attempted, not the number of
          // selected contacts.
          int numInvites = phoneNumbers.size();
          showInviteSentDialog(numInvites);
        }
      });
    }
  }

  /**
   * Every cursor the list shows passes through this wrapper, so fixed-line numbers never appear as
   * rows.
   */
  private static class NoLandlineCursor extends FilteredCursor {
    /**
     * Wrap the results of Cursor so they can be filtered.
     *
     * @param cursor Cursor to be wrapped
     */
    public NoLandlineCursor(Cursor cursor) { super(cursor); }

    /**
     * accept is asked per phone number; a number classed as FIXED_LINE returns false, and
     * unparseable numbers return true.
     */
    @Override
    protected boolean accept(PhoneNumber phoneNumber) {
      return !isLandline(phoneNumber);
    }
  }
}
