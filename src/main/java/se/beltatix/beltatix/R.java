package se.beltatix.beltatix;

public final class R {
    public static final class color {
        public static final int beltatix_blue = 2130968606;
        public static final int menu_bg = 2130968636;
        public static final int window_bg = 2130968661;
        private color() {}
    }
    public static final class dimen {
        public static final int action_bar_height = 2131034187;
        public static final int action_bar_padding = 2131034188;
        public static final int activity_horizontal_margin = 2131034189;
        public static final int activity_vertical_margin = 2131034190;
        private dimen() {}
    }
    public static final class drawable {
        public static final int logo_beltatix = 2131099731;
        private drawable() {}
    }
    public static final class id {
        public static final int action_bar = 2131165190;
        public static final int action_bar_container = 2131165192;
        public static final int action_settings = 2131165206;
        public static final int loader = 2131165254;
        public static final int logo = 2131165255;
        public static final int webview = 2131165314;
        private id() {}
    }
    public static final class layout {
        public static final int activity_map = 2131296283;
        public static final int fragment_action_bar = 2131296284;
        public static final int fragment_map = 2131296285;
        private layout() {}
    }
    public static final class menu {
        public static final int menu_map = 2131361792;
        private menu() {}
    }
    public static final class mipmap {
        public static final int ic_launcher = 2131427328;
        private mipmap() {}
    }
    public static final class raw {
        public static final int config = 2131492864;
        public static final int config_debug = 2131492865;
        public static final int features = 2131492866;
        public static final int features_debug = 2131492867;
        private raw() {}
    }
    public static final class string {
        public static final int action_settings = 2131558429;
        public static final int app_name = 2131558430;
        private string() {}
    }
    public static final class style {
        public static final int AppTheme = 2131623941;
        public static final int BeltatixNoAnim = 2131623942;
        public static final int BeltatixTheme = 2131623943;
        public static final int action_bar_container = 2131624280;
        public static final int action_bar_content = 2131624281;
        public static final int action_bar_logo = 2131624282;
        private style() {}
    }
    private R() {}
}
