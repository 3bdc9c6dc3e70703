/*
 * Tests the rate page, credits, offers, app list and ads against a local HTTP server that stands
 * in for the feeds. Before each test the server starts on a free port and serves the stub feed
 * files from an in-memory map, which tests can change or empty to make 404s. The app's feed
 * addresses are pointed at it, and a shared counter and a one-shot slow path let tests see and
 * delay requests. Network helpers swap the active connection, and helpers chain from the main
 * screen to the credits and offers screens.
 */
package com.calvatia.ringing.flashlight.myapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.calvatia.ringing.flashlight.AppTest;
import com.calvatia.ringing.flashlight.R;
import com.calvatia.ringing.flashlight.RateFragment;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15-19: the rate page, credits, offers, the app list and the ads, on the stub feed. */
public class FeedsTest extends AppTest {

    /**
     * Started before each test and stopped after it, so no test sees another's server.
     */
    private HttpServer feed;
    /** What the feed serves: the stub feed's files, and bodies a test adds. */
    private final Map<String, byte[]> bodies = new HashMap<>();
    /** A path whose first request is answered 5 s late; the requests answered. */
    private volatile String slow;
    /**
     * Counts finished responses, including 404s.
     */
    private final AtomicInteger served = new AtomicInteger();

    @Before
    public void serveTheStubFeed() throws Exception {
        // The stub files are read relative to the working directory.
        bodies.put("/apps.json", Files.readAllBytes(Paths.get("stubs/feed/apps.json")));
        bodies.put("/offers.json", Files.readAllBytes(Paths.get("stubs/feed/offers.json")));
        // Port 0 lets the system choose a free port; backlog 0 takes the system default.
        feed = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        feed.createContext("/", exchange -> {
            // Bodies are looked up by path alone, so a query string does not change the answer.
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            if (exchange.getRequestURI().getPath().equals(slow)) {
                // Cleared before sleeping, so only the first request to the path is late and a
                // second one, even during the wait, is answered at once.
                slow = null;
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // A missing body gives 404 with length -1, meaning no body; otherwise 200 with the
            // exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
            // Counted after the exchange is closed, so the count only includes requests fully
            // answered.
            served.incrementAndGet();
        });
        feed.start();
        String base = "http://localhost:" + feed.getAddress().getPort();
        // Both static feed addresses are reset for every test to this server's port.
        Glob.app_data_service = base + "/apps.json";
        Glob.link = base + "/offers.json";
    }

    @After
    public void stopTheFeed() {
        // Stopped with no delay, so the port is freed before the next test.
        feed.stop(0);
    }

    private void network(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first call keeps the real network info, so network(true) can restore it after an
        // offline spell.
        if (network == null) network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
    }

    private NetworkInfo network;

    private static String name(GridView grid, int position, int nameId) {
        // A null convert view makes the adapter inflate a fresh item, so positions off the screen
        // can be read too.
        View item = grid.getAdapter().getView(position, null, grid);
        return ((TextView) item.findViewById(nameId)).getText().toString();
    }

    /** All the grid's rows are on the screen at once, each whole. */
    private static void assertAllShown(GridView grid, int rows) {
        idle(0);
        assertEquals(rows, grid.getChildCount());
        Rect shown = new Rect();
        for (int i = 0; i < rows; i++) {
            View row = grid.getChildAt(i);
            // A row counts as wholly shown when its visible rect exists and is as tall as the row.
            assertTrue(row.getGlobalVisibleRect(shown) && shown.height() == row.getHeight());
        }
    }

    /** The rate page, shown by Back on the main screen, once its grid is filled (or not). */
    private GridView ratePage(boolean filled) throws InterruptedException {
        Activity main = launch().get();
        // Back on the main screen opens the rate page instead of leaving.
        main.onBackPressed();
        idle(0);
        GridView grid = (GridView) main.findViewById(R.id.grid);
        // With filled false, this waits for the adapter to be null.
        assertTrue(awaitUntil(() -> filled == (grid.getAdapter() != null)));
        return grid;
    }

    @Test
    public void ratePageShowsTheFeedsAppsAndOpensTheirLinks() throws Exception {
        GridView grid = ratePage(true);
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals("Sample App 1", name(grid, 0, R.id.appname));
        // Position 1 is the feed's second app, so its store link names sample2.
        grid.performItemClick(null, 1, 1);
        assertEquals("market://details?id=com.example.sample2", shadowOf(app).getNextStartedActivity().getDataString());
        grid.getRootView().findViewById(R.id.ratenow).performClick();
        // "Rate now" opens the store page of this app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineTheRatePageShowsTheStoredCopyOrNothing() throws Exception {
        network(false);
        // With no connection and no stored copy, the grid gets no adapter.
        GridView empty = ratePage(false);   // no copy yet: an empty page

        network(true);   // back online: the page fetches the list and stores a copy
        // The connectivity broadcast makes the page fetch the list and store a copy.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(4000);
        assertTrue(awaitUntil(() -> empty.getAdapter() != null));
        // The static list is cleared so the next page cannot reuse it in memory and must read the
        // stored copy.
        RateFragment.dataAppLists.clear();
        network(false);
        GridView stored = ratePage(true);
        assertEquals(6, stored.getAdapter().getCount());
        assertEquals("Sample App 6", name(stored, 5, R.id.appname));
    }

    @Test
    public void anEntryMissingAKeyEndsTheParseKeepingTheEntriesBefore() throws Exception {
        String full = "{\"app_name\":\"A\",\"app_icon\":\"i\",\"app_link\":\"l\",\"account_link\":\"a\"}";
        // The second entry lacks three keys, so parsing stops there and the third, complete entry
        // is never read.
        bodies.put("/apps.json", ("{\"data\":[" + full + ",{\"app_name\":\"B\"}," + full + "]}").getBytes());
        Activity main = launch().get();
        main.onBackPressed();
        assertTrue(awaitUntil(() -> RateFragment.dataAppLists.size() > 0));
        assertEquals(1, RateFragment.dataAppLists.size());
        // One parsed entry still leaves the grid without an adapter.
        assertNull(((GridView) main.findViewById(R.id.grid)).getAdapter());
    }

    @Test
    public void parserGivesNullForABadAddressAnErrorOrABadBody() {
        bodies.put("/bad.json", "no json here".getBytes());
        // The base address is taken from the offers link set in the setup.
        String base = Glob.link.replace("/offers.json", "");
        JSONParser parser = new JSONParser();
        // An address that is not a URL, a 404 and a body that is not JSON each give null; only the
        // real offers feed parses.
        assertNull(parser.getJSONFromUrl("not an address"));
        assertNull(parser.getJSONFromUrl(base + "/missing.json"));
        assertNull(parser.getJSONFromUrl(base + "/bad.json"));
        assertNotNull(parser.getJSONFromUrl(base + "/offers.json"));
    }

    /** The credits screen, opened by the main screen's "more" image. */
    private AdRemove credits() {
        Activity main = launch().get();
        click(main.getWindow().getDecorView(), R.id.img_more);
        AdRemove credits = startNext(AdRemove.class);
        idle(0);   // its ads load
        return credits;
    }

    /** The offers, opened by the credits screen's "more" after its interstitial. */
    private MoreActivity offers(AdRemove credits) throws InterruptedException {
        // Drains activities started earlier, so the wait below only sees what the "more" tap
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what was started before
        }
        click(credits.getWindow().getDecorView(), R.id.img_more);
        // The offers screen starts only after the interstitial, so the test waits for it.
        assertTrue(awaitUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        MoreActivity offers = startNext(MoreActivity.class);
        assertTrue(awaitUntil(() -> ((GridView) offers.findViewById(R.id.list_more)).getAdapter() != null));
        return offers;
    }

    private static String balance(Activity credits) {
        return ((TextView) credits.findViewById(R.id.credit_value)).getText().toString();
    }

    @Test
    public void creditsPayOnceForRatingAndOnceForTheVideo() throws Exception {
        AdRemove credits = credits();
        View root = credits.getWindow().getDecorView();
        SFun vars = new SFun(app);
        // The balance label starts empty, not "0".
        assertEquals("", balance(credits));

        // The first rating tap opens this app's store page; the second credits 15, and only once.
        click(root, R.id.img_rate);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        click(root, R.id.img_rate);
        assertEquals("15", vars.getVar("main"));

        // The video pays 15 on its first watch only, so two taps give 30.
        click(root, R.id.img_ad);   // the video has loaded: watched, rewarded
        click(root, R.id.img_ad);
        assertEquals("30", vars.getVar("main"));
        idle(5000);
        // The screen's label shows the stored balance after 5 s.
        assertEquals("30", balance(credits));

        click(root, R.id.img_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

        MoreActivity offers = offers(credits);   // an interstitial first, then the offers
        // The offers grid shows three rows, all whole.
        assertAllShown((GridView) offers.findViewById(R.id.list_more), 3);
    }

    @Test
    public void offersListTheOthersMinusInstalledAndThePollPaysAnInstalledOfferOnce() throws Exception {
        // Installed before the offers load, so offer 3 is left out of the list.
        install("com.example.offer3");
        AdRemove credits = credits();
        MoreActivity offers = offers(credits);
        GridView grid = (GridView) offers.findViewById(R.id.list_more);
        // the others are offers 2 to 5; offer 3 is installed (the feed's last package counts as taken)
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Offer App 2", name(grid, 0, R.id.text_app_name));
        assertEquals("Offer App 4", name(grid, 1, R.id.text_app_name));

        // The install button offers the first offer and records its package as the first entry to
        // watch.
        click(offers.getWindow().getDecorView(), R.id.install);
        assertEquals("market://details?id=com.example.offer1", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("com.example.offer1", MoreActivity.pkg_data.get(0));
        assertAllShown(grid, 2);
        // Tapping the first row's install icon records offer 2 as the second entry.
        grid.getChildAt(0).findViewById(R.id.img_install).performClick();
        assertEquals("com.example.offer2", MoreActivity.pkg_data.get(1));

        idle(5000);
        // After a 5 s poll neither watched package is installed, so nothing is paid.
        assertEquals("", balance(credits));   // not installed yet
        install("com.example.offer1");
        install("com.example.offer2");
        idle(5000);
        // Two installs in one poll pay 15 each, 30 in all.
        assertEquals("30", balance(credits));   // both paid in one poll
        idle(5000);
        // A later poll pays nothing more, so each install is paid once.
        assertEquals("30", balance(credits));
    }

    @Test
    public void withoutTheOfferFeedTheDialogClosesAndInstallWaitsOnlineOrAsksForTheConnectionAndClosedCreditsStopPolling() throws Exception {
        // Without the offers body the server answers 404, so the screen gets no offers.
        bodies.remove("/offers.json");
        MoreActivity offers = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // The loading dialog still closes when the fetch fails.
        assertTrue(awaitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        click(offers.getWindow().getDecorView(), R.id.install);
        // Online with no offers, install starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        network(false);   // offline a tap asks for the connection instead
        click(offers.getWindow().getDecorView(), R.id.install);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Start Internet Connection", ShadowToast.getTextOfLatestToast());

        Robolectric.buildActivity(AdRemove.class).setup().pause().stop().destroy();
        idle(1000);   // what the closing itself posted
        // With the credits screen destroyed and 1 s passed, no main-looper task remains, so the
        // balance poll stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with the shadow package manager, so installed-package checks see
        // it.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void appListShowsTheFeedAfterItsFirstAppOnlineAndTheStoredCopyOffline() throws Exception {
        JSONObject three = new JSONObject(new String(bodies.get("/apps.json")));
        JSONArray apps = three.getJSONArray("data");
        while (apps.length() > 3) apps.remove(3);
        bodies.put("/apps.json", three.toString().getBytes());
        // With 100 credits stored, the main screen's "more" image opens the app list instead of
        // the credits screen.
        new SFun(app).setVar("main", "100");
        Activity main = launch().get();
        click(main.getWindow().getDecorView(), R.id.img_more);
        ServiceActivity list = startNext(ServiceActivity.class);
        GridView grid = (GridView) list.findViewById(R.id.imgGrid);
        assertTrue(awaitUntil(() -> grid.getAdapter() != null));
        // Three apps, first left out, give two rows, both wholly on the screen.
        assertAllShown(grid, 2);
        assertEquals("Sample App 2", name(grid, 0, R.id.appname));
        click(list.getWindow().getDecorView(), R.id.install);
        // The install button opens the store page of the feed's first app, the one left out of the
        // grid.
        assertEquals("market://details?id=com.example.sample1", shadowOf(app).getNextStartedActivity().getDataString());

        ServiceActivity.dataAppLists.clear();
        network(false);
        // Offline, a new list reads the stored copy and shows the same two apps.
        list = Robolectric.buildActivity(ServiceActivity.class).setup().get();
        assertEquals(2, ((GridView) list.findViewById(R.id.imgGrid)).getAdapter().getCount());

        while (apps.length() > 1) apps.remove(1);   // a feed of its first app alone: an empty grid
        bodies.put("/apps.json", three.toString().getBytes());
        network(true);
        // Back online, a fresh list fetches the one-app feed and gets an empty adapter.
        GridView empty = (GridView) Robolectric.buildActivity(ServiceActivity.class).setup().get().findViewById(R.id.imgGrid);
        assertTrue(awaitUntil(() -> empty.getAdapter() != null));
        assertEquals(0, empty.getAdapter().getCount());
    }

    @Test
    public void aSlowAppListFetchAndTheConnectionsRetryListTheAppsOnce() throws Exception {
        slow = "/apps.json";
        ActivityController<ServiceActivity> list = Robolectric.buildActivity(ServiceActivity.class).setup();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast starts a second fetch while the first waits 5 s, so the server answers
        // both.
        idle(4000);   // the retry starts while the first fetch waits
        assertTrue(awaitUntil(() -> served.get() == 2));
        // Gives the app 300 ms to finish handling both answers.
        awaitTask(300);
        // Five apps shown and one held in dataAppListsinstall: the two fetches are not added
        // twice.
        assertEquals(5, ((GridView) list.get().findViewById(R.id.imgGrid)).getAdapter().getCount());
        assertEquals(1, ServiceActivity.dataAppListsinstall.size());

        // a Wi-Fi-only tablet switches its Wi-Fi off
        ShadowConnectivityManager manager = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With no mobile network and Wi-Fi disconnected, the device is offline.
        manager.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        manager.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        list.pause().stop().destroy();
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
            // After the list screen is destroyed, its network receiver is no longer registered.
            assertFalse(receiver instanceof ServiceActivity.NetworkChangeReceiver);
        }
    }

    @Test
    public void adsShowBannersAndAnInterstitialAfterTheProgressDialog() throws Exception {
        Activity main = launch().get();
        ViewGroup banner = (ViewGroup) main.findViewById(R.id.adView);
        // The banner container's first child is an ad view.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        idle(0);   // the interstitial loads

        View switcher = main.findViewById(R.id.switcher);
        // A touch-up on the switcher shows the progress dialog.
        switcher.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The battery layout stays hidden while the dialog shows.
        assertFalse(main.findViewById(R.id.bat_lvl_lay).getVisibility() == View.VISIBLE);
        assertTrue(awaitUntil(() -> !progress.isShowing()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bat_lvl_lay).getVisibility());   // the screen goes on after it closed
    }
}
