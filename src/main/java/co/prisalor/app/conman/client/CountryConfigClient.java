/*
 * Fetches country configuration over HTTP with a Retrofit service and exposes the result as a
 * ListenableFuture. The constructor builds the service for the given endpoint through
 * RetrofitUtils with a 15-second timeout value. getCountryConfigs subscribes on AsyncTask's thread
 * pool and copies the Observable's value or error into a SettableFuture it returns at once.
 */
package co.prisalor.app.conman.client;

import android.os.AsyncTask;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.RetrofitUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.Map;

import retrofit.http.GET;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class CountryConfigClient {


    private static final String LOG_TAG = CountryConfigClient.class.getSimpleName();
    private static final int TIMEOUT_VALUE_IN_SECONDS = 15;
    private final CountryConfigApi countryConfigApi;

    public CountryConfigClient(String endPoint) {
        WiccaLogger.debug(LOG_TAG, "Initializing with endpoint: " + endPoint);
        countryConfigApi = RetrofitUtils.createService(CountryConfigApi.class, endPoint, TIMEOUT_VALUE_IN_SECONDS, LOG_TAG, null);
    }

    /**
     * Each call sends a new request, and subscribeOn moves that work off the calling thread.
     */
    public ListenableFuture<CountryConfigResponse> getCountryConfigs() {
        final SettableFuture<CountryConfigResponse> countryConfigResponseSettableFuture = SettableFuture.create();
        countryConfigApi.getAllCountryConfigs()
                .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .subscribe(new Subscriber<CountryConfigResponse>() {
                    // Completion needs no action, because the value arrives through onNext.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                        // The error is wrapped, so callers find the original failure as the cause
                        // of the future's exception.
                        countryConfigResponseSettableFuture.setException(new Exception(e));
                    }

                    @Override
                    public void onNext(CountryConfigResponse countryConfigResponse) {
                        // SettableFuture accepts only its first value, so any later onNext calls
                        // are ignored.
                        countryConfigResponseSettableFuture.set(countryConfigResponse);
                    }
                });


        return countryConfigResponseSettableFuture;

    }

    private interface CountryConfigApi {

        /**
         * The relative path is resolved against the endpoint given to the constructor.
         */
        @GET("getAllCountryConfigs")
        Observable<CountryConfigResponse> getAllCountryConfigs();
    }

    /**
     * Plain public fields filled from the response body by field name.
     */
    public static class CountryConfigResponse {
        public Map<String, CountryConfiguration> configs;

        public static class CountryConfiguration {
            public List<String> interNationalCallFlows;
            public List<String> nationalCallFlows;
            public List<String> clothoEndPoints;
            public List<String> proxyEndPoints;
            public boolean isMissedCallVerificationSupported;
            /**
             * This flag starts as true, while isMissedCallVerificationSupported starts as false.
             */
            public boolean isSupportChatEnabled = true;

            @Override
            public String toString() {
                return "CallFlowStatus{" +
                        "interNationalCallFlows=" + interNationalCallFlows +
                        ", nationalCallFlows=" + nationalCallFlows +
                        ", clothoEndPoints=" + clothoEndPoints +
                        ", proxyEndPoints=" + proxyEndPoints +
                        ", isMissedCallVerificationSupported=" + isMissedCallVerificationSupported +
                        ", isSupportChatEnabled=" + isSupportChatEnabled +
                        '}';
            }
        }
    }
}
