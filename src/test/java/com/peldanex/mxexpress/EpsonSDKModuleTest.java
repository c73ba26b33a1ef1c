package com.peldanex.mxexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.Discovery;
import com.facebook.react.bridge.WritableMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBuild;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.UUID;

import standins.LoopbackPrinter;

@RunWith(RobolectricTestRunner.class)
public class EpsonSDKModuleTest {
  private static final String EPSON = "EpsonSDKWrapper";
  private final Bridge bridge = new Bridge();
  private LoopbackPrinter printer;

  @After
  public void tearDown() throws Exception {
    bridge.call(EPSON, "disconnect");
    if (printer != null) {
      printer.close();
    }
    try {
      Discovery.stop();
    } catch (Epos2Exception e) {
      // none running
    }
    System.clearProperty("epos2.discovery.hosts");
  }

  @Test
  public void discoveryReportsBluetoothAndNetworkPrinters() throws Exception {
    Bridge.bondedDevice("TM-m30", "00:01:90:AA:BB:CC");
    assertTrue(bridge.call(EPSON, "discoverBluetoothPrinter").settled);
    Bridge.await(() -> bridge.events("EPSON_PRINTER_DISCOVERED").size() == 1);
    WritableMap found = bridge.events("EPSON_PRINTER_DISCOVERED").get(0);
    assertEquals("TM-m30", found.getString("name"));
    assertEquals("00:01:90:AA:BB:CC", found.getString("address"));
    assertEquals("Epson", found.getString("manufacturer"));

    printer = new LoopbackPrinter("TM-T88");
    System.setProperty("epos2.discovery.hosts", "127.0.0.1");
    bridge.call(EPSON, "discoverNetworkPrinter");
    Bridge.await(() -> bridge.events("EPSON_PRINTER_DISCOVERED").size() == 2);
    assertEquals("127.0.0.1", bridge.events("EPSON_PRINTER_DISCOVERED").get(1).getString("address"));
  }

  @Test
  public void aSecondDiscoveryWhileOneRunsRejects() throws Exception {
    Bridge.Reply first = bridge.call(EPSON, "discover");
    assertTrue(first.settled);
    assertNull(first.code);
    assertEquals(EPSON, bridge.call(EPSON, "discover").code);
  }

  @Test
  public void connectGivesStatusUntilDisconnect() throws Exception {
    printer = new LoopbackPrinter("TM-T88");
    Bridge.Reply connect = bridge.call(EPSON, "connectNetwork", "127.0.0.1");
    assertTrue(connect.settled);
    assertNull(connect.code);
    assertEquals(true, bridge.call(EPSON, "isConnected").value);
    WritableMap status = (WritableMap) bridge.call(EPSON, "getStatus").value;
    assertEquals("True", status.getString("connection"));
    assertEquals("True", status.getString("online"));

    assertNull(bridge.call(EPSON, "disconnect").code);
    assertEquals(false, bridge.call(EPSON, "isConnected").value);
    status = (WritableMap) bridge.call(EPSON, "getStatus").value;
    assertEquals("False", status.getString("connection"));
    assertEquals("Unknown", status.getString("online"));
  }

  @Test
  public void withNoPrinterConnectAndSendReject() throws Exception {
    assertEquals(EPSON, bridge.call(EPSON, "connectNetwork", "127.0.0.1").code);
    assertEquals(EPSON, bridge.call(EPSON, "sendData").code);
    assertEquals(EPSON, bridge.call(EPSON, "beginTransaction").code);
  }

  @Test
  public void addImageRejectsWhatIsNotAnImage() throws Exception {
    assertEquals(EPSON, bridge.call(EPSON, "addImage", "not Base64!").code);
    // as on a device, bytes that are no image decode to null
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    assertEquals(EPSON, bridge.call(EPSON, "addImage", "aGVsbG8=").code);
  }

  @Test
  public void aBluetoothPrinterGetsWhatIsSent() throws Exception {
    BluetoothDevice device = Bridge.bondedDevice("TM-P20", "00:11:22:33:44:55");
    assertNull(bridge.call(EPSON, "connectBluetooth", "00:11:22:33:44:55").code);
    bridge.call(EPSON, "addText", "Hi");
    assertNull(bridge.call(EPSON, "sendData").code);
    BluetoothSocket socket =
        device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    InputStream sink = shadowOf(socket).getOutputStreamSink();
    assertEquals("Hi", new String(sink.readNBytes(2), "US-ASCII"));
  }

  @Test
  public void aReceiptPrintsAndTheClearedBufferIsNotSentAgain() throws Exception {
    printer = new LoopbackPrinter("TM-T88");
    bridge.call(EPSON, "connectNetwork", "127.0.0.1");
    for (String step : new String[] {"beginTransaction", "alignTextCenter"}) {
      assertNull(bridge.call(EPSON, step).code);
    }
    bridge.call(EPSON, "addText", "Total 12.50\n");
    bridge.call(EPSON, "addBarcode", "12345");
    assertNull(bridge.call(EPSON, "addImage", Bridge.blackPng()).code);
    bridge.call(EPSON, "addFeedLine", 2);
    bridge.call(EPSON, "addCut");
    assertNull(bridge.call(EPSON, "sendData").code);
    assertNull(bridge.call(EPSON, "endTransaction").code);
    String receipt = "\u001ba\u0001Total 12.50\n\u001dH\u0002\u001df\u0000\u001dw\u0002\u001dhd\u001dkE\u000512345"
        + "\u001dv0\u0000\u0002\u0000\u0002\u0000\u00ff\u00ff\u00ff\u00ff\u001bd\u0002\u001dVB\u0000";
    Bridge.await(() -> printer.received().equals(receipt));

    bridge.call(EPSON, "clearCommandBuffer");
    bridge.call(EPSON, "addText", "next");
    bridge.call(EPSON, "sendData");
    Bridge.await(() -> printer.received().equals(receipt + "next"));
  }

  @Test
  public void anEmulatorGetsNoPrinter() throws Exception {
    ShadowBuild.setFingerprint("generic/sdk_gphone/emu");
    Field printerField = EpsonSDKModule.class.getDeclaredField("mPrinter");
    printerField.setAccessible(true);
    assertNull(printerField.get(new Bridge().modules.get(EPSON)));
  }
}
