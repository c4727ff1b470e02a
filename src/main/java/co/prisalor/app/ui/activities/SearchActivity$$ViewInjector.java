/*
 * Binds SearchActivity's views by id and wires the contact list's clicks to it. inject looks up
 * each required view in source and stores it in the activity's package-visible field. It routes a
 * row tap to callContactAtPosition and a long press to showContactOptions, returning that method's
 * result so the press can be consumed. reset clears those fields again.
 */
package co.prisalor.app.ui.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import co.prisalor.R;

public class SearchActivity$$ViewInjector {
    public static void inject(final ButterKnife.Finder finder, final SearchActivity target, Object source) {
        View view;
        // The string lists the field and methods bound to this id, for findRequiredView's message
        // when the view is missing.
        view = finder.findRequiredView(source, R.id.contact_list_view, "field 'contactsList', method 'callContactAtPosition', and method 'showContactOptions'");
        target.contactsList = (ListView) view;
        ((AdapterView<?>) view).setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(
                    AdapterView<?> parent,
                    View itemView,
                    int position,
                    long id
                ) {
                    target.callContactAtPosition(position);
                }
            });
        ((AdapterView<?>) view).setOnItemLongClickListener(
            new AdapterView.OnItemLongClickListener() {
                @Override public boolean onItemLongClick(
                    AdapterView<?> parent,
                    View itemView,
                    int position,
                    long id
                ) {
                    return target.showContactOptions(position);
                }
            });
        view = finder.findRequiredView(source, R.id.no_search_input, "field 'noSearchInputView'");
        target.noSearchInputView = view;
        view = finder.findRequiredView(source, R.id.search_activity_root, "field 'activityRootView'");
        target.activityRootView = view;
        view = finder.findRequiredView(source, R.id.no_search_results, "field 'noSearchResults'");
        target.noSearchResults = view;
    }

    /**
     * Only nulls the fields; the list listeners set in inject stay attached.
     */
    public static void reset(SearchActivity target) {
        target.contactsList = null;
        target.noSearchInputView = null;
        target.activityRootView = null;
        target.noSearchResults = null;
    }
}
