/*
 * Tests MapActivity under Robolectric. Each test calls start to build and resume the activity,
 * then drives it through shadows: the WebViewClient for links and the loader, the AndroidBridge
 * JavaScript interface for location requests, and the shadow location manager and main looper for
 * fixes and timeouts. Results are read from the last JavaScript the activity evaluated, so page
 * gives only the newest callback and null when none was sent. The fields are set by start and must
 * be fetched again after a recreate.
 */
package se.beltatix.beltatix.activities;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Insets;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import se.beltatix.beltatix.Beltatix;
import se.beltatix.beltatix.R;
import se.marteinn.utils.config.Config;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String HOME = "https://beltatix.se/map";

    private ActivityController<MapActivity> controller;
    private MapActivity activity;
    private ShadowLocationManager locations;

    /**
     * The grant must happen before setup because the activity checks the permission while
     * starting; without it the activity asks, and that dialog stays pending until answerPermission
     * answers it.
     */
    private void start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        }
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        activity = controller.get();
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Enabling the network provider gives the fallback chain a second live source to use.
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
    }

    private WebView browser() {
        return activity.findViewById(R.id.webview);
    }

    /** Calls the bridge as the page's JavaScript does. */
    private void askLocation() throws Exception {
        // setAccessible lets reflection invoke the method even when the bridge's class is not
        // public.
        Object bridge = shadowOf(browser()).getJavascriptInterface("AndroidBridge");
        Method requestLocation = bridge.getClass().getDeclaredMethod("requestLocation");
        requestLocation.setAccessible(true);
        requestLocation.invoke(bridge);
    }

    /** A fix from the location service, delivered on the main looper. */
    private void simulate(Location location) {
        locations.simulateLocation(location);
        // simulateLocation only queues delivery; idling the main looper runs the listener before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String page() {
        // Only the latest script is kept, so an earlier callback is overwritten by a later one.
        return shadowOf(browser()).getLastEvaluatedJavascript();
    }

    private static void waitSeconds(int seconds) {
        // idleFor advances the main looper clock and runs every delayed task that falls due, which
        // is how the location timeouts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Location fix(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Gives the fix a current timestamp instead of the default of zero.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Answers the last permission dialog as the system does; no results is a cancelled dialog. */
    private void answerPermission(int... results) {
        // The permission dialog appears as an activity started for result; taking it here consumes
        // it, so each call answers one pending request.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A null result intent is how a cancelled dialog reaches the activity.
        Intent answer = results.length == 0 ? null : new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, FINE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
    }

    @Test
    public void startShowsMapPageAndAsksPermissionWhoseGrantFetchesNothing() {
        start(false);
        assertTrue(RuntimeEnvironment.getApplication() instanceof Beltatix);
        assertTrue(activity.getActionBarFragment().getView().findViewById(R.id.logo).isShown());
        assertTrue(browser().getSettings().getJavaScriptEnabled());
        assertTrue(browser().getSettings().getDomStorageEnabled());
        assertEquals(HOME, shadowOf(browser()).getLastLoadedUrl());
        assertEquals(FINE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Granting with no page request in flight starts no lookup; the 30-second wait outlasts
        // the full 20-second chain, so any lookup would have produced a callback.
        answerPermission(PERMISSION_GRANTED);
        waitSeconds(30);
        assertNull(page());
    }

    @Test
    public void linksWithinHomeLoadInWebViewOthersOpenOutside() {
        start(true);
        WebViewClient client = shadowOf(browser()).getWebViewClient();
        // Both the subpath /map/atm and a differently cased scheme and host count as inside the
        // home.
        for (String inside : new String[]{HOME + "/atm", "HTTPS://Beltatix.SE/map"}) {
            assertTrue(client.shouldOverrideUrlLoading(browser(), inside));
            assertEquals(inside, shadowOf(browser()).getLastLoadedUrl());
        }
        // A different port, a sibling path and another host all leave the app through ACTION_VIEW;
        // the client returns true in both loops because it handles every URL itself.
        for (String outside : new String[]{"https://beltatix.se:8443/map", "https://beltatix.se/about",
                "https://example.com/map"}) {
            assertTrue(client.shouldOverrideUrlLoading(browser(), outside));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(outside, intent.getDataString());
        }
    }

    @Test
    public void emptyHomePathKeepsEveryPathOfTheHost() {
        start(true);
        Resources resources = activity.getResources();
        // Replaces the Config singleton after start with one whose map_url has no path; because
        // the result follows the new value, the home is read when each link is checked, not only
        // at startup.
        Config.createInstance().load(new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                        resources.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new ByteArrayInputStream("{\"map_url\": \"https://beltatix.se\"}".getBytes());
                    }
                };
            }
        }, R.raw.config);
        shadowOf(browser()).getWebViewClient().shouldOverrideUrlLoading(browser(), "https://beltatix.se/x/y");
        assertEquals("https://beltatix.se/x/y", shadowOf(browser()).getLastLoadedUrl());
    }

    @Test
    public void loaderShowsWhilePageLoads() {
        start(true);
        ProgressBar loader = activity.findViewById(R.id.loader);
        WebViewClient client = shadowOf(browser()).getWebViewClient();
        // The loader starts at progress 0 and visible, then ends at 100 and gone.
        client.onPageStarted(browser(), HOME, null);
        assertEquals(View.VISIBLE, loader.getVisibility());
        assertEquals(0, loader.getProgress());
        client.onPageFinished(browser(), HOME);
        assertEquals(View.GONE, loader.getVisibility());
        assertEquals(100, loader.getProgress());
    }

    @Test
    public void gpsFixReachesPageAndCancelsTimeout() throws Exception {
        start(true);
        askLocation();
        simulate(fix(GPS_PROVIDER, 59.3293, 18.0686));
        // A last-known network fix set after the GPS fix must not replace it.
        locations.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 1, 2));
        // Waiting past every timeout shows the GPS fix cancelled them, since a later error would
        // overwrite the success. The fix prints with six decimals, so 59.3293 appears as
        // 59.329300.
        waitSeconds(30);
        assertEquals("onExternalLocationSuccess(59.329300, 18.068600)", page());
    }

    @Test
    public void silentGpsFallsBackToNetworkThenLastKnownNetworkBeforeGpsElseError() throws Exception {
        start(true);
        askLocation();
        // With no fix and nothing last known, both providers time out after 20 seconds in total
        // and the page gets an error.
        waitSeconds(20);
        assertEquals("onExternalLocationError(\"Unable to determine location\")", page());

        // With only a last-known GPS fix, that fix answers once both providers have timed out.
        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 3, 4));
        askLocation();
        waitSeconds(20);
        assertEquals("onExternalLocationSuccess(3.000000, 4.000000)", page());

        askLocation();
        // GPS gives up after 10 seconds and the network listener takes over, so a live network fix
        // at that point answers.
        waitSeconds(10);
        simulate(fix(NETWORK_PROVIDER, 1.5, -2.25));
        assertEquals("onExternalLocationSuccess(1.500000, -2.250000)", page());

        // A last-known network fix (5, 6) wins over the last-known GPS fix (3, 4), which is still
        // set.
        locations.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 5, 6));
        askLocation();
        waitSeconds(20);
        assertEquals("onExternalLocationSuccess(5.000000, 6.000000)", page());
    }

    @Test
    public void disabledProviderMovesOnAtOnceOrIsReported() throws Exception {
        start(true);
        // With no request in flight, a disabled provider is reported to the page as an error.
        activity.onProviderDisabled(GPS_PROVIDER);
        assertEquals("onExternalLocationError(\"Location provider disabled\")", page());

        askLocation();
        // Disabling GPS during a request moves to the network provider at once, so the fix arrives
        // without the 10-second GPS wait.
        locations.setProviderEnabled(GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        simulate(fix(NETWORK_PROVIDER, 7, 8));
        assertEquals("onExternalLocationSuccess(7.000000, 8.000000)", page());
    }

    @Test
    public void newRequestDropsEarlierOne() throws Exception {
        start(true);
        askLocation();
        waitSeconds(5);
        askLocation();
        waitSeconds(16);
        assertNull(page());
        waitSeconds(4);
        assertEquals("onExternalLocationError(\"Unable to determine location\")", page());
    }

    @Test
    public void pageRequestAsksPermissionAndRunsChainWhenGranted() throws Exception {
        start(false);
        // The start-up dialog is denied first, so the page request must ask again; granting that
        // second dialog runs the chain from GPS.
        answerPermission(PERMISSION_DENIED);
        askLocation();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        answerPermission(PERMISSION_GRANTED);
        simulate(fix(GPS_PROVIDER, 9, 10));
        assertEquals("onExternalLocationSuccess(9.000000, 10.000000)", page());
    }

    @Test
    public void deniedOrCancelledPermissionIsAnError() throws Exception {
        start(false);
        answerPermission(PERMISSION_DENIED);
        // One denied answer and one cancelled dialog, given as empty results, must both end in the
        // same error.
        for (int[] results : new int[][]{{PERMISSION_DENIED}, {}}) {
            // Clears the recorded script so the second round cannot pass on the first round's
            // message.
            browser().evaluateJavascript(null, null);
            askLocation();
            answerPermission(results);
            assertEquals("onExternalLocationError(\"Location permission denied\")", page());
        }
    }

    @Test
    public void recreatedScreenKeepsActionBarAndAnswersPage() throws Exception {
        start(true);
        // recreate destroys the activity and builds a new one, so the old activity and location
        // shadow refer to the destroyed instance and are fetched again.
        controller.recreate();
        activity = controller.get();
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        assertNotNull(activity.getActionBarFragment());
        assertNotNull(shadowOf(browser()).getWebViewClient());
        askLocation();
        simulate(fix(GPS_PROVIDER, 11, 12));
        assertEquals("onExternalLocationSuccess(11.000000, 12.000000)", page());
    }

    @Test
    public void insetsPadContentBottomAndActionBarTop() {
        start(true);
        View content = activity.findViewById(android.R.id.content);
        // The top inset of 24 must pad the action bar and the bottom inset of 48 must pad the
        // content.
        content.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build());
        assertEquals(48, content.getPaddingBottom());
        assertEquals(24, activity.findViewById(R.id.action_bar).getPaddingTop());
    }

    @Test
    public void destroyedScreenSendsNothing() throws Exception {
        start(true);
        askLocation();
        // After destroy, neither the later fix nor any timeout may call into the page.
        controller.destroy();
        simulate(fix(GPS_PROVIDER, 13, 14));
        waitSeconds(30);
        assertNull(page());
    }
}
