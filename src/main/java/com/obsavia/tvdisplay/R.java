package com.obsavia.tvdisplay;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int accent = 2131099673;
        public static int accent_100 = 2131099674;
        public static int accent_200 = 2131099675;
        public static int accent_300 = 2131099676;
        public static int accent_400 = 2131099677;
        public static int accent_50 = 2131099678;
        public static int accent_500 = 2131099679;
        public static int accent_600 = 2131099680;
        public static int accent_700 = 2131099681;
        public static int black = 2131099690;
        public static int danger = 2131099705;
        public static int darker_gray = 2131099706;
        public static int error_red = 2131099756;
        public static int gray = 2131099766;
        public static int gray_light = 2131099767;
        public static int ic_launcher_background = 2131099770;
        public static int n_100 = 2131100453;
        public static int n_300 = 2131100454;
        public static int n_400 = 2131100455;
        public static int n_500 = 2131100456;
        public static int n_700 = 2131100457;
        public static int n_800 = 2131100458;
        public static int n_900 = 2131100459;
        public static int primary = 2131100464;
        public static int primary_100 = 2131100465;
        public static int primary_200 = 2131100466;
        public static int primary_300 = 2131100467;
        public static int primary_400 = 2131100468;
        public static int primary_50 = 2131100469;
        public static int primary_500 = 2131100470;
        public static int primary_600 = 2131100471;
        public static int primary_700 = 2131100472;
        public static int primary_800 = 2131100473;
        public static int primary_900 = 2131100474;
        public static int primary_dark = 2131100475;
        public static int success = 2131100490;
        public static int teal_400 = 2131100497;
        public static int teal_50 = 2131100498;
        public static int teal_500 = 2131100499;
        public static int transparent = 2131100502;
        public static int tv_bg_dark = 2131100503;
        public static int tv_overlay_dim = 2131100504;
        public static int tv_status_bar_bg = 2131100505;
        public static int warning = 2131100506;
        public static int white = 2131100507;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int banner = 2131230841;
        public static int bg_promo_label = 2131230842;
        public static int ic_launcher = 2131230948;
        public static int ic_launcher_foreground = 2131230949;
        public static int ic_logo_stripe = 2131230950;
        public static int obsavia_logo = 2131231083;
    }

    public static final class id {
        private id() {
        }

        public static int btn_activate = 2131427446;
        public static int btn_calibrate_orientation = 2131427447;
        public static int btn_clear_activation = 2131427448;
        public static int btn_clear_cache = 2131427449;
        public static int btn_refresh = 2131427450;
        public static int card_promotion = 2131427456;
        public static int et_activation_code = 2131427553;
        public static int iv_image = 2131427691;
        public static int iv_loading_logo = 2131427692;
        public static int iv_promo_image = 2131427693;
        public static int iv_settings_logo = 2131427694;
        public static int iv_wallpaper = 2131427695;
        public static int layout_loading = 2131427701;
        public static int layout_network_error = 2131427702;
        public static int layout_no_tasks = 2131427703;
        public static int layout_status = 2131427704;
        public static int panel_info = 2131427862;
        public static int player_view = 2131427880;
        public static int pv_promo_video = 2131427888;
        public static int retail_recycler = 2131427894;
        public static int retail_split_container = 2131427895;
        public static int split_container = 2131427955;
        public static int til_activation_code = 2131428008;
        public static int tv_app_version = 2131428031;
        public static int tv_brand_bottom = 2131428032;
        public static int tv_brand_left = 2131428033;
        public static int tv_brand_right = 2131428034;
        public static int tv_brand_top = 2131428035;
        public static int tv_device_code = 2131428036;
        public static int tv_device_name = 2131428037;
        public static int tv_emoji = 2131428038;
        public static int tv_image_name = 2131428039;
        public static int tv_last_heartbeat = 2131428040;
        public static int tv_log = 2131428041;
        public static int tv_network_error = 2131428042;
        public static int tv_no_tasks = 2131428043;
        public static int tv_no_tasks_legacy = 2131428044;
        public static int tv_original_price = 2131428045;
        public static int tv_product_name = 2131428046;
        public static int tv_progress = 2131428047;
        public static int tv_promo_price = 2131428048;
        public static int tv_status = 2131428049;
        public static int view_pager = 2131428060;
        public static int zone_media_image = 2131428073;
        public static int zone_media_player_view = 2131428074;
        public static int zone_player_view = 2131428075;
        public static int zone_retail_image = 2131428076;
        public static int zone_retail_price = 2131428077;
        public static int zone_retail_title = 2131428078;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_activation = 2131623964;
        public static int activity_display = 2131623965;
        public static int activity_settings = 2131623966;
        public static int item_image = 2131623997;
        public static int item_retail_promotion = 2131623998;
        public static int item_video = 2131623999;
        public static int zone_media_item = 2131624160;
        public static int zone_media_player = 2131624161;
        public static int zone_retail_item = 2131624162;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;
    }

    public static final class string {
        private string() {
        }

        public static int activate_button = 2131951643;
        public static int activate_failed = 2131951644;
        public static int activate_success = 2131951645;
        public static int activation_hint = 2131951646;
        public static int activation_title = 2131951647;
        public static int app_name = 2131951649;
        public static int device_not_activated = 2131951669;
        public static int network_error = 2131951869;
        public static int no_tasks = 2131951870;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_XiaomiTV = 2132017916;
        public static int Theme_XiaomiTV_Leanback = 2132017917;
        public static int Theme_XiaomiTV_Leanback_NoActionBar = 2132017918;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2132213760;
        public static int network_security_config = 2132213761;
    }
}
