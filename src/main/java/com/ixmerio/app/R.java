package com.ixmerio.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int eleven_launcher_background = 0x7f06003f;
  }

  public static final class drawable {
    private drawable() {}

    public static int eleven_empty_splash = 0x7f08006b;
    public static int eleven_in_app_logo = 0x7f08006c;
    public static int eleven_launch_background = 0x7f08006d;
    public static int eleven_launcher_foreground = 0x7f08006e;
    public static int eleven_launcher_monochrome = 0x7f08006f;
    public static int eleven_launcher_photo = 0x7f080070;
    public static int eleven_splash_mark = 0x7f080071;
    public static int login_reference_artwork = 0x7f08007f;
    public static int market_source_backed = 0x7f080080;
    public static int market_source_backpack = 0x7f080081;
    public static int market_source_meteora = 0x7f080082;
    public static int market_source_prestocks = 0x7f080083;
    public static int market_source_robinhood = 0x7f080084;
    public static int payment_usdc = 0x7f080092;
    public static int prediction_result_barcode = 0x7f080093;
    public static int lanvira_square_blurple = 0x7f080094;
    public static int lanvira_wordmark_black = 0x7f080095;
    public static int profile_orb_0 = 0x7f080096;
    public static int profile_orb_1 = 0x7f080097;
    public static int profile_orb_2 = 0x7f080098;
    public static int profile_orb_3 = 0x7f080099;
    public static int profile_orb_4 = 0x7f08009a;
    public static int reference_google = 0x7f08009b;
    public static int reference_news_cointelegraph = 0x7f08009c;
    public static int reference_news_microsoft = 0x7f08009d;
    public static int reference_news_polymarket = 0x7f08009e;
    public static int stock_anthropic_standalone = 0x7f08009f;
    public static int stock_crcl = 0x7f0800a0;
    public static int stock_msft = 0x7f0800a1;
    public static int stock_msft_detail = 0x7f0800a2;
    public static int stock_nke_provider = 0x7f0800a3;
    public static int stock_nvda = 0x7f0800a4;
    public static int stock_robinhood_company_aapl = 0x7f0800a5;
    public static int stock_robinhood_company_adbe = 0x7f0800a6;
    public static int stock_robinhood_company_amd = 0x7f0800a7;
    public static int stock_robinhood_company_amzn = 0x7f0800a8;
    public static int stock_robinhood_company_avgo = 0x7f0800a9;
    public static int stock_robinhood_company_coin = 0x7f0800aa;
    public static int stock_robinhood_company_cost = 0x7f0800ab;
    public static int stock_robinhood_company_crm = 0x7f0800ac;
    public static int stock_robinhood_company_csco = 0x7f0800ad;
    public static int stock_robinhood_company_googl = 0x7f0800ae;
    public static int stock_robinhood_company_hood = 0x7f0800af;
    public static int stock_robinhood_company_intc = 0x7f0800b0;
    public static int stock_robinhood_company_lly = 0x7f0800b1;
    public static int stock_robinhood_company_meta = 0x7f0800b2;
    public static int stock_robinhood_company_msft = 0x7f0800b3;
    public static int stock_robinhood_company_nflx = 0x7f0800b4;
    public static int stock_robinhood_company_nvda = 0x7f0800b5;
    public static int stock_robinhood_company_orcl = 0x7f0800b6;
    public static int stock_robinhood_company_pltr = 0x7f0800b7;
    public static int stock_robinhood_company_tsla = 0x7f0800b8;
    public static int stock_robinhood_company_tsm = 0x7f0800b9;
    public static int stock_robinhood_issuer = 0x7f0800ba;
    public static int stock_sndk = 0x7f0800bb;
    public static int stock_spcx = 0x7f0800bc;
    public static int stock_spcxx_provider = 0x7f0800bd;
    public static int stock_spy = 0x7f0800be;
    public static int stock_wulf = 0x7f0800bf;
    public static int token_btc_official = 0x7f0800c1;
    public static int token_eth_official = 0x7f0800c2;
    public static int token_sol_official = 0x7f0800c3;
    public static int token_spxtr_christmas = 0x7f0800c4;
    public static int token_usdc_official = 0x7f0800c5;
    public static int wallet_card_blurred_clean_4k = 0x7f0800c8;
    public static int wallet_card_shadow_1 = 0x7f0800c9;
    public static int wallet_card_shadow_2 = 0x7f0800ca;
    public static int wallet_card_shadow_3 = 0x7f0800cb;
    public static int wallet_card_shadow_4 = 0x7f0800cc;
    public static int wallet_card_shadow_5 = 0x7f0800cd;
  }

  public static final class font {
    private font() {}

    public static int roboto = 0x7f090000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001e;
  }

  public static final class style {
    private style() {}

    public static int Theme_IxmeRio = 0x7f10010d;
  }

  public static final class xml {
    private xml() {}

    public static int debug_network_security_config = 0x7f120000;

    public static int prediction_result_paths = 0x7f120002;

    public static int token_artwork_paths = 0x7f120003;

    public static int token_qr_paths = 0x7f120004;
  }
}
