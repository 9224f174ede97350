/*
 * Drives SportsChannelActivity against a local HTTP server that serves files under stubs/streams
 * and records each requested path. Before each test, setup resets the static ad and Constant
 * fields, then lists three channels whose logo and playlist URLs point at that server. Tests wait
 * on the recorded requests and on player state through idleUntil, which advances the main looper
 * while real threads load data. A shadow of FirebaseAnalytics collects logged event names. The
 * segmentsHeld future can stall segment responses so that buffering stays observable.
 */
package com.renrato.cricketlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** The channel screen as the app opens it, with the stream stand-in of stubs/streams served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SportsChannelActivityTest.ShadowFirebaseAnalytics.class)
public class SportsChannelActivityTest {

    /** Records the events the app hands to Firebase Analytics. */
    @Implements(FirebaseAnalytics.class)
    public static class ShadowFirebaseAnalytics {
        /**
         * Static because Robolectric makes a shadow per FirebaseAnalytics object; serveStreams
         * clears it before each test.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        public void logEvent(String name, Bundle params) {
            events.add(name);
        }
    }

    /**
     * Server handler threads add to this list while the test thread counts it, so access is
     * synchronized.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because handler threads read it. The default completed future lets segments
     * through, while a test that swaps in an incomplete one stalls every .ts request until it
     * completes.
     */
    private volatile CompletableFuture<Void> segmentsHeld = CompletableFuture.completedFuture(null);
    private HttpServer server;
    private ActivityController<SportsChannelActivity> controller;
    private SportsChannelActivity activity;

    @Before
    public void serveStreams() throws Exception {
        // Port 0 takes any free port; url() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            if (path.endsWith(".ts")) {
                // Blocks only this handler thread. The cached pool below keeps playlist and logo
                // requests answered meanwhile.
                segmentsHeld.join();
            }
            // Resolved against the working directory, so the tests expect to run from the project
            // root.
            File file = new File("stubs/streams" + path);
            // Paths under /broken/ answer with a playlist that does not parse.
            byte[] body = path.startsWith("/broken/") ? "broken".getBytes()
                    : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            // A length of -1 sends a 404 with no body; a body's exact length is sent otherwise.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        ShadowFirebaseAnalytics.events.clear();
        // These statics persist between tests. Nulling the ad makes showAdNow do nothing unless a
        // test loads one.
        MainActivity.mInterstitialAd = null;
        Constant.showAdOnce = "false";
        Constant.sportTVList = new ArrayList<>();
        // Gives "one Channel", "two Channel" and "three Channel" with playlists at /one/index.m3u8
        // and so on.
        for (String name : new String[]{"one", "two", "three"}) {
            channel(name + " Channel", "/" + name + "/index.m3u8");
        }
    }

    @After
    public void stop() {
        // Releases any handler still blocked on segments, so the server stop below does not wait
        // on them.
        segmentsHeld.complete(null);
        if (controller != null) {
            // Runs the activity's teardown so its player is released before the next test.
            controller.pause().stop().destroy();
        }
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void channel(String name, String video) {
        HashMap<String, String> channel = new HashMap<>();
        channel.put("name", name);
        // The logo sits beside the playlist. For example, /two/index.m3u8 gives
        // url("/two/logo.png").
        channel.put("image", url(video.replace("index.m3u8", "logo.png")));
        channel.put("video", url(video));
        Constant.sportTVList.add(channel);
    }

    private void launch(String video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SportsChannelActivity.class);
        if (video != null) {
            intent.putExtra("video", url(video));
        }
        controller = Robolectric.buildActivity(SportsChannelActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Tries at most 400 times. Each try advances the looper clock by 50 ms and sleeps 10 ms of
     * real time so that server and loader threads can progress. The final assertion fails the test
     * when the condition never held.
     */
    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private int count(String path) {
        // Counts on a copy, because iterating a synchronized list directly would race with handler
        // threads adding to it.
        return Collections.frequency(new ArrayList<>(requests), path);
    }

    private Player player() {
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.recycler_view);
    }

    private void tap(int position) {
        grid().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imageview).performClick();
    }

    @Test
    public void gridShowsEachChannelInThreeColumnsWithItsLogo() throws Exception {
        launch(null);
        assertEquals(3, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        assertEquals(3, grid().getChildCount());
        TextView name = grid().getChildAt(1).findViewById(R.id.txtview);
        assertEquals("two Channel", name.getText().toString());
        // The three logo requests must total exactly three, so each logo is fetched once.
        idleUntil(() -> count("/one/logo.png") + count("/two/logo.png") + count("/three/logo.png") == 3);
    }

    @Test
    public void launchExtraIsPlayedAtOnce() throws Exception {
        launch("/two/index.m3u8");
        idleUntil(() -> count("/two/segment.ts") > 0);
        // A single playlist request shows the launch extra is loaded once and not retried.
        assertEquals(1, count("/two/index.m3u8"));
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void progressShowsWhileBuffering() throws Exception {
        segmentsHeld = new CompletableFuture<>();
        launch("/one/index.m3u8");
        View progress = activity.findViewById(R.id.progress);
        // The first segment request is now held, so the player cannot leave buffering yet.
        idleUntil(() -> count("/one/segment.ts") == 1);
        assertEquals(Player.STATE_BUFFERING, player().getPlaybackState());
        assertEquals(View.VISIBLE, progress.getVisibility());
        segmentsHeld.complete(null);
        idleUntil(() -> player().getPlaybackState() != Player.STATE_BUFFERING);
        // The progress view ends INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void tapSwitchesChannelShowsAdAndLogsEvent() throws Exception {
        launch(null);
        MainActivity.mInterstitialAd = new InterstitialAd(activity);
        MainActivity.mInterstitialAd.loadAd();
        // Set after launch so that the tap below finds a loaded ad and ads switched on.
        Constant.showAdOnce = "true";
        tap(0);
        assertEquals(View.GONE, activity.findViewById(R.id.not_Available_service).getVisibility());
        assertEquals("Ad", ShadowToast.getTextOfLatestToast());
        // The expected event name is the channel name without its space: "one Channel" logs
        // "oneChannel".
        assertEquals(List.of("oneChannel"), ShadowFirebaseAnalytics.events);
        Player first = player();
        idleUntil(() -> count("/one/index.m3u8") == 1);

        // The ad is loaded again, but with showAdOnce "false" the second tap must show no ad, so
        // the toast count stays at 1.
        MainActivity.mInterstitialAd.loadAd();
        Constant.showAdOnce = "false";
        tap(2);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(List.of("oneChannel", "threeChannel"), ShadowFirebaseAnalytics.events);
        // Switching channels builds a new player instead of reusing the first.
        assertTrue(player() != first);
        idleUntil(() -> count("/three/index.m3u8") == 1);
    }

    @Test
    public void failingStreamIsRetriedThreeTimesAtLaunchUrlThenAtTappedUrl() throws Exception {
        Constant.sportTVList.clear();
        channel("Broken", "/broken/index.m3u8");
        launch("/broken/launch.m3u8");
        // Four requests are the first attempt plus three retries of the launch URL, since /broken/
        // playlists do not parse.
        idleUntil(() -> count("/broken/launch.m3u8") == 4);
        // Tapping switches the retries to the tapped channel's URL, which again gets one attempt
        // and three retries.
        tap(0);
        idleUntil(() -> count("/broken/index.m3u8") == 4);
        // A further second of polling must bring no more requests to either URL.
        long end = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(4, count("/broken/launch.m3u8"));
        assertEquals(4, count("/broken/index.m3u8"));
    }

    @Test
    public void fullscreenButtonTurnsToLandscapeAndBack() throws Exception {
        launch("/one/index.m3u8");
        View container = activity.findViewById(R.id.player_cntin);
        ViewGroup.LayoutParams portraitParams = container.getLayoutParams();
        activity.findViewById(R.id.exo_fullscreen_button).performClick();
        // The click only requests landscape. The test then sets the qualifiers and signals the
        // configuration change itself.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        ImageView icon = activity.findViewById(R.id.exo_fullscreen_icon);

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The same activity instance handles the change, so the views read below are those it
        // resized.
        assertSame(activity, controller.get());
        assertEquals(View.GONE, grid().getVisibility());
        // In landscape the player container is expected to take the display's full width and
        // height.
        assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), container.getLayoutParams().width);
        assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight(), container.getLayoutParams().height);
        assertEquals(R.drawable.ic_fullscreen_skrink, shadowOf(icon.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.exo_fullscreen_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(View.VISIBLE, grid().getVisibility());
        // Back in portrait the container gets back the very LayoutParams object it held before
        // full screen.
        assertSame(portraitParams, container.getLayoutParams());
        assertEquals(R.drawable.ic_fullscreen_expand, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rotationBeforeAnyChannelAndReloadInLandscapeRestorePortraitParams() throws Exception {
        // No channel is playing, so rotation must work before any player exists.
        launch(null);
        View container = activity.findViewById(R.id.player_cntin);
        ViewGroup.LayoutParams portraitParams = container.getLayoutParams();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, grid().getVisibility());
        // A retry in full screen rebuilds the player the same way.
        activity.loadexoplayer(url("/one/index.m3u8"));
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertSame(portraitParams, container.getLayoutParams());
    }

    @Test
    public void pauseAndResumeThePlayback() throws Exception {
        launch("/one/index.m3u8");
        // Pausing the activity clears playWhenReady, and resuming sets it again.
        controller.pause();
        assertFalse(player().getPlayWhenReady());
        controller.resume();
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void backStopsThePlayerAndFinishes() throws Exception {
        launch("/one/index.m3u8");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // After back the player no longer wants to play and has gone to the idle state.
        assertFalse(player().getPlayWhenReady());
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
    }
}
