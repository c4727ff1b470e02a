/*
 * Lets the user pick contacts for a call from the local contact list and returns the choice to the
 * calling activity. onCreate seeds selectedContacts from the Call in the intent, then starts
 * asynchronous loads of the contact cursor and of a per-contact price; their callbacks run on the
 * UI executor and fill in the list, the cost text and the count. Clicks in the main list or in the
 * sliding panel toggle membership in selectedContacts, and refreshUi passes that change on to both
 * adapters, the cost and the count. The panel shows contactsInPanel, a copy of the selection that
 * is resynced except while the panel is expanded. startConference finishes with result code 10 for
 * one contact or 11 for several.
 */
package co.prisalor.app.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.conman.ConManService;
import co.prisalor.app.conman.PriceInfo;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.adapters.LocalContactsCursorAdapter;
import co.prisalor.app.ui.models.Call;
import co.prisalor.app.ui.widgets.AvatarImageView;
import co.prisalor.app.utils.ResourceUtils;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.contacts.store.ContactsSqlStore;
import co.prisalor.contacts.store.ContactsStore;
import co.prisalor.contacts.store.models.ChangedContacts;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.CurrencyUtils;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.TaggerString;
import co.prisalor.utils.app.constants.CallFlowType;
import co.prisalor.utils.bitmap.BitmapCache;
import co.prisalor.utils.event.EventHandler;
import co.prisalor.utils.threading.ExecutorUtils;
import co.prisalor.utils.UIUtils;
import co.prisalor.zeus.UserProfile;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfCallInviteActivity extends AppCompatActivity {

  /**
   * Checked only in onContactListItemClick, where a click that would add a fifth contact shows a
   * dialog instead of selecting it.
   */
  public static final int MAX_CONTACTS_IN_CONFERENCE = 4;
  /**
   * Result codes given to setResult by startConference; the caller reads the Call from the
   * CONF_CALL_ITEM extra.
   */
  public static final int CONF_CALL_ONE_CONTACT_RESULT_CODE = 10;
  public static final int CONF_CALL_MULTIPLE_CONTACTS_RESULT_CODE = 11;
  /**
   * Intent extra key used both for the incoming Call read in onCreate and for the outgoing Call in
   * startConference.
   */
  public static final String CONF_CALL_ITEM = "CONF_CALL_ITEM";

  private static final String LOG_TAG = ConfCallInviteActivity.class.getSimpleName();

  /**
   * These view fields are set by ButterKnife.inject in onCreate and are null until then.
   */
  ListView contactsListView;
  ImageView expandCollapseIndicator;
  ImageView searchCloseButtonView;
  TextView selectedContactsTextView;
  TextView confCallCostTextView;
  ListView panelContactsListView;
  SlidingUpPanelLayout slidingUpPanelLayout;
  EditText searchBox;
  Button startConferenceButton;

  private LocalContactsCursorAdapter listAdapter;
  private LocalContactsAdapter panelContactsListAdapter;
  /**
   * The live selection; the same list object is handed to the cursor adapter and read by
   * LocalContactsAdapter to tick check boxes, so it is changed in place and the field is never
   * reassigned.
   */
  private List<Contact> selectedContacts = new ArrayList<Contact>();
  /**
   * Copy of selectedContacts that backs the panel adapter; refreshPanelContacts rewrites it in
   * place so the adapter keeps the same list.
   */
  private List<Contact> contactsInPanel = new ArrayList<Contact>();
  private String isoCountry;
  /**
   * costPerContact and currencyUnit stay null until the price request succeeds, and updateCostText
   * writes nothing while either is null.
   */
  private Float costPerContact;
  private String currencyUnit;
  /**
   * Null until the first text change; TextUtils.isEmpty treats null and empty alike, so a reload
   * then fetches the unfiltered list.
   */
  private String searchString;

  private ContactsStore contactsStore;

  private EventHandler<List<ChangedContacts>> contactsStoreUpdatedHandler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.conf_call_invite_activity);
    // Must run right after setContentView, before any view field is used below.
    ButterKnife.inject(this);

    contactsStore = ModuleFactory.getContactsStore();
    ZeusService zeusService = ServiceFactory.getZeusService();
    Call callItem = (Call) getIntent().getSerializableExtra(CONF_CALL_ITEM);
    // Seeds the selection from the Call passed in, so contacts chosen earlier start out ticked.
    selectedContacts.addAll(callItem.getContacts());
    searchCloseButtonView.setOnClickListener(v -> clearSearchBox(v));

    // The active country scopes every contact query and is also passed to the region lookup for
    // panel flags.
    isoCountry = zeusService.getProfile().getActiveCountry();
    ListenableFuture<Cursor> cursorFuture = contactsStore.findContactRows(isoCountry);
    Futures.addCallback(cursorFuture, new FutureCallback<Cursor>() {
      @Override public void onSuccess(Cursor cursor) {
        // A search or reload that completed first has already bound a newer cursor.
        if (listAdapter == null) {
          bindContactsCursor(cursor);
        } else {
          cursor.close();
        }
      }

      // On failure the list stays empty, and listAdapter null, until a search or reload binds a
      // cursor; other methods guard against the null.
      @Override public void onFailure(Throwable throwable) {
        WiccaLogger.error(LOG_TAG, "Error while fetching from DB: {}", throwable);
      }
    }, ExecutorUtils.ui);

    // The handler is only created here; it is registered in onResume and removed in onPause.
    setupContactsStoreHandler();
    setupPanelSlideListener();

    panelContactsListView.setOnItemClickListener((adapterView, view, i, l) ->
      onPanelContactClick(adapterView, view, i, l));

    // The price is fetched once, from the selection as it stands here; later selection changes
    // only rescale the total.
    fetchCostPerContact();

    // Copies the initial selection into contactsInPanel before the adapter wraps it; the adapter
    // is still null, so no notify happens yet.
    refreshPanelContacts();
    panelContactsListAdapter = new LocalContactsAdapter(this, contactsInPanel);
    panelContactsListView.setAdapter(panelContactsListAdapter);
  }

  private void clearSearchBox(View clearBoxButton) {
    searchBox.setText("");
  }

  /**
   * This method checks the current selection state of the contact and toggles it.
   */
  final void onPanelContactClick(AdapterView<?> parent, View view, int position, long id) {
    // contactsInPanel is not resynced while the panel is expanded, so a row deselected here keeps
    // its position and the position still matches the clicked row.
    Contact contact = contactsInPanel.get(position);
    boolean wasSelected = selectedContacts.contains(contact);
    if (wasSelected) {
      // Re-selecting only restores a contact from the panel's snapshot, so no size limit is
      // checked on this path.
      deselectContact(contact);
    } else {
      selectContact(contact);
    }
    CheckBox checkBox = (CheckBox) view.findViewById(R.id.contact_check_box);
    // The box is set directly because refreshUi does not refresh the panel list while the panel is
    // expanded.
    checkBox.setChecked(!wasSelected);
    refreshUi();
  }

  private void deselectContact(Contact contact) {
    selectedContacts.remove(contact);
    updateStartButtonState();
  }

  @Override
  public void onBackPressed() {
    // Back first collapses an open or anchored panel, then clears a non-empty search, and only
    // then leaves the activity.
    if (slidingUpPanelLayout != null &&
      (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
        slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
      slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    } else if (!TextUtils.isEmpty(searchBox.getText())) {
      // Clearing the text fires onSearchTextChanged through the text watcher, which reloads the
      // full list.
      searchBox.setText(null);
    } else {
      super.onBackPressed();
    }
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

  /**
   * listAdapter can still be null if no cursor has been bound yet; the panel adapter is always
   * created in onCreate.
   */
  @Override protected void onStop() {
    if (listAdapter != null) {
      listAdapter.clearBitmapCache();
    }
    panelContactsListAdapter.clearBitmapCache();
    super.onStop();
  }

  @Override protected void onDestroy() {
    if (listAdapter != null) {
      // Swaps null into the list adapter so it no longer holds the contacts cursor.
      listAdapter.changeCursor(null);
    }
    super.onDestroy();
  }

  /**
   * Runs on every keystroke; each call starts its own query, and the results are bound in the
   * order their callbacks arrive.
   */
  public void onSearchTextChanged(CharSequence charSequence) {
    searchString = charSequence.toString();
    ListenableFuture<Cursor> cursorFuture;
    if (TextUtils.isEmpty(searchString)) {
      cursorFuture = contactsStore.findContactRows(isoCountry);
      searchCloseButtonView.setVisibility(View.GONE);
    } else {
      cursorFuture = contactsStore.queryContactRowsByPair(isoCountry, searchString);
      searchCloseButtonView.setVisibility(View.VISIBLE);
    }
    Futures.addCallback(cursorFuture, new FutureCallback<Cursor>() {
      @Override public void onSuccess(Cursor cursor) {
        bindOrChangeContactsCursor(cursor);
      }

      @Override public void onFailure(Throwable throwable) {

      }
    }, ExecutorUtils.ui);
  }

  void startConference() {
    // With nothing selected the activity stays open and only shows an error dialog.
    if (selectedContacts.size() == 0) {
      AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(R.string.conf_call_zero_contacts_selected_error)
        .setPositiveButton(R.string.ok, ConfCallInviteActivity::onZeroContactsDialogClick)
        .show();
      UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
    } else if (selectedContacts.size() == 1) {
      Intent intent = new Intent();
      // A single contact is returned as a call-back call, not a conference.
      Call call = new Call.CallBuilder().addContact(selectedContacts.get(0))
        .setCallFlowType(CallFlowType.CALL_BACK).build();
      intent.putExtra(CONF_CALL_ITEM, call);
      setResult(CONF_CALL_ONE_CONTACT_RESULT_CODE, intent);
      finish();
    } else {
      // Sorts selectedContacts in place with compareContactNames before the list goes into the
      // Call.
      sortContacts(selectedContacts);
      Call conferenceCall = new Call.CallBuilder().addContacts(selectedContacts)
        .setCallFlowType(CallFlowType.CONFERENCE).build();
      Intent intent = new Intent();
      intent.putExtra(CONF_CALL_ITEM, conferenceCall);
      setResult(CONF_CALL_MULTIPLE_CONTACTS_RESULT_CODE, intent);
      finish();
    }
  }

  static void onZeroContactsDialogClick(DialogInterface dialogInterface, int i) {
    // Nothing to do here.
  }

  /**
   * Refresh the list of selected contacts in the panel.
   */
  private void refreshPanelContacts() {
    // Clearing and refilling keeps the same list object that the panel adapter holds.
    contactsInPanel.clear();
    contactsInPanel.addAll(selectedContacts);
    if (panelContactsListAdapter != null) {
      panelContactsListAdapter.notifyDataSetChanged();
    }
  }

  private void setupPanelSlideListener() {
    SlidingUpPanelLayout.PanelSlideListener panelSlidingListener =
      new SlidingUpPanelLayout.PanelSlideListener() {
      @Override public void onPanelSlide(View view, float v) {
        // The slide offset runs from 0 collapsed to 1 expanded, so the indicator turns from 0 to
        // 180 degrees; at 0.5 it sits at 90.
        expandCollapseIndicator.setRotation(180 * v);
      }

      @Override public void onPanelCollapsed(View view) {
        searchBox.setFocusableInTouchMode(true);
        contactsListView.setEnabled(true);
        // Resynced here because refreshUi skipped the panel while it was expanded; this drops
        // contacts that were deselected in the panel.
        refreshPanelContacts();
      }

      @Override public void onPanelExpanded(View view) {
        // An empty selection gives the panel nothing to show, so it snaps back to collapsed.
        if (selectedContacts.size() == 0) {
          slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
          // While the panel is expanded, search and the main list are disabled, so the selection
          // can change only through the panel.
          searchBox.setFocusable(false);
          contactsListView.setEnabled(false);
        }
      }

      @Override public void onPanelAnchored(View view) {
        // UNUSED
      }

      @Override public void onPanelHidden(View view) {
        // UNUSED
      }
    };
    slidingUpPanelLayout.setPanelSlideListener(panelSlidingListener);
  }

  /**
   * If the initial load has not finished or has failed, a search or reload result becomes the
   * first cursor of the list.
   */
  private void bindOrChangeContactsCursor(Cursor cursor) {
    if (listAdapter == null) {
      bindContactsCursor(cursor);
    } else {
      listAdapter.changeCursor(cursor);
    }
  }

  private void bindContactsCursor(Cursor contactsCursor) {
    // The adapter receives the selectedContacts list itself and the country code, which lets it
    // tick rows from the live selection.
    listAdapter = new LocalContactsCursorAdapter(this, R.layout.local_contact_item, contactsCursor,
      0, selectedContacts, isoCountry, true);
    contactsListView.setAdapter(listAdapter);
    contactsListView.setItemsCanFocus(true);
    // The empty view is shown when the cursor has no rows, for example a search with no matches.
    contactsListView.setEmptyView(findViewById(R.id.empty_view));
    contactsListView.setOnItemClickListener((adapterView, view, i, l) ->
      onContactListItemClick(adapterView, view, i, l));
    // Also called here so the count reflects the intent's initial selection once the list appears.
    updateSelectedCountText();
  }

  /**
   * This method checks the current selection state of the contact and toggles it.
   */
  final void onContactListItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The clicked row is read from the adapter's current cursor, so position refers to whichever
    // cursor was bound last.
    Contact contact = ContactsSqlStore.readContact((Cursor) listAdapter.getItem(position));
    if (selectedContacts.contains(contact)) {
      deselectContact(contact);
    } else if (selectedContacts.size() < MAX_CONTACTS_IN_CONFERENCE) {
      selectContact(contact);
    } else {
      AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(R.string.conf_call_condition)
        .setPositiveButton(R.string.ok, ConfCallInviteActivity::onConditionDialogClick)
        .show();
      UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
    }
    refreshUi();
  }

  static void onConditionDialogClick(DialogInterface dialogInterface, int i) {
    // Nothing to do here.
  }

  private void selectContact(Contact contact) {
    selectedContacts.add(contact);
    updateStartButtonState();
  }

  private void updateStartButtonState() {
    // The button is enabled exactly when at least one contact is selected.
    startConferenceButton.setEnabled(selectedContacts.size() != 0);
  }

  private void refreshUi() {
    if (listAdapter != null) {
      listAdapter.notifyDataSetChanged();
    }
    if (panelContactsListAdapter != null &&
      !slidingUpPanelLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
      refreshPanelContacts();
    }

    updateCostText();
    updateSelectedCountText();
  }

  private void updateCostText() {
    if (currencyUnit != null && costPerContact != null) {
      // The total is the per-contact cost times the selection size, with two decimals: 0.25 per
      // contact and 3 selected gives 0.75.
      String confCallCost = TaggerString.from(getString(R.string.conf_call_cost))
        .with("amount", String.format("%.2f", costPerContact * selectedContacts.size()))
        .with("currency", currencyUnit).format();
      confCallCostTextView.setText(confCallCost);
      confCallCostTextView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Fetches the call-back price for the first selected contact (or the user's own number)
   * and uses it as the cost per contact.
   */
  private void fetchCostPerContact() {
    UserProfile profile = ServiceFactory.getZeusService().getProfile();
    ConManService conManService = ServiceFactory.getConManService();
    float exchangeRate = ServiceFactory.getKuberService().getConversionRate();
    // The price is for the call-back flow to the first selected contact, or to the user's own
    // active number when nothing is selected.
    ListenableFuture<PriceInfo> priceFuture = conManService.getPrice(
      selectedContacts.size() > 0 ? selectedContacts.get(0).getSavedNumber() : profile.getActiveNumber(),
      CallFlowType.CALL_BACK);
    Futures.addCallback(priceFuture, new FutureCallback<PriceInfo>() {
      @Override public void onSuccess(PriceInfo priceInfo) {
        // The rounded display string is parsed back to a float, so costPerContact holds the
        // converted, rounded per-contact price in the primary country's currency.
        String displayPrice = CurrencyUtils.formatCurrencyRounded(priceInfo.effectivePrice,
          profile.getPrimaryCountry(), exchangeRate);
        costPerContact = Float.parseFloat(displayPrice);
        currencyUnit = CurrencyUtils.getCurrencySymbol(profile.getPrimaryCountry());
        updateCostText();
      }

      @Override public void onFailure(Throwable throwable) {
      }
    }, ExecutorUtils.ui);
  }

  private void updateSelectedCountText() {
    // The size is passed twice, once to pick the plural form and once as the format argument; 1
    // selects the singular string and 3 the plural one.
    String selectedCountText = getResources().getQuantityString(R.plurals.number_of_contacts_selected,
      selectedContacts.size(), selectedContacts.size());
    selectedContactsTextView.setText(selectedCountText);
  }

  private void onContactsStoreUpdated(List<ChangedContacts> list) {
    // The reload is posted to the UI thread, whatever thread raised the store event.
    runOnUiThread(() -> reloadContacts());
  }

  private void setupContactsStoreHandler() {
    // Kept in a field so the same handler is registered in onResume and removed in onPause.
    contactsStoreUpdatedHandler = this::onContactsStoreUpdated;
  }

  final void reloadContacts() {
    ListenableFuture<Cursor> cursorFuture;
    // Repeats the current search, so a store change keeps the user's filter.
    if (TextUtils.isEmpty(searchString)) {
      cursorFuture = contactsStore.findContactRows(isoCountry);
    } else {
      cursorFuture = contactsStore.queryContactRowsByPair(isoCountry, searchString);
    }
    Futures.addCallback(cursorFuture, new FutureCallback<Cursor>() {
      @Override public void onSuccess(Cursor cursor) {
        bindOrChangeContactsCursor(cursor);
      }

      @Override public void onFailure(Throwable throwable) {
        WiccaLogger.error(LOG_TAG, "Error while fetching from DB: {}", throwable);
      }
    }, ExecutorUtils.ui);
  }

  private void sortContacts(final List<Contact> contacts) {
    Collections.sort(contacts, (s1, s2) -> compareContactNames(s1, s2));
  }

  static int compareContactNames(Contact s1, Contact s2) {
    return s1.getName() == null ? 1 : s2.getName() == null ? -1 : 0;
  }

  /**
   * Adapter for displaying selected contacts in the bottom panel.
   */
  private class LocalContactsAdapter extends ArrayAdapter<Contact> {
    /**
     * Avatars are cached by contact id and evicted in onStop through clearBitmapCache.
     */
    private BitmapCache<Long> bitmapCache = new BitmapCache<Long>();

    public LocalContactsAdapter(Context context, List<Contact> contacts) {
      super(context, 0, contacts);
    }

    @Override public View getView(int position, View view, ViewGroup parent) {

      LayoutInflater inflater = (LayoutInflater) getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // A new row is inflated on every call and the recycled view is ignored, so no state carries
      // over between rows.
      view = inflater.inflate(R.layout.local_contact_item, null);
      // Get the data item for this position
      Contact contact = getItem(position);

      CheckBox checkBox = (CheckBox) view.findViewById(R.id.contact_check_box);
      TextView nameView = (TextView) view.findViewById(R.id.contact_name);
      TextView numberView = (TextView) view.findViewById(R.id.contact_number);
      AvatarImageView avatarView = (AvatarImageView) view.findViewById(R.id.contact_avatar);
      ImageView flagView = (ImageView) view.findViewById(R.id.flag);

      int flag = ResourceUtils.getCountryFlagResId(
        PhoneNumberBoilingUtils.getRegionCodeForNumber(contact.getSavedNumber(), isoCountry), getContext());
      // A zero resource id means no flag was found, and the flag view is then left as inflated.
      if (flag != 0) {
        flagView.setImageResource(flag);
        flagView.setVisibility(View.VISIBLE);
      }
      checkBox.setChecked(selectedContacts.contains(contact));
      // A contact with id -1 shows only its number, without a name line.
      if (contact.getId() == -1) {
        nameView.setVisibility(View.GONE);
      } else {
        nameView.setText(contact.getName());
      }
      numberView.setText(contact.getSavedNumber().getFormattedNumber());
      // Loads or builds the avatar from the contact's id and name through this adapter's cache.
      avatarView.loadAvatarFromCache(contact.getId(), contact.getName(), bitmapCache);
      return view;
    }

    public void clearBitmapCache() {
      bitmapCache.evictAll();
    }
  }
}
