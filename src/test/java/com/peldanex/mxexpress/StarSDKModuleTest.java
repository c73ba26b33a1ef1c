/*
 * Tests StarSDKModule through Bridge against Robolectric's Bluetooth shadows and a LoopbackPrinter
 * from standins, which counts its connections and records the bytes it gets. Printing tests
 * getPort a "TCP:" address, build a document with the add calls and writePort it; the bytes arrive
 * on other threads, so the tests poll the printer with Bridge.await. tearDown closes the loopback
 * printer and calls invalidate() as the host would, so no port outlives its test.
 */
package com.peldanex.mxexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.facebook.react.bridge.WritableMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import standins.LoopbackPrinter;

@RunWith(RobolectricTestRunner.class)
public class StarSDKModuleTest {
  private static final String STAR = "StarSDKWrapper";
  private final Bridge bridge = new Bridge();
  private LoopbackPrinter printer;

  @After
  public void tearDown() throws Exception {
    if (printer != null) {
      printer.close();
    }
    // the host's teardown, which releases the open port
    bridge.modules.get(STAR).invalidate();
  }

  @Test
  public void bluetoothDiscoveryReportsABondedStarPrinter() throws Exception {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // An enabled adapter with nothing bonded rejects with this message.
    assertEquals("no printers found", bridge.call(STAR, "discoverBluetoothPrinter").message);

    Bridge.bondedDevice("TSP100", "00:12:F3:11:22:33");
    Bridge.Reply reply = bridge.call(STAR, "discoverBluetoothPrinter");
    assertTrue(reply.settled);
    assertNull(reply.code);
    WritableMap found = bridge.events("STAR_PRINTER_DISCOVERED").get(0);
    // The name is prefixed with "BT:"; the address is passed unchanged.
    assertEquals("BT:TSP100", found.getString("name"));
    assertEquals("00:12:F3:11:22:33", found.getString("address"));
    assertEquals("Star", found.getString("manufacturer"));
  }

  @Test
  public void withNoPrinterGetPortAndWritePortReject() throws Exception {
    // No LoopbackPrinter is running here, so opening fails and rejects with the module's name as
    // code.
    Bridge.Reply reply = bridge.call(STAR, "getPort", "TCP:127.0.0.1", "", 1000);
    assertEquals(STAR, reply.code);
    assertEquals("Printer is power off.", reply.message);
    assertEquals(STAR, bridge.call(STAR, "writePort").code);
  }

  @Test
  public void addImageRejectsWhatIsNotAnImage() throws Exception {
    assertEquals(STAR, bridge.call(STAR, "addImage", "not Base64!").code);
    // as on a device, bytes that are no image decode to null
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    assertEquals(STAR, bridge.call(STAR, "addImage", "aGVsbG8=").code);
  }

  @Test
  public void aNewPortAndTheTeardownReleaseTheOpenPort() throws Exception {
    printer = new LoopbackPrinter("TSP143 (STR_T-001)");
    bridge.call(STAR, "getPort", "TCP:127.0.0.1", "", 10000);
    // localhost reaches the same loopback printer; the count falling back to one shows that
    // opening this port released the first.
    assertNull(bridge.call(STAR, "getPort", "TCP:localhost", "", 10000).code);
    Bridge.await(() -> printer.connections() == 1);
    bridge.modules.get(STAR).invalidate();
    Bridge.await(() -> printer.connections() == 0);
  }

  @Test
  public void aReceiptPrintsAgainUntilTheBufferIsCleared() throws Exception {
    printer = new LoopbackPrinter("TSP143 (STR_T-001)");
    Bridge.Reply port = bridge.call(STAR, "getPort", "TCP:127.0.0.1", "", 10000);
    assertTrue(port.settled);
    assertNull(port.message);
    for (String step : new String[] {"beginDocument", "alignTextCenter"}) {
      bridge.call(STAR, step);
    }
    bridge.call(STAR, "addText", "Total 12.50\n");
    bridge.call(STAR, "addBarcode", "12345");
    assertNull(bridge.call(STAR, "addImage", Bridge.blackPng()).code);
    bridge.call(STAR, "addFeedLine", 2);
    bridge.call(STAR, "addCut");
    bridge.call(STAR, "endDocument");
    Bridge.Reply write = bridge.call(STAR, "writePort");
    assertTrue(write.settled);
    assertNull(write.message);
    Bridge.await(() -> printer.received().contains("Total 12.50\n") && printer.received().contains("12345"));
    // The pause lets the rest of the receipt (image, feed, cut) arrive before it is captured; the
    // checks below need receipt to hold one whole write.
    Thread.sleep(300);
    String receipt = printer.received();

    bridge.call(STAR, "writePort");
    // writePort leaves the buffer as it was, so a second write sends the same bytes again; only
    // clearCommandBuffer empties it.
    Bridge.await(() -> printer.received().equals(receipt + receipt));
    bridge.call(STAR, "clearCommandBuffer");
    bridge.call(STAR, "addText", "next");
    bridge.call(STAR, "writePort");
    Bridge.await(() -> printer.received().equals(receipt + receipt + "next"));
  }
}
