/*
 * Binds EditProfileActivity's three edit fields by view id and attaches a text watcher to each.
 * Each watcher calls enableTextMenuItem on every text change. The before-change and after-change
 * hooks are empty, so only onTextChanged has an effect. reset clears the field references but
 * leaves the watchers attached to the views.
 */
package co.prisalor.app.ui.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;

public class EditProfileActivity$$ViewInjector {
  /**
   * finder.findRequiredView receives the source, a view id and a description naming the field and method bound to
   * it. The returned view is cast to EditText for the field and to TextView to add the watcher.
   */
  public static void inject(final ButterKnife.Finder finder, final EditProfileActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_first_name, "field 'firstNameEditText' and method 'enableTextMenuItem'");
    target.firstNameEditText = (EditText) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      // Fires on any edit, including programmatic setText, so filling the fields on create also
      // triggers a menu rebuild.
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.enableTextMenuItem();
      }
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override public void afterTextChanged(Editable s) {
      }
    });
    view = finder.findRequiredView(source, R.id.user_last_name, "field 'lastNameEditText' and method 'enableTextMenuItem'");
    target.lastNameEditText = (EditText) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.enableTextMenuItem();
      }
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override public void afterTextChanged(Editable s) {
      }
    });
    view = finder.findRequiredView(source, R.id.user_email, "field 'userEmailEditText' and method 'enableTextMenuItem'");
    target.userEmailEditText = (EditText) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.enableTextMenuItem();
      }
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override public void afterTextChanged(Editable s) {
      }
    });
  }

  /**
   * Nulls only the field references. After this, any activity code that reads these fields would
   * get null.
   */
  public static void reset(EditProfileActivity target) {
    target.firstNameEditText = null;
    target.lastNameEditText = null;
    target.userEmailEditText = null;
  }
}
