/*
 * A struck-through text view that shows a price's undiscounted label price once it arrives
 * asynchronously. setPriceView maps a future PriceInfo to a future display string and hands that
 * to FutureTextView, which shows the text when the future completes.
 */
package co.prisalor.app.conman;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.utils.CurrencyUtils;
import co.prisalor.utils.ui.widget.FutureTextView;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class OriginalPriceView extends FutureTextView<String> {

    public OriginalPriceView(Context context) {
        super(context);
    }

    public OriginalPriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OriginalPriceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPriceView(ListenableFuture<PriceInfo> priceInfoFuture, final String isoCountry) {
        // OR-ing the flag adds strike-through while keeping every paint flag already set.
        setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // transform future<priceInfo> to  future<String>
        ListenableFuture<String> originalPriceFuture = Futures.transform(priceInfoFuture, new Function<PriceInfo, String>() {
            @Override
            public String apply(PriceInfo input) {
                // The conversion rate is read when the future completes, not when setPriceView is
                // called.
                float conversionRate = ServiceFactory.getKuberService().getConversionRate();
                String stringToDisplay = null;

                // A price that is not discounted, or a NaN conversion rate, leaves the result
                // null, so there is no original price to show.
                if (input.isDiscounted() && !Float.isNaN(conversionRate)) {
                    Float originalPrice = input.labelPrice;
                    // Formats the label price for the given ISO country at the current conversion
                    // rate.
                    stringToDisplay = CurrencyUtils.formatCurrencyWithSmallAmounts(originalPrice, isoCountry, conversionRate);
                }

                return stringToDisplay;
            }
        });
        setFutureText(originalPriceFuture);
    }
}
