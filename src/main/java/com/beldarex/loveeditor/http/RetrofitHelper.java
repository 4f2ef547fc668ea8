package com.beldarex.loveeditor.http;

import com.beldarex.loveeditor.App;
import com.beldarex.loveeditor.R;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit instances for ApiV2 at the base URL of the string resource base_url. getRetrofit sends
 * no Token header; getHeaderRetrofit adds it through HeaderInterceptor.
 */
public class RetrofitHelper {
    private static Retrofit retrofit;
    private static Retrofit headerRetrofit;

    /**
     * Built once on first use; synchronized so two threads never build two clients.
     */
    public static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = build(new OkHttpClient.Builder()
                    .addInterceptor(new DebugInterceptor())
                    .build());
        }
        return retrofit;
    }

    public static synchronized Retrofit getHeaderRetrofit() {
        if (headerRetrofit == null) {
            // The header goes on first, so the debug log shows it.
            headerRetrofit = build(new OkHttpClient.Builder()
                    .addInterceptor(new HeaderInterceptor())
                    .addInterceptor(new DebugInterceptor())
                    .build());
        }
        return headerRetrofit;
    }

    private static Retrofit build(OkHttpClient client) {
        // The base URL is read through App.getInstance, so App must exist before the first call.
        // Gson parses replies, and calls return RxJava 2 observables.
        return new Retrofit.Builder()
                .baseUrl(App.getInstance().getString(R.string.base_url))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
