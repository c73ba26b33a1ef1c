/* Replacement for Epson's ePOS2 SDK, which no registry serves: only the members this project calls. */
package com.epson.epos2.discovery;

public class DeviceInfo {
  private final String deviceName;
  private final String bdAddress;

  DeviceInfo(String deviceName, String bdAddress) {
    this.deviceName = deviceName;
    this.bdAddress = bdAddress;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public String getBdAddress() {
    return bdAddress;
  }
}
