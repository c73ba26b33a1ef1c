/*
 * Drives MagtekSDKModule through Bridge against a CardReader from standins that is plugged in,
 * swiped and unplugged, and a ConfigServer that answers per device model. Reader reports reach
 * JavaScript only once the main looper runs, so call() idles it after every module call and swipes
 * are followed by an explicit idle. Connection states arrive in order as
 * OnDeviceConnectionStateChanged events and swipes as OnCardDataReceived events. tearDown unplugs
 * the reader and clears the config URL, which later tests would otherwise inherit.
 */
package com.peldanex.mxexpress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.facebook.react.bridge.WritableMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standins.CardReader;
import standins.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class MagtekSDKModuleTest {
  private static final String MAGTEK = "MagtekSDKReader";
  private static final String FAILED = "Failed to fetch config from the Magtek server";
  private static final String TRACK1 = "%B4111111111111111^DOE/JOHN^27121010000000000000?";
  /**
   * Both tracks give the same card: number 4111111111111111, then 2712 as year and month and 101
   * as service code after the separator.
   */
  private static final String TRACK2 = ";4111111111111111=27121010000000000000?";
  private final Bridge bridge = new Bridge();
  /**
   * Serial, firmware and battery level, as readerInfoIsWhatTheReaderReports reads them back.
   */
  private final CardReader reader = new CardReader("B1234567", "1000003354A", 80);

  @After
  public void tearDown() {
    reader.unplug();
    System.clearProperty("mtlib.config.url");
  }

  /** Calls the module, then lets the main looper hand on what the reader reported. */
  private Bridge.Reply call(String method, Object... args) throws Exception {
    Bridge.Reply reply = bridge.call(MAGTEK, method, args);
    shadowOf(Looper.getMainLooper()).idle();
    return reply;
  }

  private List<String> states() {
    List<String> states = new ArrayList<>();
    bridge.events("OnDeviceConnectionStateChanged").forEach(event -> states.add(event.getString("state")));
    return states;
  }

  @Test
  public void constantsNameTheFiveStates() {
    // Map equality ignores order; the constants must be exactly these five pairs.
    assertEquals(Map.of("DEVICE_STATE_DISCONNECTED", "Disconnected", "DEVICE_STATE_DISCONNECTING", "Disconnecting",
        "DEVICE_STATE_ERROR", "Error", "DEVICE_STATE_CONNECTING", "Connecting", "DEVICE_STATE_CONNECTED", "Connected"),
        ((MagtekSDKModule) bridge.modules.get(MAGTEK)).getConstants());
  }

  @Test
  public void openAndCloseReportEachState() throws Exception {
    reader.plugIn();
    call("openDevice");
    assertEquals(Arrays.asList("Connecting", "Connected"), states());
    assertEquals(true, call("isDeviceConnected").value);
    call("closeDevice");
    // events() keeps every event since the Bridge was made, so the states accumulate across calls.
    assertEquals(Arrays.asList("Connecting", "Connected", "Disconnecting", "Disconnected"), states());
    assertEquals(false, call("isDeviceConnected").value);
  }

  @Test
  public void openWithNoReaderEndsInError() throws Exception {
    call("openDevice");
    // With nothing plugged in the sequence ends at Error and never reaches Disconnected.
    assertEquals(Arrays.asList("Connecting", "Error"), states());
    assertEquals(false, call("isDeviceConnected").value);
  }

  @Test
  public void aSwipeReachesJavaScript() throws Exception {
    reader.plugIn();
    call("openDevice");
    reader.swipe(TRACK1 + TRACK2);
    shadowOf(Looper.getMainLooper()).idle();
    WritableMap card = bridge.events("OnCardDataReceived").get(0);
    assertEquals(TRACK1 + TRACK2, card.getString("data"));
    assertEquals("1111", card.getString("last4"));
    assertEquals("2712", card.getString("expiryDate"));
    assertEquals("101", card.getString("serviceCode"));
    assertEquals(TRACK1, card.getString("encTrack1"));
    assertEquals(TRACK2, card.getString("encTrack2"));
    assertEquals("", card.getString("encTrack3"));
    assertEquals("000001", card.getString("decodeStatus"));
  }

  @Test
  public void aSwipeReadsTheCardFromWhicheverTrackIsThere() throws Exception {
    reader.plugIn();
    call("openDevice");
    reader.swipe(TRACK2);
    // Track 2 here holds no card number, so number, expiry 2603 and service code 201 come from
    // track 1 after the name.
    reader.swipe("%B5500005555555559^DOE/JANE^2603201?;E?");
    shadowOf(Looper.getMainLooper()).idle();
    WritableMap onlyTrack2 = bridge.events("OnCardDataReceived").get(0);
    assertEquals("", onlyTrack2.getString("encTrack1"));
    assertEquals("010001", onlyTrack2.getString("decodeStatus"));
    assertEquals("1111", onlyTrack2.getString("last4"));
    WritableMap badTrack2 = bridge.events("OnCardDataReceived").get(1);
    assertEquals("000101", badTrack2.getString("decodeStatus"));
    assertEquals("5559", badTrack2.getString("last4"));
    assertEquals("2603", badTrack2.getString("expiryDate"));
    assertEquals("201", badTrack2.getString("serviceCode"));
  }

  @Test
  public void theConfigurationComesFromTheServerAndGoesToTheReader() throws Exception {
    // The model is set in lower case while the server's entry is SM-T580, and the reply below
    // still finds it.
    ShadowBuild.setModel("sm-t580");
    try (ConfigServer server = new ConfigServer(Map.of("SM-T580", "INPUT_AUDIO_SOURCE=VRECOG"))) {
      System.setProperty("mtlib.config.url", server.url());
      Bridge.Reply reply = call("getConfigFromServer");
      assertEquals("INPUT_AUDIO_SOURCE=VRECOG", reply.value);
      reader.plugIn();
      call("openDevice");
      call("setConfig", reply.value);
      assertEquals("INPUT_AUDIO_SOURCE=VRECOG", reader.configuration());

      // A model with no entry rejects with FAILED, as does any request once the server is closed.
      ShadowBuild.setModel("Pixel 8");
      assertEquals(FAILED, call("getConfigFromServer").code);
    }
    assertEquals(FAILED, call("getConfigFromServer").code);
  }

  @Test
  public void readerInfoIsWhatTheReaderReports() throws Exception {
    reader.plugIn();
    call("openDevice");
    assertEquals("B1234567", call("getDeviceSerial").value);
    assertEquals("1000003354A", call("getFirmware").value);
    // The reader was made with the int 80, but the value must be the Double 80.0 for assertEquals
    // to pass.
    assertEquals(80.0, call("getBatteryLevel").value);
  }

  @Test
  public void setVolumeToMaxRaisesTheMusicStream() throws Exception {
    AudioManager audio = (AudioManager) bridge.context.getSystemService(Context.AUDIO_SERVICE);
    // Starts below the maximum so the check after setVolumeToMax shows a change.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
    call("setVolumeToMax");
    assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
  }
}
