package com.evsavel.prototype;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f02000d;
        private color() {}
    }

    public static final class drawable {
        public static int ic_ambulance_launcher = 0x7f040015;
        public static int ic_ambulance_notification = 0x7f040016;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int load_error_detail = 0x7f090013;
        public static int load_error_title = 0x7f090014;
        public static int retry = 0x7f090015;
        private string() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        public static int full_backup_content = 0x7f0c0001;
        private xml() {}
    }
}
