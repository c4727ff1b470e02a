/*
 * Shows a contact's avatar in a circular image view. It uses a cached bitmap if there is one;
 * otherwise it fetches the image bytes asynchronously from the phonebook client and hands them to
 * BitmapUtils with the cache. When the fetch finds no image it draws a coloured monogram of the
 * name, and when it fails it falls back to a drawable resource. Every public loader except
 * setAvatar goes through loadAvatar. That method remembers the requested contact id, so repeated
 * calls for the same contact do nothing, and it cancels the fetch still running for the previous
 * contact. The fetch callback runs on the ExecutorUtils.ui executor.
 */
package co.prisalor.app.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;

import java.util.concurrent.CancellationException;

import co.prisalor.R;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.ColorGenerator;
import co.prisalor.utils.bitmap.BitmapCache;
import co.prisalor.utils.bitmap.BitmapUtils;
import co.prisalor.utils.threading.ExecutorUtils;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import de.hdodenhof.circleimageview.CircleImageView;

public class AvatarImageView extends CircleImageView {
    public static String LOG_TAG = AvatarImageView.class.getSimpleName();
    /**
     * Fetch started for the current contactId, kept so that a later load for a different contact
     * can cancel it.
     */
    private ListenableFuture<byte[]> listenableFuture;
    /**
     * Null until the first load, which makes isDifferentContact true for any id.
     */
    private Long contactId = null;

    public AvatarImageView(Context context) {
        super(context);
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void loadAvatarFromCache(long contactId, String contactName, BitmapCache<Long> cache) {
        loadAvatar(contactId, contactName, cache, R.drawable.default_avatar);
    }

    public void setAvatar(@DrawableRes int avatarRes) {
        setImageResource(avatarRes);
    }

    public void loadAvatarWithDefault(long contactId, String contactName, @DrawableRes int defaultAvatar) {
        // A new BitmapCache is created for each call, so no bitmap is shared with other callers'
        // caches.
        loadAvatar(contactId, contactName, new BitmapCache<>(), defaultAvatar);
    }

    public void loadAvatar(final long contactId, final String contactName, final BitmapCache<Long> cache, @DrawableRes final int defaultAvatar) {
        // A repeat call for the same id returns here even if its name, cache or default differs
        // from the earlier call.
        if (isDifferentContact(contactId)) {
            // Cancelling delivers a CancellationException to the old callback's onFailure, which
            // returns without touching the view, so a late result cannot overwrite the new
            // contact.
            cancelPendingLoad();
            this.contactId = contactId;
            // On a cache hit the bitmap is shown at once and no new fetch starts; listenableFuture
            // still points at the previous, already cancelled fetch.
            Bitmap avatar = cache.get(contactId);
            if (avatar != null) {
                setImageBitmap(avatar);
                return;
            }
            listenableFuture = ModuleFactory.getPhonebookClient().getAvatar(contactId);
            Futures.addCallback(listenableFuture, new FutureCallback<byte[]>() {
                @Override
                public void onSuccess(byte[] rawImage) {
                    if(rawImage != null) {
                        WiccaLogger.trace(LOG_TAG, "avatar found for "+contactId+" "+contactName);
                        BitmapUtils.loadBitmap(getContext(), rawImage, AvatarImageView.this, cache, contactId);
                    } else {
                        // No avatar: show a monogram of the name instead, if there is one
                        if (contactName != null && !contactName.isEmpty()) {
                            WiccaLogger.trace(LOG_TAG, "avatar null for "+contactId+" "+contactName);
                            int color = ColorGenerator.RINGO.colorFor(contactName);
                            // Builds a round 60x60 drawable with bold size-19 text; the builder
                            // upper-cases the initials, so "ann lee" is drawn as "AL".
                            TextDrawable monogram = TextDrawable.builder()
                                    .beginConfig()
                                    .fontSize(19)
                                    .bold()
                                    .width(60)
                                    .height(60)
                                    .toUpperCase()
                                    .endConfig()
                                    .buildRound(initials(contactName.trim()), color);
                            AvatarImageView.this.setImageDrawable(monogram);
                        } else {
                            AvatarImageView.this.setImageResource(defaultAvatar);
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // Cancellation only comes from cancelPendingLoad when another contact was
                    // requested, so the view already belongs to that newer load.
                    if (t instanceof CancellationException) {
                        return;
                    }
                    AvatarImageView.this.setImageResource(defaultAvatar);
                }
            }, ExecutorUtils.ui);
        }
    }

    /**
     * Takes the first character of the name plus the first character of the second
     * whitespace-separated word and ignores any later words: "Mary Ann Smith" gives "MA", "Cher"
     * gives "C". The caller trims first so that leading spaces neither become the first initial
     * nor produce an empty first part.
     */
    private String initials(String name) {
        String result = String.valueOf(name.charAt(0));
        String[] parts = name.split("\\s+");
        if (parts.length > 1) {
            result += parts[1].charAt(0);
        }
        return result;
    }

    private void cancelPendingLoad() {
        if (listenableFuture != null) {
            listenableFuture.cancel(true);
        }
    }

    private boolean isDifferentContact(long contactId) {
        // The null check comes first so the stored Long is only unboxed for the comparison when it
        // is present.
        return this.contactId == null || this.contactId != contactId;
    }
}
