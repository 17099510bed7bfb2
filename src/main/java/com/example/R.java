package com.example;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2130903042;

    public static int purple_200 = 2130903047;

    public static int purple_500 = 2130903048;

    public static int purple_700 = 2130903049;

    public static int teal_200 = 2130903050;

    public static int teal_700 = 2130903051;

    public static int white = 2130903054;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131034119;

    public static int ic_launcher_foreground = 2131034120;
  }

  public static final class font {
    private font() {}

    public static int bricolage_grotesque_700 = 2131099648;

    public static int bricolage_grotesque_800 = 2131099649;

    public static int ibm_plex_mono_400 = 2131099650;

    public static int ibm_plex_mono_500 = 2131099651;

    public static int ibm_plex_sans_400 = 2131099652;

    public static int ibm_plex_sans_500 = 2131099653;

    public static int ibm_plex_sans_600 = 2131099654;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;

    public static int ic_launcher_round = 2131361793;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131427329;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 2131492874;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131623936;

    public static int data_extraction_rules = 2131623937;

    public static int file_paths = 2131623938;
  }
}
