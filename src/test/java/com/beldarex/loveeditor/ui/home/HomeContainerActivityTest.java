/*
 * Drives the home screen against the test server. It waits for the theme grid and the banner to
 * fill, then checks that they match what the API returns, that a banner click opens its link, and
 * that stored banners still show after a refused banner request. It also checks where theme taps
 * and the more-themes link lead, with and without the VIP flag.
 */
package com.beldarex.loveeditor.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.ServerTestBase;
import com.beldarex.loveeditor.data.ThemeInfo;
import com.beldarex.loveeditor.db.entity.BannerInfo;
import com.beldarex.loveeditor.http.ApiV2;
import com.beldarex.loveeditor.http.RetrofitHelper;
import com.beldarex.loveeditor.ui.pro2.Pro2Activity;
import com.beldarex.loveeditor.ui.theme.ThemeActivity;
import com.beldarex.loveeditor.utils.Preference;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.rd.veuisdk.SelectMediaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class HomeContainerActivityTest extends ServerTestBase {

    /**
     * Launches home and runs the main looper until both the grid and the banner hold at least one
     * item, so callers can read either one at once.
     */
    private HomeContainerActivity launchUntilLoaded() throws Exception {
        HomeContainerActivity home = Robolectric.setupActivity(HomeContainerActivity.class);
        final RecyclerView grid = home.findViewById(R.id.rv_themes);
        final ConvenientBanner banner = home.findViewById(R.id.cb_banner);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() > 0 && banner.getAdapter().getCount() > 0;
            }
        });
        return home;
    }

    @Test
    public void gridAndBannerShowTheServersThemesAndBanners() throws Exception {
        // The expected data is fetched directly from the API first, so the screen's list and
        // banner must match what these same requests return.
        List<ThemeInfo> themes = api().getThemeWithPage(RequestBody.create(MediaType.parse("application/json"),
                "{\"pageNumber\":1,\"pageSize\":9}")).blockingFirst().getData().getItems();
        List<BannerInfo> banners = api().getBanner(5).blockingFirst().getData();

        HomeContainerActivity home = launchUntilLoaded();

        RecyclerView grid = home.findViewById(R.id.rv_themes);
        // Measuring and laying out the list creates its child views; without this, getChildAt(0)
        // has no row to read.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 2000);
        assertEquals(themes.size(), grid.getAdapter().getItemCount());
        TextView firstName = (TextView) grid.getChildAt(0).findViewById(R.id.tv_theme_name);
        assertEquals(themes.get(0).getK_title(), firstName.getText().toString());
        PagerAdapter pages = ((ConvenientBanner) home.findViewById(R.id.cb_banner)).getAdapter();
        assertEquals(banners.size(), pages.getCount());
        assertEquals(banners.get(0).getK_title(), pages.getPageTitle(0));
    }

    @Test
    public void bannerClickOpensItsLink() throws Exception {
        HomeContainerActivity home = launchUntilLoaded();
        ConvenientBanner banner = home.findViewById(R.id.cb_banner);
        // The banner gets a size so its first page exists as child 0 to click.
        banner.measure(0, 0);
        banner.layout(0, 0, 480, 200);

        banner.getChildAt(0).performClick();

        // The click must start a VIEW intent whose data is the first banner's k_url.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(api().getBanner(5).blockingFirst().getData().get(0).getK_url(), intent.getDataString());
    }

    @Test
    public void storedBannersShowWhenTheServerRefuses() throws Exception {
        // A first full load comes before the banner request is refused, so the second launch can
        // only show banners it kept from that load.
        launchUntilLoaded().finish();
        server.refuse("Banner/GetList");

        HomeContainerActivity home = launchUntilLoaded();

        assertTrue(((ConvenientBanner) home.findViewById(R.id.cb_banner)).getAdapter().getCount() > 0);
    }

    @Test
    public void themeTapTakesVipGate() throws Exception {
        HomeContainerActivity home = launchUntilLoaded();
        RecyclerView grid = home.findViewById(R.id.rv_themes);
        // Exact 1080 by 2000 specs give room to lay out at least two theme cells, so child 1
        // exists.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 2000);

        // Without the VIP flag, tapping the second theme leads to Pro2Activity instead of the
        // media picker.
        grid.getChildAt(1).performClick();
        assertEquals(Pro2Activity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The test marks the user paid
        Preference.putBoolean("is_vip", true);
        grid.getChildAt(1).performClick();
        assertEquals(SelectMediaActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // 变声效果, as on the theme screen
        grid.getChildAt(0).performClick();
        // The first theme opens for a result with request code 1016.
        assertEquals(1016, shadowOf(home).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void moreThemesOpensThemeScreen() {
        // Nothing is awaited here: the link works as soon as the screen is set up.
        HomeContainerActivity home = Robolectric.setupActivity(HomeContainerActivity.class);

        home.findViewById(R.id.tv_more_themes).performClick();

        assertEquals(ThemeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Each call builds a new ApiV2 proxy on the header Retrofit client.
     */
    private static ApiV2 api() {
        return RetrofitHelper.getHeaderRetrofit().create(ApiV2.class);
    }
}
