/*
 * Base for dismissible banners built from an inflated layout: subclasses supply isEligible, and
 * shouldShow combines it with a per-banner closed flag kept in a KeyValueStore under prefKey.
 * Clicking the close button hides the banner, sets that flag and asks the owner to refresh through
 * RefreshCallback, while show and hide only post visibility changes to the root view.
 */
package co.prisalor.app.ui.models;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.prisalor.kvstore.KeyValueStore;

public abstract class Banner {
    private final KeyValueStore store;
    protected final String prefKey;
    protected final Context context;
    protected final View closeButtonView;
    protected final ViewGroup bannerRootView;
    protected RefreshCallback refreshCallback;

    public Banner(@LayoutRes int bannerLayout, @IdRes int buttonId, ViewGroup parent,
           String prefKey, KeyValueStore store,
           RefreshCallback callback, Context context) {
        this.prefKey = prefKey;
        this.store = store;
        this.context = context;
        // attachToRoot is false, so the owner must add getBannerRootView() to a container itself,
        // and parent only supplies layout params.
        bannerRootView = (ViewGroup) LayoutInflater.from(context).inflate(bannerLayout, parent, false);
        refreshCallback = callback;
        // -1 means no close button; the short constructor passes it together with a null store and
        // prefKey, so banners built that way never reach the close handler that writes to the
        // store.
        if (buttonId != -1) {
            closeButtonView = bannerRootView.findViewById(buttonId);
            initCloseButton();
        } else {
            closeButtonView = null;
        }
    }

    public Banner(@LayoutRes int bannerLayout, ViewGroup parent, RefreshCallback mRefreshCallback, Context context) {
        this(bannerLayout, -1, parent, null, null, mRefreshCallback, context);
    }

    public final void initCloseButton() {
        closeButtonView.setOnClickListener(this::onCloseClicked);
    }

    private void onCloseClicked(View view) {
        hide();
        // Written after hide so shouldShow stays false for this banner on later checks until
        // something resets the key.
        store.putBoolean(prefKey, true);
        if (refreshCallback != null) {
            refreshCallback.onRefresh();
        }
    }

    public boolean shouldShow() {
        // Without a store the banner can never have been closed by the user
        boolean isClosed = store == null || !store.getBoolean(prefKey);
        return isEligible() && isClosed;
    }

    public void show() {
        postVisibility(View.VISIBLE);
    }

    public void hide() {
        postVisibility(View.GONE);
    }

    public final View getBannerRootView() {
        return bannerRootView;
    }

    private void setBannerVisibility(int visibilityConstant) {
        bannerRootView.setVisibility(visibilityConstant);
    }

    protected final void postVisibility(int visibilityConstant) {
        // Posting defers the change to the view's message queue, so show and hide return before
        // the visibility actually changes.
        bannerRootView.post(() -> setBannerVisibility(visibilityConstant));
    }

    public void clearRefreshCallback() {
        refreshCallback = null;
    }

    protected abstract boolean isEligible();

    public interface RefreshCallback {
        void onRefresh();
    }
}
