/*
 * Binds the invites screen's views, found by resource id in source, to InvitesActivity's fields,
 * and routes two view events to its methods: each text change in the search box goes to
 * onSearchTextChanged, and clicks on the send button go to handleInviteButtonClick. reset nulls
 * the same six fields but leaves both listeners attached.
 */
package co.prisalor.app.ui.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import co.prisalor.R;

public class InvitesActivity$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final InvitesActivity target, Object source)
  {
    // findRequiredView fails when the id is absent from source; the text argument names the field
    // or method that needed the view, for use in that error.
    target.contactsListView = (ListView) finder.findRequiredView(source, R.id.contacts_list, "field 'contactsListView'");
    target.inviteButtonView = (View) finder.findRequiredView(source, R.id.invite_section, "field 'inviteButtonView'");

    View return_value;
    // The search view is both stored as searchBox and wired to a watcher, which is why its
    // description names a field and a method.
    return_value = (View) finder.findRequiredView(source, R.id.search_view, "field 'searchBox' and method 'onSearchTextChanged'");
    target.searchBox = (EditText) return_value;
    ((TextView) return_value).addTextChangedListener(new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          target.onSearchTextChanged(s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
      });

    target.searchCloseButtonView = (ImageView) finder.findRequiredView(source, R.id.search_cancel_button, "field 'searchCloseButtonView'");
    target.selectedContactsTextView = (TextView) finder.findRequiredView(source, R.id.number_of_selected_contacts, "field 'selectedContactsTextView'");
    target.offerTextView = (TextView) finder.findRequiredView(source, R.id.free_credits_per_friend, "field 'offerTextView'");

    // The send button is not kept in a field; it only gets a debounced listener, which collapses
    // rapid repeated clicks into one call.
    return_value = (View) finder.findRequiredView(source, R.id.send_invites_button, "method 'handleInviteButtonClick'");
    return_value.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View view) {
          target.handleInviteButtonClick();
        }
      });
  }

  public static void reset(InvitesActivity target)
  {
    target.contactsListView = null;
    target.inviteButtonView = null;
    target.searchBox = null;
    target.searchCloseButtonView = null;
    target.selectedContactsTextView = null;
    target.offerTextView = null;
  }
}
