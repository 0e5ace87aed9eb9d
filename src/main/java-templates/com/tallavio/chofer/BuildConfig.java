package com.tallavio.chofer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tallavio.chofer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "0.7.0";
  public static final String ODOO_BASE = "${odoo.base}";
  public static final String ODOO_DB = "${odoo.db}";
  public static final String URL_DESCARGA = "${url.descarga}";
}
