package com.prilalin.webviewrn;

/**
 * 作用：R.java 资源 ID 类，color，string，style，xml，资源文件夹下的资源
 */
public final class R {
    private R() {
    }

    public static final class string {
        private string() {}
        public static int title_activity_main=0x7f1204df;
        public static int title_activity_app_update=0x7f1204de;
    }

    public static final class style {
        private style() {}
        public static int Theme_Transparent=0x7f1302cb;
        public static int Theme_Android=0x7f130257;
    }

    public static final class xml {
        private xml() {}
        public static int provider_install_paths=0x7f150006;
    }
    public static final class color {
        private color() {}
        public static int button_blue=0x7f06002c;
    }
}
