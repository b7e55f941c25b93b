/*
 * Fixed values shared across the app: broadcast action strings, string keys for stored settings
 * and feature modules, language codes, payment method identifiers and a few numeric defaults. The
 * class has no methods; every member is a static field read directly by other classes. All members
 * except dbPathFormat and emptyStringArray are compile-time constants, so the Java compiler copies
 * their values into each class that uses them, and a changed value only reaches code recompiled
 * against this class.
 */
package cc.dorledex.major.common.util;

/**
 * Only static fields are declared, so other code reads them as Constants.name without creating an
 * instance.
 */
public class Constants {



	//语言编号
    public static final String langPersian = "fa";
    public static final String langThai = "th";
    public static final String langArabic = "ar";
    public static final String langVietnamese = "vi";
    public static final String langJapanese = "ja";

    /**
     * Every Action value in this group starts with the same dotted prefix and differs only in its
     * last segments. A sender and a receiver must agree on the full text, not the field name, so
     * renaming a field is harmless while editing its text changes what both sides use.
     */
    public static final String adSwitchAmountAction = "cc.speedin.international.global.ad_switch_amount";
    public static final String moduleControlAction = "cc.speedin.international.global.module_control";
    public static final String msgCountAction = "cc.speedin.international.global.msg_count";
    public static final String userInfoChangeAction = "cc.speedin.international.global.user_info_change";
    public static final String refreshUserInfoAction = "cc.speedin.international.global.receiver_refresh_user_info";
    public static final String startVpnAction = "cc.speedin.international.global.main.start_vpn";
    public static final String stopVpnAction = "cc.speedin.international.global.main.stop_vpn";
    public static final String showStickAction = "cc.speedin.international.global.show_stick";
    /**
     * From here on most fields ending in Key hold text used as a key. Any map or store keyed by
     * these strings would treat two fields with identical text as one entry, so a new key needs
     * text not already used in this class.
     */
    public static final String firstShowHelpKey = "first_show_help";
    public static final String managedLineChinaKey = "managered_line_china";
    public static final String managedLineOtherKey = "managered_line_ohter";
    public static final String lineGroupChinaKey = "line_group_china";
    public static final String lineGroupOtherKey = "line_group_other";
    public static final String lastTimeRequestLineKey = "lasttime_request_line";
    public static final String lineSelectedTabKey = "line_selected_tab";
    public static final String selectedLineObjKey = "selected_line_obj";
    public static final String loginUserNameKey = "login_user_name";
    public static final String loginUserPassKey = "login_user_pass";
    public static final String loginTypeKey = "login_type";
    public static final String tempUserEmailKey = "temp_user_e_mail";
    public static final String loginUserNameCopyKey = "login_user_name_copy";
    public static final String appVersion = "2.0.0.10";
    public static final String everyShareMsgKey = "every_share_msg";
    public static final String everyShareMsgSuccessTimeKey = "every_share_msg_success_time";
    public static final String activityShareMsgKey = "activity_share_msg";
    public static final String activityShareMsgSuccessTimeKey = "activity_share_msg_success_time";
    public static final String moduleControlSuccessTimeKey = "module_control_success_time";
    public static final String moduleControlVersionFlagKey = "module_control_version_flag";
    public static final String carouselAdvertisingKey = "carousel_advertising";
    public static final String socialShareKey = "social_share";
    public static final String appStoreRateKey = "app_store_rate";
    public static final String moduleVideoKey = "module_vedio";
    public static final String moduleShopKey = "module_shop";
    public static final String userInfoBannerKey = "user_info_banner";
    public static final String moduleStoreBannerKey = "module_store_banner";
    public static final String mallHomeAllCategoryKey = "mall_home_all_category";
    public static final String moduleMallCartKey = "module_mall_cart";
    public static final String moduleStripeNameKey = "module_stripe_name";
    public static final String moduleStripeEmailKey = "module_stripe_emial";
    public static final String moduleStripeAddressKey = "module_stripe_adress";
    public static final String moduleStripePhoneKey = "module_stripe_phone";
    public static final String moduleLoginWeixinKey = "module_login_weixin";
    public static final String moduleLoginQqKey = "module_login_qq";
    public static final String moduleHomeBottomBannerKey = "module_home_bottom_banner";
    public static final String moduleHomeSuspendAdsKey = "module_home_suspend_ads";
    public static final String moduleControlLinesTopAdsKey = "module_control_lines_top_ads";
    public static final String homePageAdKey = "home_page_ad";
    public static final String storePageAdKey = "store_page_ad";
    public static final String loginUserPassCopyKey = "login_user_pass_copy";
    public static final String sendMailFlagKey = "send_mail_flag";
    public static final String loginTokenKey = "login_token";
    public static final String loginUserIdKey = "login_user_id";
    public static final String loginOpenIdKey = "login_open_id";
    public static final String webUrlKey = "web_url";
    public static final String webTitleKey = "web_title";
    public static final String appraiseVersionKey = "appraise_version";
    public static final String appraiseVpnNumKey = "appraise_vpn_num";
    public static final String userIsVipKey = "user_is_vip";
    public static final String userVipEndTimeKey = "user_vip_end_time";
    public static final String unreadCountKey = "unread_count";
    public static final String readMsgListKey = "read_msg_list";
    public static final String checkInGiftInfoKey = "check_in_gift_info";
    public static final String nextCheckInTimeKey = "next_check_in_time";
    /**
     * These three keys start with a capital C while checkInGiftInfoKey and checkInGiveGiftKey are
     * lowercase. Key text is matched exactly, so each capital is part of its key and must be kept
     * for existing entries to be found.
     */
    public static final String checkInProcessDenoKey = "Check_in_process_deno";
    public static final String checkInProcessMemKey = "Check_in_process_mem";
    public static final String checkInGiveGiftKey = "check_in_give_gift";
    public static final String checkInGiftRuleMsgKey = "Check_in_gift_rule_msg";

    public static final String speedTypeAfterVpnKey = "speed_type_after_vpn";
    /**
     * The product is evaluated in int arithmetic before being widened to long: 24*60*60*1000 =
     * 86,400,000, well below Integer.MAX_VALUE (2,147,483,647). Multiplying by a further 25 or
     * more inside the same int expression would overflow before the assignment.
     */
    public static final long oneDayMillis = 24*60*60*1000;

    public static final String vpnAuthorityInfoKey= "vpn_authority_info";
    public static final String freeVpnAuthorityInfoKey= "free_vpn_authority_info";
    public static final String nextTimeAuthorityUpdateKey= "next_time_authority_update";

    public static final String shareMsgStringKey = "share_msg_string";
    public static final String shareMsgSuccessTimeKey = "share_msg_success_time";

    /**
     * Platform and payment identifiers are uppercase text, unlike the lowercase keys above; one
     * more payment value, payPaypal, is declared further down.
     */
    public static final String platformAndroid = "ANDROID";
    public static final String payWeixin = "WEIXIN";
    public static final String payAlipay = "ALIPAY";
    /**
     * "PAYPAL_CREDIT" begins with the text of payPaypal ("PAYPAL"), so a startsWith("PAYPAL") test
     * matches both. Only an exact equals test tells the two apart.
     */
    public static final String payPaypalCredit = "PAYPAL_CREDIT";
    public static final String payGoogle = "GOOGLE";
    public static final String payStripe = "STRIPE";

    public static final String googlePraiseVersionKey = "google_praise_version";
    public static final String reqClientCfgInfoTimeKey = "req_client_cfg_info_time";
    public static final String qqGroupNumKey = "qq_group_num_key";
    public static final String qqGroupNumQqKey = "qq_group_num_qq";
    public static final String qqCustomQqKey = "qq_custom_qq";
    public static final String payWayOrderKey = "pay_way_order";
    public static final String buyVipSelectWayKey = "buy_vip_select_way";
    public static final String buyGoodsSelectWayKey = "buy_goods_select_way";
    public static final String goodsBrandName = "SpeedinGoods";
    public static final String vipBrandName = "MetroVIP";
    public static final String autoSelectTabKey = "auto_select_tab";

    public static final String localVipGoodsKey = "local_vip_goods";
    public static final String localShopHomeKey = "local_shop_home";
    public static final String vipGoodsCategoryInfoKey = "vip_goods_category_info";
    public static final String lastTimeLocalVipGoodsKey = "last_time_local_vip_goods";

    public static final String notificationUseSwitchKey = "notification_use_switch";
    public static final String fcmTokenKey = "fcm_token";
    public static final String localGoodsCategoryListKey = "local_goods_category_list";
    public static final String lastTimeLocalGoodsCategoryListKey = "last_time_local_goods_category_list";
    public static final String pushUpdateIdSuccessKey = "j_push_updata_id_success";

    //FCM收到推送消息后向首页发送的广播
    public static final String fcmToPageAction = "cc.speedin.international.global.fcm_to_page";
    //data[]数据中关于type对应的值
    public static final String homeCyclerAdKey = "home_cycler_ad";
    /**
     * Values in this group are compared against incoming text, so each must equal the carried type
     * character for character, including the capital L in lines_top_unLogin_ad.
     */
    public static final String homeCheckAdKey = "home_check_ad";
    public static final String linesTopAdKey = "lines_top_ad";
    public static final String linesTopUnLoginAdKey = "lines_top_unLogin_ad";
    public static final String homeStopVpnAdKey = "home_stop_vpn_ad";
    public static final String vipPageHeadAdKey = "vip_page_head_ad";
    public static final String homeTabVideoAdKey = "home_tab_video_ad";

    public static final String moduleAppVpnPraiseKey = "module_app_vpn_praise";
    public static final String moduleAppMainFindKey = "module_app_main_find";
    public static final String moduleAppMainMallKey = "module_app_main_mall";
    public static final String moduleAppVipGoodsGoogleKey = "module_app_vip_goods_google";
    public static final String moduleAppMessageKey = "module_app_message";
    public static final String moduleAppSocialShareKey = "module_app_social_share";
    public static final String forgetPwdEmailReqedKey = "forget_pwd_email_reqed";

    public static final String couponUsedListNeedRefreshKey = "coupon_used_list_need_refresh";
    public static final String ignoreCheckUpdateKey = "ignore_check_update";
    public static final String vipPrivilegeTimeKey = "vip_privilege_time";
    public static final String vpnStopCountKey = "vpn_stop_count";
    public static final String vpnStopAppraiseCountKey = "vpn_stop_appraise_count";

    public static final String showIndexGuideVersionKey = "show_index_guide_version";
    public static final String showErrHelpVersionKey = "show_err_help_version";
    public static final String appFirstStartKey = "app_first_start";
    public static final String firstStartKey = "first_start";
    public static final String accelerateAppListKey = "accelerate_app_list";
    public static final String firstTimeUseAccelerateKey = "first_time_use_accelerate";
    /**
     * Distinct from payPaypalCredit; see the note on that field about telling the two apart.
     */
    public static final String payPaypal = "PAYPAL";
    public static final String appNameMajor = "MAJOR";

    public static final String appListUpdateTimeKey = "app_list_update_time";
    public static final String serverDynamicHostKey = "server_dynamic_host";

    public static final String isShowStickFunctionKey = "is_show_stick_function";

    //收藏列表
    public static final String favoriteLinesMainlandKey = "favorite_lines_mainland";
    public static final String favoriteLinesOtherKey = "favorite_lines_other";

    /**
     * These keys carry a key_ prefix in their text while most earlier keys do not. The prefix is
     * part of the key, so dropping it would name a different entry.
     */
    public static final String discoveryNewsReadKey = "key_discovery_news_read";

    public static final String userPropertyListKey = "key_user_property_list";

    public static final String stripeCardInfoKey = "key_stripe_card_info";

    public static final String payGooglePublicKeyKey = "key_pay_google_public_key";

    /**
     * A zero-length array has no elements to overwrite, so one instance can be shared by all
     * callers. Passed to Collection.toArray(T[]), it makes the collection allocate a correctly
     * sized String[] whenever the collection is non-empty.
     */
    public static final String[] emptyStringArray = new String[0];

    public static final String speedUrlKey = "speed_url";
    public static final String speedUrlDownloadTimeKey = "speed_url_download_time";

    //db
    public static String dbPathFormat = "%s/databases/metro_app.db";


    public static final String analyticsTrackingId = "UA-XXXXXXXX-X";
    public static final String weixinAppId = "YOUR_WEIXIN_APP_ID";
    public static final int defaultErrorCode = -5;

    //umeng统计中渠道key值
    public static final String umengChannelKey = "UMENG_CHANNEL";

    /**
     * Held as text rather than a number; Integer.parseInt on it gives 100,000,000, which fits in
     * an int.
     */
    public static final String numericCodeValue = "100000000";

    public static final String payResourceUpdateKey = "key_pay_resource_update";

    public static final String selectUrlKey = "select_url";

    public static final String smartModelsSwitchKey = "smartmodels_switch_b";

    public static final String moduleMoreLinesKey = "Module_more_lies";

    public static final String dialogFlagKey = "dialog_flag";

	//模块启用标记
	public final static int enabledFlag = 1;


	//选中的线路的服务器主机地址
	public static final String selectedLineHostKey = "selected_line_host";

	//语言设置值存储key
	public static final String languageKey = "language";

	//自动
	public static final String langAuto = "auto";
	
	//中文
	public static final String langChinese = "zh";

	//台湾
	public static final String langTaiwan = "tw";


	//英语
	public static final String langEnglish = "en";

	//俄语
	public static final String langRussian = "ru";

	//葡萄牙
	public static final String langPortuguese = "pt";

}
