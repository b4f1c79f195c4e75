package net.ralvimex.scorpioplayer2027;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2130968582;
        public static int tv_banner = 2130968596;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }
    public static final class color {
        private color() {}
        public static int sp_ink = 2130837511;
        public static int sp_accent = 2130837510;
    }
    public static final class style {
        private style() {}
        public static int Theme_ScorpioPlayer2027 = 2131361800;
    }
}
