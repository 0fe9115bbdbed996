package com.peltalin.app;

/**
 * Resource ids.
 */
public final class R {
    public static final class xml {
        public static final int network_security_config = 2131296256;
        public static final int shortcuts = 2131296257;
        public static final int widget_info = 2131296258;
    }
    public static final class style {
        public static final int AppTheme = 2131230720;
        public static final int WidgetItem = 2131230721;
    }
    public static final class string {
        public static final int app_name = 2131165184;
        public static final int share_label = 2131165189;
        // quick-action shortcuts
        public static final int sc_new   = 2131165186;
        public static final int sc_scan  = 2131165187;
        public static final int sc_voice = 2131165188;
        public static final int sc_cheap = 2131165185;
        // widget
        public static final int w_desc = 2131165191;
        public static final int w_add  = 2131165190;
        public static final int w_open = 2131165192;
    }
    public static final class raw {
        public static final int netfree_ca_ecc256 = 2131099648;
        public static final int netfree_ca_ecc384 = 2131099649;
        public static final int netfree_ca_rsa_2037 = 2131099650;
        public static final int netfree_ca_rsa_2200 = 2131099651;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2131034112;
        public static final int ic_launcher_fg = 2131034113;
        public static final int ic_launcher_offline = 2131034120;
        public static final int ic_launcher_offline_fg = 2131034121;
        public static final int ic_launcher_mint = 2131034116;
        public static final int ic_launcher_mint_fg = 2131034117;
        public static final int ic_launcher_lilac = 2131034114;
        public static final int ic_launcher_lilac_fg = 2131034115;
        public static final int ic_launcher_sky = 2131034122;
        public static final int ic_launcher_sky_fg = 2131034123;
        public static final int ic_launcher_night = 2131034118;
        public static final int ic_launcher_night_fg = 2131034119;
    }
    public static final class layout {
        public static final int widget_list = 2130968576;
    }
    public static final class id {
        public static final int w_root = 2130903046;
        public static final int w_title = 2130903047;
        public static final int w_i1 = 2130903041;
        public static final int w_i2 = 2130903042;
        public static final int w_i3 = 2130903043;
        public static final int w_i4 = 2130903044;
        public static final int w_add = 2130903040;
        public static final int w_more = 2130903045;
    }
    public static final class drawable {
        public static final int ic_launcher_mono = 2130837504;
        // quick-action shortcut icons
        public static final int sc_cheap = 2130837505;
        public static final int sc_new   = 2130837506;
        public static final int sc_scan  = 2130837507;
        public static final int sc_voice = 2130837508;
        // splash screen
        public static final int splash_logo = 2130837509;
        public static final int splash_none = 2130837510;
        // widget
        public static final int widget_add = 2130837511;
        public static final int widget_bg  = 2130837512;
    }
    public static final class color {
        public static final int page_bg = 2130771974;
        // launcher icon backgrounds
        public static final int ic_bg = 2130771968;
        public static final int ic_bg_sky = 2130771972;
        public static final int ic_bg_lilac = 2130771969;
        public static final int ic_bg_mint = 2130771970;
        public static final int ic_bg_night = 2130771971;
        public static final int navy = 2130771973;
        public static final int splash_bg = 2130771975;
    }
}
