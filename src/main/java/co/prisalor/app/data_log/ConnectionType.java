package co.prisalor.app.data_log;

/**
 * Enum of all the possible connectivity types
 */
public enum ConnectionType {
  /**
   * NONE is both "no active connection" and the fallback for any unmapped network or mobile
   * subtype.
   */
  NONE,
  // Non-mobile network types
  ETHERNET, BLUETOOTH, WIFI, WIMAX,
  // Mobile network types
  MOBILE_UNKNOWN, MOBILE_GPRS, MOBILE_EDGE, MOBILE_UMTS, MOBILE_HSDPA,
  MOBILE_HSUPA, MOBILE_HSPA, MOBILE_CDMA, MOBILE_EVDO_0, MOBILE_EVDO_A,
  /**
   * Names are persisted via name() and read back with valueOf, so renaming a constant breaks
   * stored state.
   */
  MOBILE_EVDO_B, MOBILE_1xRTT, MOBILE_IDEN, MOBILE_LTE, MOBILE_EHRPD, MOBILE_HSPAP,
}
