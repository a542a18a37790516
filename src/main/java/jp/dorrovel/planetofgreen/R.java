package jp.dorrovel.planetofgreen;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int push_icon = 2131427329;
        public static int app_icon = 2131427328;

        private mipmap() {
        }
    }

    public static final class string {
        public static int default_web_client_id = 2131558432;
        public static int finish_cancel = 2131558436;
        public static int finish_message = 2131558437;
        public static int finish_ok = 2131558438;
        public static int app_name = 2131558401;
        public static int project_id = 2131558459;
        public static int firebase_database_url = 2131558439;
        public static int google_app_id = 2131558442;
        public static int google_api_key = 2131558441;
        public static int google_crash_reporting_api_key = 2131558443;
        public static int google_storage_bucket = 2131558444;
        public static int gcm_defaultSenderId = 2131558440;

        private string() {
        }
    }
}
