package com.sytenex.ztnr_lib;

public final class R {

    public static final class string {
        public static final int app_name = 2131886120;
        public static final int app_version = 2131886121;
        public static final int audioUrlConsumer = 2131886124;
        public static final int defaultEndpoint = 2131886171;
        public static final int fullDateTime = 2131886261;
        public static final int lib_name = 2131886320;
        public static final int play_radio_consumer = 2131886423;
        public static final int play_radio_key = 2131886424;
        public static final int play_television_consumer = 2131886425;
        public static final int play_television_key = 2131886426;
        public static final int time = 2131886480;
        public static final int time_zone_error = 2131886481;
        public static final int time_zone_format = 2131886482;
        public static final int url_geo = 2131886492;
        public static final int videoUrlConsumer = 2131886495;
        public static final int ztnrEndpoint = 2131886506;

        private string() {
        }
    }

    private R() {
    }

    public static final class color {
        public static final int colorAccent = 2131099699;
        public static final int colorPrimary = 2131099701;
        public static final int colorPrimaryDark = 2131099702;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_ztnr = 2131230983;

        private drawable() {
        }
    }

    public static final class array {
        public static final int prefs_termination_policy_names = 2130903042;
        public static final int prefs_termination_policy_values = 2130903043;
        public static final int prefs_volume_names = 2130903044;
        public static final int prefs_volume_values = 2130903045;

        private array() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131951624;
        public static final int AppTheme = 2131951625;

        private style() {
        }
    }
}
