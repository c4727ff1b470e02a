// Stand-in for the Facebook SDK 3.x (com.facebook.widget.WebDialog): the web feed dialog. Showing it
// posts the story as if the user had pressed "Post", answering with the new post's id.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.UUID;

/**
 * No web view appears: show() answers on the main thread, reporting a closed or missing session as
 * an error to the listener.
 */
public class WebDialog {
    private final Session session;
    private final Bundle params;
    private final OnCompleteListener listener;

    private WebDialog(Session session, Bundle params, OnCompleteListener listener) {
        this.session = session;
        this.params = params;
        this.listener = listener;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (session == null || !session.isOpened()) {
                listener.onComplete(null, new FacebookException("session is not open"));
                return;
            }
            Bundle values = new Bundle(params);
            values.putString("post_id", UUID.randomUUID().toString());
            listener.onComplete(values, null);
        });
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Session session;
        private final Bundle params;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            this.session = session;
            this.params = params;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(session, params, listener);
        }
    }
}
