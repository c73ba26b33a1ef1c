/* Replacement for Epson's ePOS2 SDK, which no registry serves: only the members this project calls. */
package com.epson.epos2.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.epson.epos2.Epos2Exception;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Searches on a thread of its own until stop(). Bluetooth: the adapter's bonded devices. Network: no broadcast; each
 * host of the system property epos2.discovery.hosts (comma-separated) that accepts a connection on port 9100.
 */
public class Discovery {
  private static Thread search;

  public static synchronized void start(Context context, FilterOption option, DiscoveryListener listener)
      throws Epos2Exception {
    if (search != null) {
      throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
    }
    int portType = option.getPortType();
    search = new Thread(() -> {
      if (portType != 1) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : adapter == null ? java.util.Set.<BluetoothDevice>of() : adapter.getBondedDevices()) {
          report(listener, new DeviceInfo(device.getName(), device.getAddress()));
        }
      }
      if (portType != 2) {
        for (String host : System.getProperty("epos2.discovery.hosts", "").split(",")) {
          if (host.isBlank()) {
            continue;
          }
          try (Socket socket = new Socket()) {
            InetAddress address = InetAddress.getByName(host.trim());
            socket.connect(new InetSocketAddress(address, 9100), 1000);
            report(listener, new DeviceInfo(address.getHostName(), address.getHostAddress()));
          } catch (Exception e) {
            // not a printer
          }
        }
      }
    });
    search.start();
  }

  private static void report(DiscoveryListener listener, DeviceInfo deviceInfo) {
    synchronized (Discovery.class) {
      if (search != Thread.currentThread()) {
        return;
      }
    }
    listener.onDiscovery(deviceInfo);
  }

  public static synchronized void stop() throws Epos2Exception {
    if (search == null) {
      throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
    }
    search = null;
  }
}
