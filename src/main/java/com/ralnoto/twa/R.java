package com.ralnoto.twa;

/** Application-specific resources referenced by the application package. */
public final class R {
  private R() {}

  public static final class animator {
    private animator() {}

    public static int splash_segment_1 = 0x7f020022;

    public static int splash_segment_2 = 0x7f020023;

    public static int splash_segment_3 = 0x7f020024;

    public static int splash_segment_4 = 0x7f020025;

    public static int splash_segment_5 = 0x7f020026;

    public static int splash_segment_6 = 0x7f020027;
  }

  public static final class color {
    private color() {}

    public static int chrome_surface = 0x7f050033;

    public static int debug_overlay_bg = 0x7f05003f;
  }

  public static final class drawable {
    private drawable() {}

    public static int avd_splash_logo = 0x7f070079;

    public static int bg_overlay_close_button = 0x7f07007a;

    public static int ic_launcher_background = 0x7f0700a7;

    public static int ic_launcher_foreground = 0x7f0700a8;

    public static int ic_overlay_back = 0x7f0700b1;

    public static int ic_ralnoto_logo = 0x7f0700b3;

    public static int splash_loading_image = 0x7f0700fd;

    public static int splash_logo_color = 0x7f0700fe;

    public static int splash_logo_static = 0x7f0700ff;

    public static int splash_logo_white = 0x7f070100;
  }

  public static final class id {
    private id() {}

    public static int closeOverlayTabsButton = 0x7f080070;

    public static int progressBar = 0x7f08014f;

    public static int splashColorImage = 0x7f080181;

    public static int splashOverlay = 0x7f080182;

    public static int splashProgressBar = 0x7f080183;

    public static int splashStatusText = 0x7f080184;

    public static int splashSubtitleText = 0x7f080185;

    public static int splashTitleText = 0x7f080186;

    public static int splashWhiteImage = 0x7f080187;

    public static int webView = 0x7f0801d8;

    public static int webViewContainer = 0x7f0801d9;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;

    public static int close_overlay_tabs = 0x7f10002f;
  }

  public static final class style {
    private style() {}

    public static int Theme_RalnotoWebView = 0x7f110274;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130000;

    public static int data_extraction_rules = 0x7f130001;

    public static int network_security_config = 0x7f130003;
  }
}
