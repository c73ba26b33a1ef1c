/*
 * Exposes an Epson printer to React Native as promise-based bridge methods: find printers, connect
 * over Bluetooth or TCP, queue text, image, barcode, feed and cut commands, then send them. One
 * Printer object, created in initialize, is shared by every method, so a connect call has to
 * succeed before commands can reach a printer, and sendData pushes whatever the add methods have
 * queued. Discovery results do not come back through the promise; they arrive later as
 * EPSON_PRINTER_DISCOVERED events from the shared listener. Failures reject with the module name
 * as the code and the Epson numeric error status, as text, as the message, and are also logged.
 */
package com.peldanex.mxexpress;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.discovery.FilterOption;
import com.epson.epos2.printer.Printer;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.UnsupportedEncodingException;

import javax.annotation.Nullable;

public class EpsonSDKModule extends ReactContextBaseJavaModule {

  /**
   * Created once in initialize and reused by every connect, command and status call; it stays null
   * when isEmulator reports an emulator, because no printer object is created there.
   */
  private Printer mPrinter = null;
  private String loggingTag = "MXEpson";
  /**
   * Shared by all three discover methods. Each reported device becomes an event map with its name,
   * its Bluetooth address and a fixed manufacturer, and discovery is stopped right after, so a
   * search ends once the first device is reported. A failure to stop is only logged, since the
   * listener holds no promise to reject.
   */
  private DiscoveryListener mDiscoveryListener = deviceInfo -> {
    WritableMap eventData = Arguments.createMap();
    eventData.putString("name", deviceInfo.getDeviceName());
    eventData.putString("address", deviceInfo.getBdAddress());
    eventData.putString("manufacturer", "Epson");

    emitEvent("EPSON_PRINTER_DISCOVERED", eventData);

    try {
      Discovery.stop();
    } catch (Epos2Exception e) {
      Log.d(getName(), String.valueOf(e.getErrorStatus()), e);
    }
  };

  public EpsonSDKModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }
  @Override
  public void initialize(){
    super.initialize();
    // On a device, a creation failure is rethrown unchecked, so module initialization fails rather
    // than carrying on with a null printer.
    if(!isEmulator()) {
      try {
        // create printer object (series 12, language 0)
        mPrinter  = new Printer(12, 0, getReactApplicationContext());
      } catch (Epos2Exception e) {
        Log.e(loggingTag, "Failed to initialize epson sdk", e);
        throw new RuntimeException(e);
      }
    }
  }
  /**
   * Heuristic check on build properties: a single matching fingerprint, model, manufacturer,
   * brand-and-device or product value is enough to report an emulator.
   */
  public static boolean isEmulator() {

    return Build.FINGERPRINT.startsWith("generic")
        || Build.FINGERPRINT.startsWith("unknown")
        || Build.MODEL.contains("google_sdk")
        || Build.MODEL.contains("Emulator")
        || Build.MODEL.contains("Android SDK built for x86")
        || Build.MANUFACTURER.contains("Genymotion")
        || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
        || "google_sdk".equals(Build.PRODUCT);

  }


  @Override
  public String getName() {
    return "EpsonSDKWrapper";
  }

  /**
   * A null payload becomes an empty map, so JavaScript listeners always receive an object.
   */
  private void emitEvent(String eventName, @Nullable WritableMap eventData) {
    if (eventData == null) {
      eventData = Arguments.createMap();
    }

    getReactApplicationContext()
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, eventData);
  }

  @ReactMethod
  public void discoverBluetoothPrinter(Promise promise) {
    // Only the port type differs between the three discover methods; the Epson filter setting is
    // the same in each.
    FilterOption option = new FilterOption();
    // port type 2: Bluetooth
    option.setPortType(2);
    option.setEpsonFilter(0);

    try {
      Discovery.start(getReactApplicationContext(), option, mDiscoveryListener);
      // Resolves as soon as the search starts, before any printer is found; the results come
      // afterwards as events.
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(this.getName(), String.valueOf(e.getErrorStatus()), e);
      Log.d(getName(), String.valueOf(e.getErrorStatus()), e);
    }
  }

  @ReactMethod
  public void discoverNetworkPrinter(Promise promise) {
    FilterOption option = new FilterOption();
    // port type 1: TCP
    option.setPortType(1);
    option.setEpsonFilter(0);

    try {
      Discovery.start(getReactApplicationContext(), option, mDiscoveryListener);
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(this.getName(), String.valueOf(e.getErrorStatus()), e);
      Log.d(getName(), String.valueOf(e.getErrorStatus()), e);
    }
  }

  @ReactMethod
  public void discover(Promise promise) {
    FilterOption option = new FilterOption();
    // port type 0: all ports
    option.setPortType(0);
    option.setEpsonFilter(0);


    try {
      Discovery.start(getReactApplicationContext(), option, mDiscoveryListener);
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(this.getName(), String.valueOf(e.getErrorStatus()), e);
      Log.d(getName(), String.valueOf(e.getErrorStatus()), e);
    }
  }

  /**
   * Maps the SDK's integer status codes to text: 1 gives True, 0 gives False, -3 gives Unknown,
   * and any other value, for example 2, gives ERROR.
   */
  private String statusDescription(int statusEnum) {
    if (statusEnum == 1) {
      return "True";
    }
    if (statusEnum == 0) {
      return "False";
    }
    if (statusEnum == -3) {
      return "Unknown";
    }
    return "ERROR";
  }
  @ReactMethod
  private void getStatus(Promise promise) {
    WritableMap status = Arguments.createMap();
    // Each field reads a fresh status snapshot, so connection and online come from two separate
    // getStatus calls.
    status.putString("connection", statusDescription(mPrinter.getStatus().getConnection()));
    status.putString("online", statusDescription(mPrinter.getStatus().getOnline()));
    promise.resolve(status);
  }

  @ReactMethod
  private void connectBluetooth(String deviceAddress, Promise promise) {
    // The SDK target is the port prefix plus the address that JavaScript passes in, so an address
    // X becomes the target BT:X.
    String target = "BT:" + deviceAddress;
    Log.d(loggingTag, "target: " + target);

    try {
      mPrinter.connect(target, -2);
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(this.getName(), String.valueOf(e.getErrorStatus()), e);
      Log.d(getName(), String.valueOf(e.getErrorStatus()), e);
    }
  }

  @ReactMethod
  private void connectNetwork(String ipAddress, Promise promise) {
    // Same path as connectBluetooth but with a TCP prefix, so an IP string Y becomes the target
    // TCP:Y.
    String target = "TCP:" + ipAddress;
    try {
      mPrinter.connect(target, -2);
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(this.getName(), String.valueOf(e.getErrorStatus()), e);
      Log.d(getName(), String.valueOf(e.getErrorStatus()), e);
    }
  }

  @ReactMethod
  public void disconnect(Promise promise) {
    try {
      mPrinter.disconnect();
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(this.getName(), String.valueOf(e.getErrorStatus()), e);
      Log.d(getName(), String.valueOf(e.getErrorStatus()), e);
    }
  }

  @ReactMethod
  public void isConnected(Promise promise) {
     int status = mPrinter.getStatus().getConnection();
    Log.d(loggingTag, "connection status " + Integer.toString(status));

     // Resolves true only for connection code 1, the value that statusDescription reports as True;
     // every other code, including -3, gives false.
     promise.resolve(status == 1);
  }

  @ReactMethod
  public void beginTransaction(Promise promise) {
    try {
      // Begin and end are separate bridge calls, so JavaScript has to call endTransaction to close
      // what this opens.
      mPrinter .beginTransaction();
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(this.getName(), String.valueOf(e.getErrorStatus()), e);
      Log.d(getName(), String.valueOf(e.getErrorStatus()), e);
    }
  }

  @ReactMethod
  public void endTransaction(Promise promise) {
    try {
      mPrinter.endTransaction();
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(this.getName(), String.valueOf(e.getErrorStatus()), e);
      Log.d(getName(), String.valueOf(e.getErrorStatus()), e);
    }
  }

  @ReactMethod
  public void alignTextRight(Promise promise) {
    try {
      // Like each add method below, this appends a command to the printer object's buffer; nothing
      // prints until sendData runs.
      mPrinter.addTextAlign(2);
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(this.getName(), String.valueOf(e.getErrorStatus()), e);
      Log.d(getName(), String.valueOf(e.getErrorStatus()), e);
    }
  }

  @ReactMethod
  public void alignTextCenter(Promise promise) {
    try {
      mPrinter.addTextAlign(1);
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(this.getName(), String.valueOf(e.getErrorStatus()), e);
      Log.d(getName(), String.valueOf(e.getErrorStatus()), e);
    }
  }

  @ReactMethod
  public void addFeedLine(int count, Promise promise) {
    try {
      mPrinter.addFeedLine(count);
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(this.getName(), String.valueOf(e.getErrorStatus()), e);
      Log.d(getName(), String.valueOf(e.getErrorStatus()), e);
    }
  }

  @ReactMethod
  public void addLineSpace(int spacing, Promise promise) {
    try {
      Log.d(loggingTag, "spacing: " + spacing);
      mPrinter.addLineSpace(spacing);
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(this.getName(), String.valueOf(e.getErrorStatus()), e);
      Log.d(getName(), String.valueOf(e.getErrorStatus()), e);
    }
  }

  @ReactMethod
  public void addBarcode(String value, Promise promise) {
    try {
        // Bar width and height are fixed here; only the barcode value comes from JavaScript.
        int width=2;
        int height=100;
      mPrinter.addBarcode(value, 6,  2, 0, width, height );
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(this.getName(), String.valueOf(e.getErrorStatus()), e);
      Log.d(getName(), String.valueOf(e.getErrorStatus()), e);
    }
  }

  @ReactMethod
  public void addImage(String imageData, Promise promise) {
    byte[] bytes;

    try {
      // The input is Base64 text.
      bytes = Base64.decode(imageData.getBytes("UTF-8"), Base64.DEFAULT);
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      promise.reject(this.getName(), e.getMessage(), e);
      Log.d(getName(), e.getMessage(), e);
      return;
    }

    // decodeByteArray returns null instead of throwing for bytes that are not a supported image,
    // so that case is checked on its own and rejected without an Epson status code.
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    if (bitmap == null) {
      promise.reject(this.getName(), "image data is not an image");
      return;
    }

    try {
      // The whole bitmap is queued, from origin 0,0 across its full width and height.
      mPrinter.addImage(bitmap,
              0,
              0,
              bitmap.getWidth(),
              bitmap.getHeight(),
              1,
              0,
              0,
              -2.0,
              2);
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(this.getName(),String.valueOf(e.getErrorStatus()), e);
      Log.d(getName(), String.valueOf(e.getErrorStatus()), e);
    }
  }

  @ReactMethod
  public void addText(String text, Promise promise) {
    try {
      mPrinter.addText(text);
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(this.getName(), String.valueOf(e.getErrorStatus()), e);
      Log.d(getName(), String.valueOf(e.getErrorStatus()), e);
    }
  }

  @ReactMethod
  public void addCut(Promise promise) {
    try {
      mPrinter.addCut(1);
      promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(this.getName(), String.valueOf(e.getErrorStatus()), e);
      Log.d(getName(), String.valueOf(e.getErrorStatus()), e);
    }
  }

  @ReactMethod
  public void sendData(Promise promise) {
    try {
        // Transmits everything queued by the add methods; the promise resolves once the call
        // returns, and a printer error rejects it.
        mPrinter.sendData(-2);
        promise.resolve(null);
    } catch (Epos2Exception e) {
      promise.reject(this.getName(), String.valueOf(e.getErrorStatus()), e);
        Log.d(getName(), String.valueOf(e.getErrorStatus()), e);
    }
  }

  @ReactMethod
  public void clearCommandBuffer() {
    // Takes no promise and returns nothing, so JavaScript gets no completion signal; it discards
    // queued commands that have not been sent.
    mPrinter.clearCommandBuffer();
  }

}
