package net.lormeza.studieren;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2131099702;
        public static int sr_black = 2131099731;
        public static int sr_dark_gray = 2131099732;
        public static int sr_light_gray = 2131099733;
        public static int sr_mid_gray = 2131099734;
        public static int sr_near_black = 2131099735;
        public static int sr_purple = 2131099736;
        public static int sr_purple_dark = 2131099737;
        public static int sr_purple_light = 2131099738;
        public static int sr_white = 2131099739;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 2131230822;
        public static int studieren_logo = 2131230836;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_StudieRen = 2131689743;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131820544;
    }
}
