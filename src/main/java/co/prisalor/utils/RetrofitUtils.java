/*
 * Builds Retrofit service proxies that use Gson for bodies and RxJava for call adapters, over an
 * OkHttp client made by buildClient. Each public method builds a new client and a new Retrofit per
 * call, with nothing shared between them. The client sets connect and read timeouts, adds the
 * given headers to every request, logs full bodies under the given key, and lets Stetho inspect
 * traffic. createSignedService also adds an HMACInterceptor after the other interceptors.
 */
package co.prisalor.utils;

import co.prisalor.logging.WiccaLogger;
import co.dornevex.hmac.HMACInterceptor;

import com.facebook.stetho.okhttp.StethoInterceptor;
import com.google.gson.Gson;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;
import retrofit.RxJavaCallAdapterFactory;

public class RetrofitUtils {

    /**
     * Same as createServiceWithGson, but with a default Gson instance.
     */
    public static <S> S createService(Class<S> serviceClass, String endPoint, int timeOut,final String key, Map<String,String> headers) {

        Retrofit retrofit = buildRetrofit(endPoint, buildClient(timeOut, key, headers), new Gson());
        return retrofit.create(serviceClass);
    }

    public static <S> S createServiceWithGson(Class<S> serviceClass, String endPoint, int timeOut,final String key, Map<String,String> headers, final Gson gson) {

        Retrofit retrofit = buildRetrofit(endPoint, buildClient(timeOut, key,headers),gson);

        return retrofit.create(serviceClass);
    }

    public static <S> S createSignedService(Class<S> serviceClass, String endPoint, String authKey, String authSecret, int timeOut,final String key, Map<String,String> headers) {
        OkHttpClient client = buildClient(timeOut,key,headers);
        // Application interceptors run in the order they were added, so this one runs after the
        // header and logging interceptors.
        client.interceptors().add(new HMACInterceptor(authKey, authSecret));
        Retrofit retrofit = buildRetrofit(endPoint, client, new Gson());
        return retrofit.create(serviceClass);
    }

    /**
     * The key is used only as the log tag. The headers map is read each time a request is sent,
     * not copied, so later changes to it take effect.
     */
    private static OkHttpClient buildClient(int timeOut, final String key, final Map<String,String> headers) {
        OkHttpClient client = new OkHttpClient();
        // Stetho is a network interceptor, so it sees each request after every application
        // interceptor has run.
        client.networkInterceptors().add(new StethoInterceptor());
        // The timeout is in seconds and is used for both connect and read, so 30 means 30 s for
        // each.
        client.setConnectTimeout(timeOut, TimeUnit.SECONDS);
        client.setReadTimeout(timeOut, TimeUnit.SECONDS);

        // A null or empty map adds no interceptor at all.
        if(headers != null && !headers.isEmpty()) {
            client.interceptors().add(chain -> addHeadersAndProceed(headers, chain));
        }

        HttpLoggingInterceptor.Logger lg =  message -> logMessage(key, message);
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(lg);
        // BODY level logs the headers and bodies of both requests and responses.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        client.interceptors().add(interceptor);
        return client;
    }

    /**
     * Every key and value must be a String, or the casts throw ClassCastException.
     */
    private static Response addHeadersAndProceed(Map headers, Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        for (Map.Entry item : (Iterable<Map.Entry>) headers.entrySet()) {
            String name = (String) item.getKey();
            String value = (String) item.getValue();
            // addHeader appends rather than replaces, so a name the request already has ends up
            // with two values.
            request = request.newBuilder().addHeader(name, value).build();
        }
        return chain.proceed(request);
    }

    private static void logMessage(String tag,String message) {
        WiccaLogger.debug(tag, message);
    }

    private static Retrofit buildRetrofit(String endPoint, OkHttpClient client, Gson customGson) {


        return new Retrofit.Builder()
                .baseUrl(endPoint)
                .addConverterFactory(GsonConverterFactory.create(customGson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client)
                .build();
    }
}
