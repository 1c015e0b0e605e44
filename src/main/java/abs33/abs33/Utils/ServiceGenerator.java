/*
 * Builds Retrofit service proxies against a base url kept in one static field, so changeApiBaseUrl
 * must run before getLoginService. Each call to getLoginService builds a new Retrofit with its own
 * OkHttpClient and an executor that posts response callbacks to the main looper.
 */
package abs33.abs33.Utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public class ServiceGenerator {

    /**
     * Stays null until changeApiBaseUrl is called, and is shared by every caller in the process;
     * Retrofit requires the url to end in a slash so that "login" resolves under it.
     */
    private static String apiBaseUrl;

    public static void changeApiBaseUrl(String newApiBaseUrl) {
        apiBaseUrl = newApiBaseUrl;
    }

    /**
     * Retrofit on OkHttp at the base url last given; callbacks run on the main thread
     */
    public static <S> S getLoginService(Class<S> serviceClass) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(apiBaseUrl)
                .client(new OkHttpClient())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // Each callback of an enqueued call is posted to the main looper, so
                        // callers can touch views in onResponse and onFailure.
                        mainHandler.post(command);
                    }
                })
                .build();
        // The proxy is new on every call and nothing is cached here, so a later url change affects
        // only services created after it.
        return retrofit.create(serviceClass);
    }
}
