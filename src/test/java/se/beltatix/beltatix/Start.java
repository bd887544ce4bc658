/*
 * Boots MapActivity through Robolectric's full create, start and resume cycle, then prints which
 * application class ran, whether the logo, loader and WebView are visible, and which URL the
 * WebView last loaded. It asserts nothing, so its output is read by hand.
 */
package se.beltatix.beltatix;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.beltatix.beltatix.activities.MapActivity;

/**
 * Starts the app as the launcher does and prints the started map screen:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MapActivity activity = Robolectric.setupActivity(MapActivity.class);
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Action bar: " + activity.getActionBarFragment() + ", logo "
                + shown(activity.findViewById(R.id.logo)));
        System.out.println("Loader: " + shown(activity.findViewById(R.id.loader)));
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("WebView: " + shown(webView) + ", URL "
                + shadowOf(webView).getLastLoadedUrl());
    }

    private static String shown(View view) {
        // A missing view prints as not shown instead of throwing; isShown also needs every
        // ancestor to be visible, so a view inside a hidden parent counts as not shown.
        return view != null && view.isShown() ? "shown" : "not shown";
    }
}
