/* Replacement for MagTek's mtlib SDK, which no registry serves: only the members this project calls. */
package com.magtek.mobile.android.mtlib;

public interface IMTCardData {
  byte[] getData();

  String getTrack1();

  String getTrack2();

  String getTrack3();

  String getCardLast4();

  /** YYMM. */
  String getCardExpDate();

  String getCardServiceCode();

  /** Two digits a track: "00" read, "01" unreadable or absent. */
  String getTrackDecodeStatus();

  String getKSN();
}
