package com.belradex.fitxo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.fitxo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 444399;
  public static final String VERSION_NAME = "1.0";
  public static final String SERVIDOR = System.getProperty("fitxo.servidor", "https://servidor.example");
}
