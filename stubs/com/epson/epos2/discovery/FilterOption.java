/* Replacement for Epson's ePOS2 SDK, which no registry serves: only the members this project calls. */
package com.epson.epos2.discovery;

public class FilterOption {
  /** 0 all ports, 1 TCP, 2 Bluetooth. */
  private int portType;

  public void setPortType(int portType) {
    this.portType = portType;
  }

  public int getPortType() {
    return portType;
  }

  /** Every printer the replacement finds is taken as Epson's, so there is nothing to filter. */
  public void setEpsonFilter(int epsonFilter) {
  }
}
