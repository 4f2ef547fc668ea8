package com.beldarex.loveeditor.ui.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.ServerTestBase;
import com.beldarex.loveeditor.ui.pro2.Pro2Activity;
import com.beldarex.loveeditor.ui.theme.ThemeActivity;
import com.beldarex.loveeditor.utils.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

public class HomeThemeGateTest extends ServerTestBase {

    @Test
    public void themeTapTakesVipGate() throws Exception {
        HomeContainerActivity home = Robolectric.setupActivity(HomeContainerActivity.class);
        final RecyclerView grid = (RecyclerView) home.findViewById(R.id.rv_themes);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() > 0;
            }
        });
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 2000);

        grid.getChildAt(1).performClick();
        assertEquals(Pro2Activity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The test marks the user paid
        Preference.putBoolean("is_vip", true);
        grid.getChildAt(1).performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void moreThemesOpensThemeScreen() {
        HomeContainerActivity home = Robolectric.setupActivity(HomeContainerActivity.class);

        home.findViewById(R.id.tv_more_themes).performClick();

        assertEquals(ThemeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
