package de.mireria.iptvplayer;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130903051;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_splash = 2131034113;

    public static int tile_einstellungen = 2131034214;

    public static int tile_filme = 2131034215;

    public static int tile_live_tv = 2131034216;

    public static int tile_serien = 2131034217;

    public static int tv_banner = 2131034218;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;

    public static int ic_launcher_foreground = 2131361793;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131492865;
    public static int wifi_entry_title = 2131492866;
  }

  public static final class style {
    private style() {}

    public static int Theme_IptvPlayer = 2131558447;

    public static int Theme_IptvPlayer_Einblendung = 2131558448;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131689472;

    public static int network_security_config = 2131689473;
  }
}
