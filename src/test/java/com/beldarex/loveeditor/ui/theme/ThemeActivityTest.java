package com.beldarex.loveeditor.ui.theme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.ServerTestBase;
import com.beldarex.loveeditor.ui.pro2.Pro2Activity;
import com.beldarex.loveeditor.utils.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

public class ThemeActivityTest extends ServerTestBase {

    /** Opens the theme grid with the user marked paid or not, and waits for the server's themes. */
    private ThemeActivity launch(boolean vip) throws Exception {
        Preference.putBoolean("is_vip", vip);
        ThemeActivity activity = Robolectric.setupActivity(ThemeActivity.class);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 0;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return activity;
    }

    private static void clickTheme(ThemeActivity activity, String title) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (title.contentEquals(((TextView) item.findViewById(R.id.tv_title)).getText())) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no theme " + title);
    }

    @Test
    public void themeOpensPurchaseWhenNotVip() throws Exception {
        ThemeActivity activity = launch(false);

        clickTheme(activity, "浪漫婚礼");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Pro2Activity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void themeOpensMediaPickerForVipAndVoiceThemeOpensAlbum() throws Exception {
        ThemeActivity activity = launch(true);

        clickTheme(activity, "浪漫婚礼");
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivity().getAction());

        clickTheme(activity, "变声效果");
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1016, album.requestCode);
        assertEquals("video/*", album.intent.getType());
    }
}
