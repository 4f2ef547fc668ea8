/*
 * Adds a Token header to every request, taken from wc_token when the wc_is_login flag is set and
 * from token otherwise.
 */
package com.beldarex.loveeditor.http;

import com.beldarex.loveeditor.utils.Preference;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        if (Preference.getBoolean("wc_is_login", false)) {
          // header() replaces any existing Token header instead of adding a second one.
          return   chain.proceed(chain.request().newBuilder()
                    .header("Token", Preference.getString("wc_token"))
                    .build());
        } else {
            return chain.proceed(chain.request().newBuilder()
                    .header("Token", Preference.getString("token"))
                    .build());
        }
    }
}
