package com.beldarex.loveeditor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.beldarex.loveeditor.adapter.BaseViewHolder;
import com.beldarex.loveeditor.ui.splash.SplashActivity;
import com.bigkoo.convenientbanner.ConvenientBanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * The start: does the host's part. Starts the stand-in server, launches the splash, runs the main
 * looper until the splash hands over, follows guide to home and prints what each screen shows.
 * Run by name: mvn -q test -Dtest=AppStart
 */
public class AppStart extends ServerTestBase {

    @Test
    public void start() throws Exception {
        // The user allows the phone state when the splash asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        System.out.println("screen: SplashActivity");
        Activity screen = Robolectric.setupActivity(SplashActivity.class);
        // The screens from the splash to home are followed one by one. If a screen never finishes,
        // next fails after 10 s rather than looping forever.
        while (!(screen.getClass().getSimpleName().equals("HomeContainerActivity"))) {
            screen = next(screen);
            System.out.println("screen: " + screen.getClass().getSimpleName());
            // Only guide screens have tv_guide. Other screens are expected to hand over by
            // themselves.
            if (screen.findViewById(R.id.tv_guide) != null) {
                System.out.println("  " + ((TextView) screen.findViewById(R.id.tv_guide)).getText().toString().replace("\n", " / "));
                System.out.println("  [" + ((TextView) screen.findViewById(R.id.btn_enter)).getText() + "] pressed");
                // Pressing enter is what makes a guide screen finish, and next waits for that
                // finish.
                screen.findViewById(R.id.btn_enter).performClick();
            }
        }
        final RecyclerView grid = screen.findViewById(R.id.rv_themes);
        final PagerAdapter banners = ((ConvenientBanner) screen.findViewById(R.id.cb_banner)).getAdapter();
        // The grid and the banners load on their own, so the test waits until both have items
        // before printing.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() > 0 && banners.getCount() > 0;
            }
        });
        for (int i = 0; i < banners.getCount(); i++) {
            System.out.println("  banner " + (i + 1) + ": " + banners.getPageTitle(i));
        }
        // This unchecked cast holds only while the grid's adapter binds BaseViewHolder.
        RecyclerView.Adapter<BaseViewHolder> themes = (RecyclerView.Adapter<BaseViewHolder>) grid.getAdapter();
        for (int i = 0; i < themes.getItemCount(); i++) {
            // A fresh holder is made for each item, so every theme is printed even though the grid
            // was never laid out.
            BaseViewHolder holder = themes.createViewHolder(grid, 0);
            themes.bindViewHolder(holder, i);
            System.out.println("  theme " + (i + 1) + ": " + ((TextView) holder.getView(R.id.tv_theme_name)).getText());
        }
    }

    // Waits until the screen hands over (it finishes after starting the next one), and starts it the way the system would.
    private static Activity next(final Activity screen) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // asSubclass throws ClassCastException if the started component is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The intent is passed on so the new screen sees the extras the previous one put in.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
