/*
 * Wires ConfCallInviteActivity's view fields and two event handlers to views in its layout. inject
 * looks up each required view by resource id, casts it to the field's type, attaches a text
 * watcher to the search box and attaches a debounced click listener to the start button. reset
 * nulls each of the nine fields that inject sets. The text watcher forwards only onTextChanged,
 * and its other two callbacks do nothing.
 */
package co.prisalor.app.ui.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import co.prisalor.R;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Binds the activity's view fields and listeners by resource id. finder.findRequiredView resolves each view and
 * uses the quoted description in its error if the view is missing.
 */
public class ConfCallInviteActivity$$ViewInjector {
  /**
   * target is final so the anonymous listeners below can call back into it after inject returns;
   * source is handed to finder for every lookup.
   */
  public static void inject(ButterKnife.Finder finder, final ConfCallInviteActivity target, Object source) {
    target.contactsListView = (ListView) finder.findRequiredView(source, R.id.contacts_list, "field 'contactsListView'");
    target.expandCollapseIndicator = (ImageView) finder.findRequiredView(source, R.id.expand_collapse_indicator, "field 'expandCollapseIndicator'");
    target.searchCloseButtonView = (ImageView) finder.findRequiredView(source, R.id.search_cancel_button, "field 'searchCloseButtonView'");
    target.selectedContactsTextView = (TextView) finder.findRequiredView(source, R.id.number_of_selected_contacts, "field 'selectedContactsTextView'");
    target.confCallCostTextView = (TextView) finder.findRequiredView(source, R.id.total_cost, "field 'confCallCostTextView'");
    target.panelContactsListView = (ListView) finder.findRequiredView(source, R.id.selected_contacts_list, "field 'panelContactsListView'");
    target.slidingUpPanelLayout = (SlidingUpPanelLayout) finder.findRequiredView(source, R.id.sliding_layout, "field 'slidingUpPanelLayout'");
    View view;
    // The search view is looked up once and serves both the field and the listener, so its
    // description names both uses in case the view is missing.
    view = finder.findRequiredView(source, R.id.search_view, "field 'searchBox' and method 'onSearchTextChanged'");
    target.searchBox = (EditText) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // Every text change goes to onSearchTextChanged, which starts a new contact query;
        // clearing the box counts as a change.
        target.onSearchTextChanged(p0);
      }
      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }
      @Override
      public void afterTextChanged(Editable p0) {
      }
    });
    view = finder.findRequiredView(source, R.id.start_conference_button, "field 'startConferenceButton' and method 'startConference'");
    target.startConferenceButton = (Button) view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a quick double tap leads to one
    // startConference call.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.startConference();
        }
      });
  }

  /**
   * Only the activity's references are dropped here; the listeners set on the views by inject are
   * not removed.
   */
  public static void reset(ConfCallInviteActivity target) {
    target.contactsListView = null;
    target.expandCollapseIndicator = null;
    target.searchCloseButtonView = null;
    target.selectedContactsTextView = null;
    target.confCallCostTextView = null;
    target.panelContactsListView = null;
    target.slidingUpPanelLayout = null;
    target.searchBox = null;
    target.startConferenceButton = null;
  }
}
