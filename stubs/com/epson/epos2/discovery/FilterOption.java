/* Replacement for Epson's ePOS2 SDK, which no registry serves: only the members this project calls. */
package com.epson.epos2.discovery;

public class FilterOption {
  /** 0 all ports, 1 TCP, 2 Bluetooth. */
  private int portType;
  private int epsonFilter;

  public void setPortType(int portType) {
    this.portType = portType;
  }

  public int getPortType() {
    return portType;
  }

  public void setEpsonFilter(int epsonFilter) {
    this.epsonFilter = epsonFilter;
  }
}
