package in.torvara.mobirecover.companion;

public final class R {

  private R() {
  }

  public static final class color {
    public static int accent = 2131034137;
    public static int accent_dark = 2131034138;
    public static int bg = 2131034147;
    public static int error = 2131034204;
    public static int surface = 2131034881;
    public static int surface_line = 2131034882;
    public static int surface_soft = 2131034883;
    public static int text = 2131034890;
    public static int text_dim = 2131034891;
    public static int warn = 2131034894;

    private color() {
    }
  }

  public static final class drawable {
    public static int agent_logo = 2131165303;
    public static int card_square = 2131165314;
    public static int ic_calendar = 2131165321;
    public static int ic_call = 2131165322;
    public static int ic_contacts = 2131165331;
    public static int ic_launcher_fg = 2131165333;
    public static int ic_media = 2131165337;
    public static int ic_mms = 2131165338;
    public static int ic_sms = 2131165344;
    public static int ic_usb = 2131165345;

    private drawable() {
    }
  }

  public static final class id {
    public static int categories = 2131230810;
    public static int content = 2131230830;
    public static int denyButton = 2131230846;
    public static int divider = 2131230859;
    public static int exportButton = 2131230883;
    public static int footer = 2131230897;
    public static int heroCard = 2131230909;
    public static int heroMessage = 2131230910;
    public static int heroTitle = 2131230911;
    public static int icon = 2131230917;
    public static int logo = 2131230941;
    public static int page = 2131231034;
    public static int ring = 2131231060;
    public static int ringLabel = 2131231061;
    public static int scanAnim = 2131231068;
    public static int spinner = 2131231101;
    public static int state = 2131231115;
    public static int subtitle = 2131231122;
    public static int title = 2131231154;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131427356;
    public static int item_category = 2131427375;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {
    }
  }

  public static final class string {
    public static int anim_readonly = 2131689500;
    public static int anim_saving = 2131689501;
    public static int anim_scanmap = 2131689502;
    public static int anim_scanning = 2131689503;
    public static int app_name = 2131689504;
    public static int btn_again = 2131689512;
    public static int btn_allow = 2131689513;
    public static int btn_allow_missing = 2131689514;
    public static int btn_deny = 2131689515;
    public static int btn_export = 2131689516;
    public static int btn_open_settings = 2131689517;
    public static int btn_running = 2131689518;
    public static int cat_calendar = 2131689526;
    public static int cat_calls = 2131689527;
    public static int cat_contacts = 2131689528;
    public static int cat_media = 2131689529;
    public static int cat_mms = 2131689530;
    public static int cat_sms = 2131689531;
    public static int hero_ask_msg = 2131689541;
    public static int hero_ask_title = 2131689542;
    public static int hero_consent_msg = 2131689543;
    public static int hero_consent_title = 2131689544;
    public static int hero_done_msg = 2131689545;
    public static int hero_done_title = 2131689546;
    public static int hero_failed_msg = 2131689547;
    public static int hero_failed_title = 2131689548;
    public static int hero_idle_msg = 2131689549;
    public static int hero_idle_title = 2131689550;
    public static int hero_missing_msg = 2131689551;
    public static int hero_missing_title = 2131689552;
    public static int hero_partial_msg = 2131689553;
    public static int hero_partial_title = 2131689554;
    public static int hero_pc_done_msg = 2131689555;
    public static int hero_pc_done_title = 2131689556;
    public static int hero_pc_ready_msg = 2131689557;
    public static int hero_pc_ready_title = 2131689558;
    public static int hero_pc_save_msg = 2131689559;
    public static int hero_pc_save_title = 2131689560;
    public static int hero_pc_scan_msg = 2131689561;
    public static int hero_pc_scan_title = 2131689562;
    public static int hero_running_msg = 2131689563;
    public static int hero_running_title = 2131689564;
    public static int keep_cable = 2131689568;
    public static int privacy_note = 2131689674;
    public static int scan_anim_desc = 2131689675;
    public static int st_allowed = 2131689682;
    public static int st_done = 2131689683;
    public static int st_failed = 2131689684;
    public static int st_media_done = 2131689685;
    public static int st_not_allowed = 2131689686;
    public static int st_running = 2131689687;
    public static int st_skipped = 2131689688;
    public static int st_waiting = 2131689689;
    public static int status = 2131689690;
    public static int tagline = 2131689692;
    public static int what_is_exported = 2131689693;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_MobiRecover = 2131755636;

    private style() {
    }
  }
}
