package com.garnodor.dmsplus;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_foreground = 2131689473;

    public static int ic_launcher_round = 2131689474;

    public static int launcher_icon = 2131689475;
  }

  public static final class drawable {
    private drawable() {}

    public static int button_native_ad_cta = 2131230859;

    public static int ic_launcher_background = 2131231003;

    public static int launch_background = 2131231016;
  }

  public static final class layout {
    private layout() {}

    public static int exoplayer_texture_view = 2131558462;

    public static int native_ad_layout = 2131558525;
  }

  public static final class id {
    private id() {}

    public static int ad_advertiser = 2131361863;

    public static int ad_app_icon = 2131361864;

    public static int ad_body = 2131361865;

    public static int ad_call_to_action = 2131361866;

    public static int ad_headline = 2131361867;

    public static int ad_media = 2131361868;

    public static int ad_stars = 2131361870;

    public static int player_view = 2131362258;

    public static int subtitle_view = 2131362357;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131886110;

    public static int default_web_client_id = 2131886171;

    public static int facebook_app_id = 2131886229;

    public static int facebook_client_token = 2131886230;

    public static int fb_login_protocol_scheme = 2131886234;

    public static int firebase_database_url = 2131886236;

    public static int gcm_defaultSenderId = 2131886237;

    public static int google_api_key = 2131886238;

    public static int google_app_id = 2131886239;

    public static int google_crash_reporting_api_key = 2131886240;

    public static int google_storage_bucket = 2131886241;

    public static int project_id = 2131886365;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 2131951938;

    public static int NormalTheme = 2131951973;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131099792;
  }

  public static final class raw {
    private raw() {}

    public static int dms_sound = 2131820546;

    public static int keep = 2131820548;
  }
}
