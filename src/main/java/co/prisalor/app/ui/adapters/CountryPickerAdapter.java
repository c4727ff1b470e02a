/*
 * Feeds a single-choice list from a list of country names, reusing recycled rows and checking only
 * the row at selectedPosition. The selected index is fixed at construction, so the check mark
 * moves only when a new adapter is set.
 */
package co.prisalor.app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * The countries of the picker, one checkable row each; the row of the current choice is checked.
 */
public class CountryPickerAdapter extends BaseAdapter {

    private final List<String> countries;
    private final LayoutInflater inflater;
    /**
     * An index into countries; a value outside 0 to size-1, such as -1, leaves every row
     * unchecked.
     */
    private final int selectedPosition;

    public CountryPickerAdapter(List<String> countries, LayoutInflater inflater, int selectedPosition) {
        this.countries = countries;
        this.inflater = inflater;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public String getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row comes from this same single-choice layout, so the cast to CheckedTextView
        // holds either way.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        row.setText(getItem(position));
        // Set on every bind, because a recycled row may still carry the check of the row it showed
        // before.
        row.setChecked(position == selectedPosition);
        return row;
    }
}
