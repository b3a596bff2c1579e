package com.bridara.learning;

public final class R {
    private R() {}
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7F130000;
        public static int config = 0x7F130001;
        public static int data_extraction_rules = 0x7F130002;
        public static int file_paths = 0x7F130003;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7F10001C;
        public static int custom_url_scheme = 0x7F100024;
        public static int package_name = 0x7F10005A;
        public static int title_activity_main = 0x7F10005D;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7F110005;
        public static int AppTheme_NoActionBar = 0x7F110006;
        public static int AppTheme_NoActionBarLaunch = 0x7F110007;
        public static int AppTheme_VideoPlayer = 0x7F110008;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7F0800B1;
        public static int ic_launcher_foreground = 0x7F0800B2;
        public static int splash = 0x7F0800C1;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F0E0000;
        public static int ic_launcher_foreground = 0x7F0E0001;
        public static int ic_launcher_round = 0x7F0E0002;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7F0D001C;
    }
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7F06003F;
    }
}
