package com.jalralio.mobile;

public final class R {

    private R() {}

    public static final class array {
        private array() {}

        public static int bundled_libs = 0x7f030000;
        public static int load_local_libs = 0x7f030001;
        public static int qt_libs = 0x7f030002;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_icon_background = 0x7f08006c;
        public static int splash = 0x7f080079;
        public static int splash_layout = 0x7f08007a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_icon = 0x7f0d0000;
        public static int ic_icon_foreground = 0x7f0d0001;
        public static int ic_icon_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int bundle_local_qt_libs = 0x7f0e001c;
        public static int fatal_error_msg = 0x7f0e0033;
        public static int static_init_classes = 0x7f0e0035;
        public static int system_libs_prefix = 0x7f0e0037;
        public static int use_local_qt_libs = 0x7f0e0038;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0f0005;
    }

    public static final class xml {
        private xml() {}

        public static int provider_paths = 0x7f110001;
        public static int qtprovider_paths = 0x7f110002;
    }
}
