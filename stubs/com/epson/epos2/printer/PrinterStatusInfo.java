/* Replacement for Epson's ePOS2 SDK, which no registry serves: only the members this project calls. */
package com.epson.epos2.printer;

public class PrinterStatusInfo {
  private final int connection;
  private final int online;

  PrinterStatusInfo(int connection, int online) {
    this.connection = connection;
    this.online = online;
  }

  /** 1 connected, 0 not. */
  public int getConnection() {
    return connection;
  }

  /** 1 online, -3 unknown. */
  public int getOnline() {
    return online;
  }
}
