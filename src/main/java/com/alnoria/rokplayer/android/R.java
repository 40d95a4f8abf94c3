package com.alnoria.rokplayer.android;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int buffering=0x7f020000;
        public static final int ic_channel_folder=0x7f020001;
        public static final int ic_default_channel=0x7f020002;
        public static final int ic_dialog_success=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int ic_menu_refresh=0x7f020005;
        public static final int list_background=0x7f020006;
        public static final int splash=0x7f020007;
    }
    public static final class layout {
        public static final int channel_list_activity=0x7f030000;
        public static final int channel_list_activity_title=0x7f030001;
        public static final int list_item_with_icon=0x7f030002;
        public static final int splash_activity=0x7f030003;
        public static final int subscribe_activity=0x7f030004;
        public static final int subscribe_list_footer=0x7f030005;
        public static final int subscribe_list_header=0x7f030006;
        public static final int terms_and_conditions_activity=0x7f030007;
        public static final int video_player_activity=0x7f030008;
        public static final int vlc_video_player_activity=0x7f030009;
    }
    public static final class menu {
        public static final int main_menu=0x7f080000;
        public static final int terms_and_conditions=0x7f080001;
        public static final int video_player=0x7f080002;
    }
    public static final class string {
        public static final int about=0x7f05003f;
        public static final int accept=0x7f050018;
        public static final int add_test_channels=0x7f05000f;
        public static final int allow_wifi=0x7f050009;
        public static final int app_name=0x7f050014;
        public static final int back=0x7f050051;
        public static final int buffering_progress=0x7f050048;
        public static final int buffering_progress_no_percentage=0x7f050049;
        public static final int cancel_subscription=0x7f050042;
        public static final int channel_update_apn=0x7f050006;
        public static final int channel_update_url=0x7f050001;
        public static final int closing=0x7f05004f;
        public static final int connection_reset_timeout=0x7f050008;
        public static final int decline=0x7f050019;
        public static final int delay_inactivity=0x7f050011;
        public static final int delay_inactivity_response=0x7f050012;
        public static final int dialog_about_message=0x7f05001b;
        public static final int dialog_about_title=0x7f05001a;
        public static final int dialog_channel_load_progress_message=0x7f050024;
        public static final int dialog_channel_load_progress_title=0x7f050023;
        public static final int dialog_channel_update_failed_invalid_user_details_message=0x7f050028;
        public static final int dialog_channel_update_failed_message=0x7f050029;
        public static final int dialog_channel_update_failed_title=0x7f050027;
        public static final int dialog_channel_update_progress_message=0x7f050022;
        public static final int dialog_channel_update_progress_title=0x7f050021;
        public static final int dialog_channel_update_required_button=0x7f050020;
        public static final int dialog_channel_update_required_message=0x7f05001f;
        public static final int dialog_channel_update_required_title=0x7f05001e;
        public static final int dialog_channel_update_success_message=0x7f050026;
        public static final int dialog_channel_update_success_title=0x7f050025;
        public static final int dialog_generic_failed_not_connected_message=0x7f05005c;
        public static final int dialog_generic_help_message=0x7f05005f;
        public static final int dialog_generic_help_title=0x7f05005e;
        public static final int dialog_generic_subscription_already_active_message=0x7f05005d;
        public static final int dialog_player_update_available_message=0x7f05003a;
        public static final int dialog_player_update_available_title=0x7f050039;
        public static final int dialog_subscribe_cancel_confirm_message=0x7f050031;
        public static final int dialog_subscribe_cancel_confirm_title=0x7f050030;
        public static final int dialog_subscribe_cancel_failed_invalid_user_details_message=0x7f050038;
        public static final int dialog_subscribe_cancel_failed_message=0x7f050037;
        public static final int dialog_subscribe_cancel_failed_title=0x7f050036;
        public static final int dialog_subscribe_cancel_progress_message=0x7f050033;
        public static final int dialog_subscribe_cancel_progress_title=0x7f050032;
        public static final int dialog_subscribe_cancel_success_message=0x7f050035;
        public static final int dialog_subscribe_cancel_success_title=0x7f050034;
        public static final int dialog_subscribe_confirm_message=0x7f050053;
        public static final int dialog_subscribe_confirm_title=0x7f050052;
        public static final int dialog_subscribe_failed_insufficient_funds_message=0x7f05005b;
        public static final int dialog_subscribe_failed_invalid_user_details_message=0x7f05005a;
        public static final int dialog_subscribe_failed_message=0x7f050059;
        public static final int dialog_subscribe_failed_title=0x7f050058;
        public static final int dialog_subscribe_options_failed_invalid_user_details_message=0x7f05002e;
        public static final int dialog_subscribe_options_failed_message=0x7f05002d;
        public static final int dialog_subscribe_options_failed_not_connected_message=0x7f05002f;
        public static final int dialog_subscribe_options_failed_title=0x7f05002c;
        public static final int dialog_subscribe_options_progress_message=0x7f05002b;
        public static final int dialog_subscribe_options_progress_title=0x7f05002a;
        public static final int dialog_subscribe_progress_message=0x7f050055;
        public static final int dialog_subscribe_progress_title=0x7f050054;
        public static final int dialog_subscribe_success_message=0x7f050057;
        public static final int dialog_subscribe_success_title=0x7f050056;
        public static final int help=0x7f050043;
        public static final int icon_url=0x7f050002;
        public static final int in_app_payment_enabled=0x7f05000c;
        public static final int inactivity_mechanism_enabled=0x7f050010;
        public static final int loading_icons=0x7f05001d;
        public static final int no=0x7f05003c;
        public static final int no_channels=0x7f05001c;
        public static final int number_of_test_channels=0x7f050060;
        public static final int ok=0x7f050015;
        public static final int password=0x7f050047;
        public static final int playback_failed_title=0x7f05004a;
        public static final int playback_falied_message=0x7f05004c;
        public static final int playback_falied_not_connected_message=0x7f05004b;
        public static final int playback_surpassed_inactive_period_message=0x7f05004e;
        public static final int playback_surpassed_inactive_period_title=0x7f05004d;
        public static final int player_update_url=0x7f050004;
        public static final int setting_not_set=0x7f050045;
        public static final int settings=0x7f05003e;
        public static final int settings_title=0x7f050044;
        public static final int show_help=0x7f05000e;
        public static final int show_settings=0x7f05000b;
        public static final int show_terms_and_conditions=0x7f05000a;
        public static final int show_visit_wap_site=0x7f05000d;
        public static final int streaming_apn=0x7f050007;
        public static final int subscribe=0x7f050041;
        public static final int subscribe_url=0x7f050005;
        public static final int terms_and_conditions=0x7f050017;
        public static final int terms_and_conditions_title=0x7f050016;
        public static final int update_channels=0x7f05003d;
        public static final int user_agent_override=0x7f050013;
        public static final int username=0x7f050046;
        public static final int version=0x7f050000;
        public static final int visit_wap_site=0x7f050040;
        public static final int waiting=0x7f050050;
        public static final int wap_site_url=0x7f050003;
        public static final int yes=0x7f05003b;
    }
    public static final class style {
        public static final int CustomTheme=0x7f060000;
        public static final int CustomWindowTitleBackground=0x7f060002;
        public static final int CustomWindowTitleText=0x7f060001;
    }
    public static final class dimen {
        public static final int fifthteen_px=0x7f070003;
        public static final int layout_height=0x7f070007;
        public static final int layout_width=0x7f070006;
        public static final int one_px=0x7f070000;
        public static final int six_dip=0x7f070005;
        public static final int three_px=0x7f070002;
        public static final int twenty_sp=0x7f070004;
        public static final int two_px=0x7f070001;
    }
    public static final class id {
        public static final int about=0x7f090014;
        public static final int accept=0x7f090008;
        public static final int back=0x7f090017;
        public static final int buffering_image=0x7f09000b;
        public static final int cancel_subscription=0x7f090012;
        public static final int channel_list_title=0x7f090000;
        public static final int channel_title=0x7f09000e;
        public static final int decline=0x7f090009;
        public static final int footer=0x7f090006;
        public static final int glsurface_view=0x7f09000f;
        public static final int header=0x7f090007;
        public static final int help=0x7f090016;
        public static final int holding_text=0x7f09000c;
        public static final int icon=0x7f090003;
        public static final int loading=0x7f090002;
        public static final int loading_progress_icon=0x7f090001;
        public static final int name=0x7f090004;
        public static final int progress_icon=0x7f09000d;
        public static final int settings=0x7f090013;
        public static final int splash=0x7f090005;
        public static final int stream_title=0x7f090010;
        public static final int update_channels=0x7f090011;
        public static final int video_surface=0x7f09000a;
        public static final int visit_wap_site=0x7f090015;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}
