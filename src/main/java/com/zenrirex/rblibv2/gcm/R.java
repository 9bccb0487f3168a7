package com.zenrirex.rblibv2.gcm;

public final class R {

    public static final class string {
        public static final int _click_to_report_issue = 2131623936;
        public static final int _generating_report = 2131623937;
        public static final int abc_action_bar_home_description = 2131623943;
        public static final int abc_action_bar_up_description = 2131623944;
        public static final int abc_action_menu_overflow_description = 2131623945;
        public static final int abc_action_mode_done = 2131623946;
        public static final int abc_activity_chooser_view_see_all = 2131623947;
        public static final int abc_activitychooserview_choose_application = 2131623948;
        public static final int abc_capital_off = 2131623949;
        public static final int abc_capital_on = 2131623950;
        public static final int abc_font_family_body_1_material = 2131623951;
        public static final int abc_font_family_body_2_material = 2131623952;
        public static final int abc_font_family_button_material = 2131623953;
        public static final int abc_font_family_caption_material = 2131623954;
        public static final int abc_font_family_display_1_material = 2131623955;
        public static final int abc_font_family_display_2_material = 2131623956;
        public static final int abc_font_family_display_3_material = 2131623957;
        public static final int abc_font_family_display_4_material = 2131623958;
        public static final int abc_font_family_headline_material = 2131623959;
        public static final int abc_font_family_menu_material = 2131623960;
        public static final int abc_font_family_subhead_material = 2131623961;
        public static final int abc_font_family_title_material = 2131623962;
        public static final int abc_search_hint = 2131623963;
        public static final int abc_searchview_description_clear = 2131623964;
        public static final int abc_searchview_description_query = 2131623965;
        public static final int abc_searchview_description_search = 2131623966;
        public static final int abc_searchview_description_submit = 2131623967;
        public static final int abc_searchview_description_voice = 2131623968;
        public static final int abc_shareactionprovider_share_with = 2131623969;
        public static final int abc_shareactionprovider_share_with_application = 2131623970;
        public static final int abc_toolbar_collapse_description = 2131623971;
        public static final int appbar_scrolling_view_behavior = 2131623989;
        public static final int bottom_sheet_behavior = 2131623994;
        public static final int character_counter_pattern = 2131624000;
        public static final int common_google_play_services_enable_button = 2131624032;
        public static final int common_google_play_services_enable_text = 2131624033;
        public static final int common_google_play_services_enable_title = 2131624034;
        public static final int common_google_play_services_install_button = 2131624035;
        public static final int common_google_play_services_install_text = 2131624036;
        public static final int common_google_play_services_install_title = 2131624037;
        public static final int common_google_play_services_notification_channel_name = 2131624038;
        public static final int common_google_play_services_notification_ticker = 2131624039;
        public static final int common_google_play_services_unknown_issue = 2131624040;
        public static final int common_google_play_services_unsupported_text = 2131624041;
        public static final int common_google_play_services_update_button = 2131624042;
        public static final int common_google_play_services_update_text = 2131624043;
        public static final int common_google_play_services_update_title = 2131624044;
        public static final int common_google_play_services_updating_text = 2131624045;
        public static final int common_google_play_services_wear_update_text = 2131624046;
        public static final int common_open_on_phone = 2131624047;
        public static final int common_signin_button_text = 2131624048;
        public static final int common_signin_button_text_long = 2131624049;
        public static final int error_no_play_services;
        public static final int gcm_fallback_notification_channel_label = 2131624107;
        public static final int hide = 2131624113;
        public static final int market_not_supported_msg = 2131624149;
        public static final int market_not_supported_title = 2131624150;
        public static final int no_apps_call = 2131624187;
        public static final int no_apps_email = 2131624188;
        public static final int no_apps_map = 2131624189;
        public static final int no_apps_url = 2131624190;
        public static final int number_outside_limit = 2131624206;
        public static final int password_toggle_content_description = 2131624217;
        public static final int path_password_eye = 2131624218;
        public static final int path_password_eye_mask_strike_through = 2131624219;
        public static final int path_password_eye_mask_visible = 2131624220;
        public static final int path_password_strike_through = 2131624221;
        public static final int purchase_error = 2131624305;
        public static final int rblib_lorem = 2131624307;
        public static final int search_menu_title = 2131624312;
        public static final int send_issue_report = 2131624324;
        public static final int send_x_issue_report = 2131624325;
        public static final int status_bar_notification_info_overflow = 2131624339;
        public static final int testing_x = 2131624349;
        public static final int up = 2131624360;

        static {
            error_no_play_services = 2131624099;
        }
    }
}
