package com.mivano;

/** @noinspection ALL*/
public final class R {
  private R() {
  }

  public static final class color {
    public static int accent = 2131034137;

    public static int accent_track_checked = 2131034140;

    public static int black = 2131034147;

    public static int blue = 2131034148;

    public static int bottom_nav_stroke = 2131034149;

    public static int bottom_nav_text = 2131034150;

    public static int gray = 2131034215;

    public static int green = 2131034216;

    public static int light_gray = 2131034219;

    public static int mode_switch_thumb = 2131034816;

    public static int mode_switch_track = 2131034817;

    public static int nav_arrow_text = 2131034873;

    public static int orange = 2131034876;

    public static int primary = 2131034877;

    public static int primary_dark = 2131034878;

    public static int ral_6018 = 2131034887;

    public static int ral_6018_track_checked = 2131034888;

    public static int ral_6027 = 2131034889;

    public static int ral_6027_track_checked = 2131034890;

    public static int ral_6033 = 2131034891;

    public static int ral_6033_track_checked = 2131034892;

    public static int red = 2131034893;

    public static int system_blue = 2131034906;

    public static int system_dark_blue = 2131034907;

    public static int transport_radio_tint = 2131034910;

    public static int vpn_off = 2131034911;

    public static int vpn_on = 2131034912;

    public static int white = 2131034913;

    private color() {
    }
  }

  public static final class dimen {
    public static int activation_content_padding_vertical = 2131099729;

    public static int bottom_nav_margin_bottom = 2131099731;

    public static int bottom_nav_margin_horizontal = 2131099732;

    public static int card_corner_radius = 2131099735;

    public static int info_button_margin_top = 2131099808;

    public static int info_version_margin_top = 2131099809;

    public static int logo_margin_top = 2131099813;

    public static int margin_large = 2131100196;

    public static int margin_medium = 2131100197;

    public static int margin_small = 2131100198;

    public static int mode_section_margin_top = 2131100236;

    public static int mode_section_padding_vertical = 2131100237;

    public static int padding_large = 2131100450;

    public static int padding_medium = 2131100451;

    public static int padding_small = 2131100452;

    public static int screen_padding_horizontal = 2131100453;

    public static int screen_padding_top = 2131100454;

    public static int section_margin_top = 2131100455;

    public static int status_margin_top = 2131100456;

    public static int subscription_card_margin_top = 2131100457;

    public static int subscription_card_padding = 2131100458;

    public static int subscription_row_gap = 2131100459;

    public static int subscription_row_gap_tight = 2131100460;

    public static int subscription_share_margin_top = 2131100461;

    public static int subscription_share_min_height = 2131100462;

    public static int subscription_share_padding_vertical = 2131100463;

    public static int vpn_button_margin_top = 2131100472;

    public static int vpn_button_size = 2131100473;

    public static int vpn_icon_size = 2131100474;

    private dimen() {
    }
  }

  public static final class drawable {
    public static int bg_btn_metallic = 2131165305;

    public static int bg_logo_accent = 2131165306;

    public static int bg_plan_badge = 2131165307;

    public static int bg_subscription_metallic = 2131165308;

    public static int btn_vpn = 2131165317;

    public static int ic_back = 2131165324;

    public static int ic_device = 2131165333;

    public static int ic_diagnostic = 2131165334;

    public static int ic_help = 2131165335;

    public static int ic_key = 2131165336;

    public static int ic_launcher_plain = 2131165338;

    public static int ic_menu = 2131165342;

    public static int ic_payment = 2131165347;

    public static int ic_search = 2131165348;

    public static int ic_shield = 2131165350;

    public static int ic_vpn_off = 2131165351;

    public static int ic_vpn_on = 2131165352;

    public static int map_russia = 2131165364;

    public static int nav_blue_button_normal = 2131165412;

    public static int nav_blue_button_pressed = 2131165413;

    public static int nav_blue_button_selector = 2131165414;

    public static int neuromorph_nav_button = 2131165416;

    public static int neuromorph_nav_button_active = 2131165417;

    public static int neuromorph_nav_button_selector = 2131165418;

    private drawable() {
    }
  }

  public static final class id {
    public static int activateButton = 2131230789;

    public static int announcementCard = 2131230799;

    public static int announcementDismiss = 2131230800;

    public static int announcementOverlay = 2131230801;

    public static int announcementText = 2131230802;

    public static int appTitle = 2131230805;

    public static int appTitleAccent = 2131230806;

    public static int bottomNavRow = 2131230821;

    public static int bottomNavRowInfo = 2131230822;

    public static int btnBack = 2131230832;

    public static int btnBackVpn = 2131230833;

    public static int btnBindCard = 2131230834;

    public static int btnChangeIp = 2131230835;

    public static int btnCheckUpdates = 2131230836;

    public static int btnClearAll = 2131230837;

    public static int btnCopyKey = 2131230838;

    public static int btnEmail = 2131230839;

    public static int btnExtend = 2131230840;

    public static int btnExtendSubscription = 2131230841;

    public static int btnInfoCurrent = 2131230842;

    public static int btnInfoPage = 2131230843;

    public static int btnLogout = 2131230844;

    public static int btnModeNote = 2131230845;

    public static int btnPrivacy = 2131230846;

    public static int btnSave = 2131230847;

    public static int btnScanQr = 2131230848;

    public static int btnSelectAll = 2131230849;

    public static int btnSelectApps = 2131230850;

    public static int btnShareKey = 2131230851;

    public static int btnTelegram = 2131230852;

    public static int btnToggleSystemApps = 2131230853;

    public static int btnUnlinkCard = 2131230854;

    public static int btnVpnPage = 2131230855;

    public static int cardAutoRenew = 2131230860;

    public static int cardCurrentPlan = 2131230861;

    public static int countryText = 2131230892;

    public static int egressDisclaimerHint = 2131230934;

    public static int iconShield = 2131230977;

    public static int infoScroll = 2131230987;

    public static int infoText = 2131230988;

    public static int internetCheckText = 2131230989;

    public static int ivAppIcon = 2131230994;

    public static int ivShareKeyQr = 2131230995;

    public static int logoContainer = 2131231008;

    public static int mainContentColumn = 2131231010;

    public static int mainScroll = 2131231011;

    public static int mainSpacer = 2131231012;

    public static int mapRussia = 2131231013;

    public static int mapRussiaInfo = 2131231014;

    public static int masterKeyInput = 2131231017;

    public static int masterKeyLayout = 2131231018;

    public static int modeLabel = 2131231045;

    public static int modeRow = 2131231046;

    public static int modeSection = 2131231047;

    public static int modeToggle = 2131231048;

    public static int modeValue = 2131231049;

    public static int paymentsRecyclerView = 2131231128;

    public static int progress = 2131231135;

    public static int progressBar = 2131231136;

    public static int quickActions = 2131231139;

    public static int rbTransportTcp = 2131231142;

    public static int rbTransportXhttp = 2131231143;

    public static int recyclerView = 2131231145;

    public static int rgTransport = 2131231148;

    public static int rgVpnNode = 2131231149;

    public static int searchInput = 2131231166;

    public static int searchLayout = 2131231167;

    public static int sectionXhttpRealityRollout = 2131231178;

    public static int serverIpRow = 2131231182;

    public static int serverIpText = 2131231183;

    public static int statusText = 2131231217;

    public static int subscriptionCard = 2131231222;

    public static int subscriptionCardInner = 2131231223;

    public static int subscriptionRowAccount = 2131231224;

    public static int subscriptionRowDays = 2131231225;

    public static int subscriptionRowExpiry = 2131231226;

    public static int subtitle = 2131231227;

    public static int switchAutoRenew = 2131231229;

    public static int switchSelected = 2131231230;

    public static int switchXhttpRealityProfile = 2131231231;

    public static int title = 2131231263;

    public static int toolbar = 2131231267;

    public static int transportIndicator = 2131231278;

    public static int tvAppName = 2131231280;

    public static int tvAppVersion = 2131231281;

    public static int tvAutoRenewInfo = 2131231282;

    public static int tvDaysLeft = 2131231283;

    public static int tvDaysLeftDetail = 2131231284;

    public static int tvEgressPoolLabel = 2131231285;

    public static int tvExpiryDate = 2131231286;

    public static int tvExpiryDateDetail = 2131231287;

    public static int tvInfoTitle = 2131231288;

    public static int tvInfoTitleAccent = 2131231289;

    public static int tvInfoTitleRow = 2131231290;

    public static int tvNoPayments = 2131231291;

    public static int tvPackageName = 2131231292;

    public static int tvPaymentAmount = 2131231293;

    public static int tvPaymentDate = 2131231294;

    public static int tvPaymentStatus = 2131231295;

    public static int tvPaymentsHeader = 2131231296;

    public static int tvPlan = 2131231297;

    public static int tvPlanDetail = 2131231298;

    public static int tvTitle = 2131231299;

    public static int tvTransportLabel = 2131231300;

    public static int tvXhttpRealityRolloutHint = 2131231301;

    public static int tvXhttpRealityRolloutTitle = 2131231302;

    public static int vpnButton = 2131231317;

    public static int vpnIcon = 2131231318;

    public static int webPrivacy = 2131231319;

    public static int webView = 2131231320;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_activation = 2131427356;

    public static int activity_apps_selection = 2131427357;

    public static int activity_info = 2131427358;

    public static int activity_main = 2131427359;

    public static int activity_payment_webview = 2131427360;

    public static int activity_privacy_policy = 2131427361;

    public static int activity_subscription = 2131427362;

    public static int card_subscription = 2131427365;

    public static int dialog_share_key = 2131427382;

    public static int item_app = 2131427385;

    public static int item_payment = 2131427386;

    private layout() {
    }
  }

  public static final class raw {
    public static int privacy_policy = 2131623936;

    private raw() {
    }
  }

  public static final class string {
    public static int activate = 2131689499;

    public static int all_traffic = 2131689500;

    public static int announcement_close = 2131689502;

    public static int announcement_title = 2131689503;

    public static int app_name = 2131689504;

    public static int app_update_check_failed = 2131689505;

    public static int app_update_invalid_download = 2131689506;

    public static int app_update_later = 2131689507;

    public static int app_update_message = 2131689508;

    public static int app_update_now = 2131689509;

    public static int app_update_title = 2131689510;

    public static int app_update_up_to_date = 2131689511;

    public static int auto_renew = 2131689514;

    public static int cancel = 2131689528;

    public static int change_ip = 2131689529;

    public static int change_ip_error = 2131689530;

    public static int change_ip_ok = 2131689531;

    public static int change_ip_too_often = 2131689532;

    public static int change_ip_unavailable = 2131689533;

    public static int clear_all = 2131689537;

    public static int connected = 2131689539;

    public static int connection_country = 2131689540;

    public static int copy_key_button = 2131689541;

    public static int dash = 2131689543;

    public static int days_left = 2131689544;

    public static int device_name = 2131689546;

    public static int disconnected = 2131689547;

    public static int egress_disclaimer_node_b_tcp_mirrored_to_node_a = 2131689548;

    public static int egress_disclaimer_none_hint = 2131689549;

    public static int expires_at = 2131689552;

    public static int extend_subscription = 2131689554;

    public static int hide_system_apps = 2131689561;

    public static int info_app_version = 2131689563;

    public static int info_btn_email = 2131689564;

    public static int info_btn_privacy = 2131689565;

    public static int info_btn_telegram = 2131689566;

    public static int info_check_updates = 2131689567;

    public static int info_privacy_placeholder = 2131689568;

    public static int internet_check_checking = 2131689569;

    public static int internet_check_fail = 2131689570;

    public static int internet_check_fail_limit_conn = 2131689571;

    public static int internet_check_no_uplink = 2131689572;

    public static int internet_check_ok = 2131689573;

    public static int internet_check_timeout = 2131689574;

    public static int internet_fail_max_recoveries = 2131689575;

    public static int internet_fail_offer_rotate_message = 2131689576;

    public static int internet_retry = 2131689577;

    public static int internet_switch_endpoint = 2131689578;

    public static int key_copied = 2131689580;

    public static int key_not_available = 2131689581;

    public static int logout_account = 2131689591;

    public static int manage_subscription = 2131689608;

    public static int master_key = 2131689609;

    public static int mode_note_button = 2131689632;

    public static int mode_note_close = 2131689633;

    public static int mode_note_dialog_message = 2131689634;

    public static int nav_arrow_next = 2131689697;

    public static int nav_arrow_prev = 2131689698;

    public static int no_payments = 2131689699;

    public static int payment_account_email_missing = 2131689705;

    public static int payment_bypass_update_required = 2131689706;

    public static int payment_clearnet_unavailable = 2131689707;

    public static int payment_email_continue = 2131689708;

    public static int payment_email_field_hint = 2131689709;

    public static int payment_email_helper_primary = 2131689710;

    public static int payment_email_invalid = 2131689711;

    public static int payment_failed = 2131689712;

    public static int payment_failed_code = 2131689713;

    public static int payment_go_to_pay = 2131689714;

    public static int payment_history = 2131689715;

    public static int payment_no_invoice = 2131689716;

    public static int payment_preparing = 2131689717;

    public static int payment_toolbar_title = 2131689718;

    public static int payment_web_guest_no_key = 2131689719;

    public static int payment_web_opened = 2131689720;

    public static int payment_web_return_hint = 2131689721;

    public static int payment_web_status_hint = 2131689722;

    public static int quick_settings_tile_add_hint = 2131689723;

    public static int quick_settings_tile_label = 2131689724;

    public static int quick_settings_tile_subtitle_connecting = 2131689725;

    public static int quick_settings_tile_subtitle_off = 2131689726;

    public static int quick_settings_tile_subtitle_on = 2131689727;

    public static int save = 2131689728;

    public static int search = 2131689729;

    public static int select_all = 2131689734;

    public static int select_apps = 2131689735;

    public static int select_apps_first = 2131689736;

    public static int selected_apps = 2131689737;

    public static int share_key = 2131689738;

    public static int share_key_dialog_title = 2131689739;

    public static int show_system_apps = 2131689740;

    public static int transport_indicator_tcp = 2131689744;

    public static int transport_indicator_xhttp = 2131689745;

    public static int transport_label = 2131689746;

    public static int transport_server_fallback_notice = 2131689747;

    public static int transport_switch_failed = 2131689748;

    public static int transport_tcp = 2131689749;

    public static int transport_xhttp = 2131689750;

    public static int unlink_card = 2131689751;

    public static int vpn_connection_error_internet = 2131689752;

    public static int vpn_nodes_list_empty_hint = 2131689753;

    public static int vpn_notification_disconnect = 2131689754;

    public static int vpn_outbound_nodes_label = 2131689755;

    public static int xhttp_reality_rollout_apply_failed = 2131689756;

    public static int xhttp_reality_rollout_exclusive_active = 2131689757;

    public static int xhttp_reality_rollout_hint_subscription_only = 2131689758;

    public static int xhttp_reality_rollout_hint_switch_detail = 2131689759;

    public static int xhttp_reality_rollout_restart_vpn_notice = 2131689760;

    public static int xhttp_reality_rollout_section_title = 2131689761;

    public static int xhttp_reality_rollout_switch_label = 2131689762;

    public static int xhttp_reality_rollout_switch_unavailable = 2131689763;

    private string() {
    }
  }

  public static final class style {
    public static int TextAppearance_VpnSecure_Body = 2131755528;

    public static int TextAppearance_VpnSecure_Title = 2131755529;

    public static int Theme_VPNSecure = 2131755635;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 2131886080;

    public static int network_security_config = 2131886082;

    private xml() {
    }
  }
}
