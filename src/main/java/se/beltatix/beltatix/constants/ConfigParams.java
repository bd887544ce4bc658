package se.beltatix.beltatix.constants;

/**
 * Keys of the values in res/raw/config.
 */
public final class ConfigParams {
    /**
     * URL of the map page, also the home URL that links are kept within.
     */
    public static final String MAP_URL = "map_url";

    private ConfigParams() {}
}
