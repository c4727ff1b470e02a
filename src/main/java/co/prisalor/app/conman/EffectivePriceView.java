/*
 * A text view that shows a per-call rate. setPrice maps the PriceInfo future to display text with
 * Futures.transform and passes that future to FutureTextView. The text is a formatted converted
 * amount, the "free" string, or empty while no conversion rate is available.
 */
package co.prisalor.app.conman;

import android.content.Context;
import android.util.AttributeSet;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.CurrencyUtils;
import co.prisalor.utils.TaggerString;
import co.prisalor.utils.ui.widget.FutureTextView;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class EffectivePriceView extends FutureTextView<String> {
    private static final String LOG_TAG = EffectivePriceView.class.getSimpleName() ;

    public EffectivePriceView(Context context) {
        super(context);
    }

    public EffectivePriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EffectivePriceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPrice(ListenableFuture<PriceInfo> priceFuture, final String combinedIso) {
        // The combined ISO string goes unchanged to the currency formatter.
        ListenableFuture<String> reviewsFuture = Futures.transform(priceFuture, (PriceInfo priceInfo) -> formatPrice(combinedIso, priceInfo));
        setFutureText(reviewsFuture);
    }

    private String formatPrice(String combinedIso, PriceInfo priceInfo) {
        String text = "";
        // Any effective price at or below 0.0001 counts as free. That includes
        // UNAVAILABLE_PRICE_INFO, whose -1 shows as "free".
        if (priceInfo.effectivePrice > 0.0001) {
            float conversionRate = ServiceFactory.getKuberService().getConversionRate();
            // With no conversion rate yet, the text stays empty; only a warning is logged.
            if (Float.isNaN(conversionRate)) {
                WiccaLogger.warn(LOG_TAG, "Conversion rate not available yet");
            } else {
                String displayAmount = CurrencyUtils.formatCurrencyWithSmallAmounts(priceInfo.effectivePrice, combinedIso, conversionRate);
                text = TaggerString.from(getContext().getString(R.string.calling_rate))
                        .with("amount", displayAmount).format();
            }
        } else {
            text = getContext().getString(R.string.free);
        }
        return text;
    }
}
