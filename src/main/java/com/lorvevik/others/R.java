package com.lorvevik.others;

public final class R {
    private R() {
    }

    public static final class color {
        public static int launch_bg = 2131034171;

        private color() {
        }
    }

    public static final class drawable {
        public static int launch_screen = 2131165296;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme_Launcher = 2131755013;

        private style() {
        }
    }

    public static final class xml {
        public static int apk_paths = 2131886080;
        public static int file_paths = 2131886081;
        public static int network_security_config = 2131886084;

        private xml() {
        }
    }
}
