package com.welnorio.datacollectionapp;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        // React Native SDK resources
        public static int rn_edit_text_material = 2131230907;
        // LogBox resources
        public static int node_modules_reactnative_libraries_logbox_ui_logboximages_alerttriangle = 2131230885;
        public static int node_modules_reactnative_libraries_logbox_ui_logboximages_chevronleft = 2131230886;
        public static int node_modules_reactnative_libraries_logbox_ui_logboximages_chevronright = 2131230887;
        public static int node_modules_reactnative_libraries_logbox_ui_logboximages_close = 2131230888;
        public static int node_modules_reactnative_libraries_logbox_ui_logboximages_loader = 2131230889;
    }

    public static final class integer {
        private integer() {}
        // React Native SDK resources
        public static int react_native_dev_server_port = 2131361819;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}
        public static int appCenterAnalytics_whenToEnableAnalytics = 2131689501;
        public static int appCenterCrashes_whenToSendCrashes = 2131689502;
        public static int app_name = 2131689503;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131755018;
    }
}
