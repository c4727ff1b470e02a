/*
 * Shows a titled list of country names taken from the fragment arguments, passes the stored
 * spinner position to the adapter, and reports the index of the tapped row. The result goes to the
 * activity if it implements ICountryPickerDialogUsers, otherwise to the parent fragment if that
 * does, otherwise nowhere. The dialog is dismissed in every case.
 */
package co.prisalor.app.ui.dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import co.prisalor.R;
import co.prisalor.app.ui.adapters.CountryPickerAdapter;

import java.util.List;

public class CountryPickerDialog extends CustomFragmentDialog {

    /**
     * Argument keys that must be set in the arguments bundle before showing, since the getters
     * read getArguments() directly; a missing position reads as 0.
     */
    public static final String COUNTRY_LIST = "country_list";
    public static final String SPINNER_ITEM_POSITION = "spinner_item_position";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        int spinnerItemPosition = getSpinnerItemPosition();
        // Title and touch-outside settings act on getDialog(), which DialogFragment has already
        // created by the time onCreateView runs.
        setDialogTitle(R.string.country_picker_dialog_heading);
        setTouchOutsideCancelable(true);

        View list = inflater.inflate(R.layout.dialog_with_list_view, container, false);
        ListView listView = (ListView) list.findViewById(R.id.list_view);
        CountryPickerAdapter adapter = new CountryPickerAdapter(getCountryList(), getActivity().getLayoutInflater(), spinnerItemPosition);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((a,v,p,i) -> onCountrySelected(a, v, p, i));
        return list;
    }

    final void onCountrySelected(AdapterView parent, View view, int position, long id) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ICountryPickerDialogUsers) {
            ((ICountryPickerDialogUsers) activity).onCountryPicked(position);
        }
        else {
            Fragment fragment = getParentFragment();

            if (fragment instanceof ICountryPickerDialogUsers) {
                ((ICountryPickerDialogUsers) fragment).onCountryPicked(position);
            }
        }
        dismiss();
    }

    private int getSpinnerItemPosition() {
        return getArguments().getInt(SPINNER_ITEM_POSITION);
    }

    public List<String> getCountryList() {
        return getArguments().getStringArrayList(COUNTRY_LIST);
    }

    public interface ICountryPickerDialogUsers {
        void onCountryPicked(int position);
    }
}
