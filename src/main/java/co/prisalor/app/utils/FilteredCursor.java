/*
 * Wraps a contacts cursor and exposes only the rows that accept passes, through a list mapping
 * each filtered position to a wrapped row. Every move ends in moveToPosition, which clamps the
 * filtered position and moves the wrapped cursor to the mapped row, so column reads come from the
 * wrapped cursor at that row.
 */
package co.prisalor.app.utils;

import android.database.Cursor;
import android.database.CursorWrapper;

import co.prisalor.contacts.store.ContactsSqlStore;
import co.prisalor.utils.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * A contacts cursor that shows only the rows whose phone number the subclass accepts, in their
 * order. The rows are chosen once, the first time the cursor is read.
 */
public abstract class FilteredCursor extends CursorWrapper {
    /**
     * Entry i is the wrapped row of the i-th accepted row; it stays null until getRows first runs.
     */
    private List<Integer> rows;
    /**
     * Filtered position, from -1 before the first row to getCount after the last.
     */
    private int position = -1;

    public FilteredCursor(Cursor cursor) {
        super(cursor);
    }

    protected abstract boolean accept(PhoneNumber phoneNumber);

    private List<Integer> getRows() {
        if (rows == null) {
            rows = new ArrayList<>();
            Cursor cursor = getWrappedCursor();
            // Walks until the wrapped moveToPosition fails past its end, which leaves the wrapped
            // cursor after its last row until the next move here.
            for (int row = 0; cursor.moveToPosition(row); row++) {
                // accept sees each row's saved number as ContactsSqlStore reads it.
                if (accept(ContactsSqlStore.readContact(cursor).getSavedNumber())) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    @Override
    public int getCount() {
        return getRows().size();
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean moveToPosition(int position) {
        int count = getCount();
        // Like any cursor, it stops one step before the first row or one after the last.
        this.position = Math.max(-1, Math.min(position, count));
        // getCount runs first, so rows is filled before it is indexed; with 3 accepted rows,
        // moveToPosition(5) stores 3 and returns false, while moveToPosition(1) moves the wrapped
        // cursor to rows.get(1).
        return this.position >= 0 && this.position < count && getWrappedCursor().moveToPosition(rows.get(this.position));
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(position + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    @Override
    public boolean isFirst() {
        return position == 0 && getCount() > 0;
    }

    @Override
    public boolean isLast() {
        return position == getCount() - 1 && getCount() > 0;
    }

    @Override
    public boolean isBeforeFirst() {
        // An empty cursor reports before-first at any position.
        return position == -1 || getCount() == 0;
    }

    @Override
    public boolean isAfterLast() {
        return position == getCount();
    }
}
