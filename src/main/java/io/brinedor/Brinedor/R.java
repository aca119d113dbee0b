package io.brinedor.Brinedor;

public final class R {

    private R() {
    }

    public static final class xml {

        private xml() {
        }

        public static int config = 2131886080;
        public static int file_paths = 2131886081;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_stat_brinedor = 2131230842;
        public static int splash = 2131230857;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_round = 2131558403;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 2131492892;
    }

    public static final class string {

        private string() {
        }

        public static int title_activity_main = 2131689559;
        public static int custom_url_scheme = 2131689530;
        public static int app_name = 2131689502;
        public static int package_name = 2131689555;
        public static int voice_call_channel = 2131689561;
        public static int voice_call_talk = 2131689565;
        public static int voice_call_send = 2131689564;
        public static int voice_call_mute = 2131689563;
        public static int voice_call_unmute = 2131689566;
        public static int voice_call_hang_up = 2131689562;
        public static int gcm_defaultSenderId = 2131689543;
        public static int google_storage_bucket = 2131689550;
        public static int project_id = 2131689556;
        public static int google_app_id = 2131689548;
        public static int google_api_key = 2131689547;
        public static int google_crash_reporting_api_key = 2131689549;
    }

    public static final class style {

        private style() {
        }

        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
        public static int AppTheme = 2131755013;
    }

    public static final class color {

        private color() {
        }

        public static int ic_launcher_background = 2131099721;
        public static int app_surface = 2131099677;
    }
}
