/*
 * Writes contacts into the Android contacts provider under one fixed account, as batches of
 * ContentProviderOperation, and removes them again. The public create and delete methods hand the
 * work to a background thread and return a SettableFuture, which applyOperations completes once
 * the batch is applied or has failed. Every raw contact it creates carries a number in
 * RawContacts.SYNC1, and queueDeletes later finds rows by that column. insertContacts splits a
 * long number list into groups of at most CONTACT_SPLIT_SIZE, writes one raw contact per group and
 * returns nothing to wait on.
 */
package co.prisalor.phonebook;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.phonebook.models.PhonebookContact;
import co.prisalor.utils.threading.ExecutorUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhonebookWriter {
    private static final String LOG_TAG = PhonebookWriter.class.getSimpleName();

    /**
     * Upper bound on the phone rows put in one raw contact by insertContacts, so each batch stays
     * at this many number inserts plus three more operations.
     */
    private static final int CONTACT_SPLIT_SIZE = 200;

    private final String accountName;
    private final String accountType;
    /**
     * MIME type of the custom data row that createContact adds beside the name and phone rows.
     */
    private final String mimeType;
    /**
     * Label stored on the custom-typed phone row that createContact writes.
     */
    private final String contactPhoneLabel;
    protected final ContentResolver contentResolver;

    public PhonebookWriter(ContentResolver contentResolver, String accountName, String accountType, String mimeType, String contactPhoneLabel) {
        WiccaLogger.debug(LOG_TAG, "Initializing phonebookWriter with {}, {}", accountName, accountType);
        this.contentResolver = contentResolver;
        this.accountName = accountName;
        this.accountType = accountType;
        this.mimeType = mimeType;
        this.contactPhoneLabel = contactPhoneLabel;
    }

    public ListenableFuture<Void> createContact(PhonebookContact contact, String contactNumber) {
        final SettableFuture<Void> future = SettableFuture.create();

        // The batch is applied off the caller's thread, and the returned future is the only signal
        // of when it finishes or fails.
        ExecutorUtils.runOnBackground(() -> {
            queueInsertContact(contactNumber, contact, future);
        });

        return future;
    }

    /**
     * Builds four inserts that must run in one batch: the raw contact first, then three data rows
     * that point back to it.
     */
    private void queueInsertContact(String contactNumber, PhonebookContact contact, SettableFuture future) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Index 0 of the batch; the later back references to index 0 read the raw contact ID this
        // insert produces. SYNC1 holds the number so deletes can find this row again.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build())
                    .withValue(RawContacts.ACCOUNT_TYPE, accountType)
                    .withValue(RawContacts.ACCOUNT_NAME, accountName)
                    .withValue(RawContacts.SYNC1, contactNumber)
                    .build());

        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, contact.getName())
                    .build());

        // Custom data row whose MIME type comes from the constructor, holding the number in DATA1
        // and DATA3 and a fixed string in DATA2.
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, mimeType)
                    .withValue(ContactsContract.Data.DATA1, contactNumber)
                    .withValue(ContactsContract.Data.DATA2, "Ringo")
                    .withValue(ContactsContract.Data.DATA3, contactNumber)
                    .build());

        // Phone row of type TYPE_CUSTOM, so the provider shows contactPhoneLabel as its label; it
        // is the last operation and is marked as a yield point.
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, contactNumber)
                    .withValue(Phone.TYPE, Phone.TYPE_CUSTOM)
                    .withValue(Phone.LABEL, contactPhoneLabel)
                    .withYieldAllowed(true)
                    .build());

        WiccaLogger.debug(LOG_TAG, "Attempting to create Ringo contact: {}, number: {}", contact, contactNumber);
        applyOperations(ops, future);
    }

    public ListenableFuture<Void> deleteContact(String contactNumber) {
        final List<String> contactNumbers = new ArrayList<>();
        contactNumbers.add(contactNumber);
        return deleteContacts(contactNumbers);
    }

    public ListenableFuture<Void> deleteContacts(List<String> numbersToDelete) {
        final SettableFuture<Void> future = SettableFuture.create();

        ExecutorUtils.runOnBackground(() -> {
            final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            queueDeletes(numbersToDelete, ops, future);
        });

        return future;
    }

    /**
     * Collects a delete for every raw contact of this account whose SYNC1 equals one of the given
     * numbers, then applies them all as one batch.
     */
    private void queueDeletes(List numbersToDelete, ArrayList ops, SettableFuture future) {
        // Setup URIs
        final Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType)
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
                .build();
        // Deletes go through the sync adapter URI, so the provider removes the raw contact
        // outright instead of only marking it deleted.
        final Uri creatorUri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();

        for (String numberToDelete : (List<String>) numbersToDelete) {
            // Find the contact to delete
            final Cursor accountCursor = contentResolver.query(rawContactUri, null, RawContacts.SYNC1 + " = ? ", new String[] { numberToDelete }, null);
            WiccaLogger.debug(LOG_TAG, "cursor found {} items..", accountCursor == null ? 0 : accountCursor.getCount());

            // A null cursor is treated as no match; if several raw contacts share a number, each
            // one is deleted.
            while (accountCursor != null && accountCursor.moveToNext()) {
                ops.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(creatorUri, accountCursor.getString(accountCursor.getColumnIndex(RawContacts._ID)))).withYieldAllowed(true).build());
            }
            if (accountCursor != null) {
                accountCursor.close();
            }
        }

        // If nothing matched, the future completes with null at once instead of applying an empty
        // batch.
        if (ops.size() > 0) {
            applyOperations(ops, future);
        } else {
            future.set(null);
        }
    }

    public void insertContacts(List<String> numbersToInsert,
                               String contactName, byte[] photo, String ringoNumber) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // For example, 450 numbers split into groups of 200, 200 and 50, so three raw contacts are
        // written, each with the same name, photo and SYNC1 value.
        final Set numberGroups = partition(numbersToInsert, CONTACT_SPLIT_SIZE);

        WiccaLogger.debug(LOG_TAG, "Need to insert {} contacts", numberGroups.size());

        ExecutorUtils.runOnBackground(() -> {
            insertContactGroup(numberGroups, ops, ringoNumber, contactName, photo);
        });
    }

    /**
     * Applies one batch per group. A failed group is only logged, and the groups after it are
     * still written.
     */
    final void insertContactGroup(
        Set numberGroups,
        ArrayList ops,
        String ringoNumber,
        String contactName,
        byte[] photo) {

        // Groups come from a HashSet, so the order they are written in does not follow the order
        // of the input list.
        for (List numsToInsert : (Set<List>) numberGroups) {
            // The list is reused for each group and must be cleared, because every back reference
            // points at index 0, which has to be that group's own raw contact insert.
            ops.clear();

            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build())
                .withValue(RawContacts.ACCOUNT_TYPE, accountType)
                .withValue(RawContacts.ACCOUNT_NAME, accountName)
                .withValue(RawContacts.SYNC1, ringoNumber)
                .build());

            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, contactName)
                .build());

            for (String numberToInsert : (List<String>) numsToInsert) {
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, numberToInsert)
                    .build());
            }

            // The photo row is set super primary, so it becomes the default photo for the contact.
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(Photo.IS_SUPER_PRIMARY, 1)
                .withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                .withValue(Photo.PHOTO, photo)
                .withYieldAllowed(true)
                .build());

            try {
                contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
                WiccaLogger.debug(LOG_TAG, "Contact added successfully: {}", contactName);
            } catch (RemoteException | OperationApplicationException e) {
                WiccaLogger.exception(LOG_TAG, e);
            }
        }
    }

    /**
     * Completes the future with null when the batch is applied, or with the exception when the
     * provider rejects it.
     */
    private void applyOperations(ArrayList<ContentProviderOperation> ops, SettableFuture<Void> future) {
        try {
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
            WiccaLogger.debug(LOG_TAG, "Operations succeeded");
            future.set(null);
        } catch (RemoteException | OperationApplicationException e) {
            WiccaLogger.error(LOG_TAG, "Operations failed! Exception: " + e);
            future.setException(e);
        }
    }

    /**
     * Cuts the list into sublists of partitionSize in list order, plus one shorter sublist for any
     * remainder. An empty list gives an empty set.
     */
    private <E> Set<List<E>> partition(List<E> list, int partitionSize) {
        final Set<List<E>> set = new HashSet<>();
        final int listSize = list.size();

        final int n = listSize / partitionSize;
        for (int i = 0; i < n; i++) {
            final int base = i * partitionSize;
            final List<E> subList = new ArrayList<>();
            // Each sublist is copied into a new ArrayList so the groups do not depend on the
            // source list.
            subList.addAll(list.subList(base, base + partitionSize));
            set.add(subList);
        }
        if (listSize % partitionSize != 0) {
            final List<E> subList = new ArrayList<>();
            subList.addAll(list.subList(n * partitionSize, listSize));
            set.add(subList);
        }
        return set;
    }
}
