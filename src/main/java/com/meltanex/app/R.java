package com.meltanex.app;

/**
 * Все ресурсы определены как int константы.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int purple_200 = 0x7f020013;
        public static int purple_500 = 0x7f020014;
        public static int purple_700 = 0x7f020015;
        public static int teal_200 = 0x7f020016;
        public static int teal_700 = 0x7f020017;
        public static int black = 0x7f020002;
        public static int white = 0x7f02001a;
        public static int goose_accent = 0x7f020010;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f04001f;
        public static int ic_launcher_foreground = 0x7f040020;
        public static int goose_chat_icon = 0x7f040016;
        public static int goose_chat_icon_sm = 0x7f040018;
        public static int goose_chat_icon_md = 0x7f040017;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class style {
        private style() {}
        public static int Theme_MeltaNex = 0x7f0b0009;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0d0001;
        public static int backup_rules = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int google_app_id = 0x7f0a0024;
        public static int google_api_key = 0x7f0a0023;
        public static int google_crash_reporting_api_key = 0x7f0a0025;
        public static int google_storage_bucket = 0x7f0a0026;
        public static int project_id = 0x7f0a0069;
        public static int gcm_defaultSenderId = 0x7f0a0022;

        public static int app_name = 0x7f0a0001;
        public static int notification_channel_messages_name = 0x7f0a0066;
        public static int notification_channel_messages_description = 0x7f0a0065;
        public static int notification_new_message_title = 0x7f0a0068;
        public static int notification_new_message_text = 0x7f0a0067;
    }
}
