package com.example.CenovusCorp;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050060;
        public static int white = 0x7f0503b2;
    }

    public static final class drawable {
        private drawable() {}
        public static int dot_active = 0x7f070087;
        public static int dot_inactive = 0x7f070088;
        public static int guide_page_1 = 0x7f070089;
        public static int ic_launcher_background = 0x7f070096;
        public static int ic_launcher_foreground = 0x7f070097;
        public static int shape_btn_experience = 0x7f0700ea;
    }

    public static final class id {
        private id() {}
        public static int btn_start_experience = 0x7f080069;
        public static int guide_image = 0x7f0800d9;
        public static int guide_image_single = 0x7f0800da;
        public static int navigation_bar_placeholder = 0x7f080141;
        public static int status_bar_placeholder = 0x7f0801bc;
        public static int webview_container = 0x7f080204;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int item_guide_page = 0x7f0b002f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_Gdyqmm = 0x7f100058;
        public static int Theme_Gdyqmm = 0x7f10026c;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
    }
}
