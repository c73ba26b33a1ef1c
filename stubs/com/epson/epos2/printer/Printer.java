/* Replacement for Epson's ePOS2 SDK, which no registry serves: only the members this project calls. */
package com.epson.epos2.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.epson.epos2.Epos2Exception;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Composes ESC/POS commands in a buffer and sends them over TCP port 9100 ("TCP:host") or a Bluetooth serial port
 * ("BT:address").
 */
public class Printer {
  private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  private static final int ESC = 0x1B;
  private static final int GS = 0x1D;
  /** GS k symbology for each barcode type: UPC-A, UPC-E, EAN13, JAN13, EAN8, JAN8, CODE39, ITF, CODABAR, CODE93, CODE128. */
  private static final int[] SYMBOLOGY = {65, 66, 67, 67, 68, 68, 69, 70, 71, 72, 73};

  private final ByteArrayOutputStream commandBuffer = new ByteArrayOutputStream();
  private Closeable connection;
  private OutputStream output;

  /**
   * Series, language and context are ignored here, and every printer gets the same ESC/POS bytes;
   * the SDK builds its commands for the given series and language.
   */
  public Printer(int series, int lang, Context context) throws Epos2Exception {
  }

  public synchronized void connect(String target, int timeout) throws Epos2Exception {
    if (connection != null) {
      throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
    }
    if (!target.startsWith("TCP:") && !target.startsWith("BT:")) {
      throw new Epos2Exception(Epos2Exception.ERR_PARAM);
    }
    try {
      if (target.startsWith("TCP:")) {
        Socket socket = new Socket();
        connection = socket;
        socket.connect(new InetSocketAddress(target.substring(4), 9100), timeout > 0 ? timeout : 15000);
        output = socket.getOutputStream();
      } else {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(target.substring(3))
            .createRfcommSocketToServiceRecord(SERIAL_PORT);
        connection = socket;
        socket.connect();
        output = socket.getOutputStream();
      }
    } catch (IOException | RuntimeException e) {
      close();
      throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
    }
  }

  private void close() {
    try {
      if (connection != null) {
        connection.close();
      }
    } catch (IOException e) {
      // already gone
    }
    connection = null;
    output = null;
  }

  private void checkConnected() throws Epos2Exception {
    if (output == null) {
      throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
    }
  }

  public synchronized void disconnect() throws Epos2Exception {
    checkConnected();
    close();
  }

  /**
   * Fixed values from the connection alone, where the SDK reports what the printer says of itself.
   */
  public synchronized PrinterStatusInfo getStatus() {
    return output != null ? new PrinterStatusInfo(1, 1) : new PrinterStatusInfo(0, -3);
  }

  public synchronized void beginTransaction() throws Epos2Exception {
    checkConnected();
  }

  public synchronized void endTransaction() throws Epos2Exception {
    checkConnected();
  }

  private void add(int... bytes) {
    for (int b : bytes) {
      commandBuffer.write(b);
    }
  }

  public synchronized void addTextAlign(int align) throws Epos2Exception {
    add(ESC, 'a', align);
  }

  public synchronized void addFeedLine(int line) throws Epos2Exception {
    add(ESC, 'd', line);
  }

  public synchronized void addLineSpace(int linespc) throws Epos2Exception {
    add(ESC, '3', linespc);
  }

  public synchronized void addText(String data) throws Epos2Exception {
    commandBuffer.writeBytes(data.getBytes(StandardCharsets.UTF_8));
  }

  public synchronized void addBarcode(String data, int type, int hri, int font, int width, int height)
      throws Epos2Exception {
    if (type < 0 || type >= SYMBOLOGY.length || data.length() > 255) {
      throw new Epos2Exception(Epos2Exception.ERR_PARAM);
    }
    add(GS, 'H', hri, GS, 'f', font, GS, 'w', width, GS, 'h', height, GS, 'k', SYMBOLOGY[type], data.length());
    commandBuffer.writeBytes(data.getBytes(StandardCharsets.US_ASCII));
  }

  /** A GS v 0 raster of the area, one bit a pixel, dark pixels printed. */
  public synchronized void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode,
      int halftone, double brightness, int compress) throws Epos2Exception {
    // Color, mode, halftone, brightness and compress are ignored here; the SDK applies them when
    // it converts the image.
    if (data == null || x < 0 || y < 0 || x + width > data.getWidth() || y + height > data.getHeight()) {
      throw new Epos2Exception(Epos2Exception.ERR_PARAM);
    }
    int rowBytes = (width + 7) / 8;
    add(GS, 'v', '0', 0, rowBytes & 0xFF, rowBytes >> 8, height & 0xFF, height >> 8);
    for (int row = 0; row < height; row++) {
      for (int column = 0; column < rowBytes * 8; column += 8) {
        int bits = 0;
        for (int bit = 0; bit < 8; bit++) {
          int pixel = column + bit < width ? data.getPixel(x + column + bit, y + row) : Color.WHITE;
          int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
          if (Color.alpha(pixel) >= 128 && luminance < 128) {
            bits |= 0x80 >> bit;
          }
        }
        add(bits);
      }
    }
  }

  public synchronized void addCut(int type) throws Epos2Exception {
    if (type == 0) {
      add(GS, 'V', 1);
    } else {
      add(GS, 'V', 66, 0);
    }
  }

  /**
   * Writes at once on the calling thread and ignores the timeout; the SDK sends in the background
   * and reports the outcome to its receive listener.
   */
  public synchronized void sendData(int timeout) throws Epos2Exception {
    checkConnected();
    try {
      commandBuffer.writeTo(output);
      output.flush();
    } catch (IOException e) {
      throw new Epos2Exception(Epos2Exception.ERR_FAILURE);
    }
  }

  public synchronized void clearCommandBuffer() {
    commandBuffer.reset();
  }
}
