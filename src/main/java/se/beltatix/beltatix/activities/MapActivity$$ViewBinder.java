/*
 * Fills MapActivity's web view and progress bar fields from the layout by their ids when bound,
 * and clears both fields on unbind. Binding fails if either view is missing from the layout.
 */
package se.beltatix.beltatix.activities;

import android.view.View;

import butterknife.ButterKnife;

import se.beltatix.beltatix.R;

public class MapActivity$$ViewBinder<T extends MapActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.webview, "field 'mBrowser'");
        target.mBrowser = finder.castView(view, R.id.webview, "field 'mBrowser'");
        view = finder.findRequiredView(source, R.id.loader, "field 'mLoader'");
        target.mLoader = finder.castView(view, R.id.loader, "field 'mLoader'");
    }

    /**
     * Drops the activity's references so it no longer holds the views.
     */
    @Override public void unbind(T target) {
        target.mBrowser = null;
        target.mLoader = null;
    }
}
