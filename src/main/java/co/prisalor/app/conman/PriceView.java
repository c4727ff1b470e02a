/*
 * Shows a call price as text once a price lookup finishes. setPriceFuture maps the PriceInfo
 * future to a String future with Guava's Futures.transform and passes it to the inherited
 * setFutureText. formatPrice runs inside that transform, so the conversion rate is read when the
 * price arrives, not when the future is handed in.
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

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class PriceView extends FutureTextView<String> {
    private static final String LOG_TAG = PriceView.class.getSimpleName();

    public PriceView(Context context) {
        super(context);
    }

    public PriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PriceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPriceFuture(ListenableFuture<PriceInfo> priceFuture, final String currencyCode) {
        // The two-argument transform runs apply on the thread that completes priceFuture. If
        // priceFuture fails, the string future fails with the same cause and apply is never
        // called.
        ListenableFuture<String> stringFuture = Futures.transform(priceFuture, new Function<PriceInfo, String>() {
            @Override public String apply(PriceInfo price) {
                return formatPrice(currencyCode, price);
            }
        });

        setFutureText(stringFuture);
    }

    /**
     * There are three outcomes. A price above 0.0001 with a known rate gives the scaled amount, a
     * space, and the calling_rate string with its "amount" placeholder filled by the currency
     * symbol. A NaN rate gives an empty string and a warning. Anything else, for example 0 or
     * 0.00005, gives the "free" string.
     */
    private String formatPrice(String currencyCode, PriceInfo priceInfo) {
        final String finalPriceString;
        // anything at or below this tolerance is treated as free
        if (priceInfo.effectivePrice > 0.0001) {
            float conversionRate = ServiceFactory.getKuberService().getConversionRate();

            // A NaN conversion rate is read as "not loaded yet", so no amount is shown rather than
            // one computed from NaN.
            if (!Float.isNaN(conversionRate)) {
                String priceString = CurrencyUtils.formatScaledAmount(priceInfo.effectivePrice, currencyCode, conversionRate, 1);
                String currencySymbol = CurrencyUtils.getCurrencySymbol(currencyCode);
                finalPriceString = priceString + " " +
                    TaggerString.from(getContext().getString(R.string.calling_rate))
                        .with("amount", currencySymbol)
                        .format();
            } else {
                finalPriceString = "";
                WiccaLogger.warn(LOG_TAG, "Conversion rate not available yet");
            }
        } else {
            finalPriceString = getContext().getString(R.string.free);
        }
        return finalPriceString;
    }
}
