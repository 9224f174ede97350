/*
 * Robolectric tests of the app's entry path and helpers. They cover the splash timer with and
 * without a network, and MainActivity filling Constant from the shipped list and handing the first
 * channel on. They also check that showAdNow uses up each ad load, and that Utill builds layout
 * params of the parent's own type. Some tests write Constant and MainActivity's static ad, and
 * those fields outlive a test.
 */
package com.renrato.cricketlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Starts the splash and waits out its two seconds. */
    private ActivityController<SplashScreen> splashAfterWait() throws InterruptedException {
        // The assertion below runs before any time has passed, so the splash must not open
        // anything at once.
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).create().start().resume();
        assertNull("nothing opens before the wait", shadowOf(splash.get()).peekNextStartedActivity());
        // Sleeps past the two seconds in real time, then runs whatever the main looper has queued
        // by then.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    @Test
    public void splashOpensMainActivityWhenConnectedUnlessLeftDuringTheWait() throws Exception {
        // This splash is paused before its wait ends, so it must not open MainActivity when the
        // second splash's wait runs out.
        Robolectric.buildActivity(SplashScreen.class).create().start().resume().pause();
        SplashScreen splash = splashAfterWait().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The first start was taken above, so a second read must come back empty; that is, the
        // paused splash started nothing.
        assertNull("the splash that was left opens nothing", shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void splashWithoutNetworkToastsAndStaysUntilLeft() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network makes the splash see no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<SplashScreen> splash = splashAfterWait();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // Without a network the splash only shows the toast and stays open; pausing it is what
        // finishes it.
        assertTrue(!splash.get().isFinishing());
        splash.pause();
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void mainActivityFillsConstantAndOpensFirstChannel() {
        // setup() runs the full create-to-resume sequence, so onCreate has parsed res/raw/channels
        // and started the next screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("true", Constant.showAdOnce);
        assertEquals(3, Constant.sportTVList.size());
        assertEquals("Cricket One", Constant.sportTVList.get(0).get("name"));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SportsChannelActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://localhost:8080/one/index.m3u8", next.getStringExtra("video"));
        assertTrue(main.isFinishing());
    }

    /** MainActivity whose shipped channel list holds no channels. */
    public static class EmptyListActivity extends MainActivity {
        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            // Only openRawResource is overridden, so MainActivity parses a list with no channels
            // while other resources still resolve.
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public InputStream openRawResource(int id) {
                    return new ByteArrayInputStream("{\"showAdOnce\": \"false\", \"channels\": []}".getBytes());
                }
            };
        }
    }

    @Test
    public void mainActivityWithEmptyListOpensChannelScreenWithoutExtra() {
        MainActivity main = Robolectric.buildActivity(EmptyListActivity.class).setup().get();
        assertTrue(Constant.sportTVList.isEmpty());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SportsChannelActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(!next.hasExtra("video"));
    }

    @Test
    public void showAdNowShowsTheAdOncePerLoad() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The second call shows nothing, because show() clears the loaded flag and no new load
        // happened in between.
        MainActivity.showAdNow();
        MainActivity.showAdNow();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Ad", ShadowToast.getTextOfLatestToast());
        // A new load makes the next call show again, which brings the toast count to 2.
        MainActivity.mInterstitialAd.loadAd();
        MainActivity.showAdNow();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void utillGivesParamsOfTheParentsClass() {
        Context context = RuntimeEnvironment.getApplication();
        // For these three parents, the params must be of the same class as those the parent gave
        // the child, with the requested width of 10 and height of 20.
        ViewGroup[] parents = {new FrameLayout(context), new RelativeLayout(context), new LinearLayout(context)};
        for (ViewGroup parent : parents) {
            View child = new View(context);
            parent.addView(child);
            ViewGroup.LayoutParams params = Utill.getLayoutParamsBasedOnParent(child, 10, 20);
            assertEquals(child.getLayoutParams().getClass(), params.getClass());
            assertEquals(10, params.width);
            assertEquals(20, params.height);
        }
        View inGrid = new View(context);
        new GridLayout(context).addView(inGrid);
        // A child of a GridLayout and a view with no parent must both raise
        // IllegalArgumentException.
        for (View view : new View[]{inGrid, new View(context)}) {
            try {
                Utill.getLayoutParamsBasedOnParent(view, 10, 20);
                // This error lies outside the catch of IllegalArgumentException, so a call that
                // returns normally fails the test.
                throw new AssertionError("no exception");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
