/*
 * Shows the app's user-facing error messages from static helpers. Most of them pass a title and
 * message, both read from string resources, to createErrorDialog. That method wraps them in an
 * ErrorDialogFragment and shows it through the caller's FragmentManager. The number mapping case
 * instead builds a themed AlertDialog with a learn-more button that opens a web help page. The
 * update check failure uses a toast. Where a helper returns the fragment or dialog, the caller can
 * keep it and dismiss it later.
 */
package co.prisalor.app.modules;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import co.prisalor.R;
import co.prisalor.app.ui.dialogs.ErrorDialogFragment;
import co.prisalor.utils.TaggerString;
import co.prisalor.utils.UIUtils;

import java.util.Locale;

public class ErrorStatesManager {

    /**
     * This is the page the number mapping dialog's learn-more button opens.
     */
    private static final Uri INTERNET_URI = Uri.parse("http://support.example/6714-calls/90119-do-i-need-internet-connectivity-to-make-a-call");

    // ************************************************************************
    // API
    // ************************************************************************

    public static void showNetworkError(Context context,
                                        FragmentManager fragmentManager) {
        // Unlike the other dialog helpers, this one does not give the created fragment back to the
        // caller.
        createErrorDialog(fragmentManager, context.getString(R.string.not_connected_to_network_title),
                context.getString(R.string.not_connected_to_network));
    }

    public static AlertDialog showNumberMappingDialog(Context context) {
        // show() is called inside the builder chain, so the dialog is already visible before it is
        // tinted and returned.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.error_mapping_number_title)
                .setMessage(R.string.error_mapping_number)
                .setPositiveButton(R.string.ok,
                        (dialogInterface, i) -> dismissDialog(dialogInterface, i))
                .setNeutralButton(R.string.learn_more,
                        (dialogInterface, i) -> openInternetHelp(context, dialogInterface, i))
                .show();

        // Tinting comes after show(), once the dialog's views have been created.
        UIUtils.tintDialog(dialog, context.getResources().getColor(R.color.theme_color));

        return dialog;
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * The dialog is dismissed first, then the help page is opened with ACTION_VIEW. If no
     * installed app can handle the link, startActivity throws ActivityNotFoundException.
     */
    static void openInternetHelp(Context context, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        context.startActivity(new Intent(Intent.ACTION_VIEW, INTERNET_URI));
    }

    public static ErrorDialogFragment showGenericError(Context context,
                                                       FragmentManager fragmentManager) {
        return createErrorDialog(fragmentManager,
                context.getString(R.string.error),
                context.getString(R.string.something_went_wrong));
    }

    public static ErrorDialogFragment showInvalidPhoneNumberError(Context context,
                                                                  FragmentManager fragmentManager) {
        return createErrorDialog(fragmentManager,
                context.getString(R.string.error),
                context.getString(R.string.invalid_phonenumber_entered));
    }

    public static ErrorDialogFragment showWrongVerificationCodeError(
            Context context, FragmentManager fragmentManager) {
        return createErrorDialog(fragmentManager,
                context.getString(R.string.error),
                context.getString(R.string.wrong_verification_code_entered));
    }

    public static ErrorDialogFragment showCreditsUpdateError(Context context,
                                                             FragmentManager fragmentManager) {
        return createErrorDialog(fragmentManager,
                context.getString(R.string.unable_to_update_credits),
                context.getString(R.string.update_credits_failed));
    }

    public static ErrorDialogFragment showWrongEmailError(Context context,
                                                          FragmentManager fragmentManager) {
        return createErrorDialog(fragmentManager,
                context.getString(R.string.wrong_email_title),
                context.getString(R.string.wrong_email_prompt));
    }

    // ************************************************************************
    // Private Methods
    // ************************************************************************

    private static ErrorDialogFragment createErrorDialog(FragmentManager fragmentManager,
                                                         String title,
                                                         String message) {
        // Title and message travel as fragment arguments, so they are kept if Android recreates
        // the fragment.
        ErrorDialogFragment errorDialog = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        errorDialog.setArguments(args);
        // The title doubles as the fragment tag, so two dialogs with the same title share one tag.
        errorDialog.show(fragmentManager, title);
        return errorDialog;
    }

    public static void showUpdateCheckError(Context context) {
        // A toast needs no FragmentManager, and this helper returns nothing to dismiss.
        Toast.makeText(context, context.getString(R.string.unable_to_check_for_updates), Toast.LENGTH_LONG).show();
    }

    public static ErrorDialogFragment showLocalNumberError(Context context, FragmentManager fragmentManager, String countryCode) {
        // A Locale with an empty language carries only the region. getDisplayCountry names that
        // region in the device's default locale, for example "IN" gives "India" under English. An
        // unknown code comes back as the code itself.
        Locale locale = new Locale("", countryCode);
        String country = locale.getDisplayCountry();
        return createErrorDialog(fragmentManager,
                context.getString(R.string.error_mapping_number_title),
                TaggerString.from(context.getString(R.string.error_local_number))
                        .with("country", country)
                        .format());

    }

    public static ErrorDialogFragment showIndiaLocalCallError(Context context, FragmentManager fragmentManager) {
        // This dialog uses the "sorry" string as its title instead of the generic error title.
        return createErrorDialog(fragmentManager,
                context.getString(R.string.sorry),
                context.getString(R.string.error_india_local_call));
    }

}
