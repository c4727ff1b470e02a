/*
 * Shows only the user's favorite contacts by reusing the all-contacts list with a favorites query,
 * a per-number filter and a favorites empty view. A long tap offers a single action, removing the
 * contact from favorites. That action marks the contact as not favorite and writes it back through
 * the contacts store. The callback then either restores the flag or reloads the list and shows a
 * toast.
 */
package co.prisalor.app.ui.fragments;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.prisalor.R;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.utils.FilteredCursor;
import co.prisalor.contacts.store.ContactsStore;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;

/**
 * This fragment contains a list of favorite contacts
 */
public class FavouriteContactsListFragment extends AllContactsListFragment {
    /**
     * LOG tag
     */
    static final String LOG_TAG = FavouriteContactsListFragment.class.getSimpleName();

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackScreenView("favoriteContactsScreen");
        // Clears the inherited flag on each resume.
        showsTimeSuggestion = false;
    }

    @Override
    protected ListenableFuture<Cursor> loadContactsCursor(String userIso, ContactsStore store) {
        // Returns the store's async query for favorite rows; the base class receives the resulting
        // cursor.
        return store.queryFavoriteContactRowsAsync();
    }

    @Override
    protected Cursor filterCursor(Cursor originalCursor, final String userIso) {
        // All settings are read once per call and captured, so the returned cursor keeps filtering
        // with these values.
        boolean isDomesticStoreSupported = ServiceFactory.getConfigService().hasCallFlows(userIso);
        boolean isDomesticEnable = ServiceFactory.getUserPreferenceService().isDomesticCallingEnabled(userIso);
        final boolean shouldShowDomestic = isDomesticStoreSupported && isDomesticEnable;
        final boolean roamingMode = ServiceFactory.getUserPreferenceService().isRoamingModeEnabled();
        // Hide local numbers unless domestic calling is shown or roaming mode is on


        return new FilteredCursor(originalCursor) {
            @Override
            protected boolean accept(PhoneNumber phoneNumber) {
                // Example: with userIso FR, a DE number makes this true and is kept; an FR number
                // is kept only when shouldShowDomestic or roamingMode is true.
                boolean isLocalNumber = !PhoneNumberBoilingUtils.getRegionCode(phoneNumber, userIso).equals(userIso);
                return isLocalNumber || shouldShowDomestic || roamingMode;
            }
        };
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.favorite_contacts_empty_view, parent, false);
    }

    @Override
    public long getListType() {
        return 0L;
    }

    @Override
    protected ContextOptions getContextOptions(int position) {
        // The contact is looked up now and captured, so the action acts on it even if the list
        // reloads before the tap.
        final Contact contact = getContactAt(position);
        return new ContextOptions(new String[]{getString(R.string.remove_from_favorites)}, new IContextAction[]{new IContextAction() {
            @Override
            public void execute(int index) {
                removeFromFavorites(contact, index);
            }
        }});
    }

    private void removeFromFavorites(Contact contact, int position) {
        // Get store and update contact to unfavorite
        ContactsStore store = ModuleFactory.getContactsStore();
        // The flag is changed in memory first; the error callback sets it back.
        contact.setFavorite(false);
        // insertContacts takes a list, so the single contact is wrapped in one.
        ArrayList<Contact> list = new ArrayList<Contact>();
        list.add(contact);
        store.insertContacts(list, createFavoriteCallback(contact, false));
    }

    @Override
    protected ICallback<Void,Void> createFavoriteCallback(final Contact contact, final boolean wasAdded) {
        return new ICallback<Void, Void>() {
            @Override
            public void onError(Void exception) {
                WiccaLogger.debug(LOG_TAG, "Failed update for favorite");
                // Restores the state before the change: after a removal, wasAdded is false, so the
                // contact is marked favorite again.
                contact.setFavorite(!wasAdded);
            }

            @Override
            public void onSuccess(Void result) {
                WiccaLogger.debug(LOG_TAG, "Succesful update for favorite");
                // wasAdded picks the toast text, favorited or unfavorited.
                final int messageId = (wasAdded) ? R.string.contact_favorited : R.string.contact_unfavorited;
                reloadContacts();
                // The toast is posted to the UI thread, whatever thread delivered onSuccess.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(messageId);
                    }
                });
            }

            private void showToast(int id) {
                Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
            }
        };
    }
}
