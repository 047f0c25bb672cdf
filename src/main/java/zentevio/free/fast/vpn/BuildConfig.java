package zentevio.free.fast.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "zentevio.free.fast.vpn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1.0";
  public static final String SERVER_BASE = "D59769F58BEAAE5853000179A6C1F13DA59B8D9841EC9053107B753B668718B3391B1FE7B7E263322259FB16934AFB5A";
  public static final String AdvsBase = "YOUR_ADMOB_APP_ID";
  public static final String NATIVE_1 = "YOUR_NATIVE_1_AD_UNIT_ID";
  public static final String NATIVE_2 = "YOUR_NATIVE_2_AD_UNIT_ID";
  public static final String NATIVE_3 = "YOUR_NATIVE_3_AD_UNIT_ID";
  public static final String NATIVE_4 = "YOUR_NATIVE_4_AD_UNIT_ID";
  public static final String FULL_1 = "YOUR_FULL_1_AD_UNIT_ID";
  public static final String FULL_2 = "YOUR_FULL_2_AD_UNIT_ID";
  public static final String FULL_3 = "YOUR_FULL_3_AD_UNIT_ID";
  public static final String FULL_4 = "YOUR_FULL_4_AD_UNIT_ID";
  public static final String FULL_PUSH = "YOUR_FULL_PUSH_AD_UNIT_ID";
}
