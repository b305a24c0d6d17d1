package com.ixsalin.clinisys.dispensation;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ixsalin.clinisys.dispensation.tn";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.31";
  public static final int VERSION_CODE = 31;
}
