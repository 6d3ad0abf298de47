package com.rennovan.xumu;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int alipay_blue = 2131034139;
        public static int bg_card = 2131034146;
        public static int bg_page = 2131034147;
        public static int brand_gold = 2131034149;
        public static int brand_gold_deep = 2131034150;
        public static int brand_red = 2131034151;
        public static int text_hint = 2131034930;
        public static int text_primary = 2131034931;
        public static int text_secondary = 2131034932;
        public static int wechat_green = 2131034935;
        public static int xumu_divider = 2131034937;
        public static int xumu_error_bg = 2131034938;
        public static int xumu_gold_pale = 2131034939;
        public static int xumu_gold_primary = 2131034940;
        public static int xumu_gold_text = 2131034941;
        public static int xumu_sky_deep = 2131034942;
        public static int xumu_tag_border = 2131034943;
        public static int xumu_text_body = 2131034944;
        public static int xumu_text_hint = 2131034945;
        public static int xumu_text_primary = 2131034946;
        public static int xumu_text_secondary = 2131034947;
    }

    public static final class drawable {

        private drawable() {}

        public static int bg_btn_primary = 2131165305;
        public static int bg_comment_input = 2131165306;
        public static int bg_header_xumu = 2131165307;
        public static int bg_header_xumu_solid = 2131165308;
        public static int bg_icon_empty = 2131165309;
        public static int bg_icon_error = 2131165310;
        public static int bg_input = 2131165311;
        public static int bg_logo_circle = 2131165312;
        public static int bg_notice_xumu = 2131165313;
        public static int bg_tag_channel = 2131165314;
        public static int card_bg = 2131165323;
        public static int ic_eye_close = 2131165334;
        public static int ic_eye_open = 2131165335;
    }

    public static final class id {

        private id() {}

        public static int bar_actions = 2131230802;
        public static int btn_agreement = 2131230811;
        public static int btn_auto_withdraw = 2131230812;
        public static int btn_back = 2131230813;
        public static int btn_bank_withdraw = 2131230814;
        public static int btn_bind_invite = 2131230815;
        public static int btn_change_avatar = 2131230816;
        public static int btn_change_password = 2131230817;
        public static int btn_collect = 2131230818;
        public static int btn_comment = 2131230819;
        public static int btn_confirm_bank_withdraw = 2131230820;
        public static int btn_confirm_withdraw = 2131230821;
        public static int btn_earn = 2131230822;
        public static int btn_earnings = 2131230823;
        public static int btn_edit_profile = 2131230824;
        public static int btn_exchange = 2131230825;
        public static int btn_favorites = 2131230826;
        public static int btn_like = 2131230827;
        public static int btn_login = 2131230828;
        public static int btn_logout = 2131230829;
        public static int btn_member_back = 2131230830;
        public static int btn_next = 2131230831;
        public static int btn_privacy = 2131230832;
        public static int btn_promoter = 2131230833;
        public static int btn_register = 2131230834;
        public static int btn_reset = 2131230835;
        public static int btn_retry = 2131230836;
        public static int btn_save = 2131230837;
        public static int btn_security = 2131230838;
        public static int btn_select_invoice = 2131230839;
        public static int btn_send = 2131230840;
        public static int btn_share = 2131230841;
        public static int btn_share_bar = 2131230842;
        public static int btn_submit = 2131230843;
        public static int btn_tab_income = 2131230844;
        public static int btn_tab_withdraw = 2131230845;
        public static int btn_wallet = 2131230846;
        public static int btn_withdraw = 2131230847;
        public static int cb_agree_privacy = 2131230850;
        public static int comment_list = 2131230868;
        public static int dialog_title = 2131230894;
        public static int et_a1 = 2131230919;
        public static int et_a2 = 2131230920;
        public static int et_a3 = 2131230921;
        public static int et_account = 2131230922;
        public static int et_amount = 2131230923;
        public static int et_comment = 2131230924;
        public static int et_identity_card = 2131230925;
        public static int et_invite_code = 2131230926;
        public static int et_name = 2131230927;
        public static int et_new_password = 2131230928;
        public static int et_new_password2 = 2131230929;
        public static int et_nickname = 2131230930;
        public static int et_old_password = 2131230931;
        public static int et_password = 2131230932;
        public static int et_phone = 2131230933;
        public static int et_promoter_code = 2131230934;
        public static int et_q1 = 2131230935;
        public static int et_q2 = 2131230936;
        public static int et_q3 = 2131230937;
        public static int iv_logo = 2131230983;
        public static int iv_toggle_password = 2131230984;
        public static int layout_id_info = 2131231689;
        public static int layout_invite_input = 2131231690;
        public static int layout_logged_in = 2131231691;
        public static int layout_not_logged_in = 2131231692;
        public static int layout_questions = 2131231693;
        public static int layout_state = 2131231694;
        public static int layout_tax_preview = 2131231695;
        public static int member_detail_coins = 2131231731;
        public static int member_detail_income_list = 2131231732;
        public static int member_detail_join_date = 2131231733;
        public static int member_detail_loading = 2131231734;
        public static int member_detail_name = 2131231735;
        public static int member_detail_phone = 2131231736;
        public static int member_detail_role = 2131231737;
        public static int member_detail_today_income = 2131231738;
        public static int member_detail_total_earned = 2131231739;
        public static int member_detail_withdraw_list = 2131231740;
        public static int member_detail_withdrawn = 2131231741;
        public static int member_header = 2131231742;
        public static int notice_box = 2131231789;
        public static int rb_alipay = 2131231832;
        public static int rb_wechat = 2131231833;
        public static int record_content = 2131231834;
        public static int records_container = 2131231835;
        public static int rg_pay_method = 2131231839;
        public static int rv_favorites = 2131231851;
        public static int rv_list = 2131231852;
        public static int rv_members = 2131231853;
        public static int scroll_article = 2131231864;
        public static int scroll_comments = 2131231865;
        public static int tab_income = 2131231918;
        public static int tab_withdraw = 2131231919;
        public static int team_stats = 2131231933;
        public static int tv_account_label = 2131231990;
        public static int tv_after_tax = 2131231991;
        public static int tv_agreement = 2131231992;
        public static int tv_amount = 2131231993;
        public static int tv_article_title = 2131231994;
        public static int tv_avatar = 2131231995;
        public static int tv_balance = 2131231996;
        public static int tv_bank_amount = 2131231997;
        public static int tv_channel = 2131231998;
        public static int tv_coins = 2131231999;
        public static int tv_company = 2131232000;
        public static int tv_content = 2131232001;
        public static int tv_copyright = 2131232002;
        public static int tv_disclaimer = 2131232003;
        public static int tv_empty = 2131232004;
        public static int tv_exchange_detail = 2131232005;
        public static int tv_file_name = 2131232006;
        public static int tv_forgot_password = 2131232007;
        public static int tv_hint = 2131232008;
        public static int tv_hint_phone = 2131232009;
        public static int tv_icp = 2131232010;
        public static int tv_id_warning = 2131232011;
        public static int tv_income_detail = 2131232012;
        public static int tv_loading = 2131232013;
        public static int tv_member_coins = 2131232014;
        public static int tv_member_name = 2131232015;
        public static int tv_meta = 2131232016;
        public static int tv_month_income = 2131232017;
        public static int tv_msg = 2131232018;
        public static int tv_my_invite_code = 2131232019;
        public static int tv_nickname = 2131232020;
        public static int tv_notice_body = 2131232021;
        public static int tv_notice_title = 2131232022;
        public static int tv_period_notice = 2131232023;
        public static int tv_pre_tax = 2131232024;
        public static int tv_privacy = 2131232025;
        public static int tv_promoter_label = 2131232026;
        public static int tv_q1 = 2131232027;
        public static int tv_q2 = 2131232028;
        public static int tv_q3 = 2131232029;
        public static int tv_remark = 2131232030;
        public static int tv_role = 2131232031;
        public static int tv_state = 2131232032;
        public static int tv_tax_amount = 2131232033;
        public static int tv_tax_free_note = 2131232034;
        public static int tv_tax_preview = 2131232035;
        public static int tv_team_count = 2131232036;
        public static int tv_time = 2131232037;
        public static int tv_title = 2131232038;
        public static int tv_today_income = 2131232039;
        public static int tv_toggle_mode = 2131232040;
        public static int tv_total_earned = 2131232041;
        public static int tv_type = 2131232042;
        public static int tv_withdraw_detail = 2131232043;
        public static int tv_withdraw_history = 2131232044;
    }

    public static final class layout {

        private layout() {}

        public static int activity_article_comment = 2131427356;
        public static int activity_article_detail = 2131427357;
        public static int activity_change_password = 2131427358;
        public static int activity_edit_profile = 2131427359;
        public static int activity_favorite = 2131427360;
        public static int activity_forgot_password = 2131427361;
        public static int activity_login = 2131427362;
        public static int activity_member_detail = 2131427363;
        public static int activity_profile = 2131427364;
        public static int activity_security_setup = 2131427365;
        public static int activity_splash = 2131427366;
        public static int activity_team_detail = 2131427367;
        public static int activity_team_list = 2131427368;
        public static int activity_wallet = 2131427369;
        public static int activity_withdraw = 2131427370;
        public static int activity_withdraw_history = 2131427371;
        public static int dialog_bank_withdraw = 2131427388;
        public static int dialog_withdraw_form = 2131427389;
        public static int item_record = 2131427390;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131755036;
    }

    public static final class style {

        private style() {}

        public static int ArticleActionItem = 2131820556;
        public static int Theme_QQHK = 2131821190;
    }

    public static final class xml {

        private xml() {}

        public static int file_paths = 2131951616;
    }
}
