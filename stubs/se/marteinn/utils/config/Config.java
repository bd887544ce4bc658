/*
 * Stand-in for Config of the maker's own utility library, which can't be had: a small working
 * replacement with only the members that the app calls.
 */
package se.marteinn.utils.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Holds the values of a JSON raw resource, read under their keys.
 */
public class Config {
    private static Config sInstance;

    private JSONObject mParams = new JSONObject();

    public static Config createInstance() {
        sInstance = new Config();
        return sInstance;
    }

    public static Config getInstance() {
        return sInstance;
    }

    public Config load(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            mParams = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Unreadable JSON resource " + resId, e);
        }
        return this;
    }

    /**
     * The value loaded under key, or null when there is none.
     */
    public String getParam(String key) {
        return mParams.optString(key, null);
    }
}
