/*
 * Shows the page at the config's MAP_URL below an action bar fragment, and lets that page ask for
 * the device position through a JavaScript bridge. A requestLocation call from the page moves to
 * the UI thread and cancels any earlier attempt. It then checks the fine-location permission,
 * asking for it and remembering the request if it is missing. It tries GPS, then the network
 * provider, then the last known fix, with a ten-second timeout on each live attempt. The result or
 * an error is sent back by evaluating onExternalLocationSuccess or onExternalLocationError in the
 * page, and links outside the home URL open in an external app.
 */
package se.beltatix.beltatix.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import java.util.Locale;

import se.beltatix.beltatix.R;
import se.beltatix.beltatix.constants.ConfigParams;
import se.beltatix.beltatix.fragments.ActionBarFragment;
import se.marteinn.utils.config.Config;

/**
 * Main activity.
 */
public class MapActivity extends FragmentActivity implements LocationListener {

    /**
     * Each live provider attempt waits this long (10 s) before falling back to the next source.
     */
    private static final long LOCATION_TIMEOUT_MS = 10000;
    /**
     * Both permission prompts use this code, and onRequestPermissionsResult matches on it.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Not private, so the generated binder in this package can assign it during onCreate.
     */
    WebView mBrowser;

    ProgressBar mLoader;

    /**
     * Main-looper handler, so timeout runnables run on the UI thread, as the location callbacks
     * do.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private LocationManager mLocationManager;

    /**
     * The fallback step for the timed attempt in flight, or null when none is scheduled or a fix
     * has arrived.
     */
    private Runnable mLocationTimeout;
    /**
     * Set only when the page asked for a location while permission was missing, so the result of
     * the startup prompt alone sends nothing to the page.
     */
    private boolean mLocationRequestPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        // Must follow setContentView, or the binder cannot find the web view and loader.
        ButterKnife.bind(this);

        // On this API level and up, pads the content above the bottom system inset and moves the
        // action bar below the top inset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View content = findViewById(android.R.id.content);
            View actionBar = findViewById(R.id.action_bar);

            ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
                v.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom());
                return insets;
            });

            ViewCompat.setOnApplyWindowInsetsListener(actionBar, (v, insets) -> {
                v.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                return insets;
            });
        }

        // After a configuration change the fragment manager has already restored the fragment, so
        // a new one is added only when none exists, which avoids a duplicate.
        ActionBarFragment actionBarFragment = (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.action_bar);

        if (actionBarFragment == null) {
            actionBarFragment = ActionBarFragment.newInstance();

            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.action_bar, actionBarFragment, ActionBarFragment.TAG)
                .commit();
        }

        mBrowser.setWebViewClient(new BeltatixBrowser());

        WebSettings webSettings = mBrowser.getSettings();
        // The bridge and the callbacks evaluated later both need JavaScript.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Add JavaScript interface for location access
        mBrowser.addJavascriptInterface(new WebAppInterface(), "AndroidBridge");

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Asks once at startup; the answer only reaches the page when a page request is waiting on
        // it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        }

        // BeltatixBrowser reads the same MAP_URL again as the home prefix for in-app navigation.
        String mapUrl = Config.getInstance().getParam(ConfigParams.MAP_URL);
        openUrl(mapUrl);
    }

    /**
     * Unschedules the pending fallback and unregisters this listener, so a fix or timeout left
     * over from an earlier request cannot reach the page.
     */
    private void cancelPendingLocationRequest() {
        if (mLocationTimeout != null) {
            mHandler.removeCallbacks(mLocationTimeout);
            mLocationTimeout = null;
        }
        mLocationManager.removeUpdates(this);
    }

    /**
     * JavaScript interface to allow web page to request location.
     */
    private class WebAppInterface {
        /**
         * Bridge methods are called on a WebView background thread, so the work is posted to the
         * UI thread before it touches the handler or the location state.
         */
        @JavascriptInterface
        public void requestLocation() {
            runOnUiThread(MapActivity.this::handleLocationRequest);
        }
    }

    /**
     * Clears state first, so repeated page calls replace the attempt in flight instead of stacking
     * new ones on it.
     */
    private void handleLocationRequest() {
        cancelPendingLocationRequest();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            requestLocationUpdate();
        } else {
            // Remembered so the permission result can resume this request.
            mLocationRequestPending = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * The provider flags are read once here, so the GPS timeout uses network availability as it
     * was at request time. For example, with GPS on, network off and no fix after 10 s, the
     * timeout unregisters the listener and reads the cached location.
     */
    private void requestLocationUpdate() {
        boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (gpsEnabled) {
            // A null looper delivers the single fix on the calling thread's looper, which is the
            // main looper here.
            mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
            mLocationTimeout = () -> {
                mLocationManager.removeUpdates(this);
                if (networkEnabled) {
                    requestNetworkLocation();
                } else {
                    tryLastKnownLocation();
                }
            };
            mHandler.postDelayed(mLocationTimeout, LOCATION_TIMEOUT_MS);
        } else if (networkEnabled) {
            requestNetworkLocation();
        } else {
            tryLastKnownLocation();
        }
    }

    private void requestNetworkLocation() {
        mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
        mLocationTimeout = () -> {
            mLocationManager.removeUpdates(this);
            tryLastKnownLocation();
        };
        mHandler.postDelayed(mLocationTimeout, LOCATION_TIMEOUT_MS);
    }

    /**
     * Prefers the cached network fix, then the cached GPS fix; only this step sends the generic
     * failure message.
     */
    private void tryLastKnownLocation() {
        Location lastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (lastLocation == null) {
            lastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (lastLocation != null) {
            sendLocationToWebView(lastLocation.getLatitude(), lastLocation.getLongitude());
        } else {
            sendLocationErrorToWebView("Unable to determine location");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults, as when the dialog is interrupted, counts as a denial.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mLocationRequestPending) {
                    mLocationRequestPending = false;
                    requestLocationUpdate();
                }
            } else if (mLocationRequestPending) {
                mLocationRequestPending = false;
                sendLocationErrorToWebView("Location permission denied");
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Cancels the fallback, so a fix that arrives just before the timeout does not also start
        // the next provider.
        if (mLocationTimeout != null) {
            mHandler.removeCallbacks(mLocationTimeout);
            mLocationTimeout = null;
        }
        sendLocationToWebView(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Skips straight to the fallback instead of waiting out the timeout. The field is cleared
        // before run because the network fallback stores its own new timeout there.
        if (mLocationTimeout != null) {
            mHandler.removeCallbacks(mLocationTimeout);
            Runnable timeout = mLocationTimeout;
            mLocationTimeout = null;
            timeout.run();
        } else {
            // With no timed attempt tracked, the page gets the error directly.
            sendLocationErrorToWebView("Location provider disabled");
        }
    }

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    private void sendLocationToWebView(double lat, double lng) {
        // Locale.US keeps a dot as the decimal mark so the call parses; %f gives six decimals, so
        // 57.7, 11.97 becomes onExternalLocationSuccess(57.700000, 11.970000).
        String js = String.format(Locale.US, "onExternalLocationSuccess(%f, %f)", lat, lng);
        mBrowser.evaluateJavascript(js, null);
    }

    private void sendLocationErrorToWebView(String error) {
        // The message is wrapped in double quotes as a JavaScript string literal; every caller in
        // this class passes a fixed message.
        String js = String.format("onExternalLocationError(\"%s\")", error);
        mBrowser.evaluateJavascript(js, null);
    }

    @Override
    protected void onDestroy() {
        // Stops the listener and timeout so neither touches the web view after the activity is
        // gone.
        cancelPendingLocationRequest();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        FragmentManager fm = getSupportFragmentManager();
        fm.putFragment(outState, ActionBarFragment.TAG, getActionBarFragment());
    }

    /**
     * Get the primary toolbar fragment.
     */
    public ActionBarFragment getActionBarFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Looks the fragment up by the same tag that onCreate adds it under.
        return (ActionBarFragment) fm.findFragmentByTag(ActionBarFragment.TAG);
    }

    /**
     * Open URL.
     */
    public void openUrl(String url) {
        mBrowser.loadUrl(url);
    }

    private class BeltatixBrowser extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Read on every navigation, so the home check follows the current config.
            String homeUrl = Config.getInstance().getParam(ConfigParams.MAP_URL);

            if (isWithinHome(url, homeUrl)) {
                // Allow url
                view.loadUrl(url);
            } else {
                // Open url in external browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }

            // Returning true stops the WebView's own load; in-app URLs were loaded explicitly
            // above.
            return true;
        }

        /**
         * Scheme and host must match ignoring case, the ports must be equal, and the path must
         * start with the home path, where a null path counts as empty. Uri.getPort gives -1 when
         * no port is written, so an explicit default port does not equal an omitted one. With home
         * path /app, /app/x on the same origin stays in the app.
         */
        private boolean isWithinHome(String url, String homeUrl) {
            Uri uri = Uri.parse(url);
            Uri home = Uri.parse(homeUrl);
            String path = uri.getPath() == null ? "" : uri.getPath();
            String homePath = home.getPath() == null ? "" : home.getPath();
            return home.getScheme() != null && home.getScheme().equalsIgnoreCase(uri.getScheme())
                    && home.getHost() != null && home.getHost().equalsIgnoreCase(uri.getHost())
                    && home.getPort() == uri.getPort()
                    && path.startsWith(homePath);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mLoader.setVisibility(View.GONE);
            mLoader.setProgress(100);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shown and reset to zero on every page start, including in-app link loads, and hidden
            // again in onPageFinished.
            mLoader.setVisibility(View.VISIBLE);
            mLoader.setProgress(0);
            super.onPageStarted(view, url, favicon);
        }
    }
}
