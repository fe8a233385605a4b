package com.zalvovo.app;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 0x7f060045;

    public static int colorPrimaryDark = 0x7f060046;

    public static int iconBackground = 0x7f0600b8;

    public static int splashscreen_background = 0x7f0603a5;

    private color() {}
  }

  public static final class drawable {
    public static int assets_back_to = 0x7f0800b2;

    public static int assets_beam = 0x7f0800b3;

    public static int assets_busicon = 0x7f0800b4;

    public static int assets_group = 0x7f0800b5;

    public static int assets_hotelicon = 0x7f0800b6;

    public static int assets_images_mlogo = 0x7f0800b7;

    public static int assets_images_person = 0x7f0800b8;

    public static int assets_indicator = 0x7f0800b9;

    public static int assets_noimage = 0x7f0800ba;

    public static int assets_person = 0x7f0800bb;

    public static int assets_pinlocation_back = 0x7f0800bc;

    public static int assets_pinlocation_bank = 0x7f0800bd;

    public static int assets_pinlocation_bus = 0x7f0800be;

    public static int assets_pinlocation_coffee = 0x7f0800bf;

    public static int assets_pinlocation_gas = 0x7f0800c0;

    public static int assets_pinlocation_hospital = 0x7f0800c1;

    public static int assets_pinlocation_hotel = 0x7f0800c2;

    public static int assets_pinlocation_park = 0x7f0800c3;

    public static int assets_pinlocation_pin = 0x7f0800c4;

    public static int assets_pinlocation_restraurant = 0x7f0800c5;

    public static int assets_pinlocation_shopping = 0x7f0800c6;

    public static int assets_pinlocation_taxi = 0x7f0800c7;

    public static int assets_send_icon = 0x7f0800c8;

    public static int assets_undo = 0x7f0800c9;

    public static int assets_waveform = 0x7f0800ca;

    public static int bg_avatar_ring = 0x7f0800ce;

    public static int bg_pulse_serious = 0x7f0800cf;

    public static int bg_slider_knob = 0x7f0800d0;

    public static int bg_slider_track = 0x7f0800d1;

    public static int bg_sos_overflow = 0x7f0800d2;

    public static int ic_launcher_background = 0x7f080158;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080201;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080202;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080203;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080204;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080205;

    public static int node_modules_rnmapbox_maps_src_assets_heading = 0x7f080206;

    public static int rn_edit_text_material = 0x7f080219;

    public static int splashscreen_logo = 0x7f080221;

    public static int src_components_googlebutton_logo = 0x7f080222;

    public static int src_tabs_assets_companylogo = 0x7f080223;

    public static int src_tabs_assets_defaultavatar = 0x7f080224;

    public static int src_tabs_assets_downloadbutton = 0x7f080225;

    public static int src_tabs_assets_images_mlogo = 0x7f080226;

    public static int src_tabs_assets_navigationbar_active_homeactive = 0x7f080227;

    public static int src_tabs_assets_navigationbar_active_mapactive = 0x7f080228;

    public static int src_tabs_assets_navigationbar_active_qractive = 0x7f080229;

    public static int src_tabs_assets_navigationbar_active_subscriptionactive = 0x7f08022a;

    public static int src_tabs_assets_navigationbar_active_useractive = 0x7f08022b;

    public static int src_tabs_assets_navigationbar_unactive_homeunactive = 0x7f08022c;

    public static int src_tabs_assets_navigationbar_unactive_mapunactive = 0x7f08022d;

    public static int src_tabs_assets_navigationbar_unactive_qrunactive = 0x7f08022e;

    public static int src_tabs_assets_navigationbar_unactive_subscriptionunactive = 0x7f08022f;

    public static int src_tabs_assets_navigationbar_unactive_userunactive = 0x7f080230;

    public static int src_tabs_assets_qrsubs = 0x7f080231;

    public static int src_tabs_assets_translate = 0x7f080232;

    public static int src_tabs_assets_undo = 0x7f080233;

    public static int src_tabs_assets_userdropdown = 0x7f080234;

    public static int src_tabs_assets_watch = 0x7f080235;

    private drawable() {}
  }

  public static final class id {
    public static int sos_avatar_row = 0x7f0a021e;

    public static int sos_comma_names = 0x7f0a021f;

    public static int sos_meta = 0x7f0a0220;

    public static int sos_pulse_view = 0x7f0a0221;

    public static int sos_slider_container = 0x7f0a0222;

    public static int sos_slider_knob = 0x7f0a0223;

    public static int sos_subtitle = 0x7f0a0224;

    private id() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0b0046;

    private integer() {}
  }

  public static final class layout {
    public static int activity_sos_incoming_call = 0x7f0d001d;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f100000;

    public static int ic_launcher_foreground = 0x7f100001;

    public static int ic_launcher_round = 0x7f100002;

    private mipmap() {}
  }

  public static final class raw {
    public static int assets_fonts_jurabold = 0x7f120000;

    public static int assets_fonts_juramedium = 0x7f120001;

    public static int assets_fonts_juraregular = 0x7f120002;

    public static int assets_fonts_jurasemibold = 0x7f120003;

    public static int keep = 0x7f120005;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f120006;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f120007;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f120008;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f120009;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f12000a;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f12000b;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f12000c;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f12000d;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f12000e;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f12000f;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f120010;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f120011;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f120012;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f120013;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f120014;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f120015;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f120016;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f120017;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f120018;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f13001f;

    public static int default_web_client_id = 0x7f130062;

    public static int expo_splash_screen_resize_mode = 0x7f1300b4;

    public static int expo_splash_screen_status_bar_translucent = 0x7f1300b5;

    public static int gcm_defaultSenderId = 0x7f1300bd;

    public static int google_api_key = 0x7f1300be;

    public static int google_app_id = 0x7f1300bf;

    public static int google_crash_reporting_api_key = 0x7f1300c0;

    public static int google_storage_bucket = 0x7f1300c1;

    public static int project_id = 0x7f130154;

    public static int sos_connection_fallback = 0x7f13015e;

    public static int sos_emergency_icon_desc = 0x7f13015f;

    public static int sos_incoming_status = 0x7f130160;

    public static int sos_meta_event = 0x7f130161;

    public static int sos_meta_location_pair = 0x7f130162;

    public static int sos_meta_multi_count = 0x7f130163;

    public static int sos_meta_time = 0x7f130164;

    public static int sos_mushaba_brand = 0x7f130165;

    public static int sos_mushaba_logo_desc = 0x7f130166;

    public static int sos_overflow_plus = 0x7f130167;

    public static int sos_slider_dismiss = 0x7f130168;

    public static int sos_slider_knob_desc = 0x7f130169;

    public static int sos_slider_open = 0x7f13016a;

    public static int sos_subtitle_template = 0x7f13016b;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f14000d;

    public static int Theme_App_SosIncomingCall = 0x7f140243;

    public static int Theme_App_SplashScreen = 0x7f140244;

    private style() {}
  }
}
