// Stand-in for Google's AdWords conversion tracking (AdWordsConversionReporter), an ad service:
// conversions are accepted and dropped.
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsConversionReporter {
    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
                                              boolean isRepeatable) {
    }
}
