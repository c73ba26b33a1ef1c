/*
 * Exposes Star receipt printers to React Native JavaScript. The discovery methods search TCP or
 * Bluetooth and report the first printer found as a STAR_PRINTER_DISCOVERED event. getPort opens
 * the one StarIO port the module keeps, and the align, feed, text, barcode, image and cut methods
 * append commands to a shared ICommandBuilder. Nothing reaches the printer until writePort writes
 * the builder's whole accumulated buffer to that port. The builder is created in initialize and
 * replaced only by clearCommandBuffer, so commands from successive calls pile up until that reset.
 */
package com.peldanex.mxexpress;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.annotation.Nullable;

public class StarSDKModule extends ReactContextBaseJavaModule  {
    /**
     * The printer port shared by getPort, writePort and invalidate; it is null until getPort
     * succeeds, and again after a failed getPort or after teardown.
     */
    private StarIOPort port;
    /**
     * Holds pending printer commands; it stays null until initialize runs, so every builder-based
     * method depends on that lifecycle call having happened first.
     */
    private ICommandBuilder builder;
    private String encoding = "UTF-8";
    /**
     * Command dialect for each builder this module creates, both in initialize and in
     * clearCommandBuffer.
     */
    private StarIoExt.Emulation emulation = StarIoExt.Emulation.StarLine;

//    Hooks and Life Cycle Methods
    public StarSDKModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        super.initialize();

        this.builder = StarIoExt.createCommandBuilder(emulation);
    }



    @Override
    public void invalidate() {
        super.invalidate();

        // StarIO hands an open port out again to the next getPort of that name, so it is released
        // when the module is torn down.
        try {
            if (port != null) {
                StarIOPort.releasePort(port);
                port = null;
            }
        } catch (StarIOPortException e) {
            Log.d(getName(), "failed to release port: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "StarSDKWrapper";
    }

//    Private functions
    private void emitEvent(String eventName, @Nullable WritableMap params) {
        // A missing payload is replaced with an empty map, so JavaScript listeners receive an
        // object rather than null.
        if (params == null) {
           params = Arguments.createMap();
        }
        this.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * Callers decide what goes into name and address; manufacturer is fixed to Star.
     */
    private void emitDiscoveryEvent(String name, String address) {
        WritableMap params = Arguments.createMap();
        params.putString("name", name);
        params.putString("address", address);
        params.putString("manufacturer", "Star");

        emitEvent("STAR_PRINTER_DISCOVERED", params);
    }

//    Print Service discovery and configuration

    @ReactMethod
    public void discoverNetworkPrinter(Promise promise) {

        try {
            List<PortInfo> ports = StarIOPort.searchPrinter("TCP:");

            if (ports.isEmpty()) {
                promise.reject(getName(), "no printers found");
            } else {
                // Only the first printer found is reported, with its model name as name and its
                // port name as address; the promise resolves with no value, so the caller learns
                // the printer only through the event.
                PortInfo portInfo = ports.get(0);
                emitDiscoveryEvent(portInfo.getModelName(), portInfo.getPortName());
                promise.resolve(null);
            }
        } catch (StarIOPortException e) {
            promise.reject(getName(), e.getMessage(), e);
        }
    }

    @ReactMethod
    public void discoverBluetoothPrinter(Promise promise) {
        try {
            List<PortInfo> ports = StarIOPort.searchPrinter("BT:");

            if (ports.isEmpty()) {
                promise.reject(getName(), "no printers found");
            } else {
                PortInfo portInfo = ports.get(0);
                // Unlike the network search, the event's name is the port name and its address is
                // the MAC address.
                emitDiscoveryEvent(portInfo.getPortName(), portInfo.getMacAddress());
                promise.resolve(null);
            }
        } catch (StarIOPortException e) {
            promise.reject(getName(), e.getMessage(), e);
        }
    }

//    Port Misc

    @ReactMethod
    public void getPort(String portName, String portSettings, int timeout, Promise promise) {

        try {
            Log.d(getName(), "connecting to port: " + portName + " with settings: " + portSettings + " and timeout: " + timeout);
            // The stored port is released and replaced, so writePort always sends to the most
            // recently opened one.
            if (port != null) {
                StarIOPort.releasePort(port);
                port = null;
            }
            // If this call throws after the old port was released, port stays null, and writePort
            // rejects with "no port is open" until a later getPort succeeds.
            port = StarIOPort.getPort(portName, portSettings, timeout, getReactApplicationContext());
            promise.resolve(null);
        } catch (StarIOPortException e) {
            promise.reject(getName(), e.getMessage(), e);
            Log.d(getName(), "failed to connect to port: " + e.getMessage());
        }
    }

    @ReactMethod
    public void writePort(Promise promise) {
        try {
            // These bytes are everything appended since the builder was last created, not just the
            // commands from the most recent call.
            byte[] bytes = builder.getCommands();
            if (port == null) {
                promise.reject(getName(), "no port is open");
                return;
            }
            port.writePort(bytes, 0, bytes.length);
            promise.resolve(null);
        }catch (StarIOPortException e) {
            e.printStackTrace();
            promise.reject(getName(), e.getMessage(), e);
        }
    }


    @ReactMethod
    public void beginDocument() {
        this.builder.beginDocument();
    }

    @ReactMethod
    public void endDocument() {
        this.builder.endDocument();
    }

    @ReactMethod
    public void clearCommandBuffer() {
        // A fresh builder with the same emulation drops all pending commands; nothing else in this
        // module empties the buffer.
        this.builder = StarIoExt.createCommandBuilder(this.emulation);
    }

//    Text Alignment

    @ReactMethod
    public void alignTextRight() {
        this.builder.appendAlignment(ICommandBuilder.AlignmentPosition.Right);
    }

    @ReactMethod
    public void alignTextCenter() {
        this.builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
    }

//    Text spacing methods

    @ReactMethod
    public void addFeedLine(int lineNumber) {
        this.builder.appendLineFeed(lineNumber);
    }

    @ReactMethod
    public void addLineSpace(int dots) {
        this.builder.appendLineSpace(dots);
    }


//    Bit map stuff

    @ReactMethod
    public void addBarcode(String data) {
        try {
            // With an unsupported charset the exception is only printed, no barcode is appended
            // and JavaScript is told nothing.
            byte[] bytes = data.getBytes(this.encoding);

            this.builder.appendBarcode(bytes, ICommandBuilder.BarcodeSymbology.Code39, ICommandBuilder.BarcodeWidth.Mode1, 100, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void addImage(String imageData, Promise promise) {
        byte[] imageBytes;
        try {
            // The input must be Base64 text; malformed Base64 throws IllegalArgumentException and
            // rejects the promise before any bitmap work.
            imageBytes = Base64.decode(imageData.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            promise.reject(getName(), e.getMessage(), e);
            Log.d(getName(), e.getMessage(), e);
            return;
        }
        // decodeByteArray returns null when the bytes are valid Base64 but not a recognised image
        // format, and the next check turns that into a rejection.
        Bitmap b = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        if (b == null) {
            promise.reject(getName(), "image data is not an image");
            return;
        }
        this.builder.appendBitmap(b, true);
        promise.resolve(null);
    }



// Text stuff
    @ReactMethod
    public void addText(String text) {
        Log.d(getName(), text);
        try {
            // With an unsupported charset the text is dropped after the stack trace is printed.
            byte[] bytes = text.getBytes(this.encoding);

            this.builder.append(bytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void addCut() {
        // The cut is buffered like every other command and only reaches the printer on writePort.
        this.builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
    }


}
