/* Replacement for MagTek's mtlib SDK, which no registry serves: only the members this project calls. */
package com.magtek.mobile.android.mtlib;

import android.content.Context;
import android.os.Handler;

import standins.CardReader;

/**
 * Talks to the reader plugged into the audio jack. Reports to the handler: message 0 with the new MTConnectionState,
 * message 2 with the IMTCardData of a swipe.
 */
public class MTSCRA {
  private final Handler handler;
  private MTConnectionType connectionType;
  /** The reader while the device is open and connected, else null. */
  private CardReader reader;

  public MTSCRA(Context context, Handler handler) {
    this.handler = handler;
  }

  public void setConnectionType(MTConnectionType connectionType) {
    this.connectionType = connectionType;
  }

  public String getSDKVersion() {
    // A fixed value here, whereas the library reports its own version.
    return "1.0";
  }

  private void setState(MTConnectionState newState) {
    handler.obtainMessage(0, newState).sendToTarget();
  }

  public void openDevice() {
    setState(MTConnectionState.Connecting);
    reader = connectionType == MTConnectionType.Audio ? CardReader.pluggedIn() : null;
    if (reader == null) {
      setState(MTConnectionState.Error);
      return;
    }
    reader.listen(tracks -> handler.obtainMessage(2, new MTCardData(tracks)).sendToTarget());
    setState(MTConnectionState.Connected);
  }

  public void closeDevice() {
    setState(MTConnectionState.Disconnecting);
    if (reader != null) {
      reader.listen(null);
      reader = null;
    }
    setState(MTConnectionState.Disconnected);
  }

  public boolean isDeviceConnected() {
    return reader != null;
  }

  public void setDeviceConfiguration(String configuration) {
    if (reader != null) {
      reader.configure(configuration);
    }
  }

  public int getBatteryLevel() {
    return reader == null ? 0 : reader.batteryLevel();
  }

  public String getMagTekDeviceSerial() {
    return reader == null ? "" : reader.serial();
  }

  public String getFirmware() {
    return reader == null ? "" : reader.firmware();
  }
}
