/* Replacement for MagTek's mtlib SDK, which no registry serves: only the members this project calls. */
package com.magtek.mobile.android.mtlib.config;

import java.util.Map;
import java.util.TreeMap;

public class SCRAConfigurationDeviceInfo {
  final Map<Integer, String> properties = new TreeMap<>();

  public void setProperty(int index, String value) {
    properties.put(index, value);
  }
}
