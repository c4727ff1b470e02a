/*
 * TextView whose text comes from a ListenableFuture: setting a new future cancels the previous
 * one, blanks the text, and fills in the result on the main thread when it arrives.
 */
package co.prisalor.utils.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import co.prisalor.utils.threading.ExecutorUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class FutureTextView<T> extends TextView {

    private ListenableFuture<T> future;

    public FutureTextView(Context context) {
        super(context);
    }

    public FutureTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FutureTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setFutureText(final ListenableFuture<T> future) {
        cancelPendingFuture();

        this.future = future;
        setText("");
        Futures.addCallback(future, new FutureCallback<T>() {
            @Override
            public void onSuccess(T t) {
                // The identity check drops late results from a replaced future: set A, then B, and
                // A completing afterwards leaves B's text untouched. Null or empty results also
                // leave the text blank.
                if (FutureTextView.this.future == future && t != null
                        && !TextUtils.isEmpty(t.toString())) {
                    FutureTextView.this.setText(t.toString());
                }

            }

            // Failures, including cancellation by a later setFutureText, change nothing, so the
            // text stays as last set.
            @Override
            public void onFailure(Throwable throwable) {
            }
        }, ExecutorUtils.ui);


    }

    private void cancelPendingFuture() {
        if (this.future != null) {
            this.future.cancel(true);
        }
    }


}
