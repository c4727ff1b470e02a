/*
 * A text view that shows a call's cost once an asynchronously fetched price arrives.
 * bindCostFuture maps the price future to a formatted string with Guava's Futures.transform and
 * passes that string future to setFutureText from the base class.
 */
package co.prisalor.app.activecall.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import co.prisalor.R;
import co.prisalor.app.conman.PriceInfo;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.CurrencyUtils;
import co.prisalor.utils.ui.widget.FutureTextView;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class TotalCallCostView extends FutureTextView<String> {
    private static final String LOG_TAG = TotalCallCostView.class.getSimpleName();

    public TotalCallCostView(Context context) {
        super(context);
    }

    public TotalCallCostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TotalCallCostView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The duration and currency are captured when the future is bound, so the shown cost reflects
     * the duration passed in, not any later call time.
     */
    public void bindCostFuture(ListenableFuture<PriceInfo> costFuture, final String currencyCode, final long activeCallDurationInSeconds) {
        Function<PriceInfo, String> itemFunction = new Function<PriceInfo, String>() {
            @Override
            public String apply(PriceInfo priceInfo) {
                return formatCost(activeCallDurationInSeconds, currencyCode, priceInfo);
            }
        };

        ListenableFuture<String> uiBindCostFuture = Futures.transform(costFuture, itemFunction);

        setFutureText(uiBindCostFuture);
    }

    private String formatCost(long activeCallDurationInSeconds, String currencyCode, PriceInfo priceInfo) {
        String costFormatted = "";
        // Prices at or below 0.0001 count as free and show the localised free string without
        // needing an exchange rate.
        if(priceInfo.effectivePrice > 0.0001) {
            float exchangeRate = ServiceFactory.getKuberService().getConversionRate();
            // A NaN rate means no conversion rate is available yet; the error is logged and the
            // view gets an empty string instead of an amount.
            if(Float.isNaN(exchangeRate)) {
                WiccaLogger.e(LOG_TAG, "Conversion rate not available yet");
            } else {
                // The cost is the duration times the effective price; for example, 120 seconds at
                // 0.002 gives 0.24, which is then passed with the currency code and the rate to
                // the formatter.
                double callCost = activeCallDurationInSeconds * priceInfo.effectivePrice;
                costFormatted = CurrencyUtils.formatCurrencyWithSmallAmounts(callCost, currencyCode, exchangeRate);
            }
        } else {
            costFormatted = getContext().getString(R.string.free);
        }
        return costFormatted;
    }
}
