/*
 * Stands in for the React Native host in the tests. The constructor routes the context's events
 * into a list, then builds and initializes every module and files it under getName(). call() finds
 * a @ReactMethod by reflection and invokes it, handing it a Reply where it takes a Promise.
 * Modules may answer and emit from other threads, so tests read the Reply's volatile fields or
 * poll events(name) with await().
 */
package com.peldanex.mxexpress;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Plays React Native's part: package -> modules -> initialize; calls @ReactMethods; keeps events and replies. */
class Bridge {
  final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
  /**
   * Copy-on-write, as events may be added from module threads while the test thread iterates in
   * events(name).
   */
  final List<Map.Entry<String, WritableMap>> events = new CopyOnWriteArrayList<>();
  final Map<String, NativeModule> modules = new HashMap<>();

  Bridge() {
    // Installed before any module is created, so events emitted in a constructor or initialize()
    // are kept too; a payload that is not a WritableMap fails this cast.
    context.setEventEmitter((name, data) -> events.add(Map.entry(name, (WritableMap) data)));
    for (NativeModule module : new MXExpressPackage().createNativeModules(context)) {
      module.initialize();
      modules.put(module.getName(), module);
    }
  }

  /** Calls a @ReactMethod as JavaScript does; a Promise parameter gets a Reply, which is returned. */
  Reply call(String moduleName, String methodName, Object... args) throws Exception {
    NativeModule module = modules.get(moduleName);
    // Only methods declared by the module's own class are searched, and the first with the name
    // and annotation wins; an unknown module name gives null and a NullPointerException here.
    for (Method method : module.getClass().getDeclaredMethods()) {
      if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
        List<Object> all = new ArrayList<>(Arrays.asList(args));
        Reply reply = new Reply();
        Class<?>[] types = method.getParameterTypes();
        // The Reply goes last, after the caller's arguments; a method with no Promise still
        // returns a Reply, which then never settles.
        if (types.length > 0 && types[types.length - 1] == Promise.class) {
          all.add(reply);
        }
        method.setAccessible(true);
        method.invoke(module, all.toArray());
        return reply;
      }
    }
    throw new NoSuchMethodException(methodName);
  }

  /** The events of that name, in order. */
  List<WritableMap> events(String name) {
    List<WritableMap> named = new ArrayList<>();
    events.forEach(event -> {
      if (event.getKey().equals(name)) {
        named.add(event.getValue());
      }
    });
    return named;
  }

  /** Enables the Bluetooth adapter with one bonded device. */
  static BluetoothDevice bondedDevice(String name, String address) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(adapter).setBondedDevices(Set.of(device));
    return device;
  }

  /** Base64 of a PNG, 16 by 2 pixels, all black. */
  static String blackPng() {
    // Width 16 fills whole bytes: Printer.addImage gives (16 + 7) / 8 = 2 bytes a row, two rows,
    // and all four bytes 0xFF since black is dark and opaque.
    Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLACK);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // Checks the condition before each 20 ms sleep, so one already true returns at once; after 10
    // seconds the assertion fails the test.
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
    }
  }

  static class Reply implements Promise {
    volatile boolean settled;
    volatile Object value;
    volatile String code;
    volatile String message;

    @Override
    public void resolve(Object resolved) {
      value = resolved;
      // settled is written after the value, so a thread that reads it as true also sees the value.
      settled = true;
    }

    @Override
    public void reject(String rejectCode, String rejectMessage) {
      code = rejectCode;
      message = rejectMessage;
      settled = true;
    }

    @Override
    public void reject(String rejectCode, String rejectMessage, Throwable throwable) {
      reject(rejectCode, rejectMessage);
    }
  }
}
