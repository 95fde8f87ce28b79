package app.torsarix.bot;

/**
 * Resource identifiers for the app.
 */
@SuppressWarnings("unused")
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int torsarix = 0x7f040000;
        public static int ic_stat_torsarix = 0x7f040017;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0000;
        public static int asset_statements = 0x7f0a0001;
        public static int browser_required = 0x7f0a0002;
        public static int check_updates = 0x7f0a0003;
        public static int description = 0x7f0a0017;
        public static int gcm_defaultSenderId = 0x7f0a001c;
        public static int google_api_key = 0x7f0a001d;
        public static int google_app_id = 0x7f0a001e;
        public static int google_crash_reporting_api_key = 0x7f0a001f;
        public static int google_storage_bucket = 0x7f0a0020;
        public static int notifications = 0x7f0a0024;
        public static int open_panel = 0x7f0a0025;
        public static int project_id = 0x7f0a0026;
        public static int push_announcement_created = 0x7f0a0027;
        public static int push_announcement_updated = 0x7f0a0028;
        public static int push_content_created = 0x7f0a0029;
        public static int push_content_updated = 0x7f0a002a;
        public static int push_generic = 0x7f0a002b;
        public static int push_route_created = 0x7f0a002c;
        public static int push_route_updated = 0x7f0a002d;
        public static int push_ticket_created = 0x7f0a002e;
        public static int push_ticket_reply = 0x7f0a002f;

        private string() {
        }
    }

    public static final class style {
        public static int TorsarixTheme = 0x7f0b0000;

        private style() {
        }
    }
}
