/*
 * Named int values grouped by kind into nested classes, read as QcqResources.kind.name. The fields
 * are static but not final, so they are not compile-time constants. Callers read the current value
 * at run time instead of having it copied into their own code.
 */
package com.solrerix.sdkzy;

public final class QcqResources {

    public static final class anim {
        /**
         * Any code can reassign these fields, and a reassignment changes every later lookup
         * through that name.
         */
        public static int qcq_pay_popup_exit = 2130771969;
    }

    /**
     * Within each nested class the values are distinct and rise by one in alphabetical order of
     * the names. A new entry needs a value that no other field in this file uses.
     */
    public static final class color {
        public static int qcq_pay_tg_df_background = 2130968593;
        public static int qcq_pay_tg_df_title_background = 2130968594;
        public static int qcq_pay_tg_df_title_background_pressed = 2130968595;
        public static int qcq_pay_tg_df_title_color = 2130968596;
        public static int qcq_pay_vk_white = 2130968597;
    }

    public static final class dimen {
        public static int qcq_pay_tg_df_title_textsize = 2131034136;
        public static int qcq_pay_tg_title_height = 2131034137;
    }

    /**
     * Holds two name groups, qcq_pay_ entries followed by sdfo_ entries. They are numbered as one
     * unbroken run from 2131099684 to 2131099719.
     */
    public static final class drawable {
        public static int qcq_pay_card_icon = 2131099684;
        public static int qcq_pay_close = 2131099685;
        public static int qcq_pay_coin_icon = 2131099686;
        public static int qcq_pay_radio_off = 2131099687;
        public static int qcq_pay_radio_on = 2131099688;
        public static int qcq_pay_tg_darkbtn = 2131099689;
        public static int qcq_pay_tg_diaog_back = 2131099690;
        public static int qcq_pay_tg_hero_ali = 2131099691;
        public static int qcq_pay_tg_hero_paypal = 2131099692;
        public static int qcq_pay_tg_hero_wechat = 2131099693;
        public static int qcq_pay_tg_progressbar_shape = 2131099694;
        public static int qcq_pay_tg_small_logo = 2131099695;
        public static int qcq_pay_tg_webview_progress_bar = 2131099696;
        public static int qcq_pay_tg_whiteback = 2131099697;
        public static int sdfo_background = 2131099698;
        public static int sdfo_btn_account_login = 2131099699;
        public static int sdfo_btn_back = 2131099700;
        public static int sdfo_btn_google_login = 2131099701;
        public static int sdfo_btn_login = 2131099702;
        public static int sdfo_btn_quick_register = 2131099703;
        public static int sdfo_btn_region1 = 2131099704;
        public static int sdfo_btn_region2 = 2131099705;
        public static int sdfo_btn_region3 = 2131099706;
        public static int sdfo_btn_register = 2131099707;
        public static int sdfo_btn_send = 2131099708;
        public static int sdfo_icon_account = 2131099709;
        public static int sdfo_icon_captcha = 2131099710;
        public static int sdfo_icon_password = 2131099711;
        public static int sdfo_icon_password_visible = 2131099712;
        public static int sdfo_input_bg = 2131099713;
        public static int sdfo_region_bg = 2131099714;
        public static int sdfo_region_title = 2131099715;
        public static int sdfo_title_email_register = 2131099716;
        public static int sdfo_title_forget_password = 2131099717;
        public static int sdfo_title_login = 2131099718;
        public static int sdfo_title_quick_register = 2131099719;
    }

    /**
     * Thirty-three ids in one unbroken run, 2131165250 through 2131165282. The qcq_pay___ names
     * sort first because the underscore comes before lowercase letters.
     */
    public static final class id {
        public static int qcq_pay___pb1 = 2131165250;
        public static int qcq_pay___pb2 = 2131165251;
        public static int qcq_pay___webview = 2131165252;
        public static int qcq_pay_btnPay = 2131165253;
        public static int qcq_pay_ll_commonweb_container = 2131165254;
        public static int qcq_pay_moneris_web = 2131165255;
        public static int qcq_pay_tg_alipay_choose = 2131165256;
        public static int qcq_pay_tg_alipay_img = 2131165257;
        public static int qcq_pay_tg_alitext = 2131165258;
        public static int qcq_pay_tg_back = 2131165259;
        public static int qcq_pay_tg_back_btn = 2131165260;
        public static int qcq_pay_tg_coin_balance = 2131165261;
        public static int qcq_pay_tg_coin_choose = 2131165262;
        public static int qcq_pay_tg_coin_img = 2131165263;
        public static int qcq_pay_tg_cointext = 2131165264;
        public static int qcq_pay_tg_hfragmentact_container = 2131165265;
        public static int qcq_pay_tg_line2 = 2131165266;
        public static int qcq_pay_tg_line3 = 2131165267;
        public static int qcq_pay_tg_line4 = 2131165268;
        public static int qcq_pay_tg_line7 = 2131165269;
        public static int qcq_pay_tg_paypal_choose = 2131165270;
        public static int qcq_pay_tg_paypal_img = 2131165271;
        public static int qcq_pay_tg_paypaltext = 2131165272;
        public static int qcq_pay_tg_title = 2131165273;
        public static int qcq_pay_tg_web_choose = 2131165274;
        public static int qcq_pay_tg_web_img = 2131165275;
        public static int qcq_pay_tg_webtext = 2131165276;
        public static int qcq_pay_tg_webview = 2131165277;
        public static int qcq_pay_tg_wx_choose = 2131165278;
        public static int qcq_pay_tg_wxpay_img = 2131165279;
        public static int qcq_pay_tg_wxtext = 2131165280;
        public static int qcq_pay_title = 2131165281;
        public static int qcq_pay_vwLineBottom = 2131165282;
    }

    public static final class interpolator {
        public static int qcq_pay_popup_close = 2131296256;
    }

    /**
     * Five layout names whose values run consecutively from 2131361801 to 2131361805.
     */
    public static final class layout {
        public static int qcq_pay_tg_activity_hfragment = 2131361801;
        public static int qcq_pay_tg_activity_moneris_web = 2131361802;
        public static int qcq_pay_tg_fragment_commonweb = 2131361803;
        public static int qcq_pay_tg_view_darkback = 2131361804;
        public static int qcq_pay_tg_webview_layout = 2131361805;
    }

    /**
     * Two entries with adjacent values, 2131492895 and 2131492896.
     */
    public static final class string {
        public static int qcq_pay_tg_layout_cancel = 2131492895;
        public static int qcq_resend_seconds = 2131492896;
    }
}
