/*
 * Checks which stored token goes out with requests from the header Retrofit client: the app token
 * while the WeChat login flag is unset, and the WeChat token once it is true.
 */
package com.beldarex.loveeditor.http;

import static org.junit.Assert.assertEquals;

import com.beldarex.loveeditor.ServerTestBase;
import com.beldarex.loveeditor.utils.Preference;

import org.junit.Test;

public class HeaderInterceptorTest extends ServerTestBase {

    @Test
    public void requestsCarryTheStoredTokenOrTheWeChatOne() {
        ApiV2 api = RetrofitHelper.getHeaderRetrofit().create(ApiV2.class);
        Preference.putString("token", "app-token");
        Preference.putString("wc_token", "wc-token");
        api.getPrice(0).blockingFirst();
        assertEquals("app-token", server.lastToken("UserBuy/GetPrice"));

        // Both tokens stay stored, and only this flag changes between the two calls.
        Preference.putBoolean("wc_is_login", true);
        api.getPrice(0).blockingFirst();
        assertEquals("wc-token", server.lastToken("UserBuy/GetPrice"));
    }
}
