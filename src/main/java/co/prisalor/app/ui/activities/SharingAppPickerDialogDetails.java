/*
 * Immutable pair of title and body text for a sharing app picker dialog.
 */
package co.prisalor.app.ui.activities;

public class SharingAppPickerDialogDetails {
    public final String body;
    public final String title;

    public SharingAppPickerDialogDetails(String title, String body) {
        this.body = body;
        this.title = title;
    }
}
