package com.evtetec.id.android;

public final class R {
    public static final class color {
        public static final int did_background_color = 2131492901;
        public static final int transparent = 2131492949;
    }

    public static final class drawable {
        public static final int did_background = 2130837799;
        public static final int did_sso_abc = 2130837800;
        public static final int did_sso_disney = 2130837801;
        public static final int did_sso_espn = 2130837802;
        public static final int did_sso_marvel = 2130837803;
        public static final int did_sso_starwars = 2130837804;
        public static final int did_welcome_toast_background = 2130837805;
    }

    public static final class id {
        public static final int did_background = 2131558530;
        public static final int did_email_textView = 2131558535;
        public static final int did_greeting_textView = 2131558534;
        public static final int did_progress_bar = 2131558532;
        public static final int did_toast_layout_root = 2131558533;
        public static final int did_webview_group = 2131558531;
    }

    public static final class layout {
        public static final int did_activity_layout = 2130903072;
        public static final int did_progress_layout = 2130903073;
        public static final int did_sso_warning_layout = 2130903074;
        public static final int did_sso_welcome_toast = 2130903075;
    }

    public static final class raw {
        public static final int did_ar_xx = 2131099648;
        public static final int did_bg_bg = 2131099649;
        public static final int did_cs_cz = 2131099650;
        public static final int did_da_dk = 2131099651;
        public static final int did_de_de = 2131099652;
        public static final int did_el_gr = 2131099653;
        public static final int did_en_au = 2131099654;
        public static final int did_en_uk = 2131099655;
        public static final int did_en_us = 2131099656;
        public static final int did_environments = 2131099657;
        public static final int did_es_es = 2131099658;
        public static final int did_es_la = 2131099659;
        public static final int did_fi_fi = 2131099660;
        public static final int did_fr_fr = 2131099661;
        public static final int did_he_il = 2131099662;
        public static final int did_hu_hu = 2131099663;
        public static final int did_id_id = 2131099664;
        public static final int did_it_it = 2131099665;
        public static final int did_ja_ja = 2131099666;
        public static final int did_ko_kr = 2131099667;
        public static final int did_ms_my = 2131099668;
        public static final int did_nl_be = 2131099669;
        public static final int did_nl_nl = 2131099670;
        public static final int did_nn_no = 2131099671;
        public static final int did_pl_pl = 2131099672;
        public static final int did_pt_br = 2131099673;
        public static final int did_pt_pt = 2131099674;
        public static final int did_ro_ro = 2131099675;
        public static final int did_ru_ru = 2131099676;
        public static final int did_sr_rs = 2131099677;
        public static final int did_sv_se = 2131099678;
        public static final int did_th_th = 2131099679;
        public static final int did_tl_ph = 2131099680;
        public static final int did_tr_tr = 2131099681;
        public static final int did_vi_vn = 2131099682;
        public static final int did_zh_cn = 2131099683;
        public static final int did_zh_hk = 2131099684;
        public static final int did_zh_tw = 2131099685;
    }

    public static final class string {
        public static final int did_abc_account_label = 2131165310;
        public static final int did_disney_account_label = 2131165311;
        public static final int did_espn_account_label = 2131165312;
        public static final int did_marvel_account_label = 2131165313;
        public static final int did_sso_add_account_warning = 2131165233;
        public static final int did_sso_greeting = 2131165314;
        public static final int did_sso_greeting_default = 2131165315;
        public static final int did_starwars_account_label = 2131165316;
    }

    public static final class style {
        public static final int DisneyIDTheme = 2131361984;
        public static final int DisneyIDTheme_NoStatusBar = 2131361985;
    }

    public static final class xml {
        public static final int abc_authenticator = 2131034112;
        public static final int authenticator = 2131034113;
        public static final int disney_authenticator = 2131034114;
        public static final int espn_authenticator = 2131034115;
        public static final int marvel_authenticator = 2131034116;
        public static final int starwars_authenticator = 2131034118;
    }
}
