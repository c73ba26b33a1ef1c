/* Replacement for MagTek's mtlib SDK, which no registry serves: only the members this project calls. */
package com.magtek.mobile.android.mtlib;

public class MTSCRAException extends Exception {
  public MTSCRAException(String message) {
    super(message);
  }
}
