/* Replacement for MagTek's mtlib SDK, which no registry serves: only the members this project calls. */
package com.magtek.mobile.android.mtlib;

public enum MTConnectionType {
  Audio
}
