package com.calvilio.music;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int AppTheme = 2131427328;
    }

    public static final class xml {
        private xml() {}
        public static int update_paths = 2131558400;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2130837519;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_music = 2130968603;
        public static int calvilio_music_logo = 2130968680;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230722;
        public static int ic_launcher_foreground = 2131230721;
    }
}
