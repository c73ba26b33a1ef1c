/* Replacement for Epson's ePOS2 SDK, which no registry serves: only the members this project calls. */
package com.epson.epos2;

public class Epos2Exception extends Exception {
  public static final int ERR_PARAM = 1;
  public static final int ERR_CONNECT = 2;
  public static final int ERR_ILLEGAL = 5;
  public static final int ERR_FAILURE = 255;

  private final int errorStatus;

  public Epos2Exception(int errorStatus) {
    super("ePOS2 error " + errorStatus);
    this.errorStatus = errorStatus;
  }

  public int getErrorStatus() {
    return errorStatus;
  }
}
