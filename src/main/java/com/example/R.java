package com.example;

public final class R {

    public static final class color {
        public static int black = 2130968578;
        public static int purple_200 = 2130968603;
        public static int purple_500 = 2130968604;
        public static int purple_700 = 2130968605;
        public static int teal_200 = 2130968607;
        public static int teal_700 = 2130968608;
        public static int white = 2130968611;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_crush_logo_mark = 2131099759;
        public static int ic_crush_notification = 2131099760;
        public static int ic_launcher_background = 2131099761;
        public static int ic_launcher_foreground = 2131099762;
        public static int ic_launcher_monochrome = 2131099763;
        public static int ic_notification_crush = 2131099764;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623937;

        private string() {
        }
    }

    private R() {
    }

    public static final class style {
        public static int Theme_MyApplication = 2131689519;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;

        private xml() {
        }
    }
}
