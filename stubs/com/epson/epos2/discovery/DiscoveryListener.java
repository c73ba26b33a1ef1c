/* Replacement for Epson's ePOS2 SDK, which no registry serves: only the members this project calls. */
package com.epson.epos2.discovery;

public interface DiscoveryListener {
  void onDiscovery(DeviceInfo deviceInfo);
}
