/*
 * Shows a centered, borderless dialog listing every number in the current profile, without delete
 * buttons, so the user can pick the active one. The hosting activity must implement
 * IActiveNumberChange. A tap dismisses the dialog and reports the chosen number, while a cancel
 * reports onCancelled.
 */
package co.prisalor.app.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.adapters.PhoneNumberAdapter;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.utils.PhoneNumber;

import java.util.ArrayList;

public class ActiveNumberPickerDialog extends CustomFragmentDialog {

    /**
     * Callback contract that the host activity must implement to learn the outcome.
     */
    public interface IActiveNumberChange {
        void onNumberChosen(PhoneNumber number);
        void onCancelled();
    }
    private static final String LOG_TAG = ActiveNumberPickerDialog.class.getSimpleName();
    private PhoneNumberAdapter adapter;
    private IActiveNumberChange listener;

    @InjectView(R.id.phone_number_list)
    ListView phoneNumberListView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so this borderless style replaces the dialogStyle set by the
        // superclass.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.borderless_dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with a clearer message when the activity does not implement the
        // callback, rather than at the first pick.
        try {
            listener = (IActiveNumberChange)activity;
        }
        catch(ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement IActiveNumberChange");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.change_active_number_dialog, container, false);
        ButterKnife.inject(this, view);

        // Taps outside are ignored, so the dialog closes only through a pick or a cancel such as
        // the back button.
        getDialog().setCanceledOnTouchOutside(false);
        Window dialogWindow = getDialog().getWindow();

        // The window is sized to its content and centered instead of taking the theme's default
        // size.
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(layoutParams);

        ZeusService zeus = ServiceFactory.getZeusService();
        // The numbers are copied into a new list, so the adapter works on its own list rather than
        // on the profile's collection.
        ArrayList<PhoneNumber> phones = new ArrayList<>(zeus.getProfile().getNumbers());
        adapter = new PhoneNumberAdapter(getActivity(), R.layout.current_number_dialog_item, phones, false);

        phoneNumberListView.setOnItemClickListener((_0, _1, _2, _3) -> onNumberSelected(_0, _1, _2, _3));
        phoneNumberListView.setAdapter(adapter);
        return view;
    }

    /**
     * The item is read before dismissing, and the listener is called after dismiss() was
     * requested.
     */
    final void onNumberSelected(AdapterView parent, View view, int position, long id) {
        PhoneNumber chosen = adapter.getItem(position);
        dismiss();
        listener.onNumberChosen(chosen);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (listener != null)
            listener.onCancelled();
    }
}
