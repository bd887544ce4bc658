/*
 * Stand-in for Features of the maker's own utility library, which can't be had: a small working
 * replacement with only the members that the app calls.
 */
package se.marteinn.utils.features;

import android.content.Context;

import se.marteinn.utils.config.Config;

/**
 * Holds the feature flags of a JSON raw resource.
 */
public class Features {
    private static Features sInstance;

    private final Config mFlags = new Config();

    public static Features createInstance() {
        sInstance = new Features();
        return sInstance;
    }

    public Features load(Context context, int resId) {
        mFlags.load(context, resId);
        return this;
    }
}
