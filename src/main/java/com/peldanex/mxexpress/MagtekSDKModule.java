/*
 * Bridges a MagTek card reader, driven through the MTSCRA SDK over its Audio connection type, to
 * React Native. initialize builds the SDK object with a Handler whose SCRAHandlerCallback receives
 * SDK messages and turns state changes, card reads and device responses into JavaScript events.
 * The bridge methods open and close the device, query its status, serial, firmware and battery,
 * and apply a configuration string. That configuration is fetched from the MagTek configuration
 * service, either by getConfigFromServer or by the background Task, and then applied through
 * setConfig. initialize has to run before any bridge method, because all of them use m_scra.
 */
package com.peldanex.mxexpress;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.magtek.mobile.android.mtlib.IMTCardData;
import com.magtek.mobile.android.mtlib.MTConnectionState;
import com.magtek.mobile.android.mtlib.MTConnectionType;
import com.magtek.mobile.android.mtlib.MTSCRA;
import com.magtek.mobile.android.mtlib.MTSCRAException;
import com.magtek.mobile.android.mtlib.config.MTSCRAConfig;
import com.magtek.mobile.android.mtlib.config.ProcessMessageResponse;
import com.magtek.mobile.android.mtlib.config.SCRAConfigurationDeviceInfo;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class MagtekSDKModule extends ReactContextBaseJavaModule {

  /**
   * Created in initialize and null until then.
   */
  private MTSCRA m_scra;
  Handler mHandler = new Handler(Looper.getMainLooper());
  private Handler m_scraHandler;
  private AudioManager audioManager;
  private final ReactApplicationContext mContext;

  public MagtekSDKModule(ReactApplicationContext reactContext) {
    super(reactContext);

    mContext = reactContext;
    audioManager = (AudioManager) getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);
  }

  @Override
  public void initialize(){
    // A Handler built from only a callback binds to the looper of the thread that runs initialize,
    // so SDK messages are handled on that thread.
    m_scraHandler = new Handler(new SCRAHandlerCallback());
    m_scra = new MTSCRA(this.getReactApplicationContext(), m_scraHandler);
    m_scra.setConnectionType(MTConnectionType.Audio);
  }

  @Override
  public String getName() {
    return "MagtekSDKReader";
  }

  @Nullable
  @Override
  public Map<String, Object> getConstants() {
    // Exposes the connection state names so JavaScript can compare them with the state string in
    // OnDeviceConnectionStateChanged events, which uses the same name() values.
    final Map<String, Object> constants = new HashMap<>();
    constants.put("DEVICE_STATE_DISCONNECTED", MTConnectionState.Disconnected.name());
    constants.put("DEVICE_STATE_DISCONNECTING", MTConnectionState.Disconnecting.name());
    constants.put("DEVICE_STATE_ERROR", MTConnectionState.Error.name());
    constants.put("DEVICE_STATE_CONNECTING", MTConnectionState.Connecting.name());
    constants.put("DEVICE_STATE_CONNECTED", MTConnectionState.Connected.name());
    return constants;
  }

  private void emitEvent(String eventName, @Nullable WritableMap eventData) {
    // A null payload becomes an empty map, so JavaScript listeners always receive an object.
    if (eventData == null) {
      eventData = Arguments.createMap();
    }

    getReactApplicationContext()
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, eventData);
  }

  /**
   * Fires when the device has changed state. This could be from discovery, connecting or disconnecting
   * for example.
   *
   * @param deviceState The new device state
   */
  public void OnDeviceStateChanged(MTConnectionState deviceState)
  {
    WritableMap eventData = Arguments.createMap();
    // The state is the enum name, so a Connected state arrives as the same string as
    // DEVICE_STATE_CONNECTED.
    eventData.putString("state", deviceState.name());
    emitEvent("OnDeviceConnectionStateChanged", eventData);
  }

  /**
   * Fires when card data has been received from the device
   *
   * @param cardData Card Data
   */
  public void OnCardDataReceived(IMTCardData cardData)
  {
    WritableMap eventData = Arguments.createMap();
    // The raw card data is decoded as UTF-8 text first; if that decode throws, no field is set,
    // and an empty map is still emitted.
    byte[] buffer = cardData.getData();
    try {
      eventData.putString("data", new String(buffer, "UTF-8"));
      eventData.putString("decodeStatus", cardData.getTrackDecodeStatus());
      eventData.putString("serviceCode", cardData.getCardServiceCode());
      eventData.putString("expiryDate", cardData.getCardExpDate());
      eventData.putString("last4", cardData.getCardLast4());
      eventData.putString("ksn", cardData.getKSN());
      eventData.putString("encTrack1", cardData.getTrack1());
      eventData.putString("encTrack2", cardData.getTrack2());
      eventData.putString("encTrack3", cardData.getTrack3());

    } catch (UnsupportedEncodingException e) {
      Log.e("Decode Card Data", "Failed to UTF-8 decode card data", e);
    }

    emitEvent("OnCardDataReceived", eventData);
  }

  @ReactMethod
  public void getConfigFromServer(Promise promise) {
    // The whole network exchange runs synchronously on the thread that invokes this bridge method.
    String configurationXml = "";
    // The configuration request is built for the SDK version that m_scra reports.
    MTSCRAConfig scraconfig = new MTSCRAConfig(m_scra.getSDKVersion());
    SCRAConfigurationDeviceInfo deviceInfo = new SCRAConfigurationDeviceInfo();
    String strUserName = "CONFIG_USERNAME_PLACEHOLDER";
    String strPassword = "CONFIG_PASSWORD_PLACEHOLDER";
    String strURL = "https://deviceconfig.magensa.net/service.asmx";

    int nSelectedDeviceIndex = 0;
    String strPlatform = "Android";
    String deviceMake = Build.MODEL.toUpperCase();


    // property 3: operating system, property 5: device make
    deviceInfo.setProperty(3, strPlatform);
    deviceInfo.setProperty(5, deviceMake);

    try  {
      // Three steps: request the configuration XML for device index 0, parse it into a response,
      // then extract the parameter string for this device's uppercased model name.
      configurationXml = scraconfig.getConfigurationXML(strUserName, strPassword, nSelectedDeviceIndex, deviceInfo, strURL, 10000);
      ProcessMessageResponse pmResponse = scraconfig.getConfigurationResponse(configurationXml);
      String strConfiguration = scraconfig.getConfigurationParams(deviceMake, pmResponse);

      promise.resolve(strConfiguration);
    } catch (MTSCRAException e) {
      // Here the rejection code is a readable message, and the message is the SDK's exception
      // text.
      promise.reject("Failed to fetch config from the Magtek server", e.getMessage());
    }
  }

  /**
   * Does the same configuration fetch as getConfigFromServer, but off the calling thread: run it
   * with the SDK version as the first argument, and it settles the promise from onPostExecute.
   */
  private static class Task extends AsyncTask<String, Void, Task.Result> {
    /**
     * Held weakly, so the running task does not keep the promise reachable on its own.
     */
    private final WeakReference<Promise> promiseReference;

    Task(Promise promise) {
      promiseReference = new WeakReference<>(promise);
    }

    @Override
    protected Task.Result doInBackground(String... args) {
      Task.Result result = null;

      // A null argument array or a null version string skips the fetch and leaves result null.
      if (args != null && (args.length <= 0 || args[0] != null)) {
        String sdkVersion = args[0];

        String configurationXml = "";
        MTSCRAConfig scraconfig = new MTSCRAConfig(sdkVersion);
        SCRAConfigurationDeviceInfo deviceInfo = new SCRAConfigurationDeviceInfo();
        String strUserName = "CONFIG_USERNAME_PLACEHOLDER";
        String strPassword = "CONFIG_PASSWORD_PLACEHOLDER";
        String strURL = "https://deviceconfig.magensa.net/service.asmx";

        int nSelectedDeviceIndex = 0;
        String strPlatform = "Android";
        String deviceMake = Build.MODEL.toUpperCase();


        // property 3: operating system, property 5: device make
        deviceInfo.setProperty(3, strPlatform);
        deviceInfo.setProperty(5, deviceMake);

        try  {
          configurationXml = scraconfig.getConfigurationXML(strUserName, strPassword, nSelectedDeviceIndex, deviceInfo, strURL, 10000);
          ProcessMessageResponse pmResponse = scraconfig.getConfigurationResponse(configurationXml);
          String strConfiguration = scraconfig.getConfigurationParams(deviceMake, pmResponse);
          // On success value holds the configuration string; on failure it holds the exception
          // message instead.
          result = new Task.Result(true, strConfiguration);

        } catch (MTSCRAException e) {
          result = new Task.Result(false, e.getMessage());
        }
      }
      return result;
    }

    @Override
    protected void onPostExecute(Task.Result result) {
      super.onPostExecute(result);
      Promise promise = promiseReference.get();

      // Three outcomes: success resolves with the configuration, a caught SDK error rejects with
      // its message, and a null result from missing arguments rejects with a generic message.
      if (result != null) {
        if (result.success) {
          promise.resolve(result.value);
        } else {
          promise.reject( "Failed to fetch config from the Magtek server", result.value);
        }
      } else {
        String errorMsg = "Failed to fetch config from the Magtek server";
        promise.reject(errorMsg, errorMsg);
      }
    }

    /**
     * Pairs a success flag with either the configuration text or an error message, as set in
     * doInBackground.
     */
    class Result {
      public boolean success;
      public String value = "";

      public Result(boolean success, String value) {
        this.success = success;
        this.value = value;
      }
    }
  }

  @ReactMethod
  public void setConfig(String config) {
    // Applies a configuration string, such as one resolved by getConfigFromServer, to the reader.
    m_scra.setDeviceConfiguration(config);
  }

  @ReactMethod
  public void setVolumeToMax() {
    // Raises the music stream to its maximum only when it is lower, and shows the system volume UI
    // when it does; at maximum nothing changes.
    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    if (curVolume < maxVolume) {
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
    }
  }

  @ReactMethod
  public void openDevice() {
    // Returns nothing; connection progress arrives later as OnDeviceConnectionStateChanged events
    // through the handler.
    m_scra.openDevice();
  }

  @ReactMethod
  public void closeDevice() {
    m_scra.closeDevice();
  }

  @ReactMethod
  public void isDeviceConnected(Promise promise) {
    // The logged value and the resolved value come from two separate isDeviceConnected calls.
    Log.d("MTk ", "Device connection status: " + Boolean.toString(m_scra.isDeviceConnected()));

    promise.resolve(m_scra.isDeviceConnected());
  }

  @ReactMethod
  public void getBatteryLevel(Promise promise) {
    // The battery level is converted to double before it is resolved.
    promise.resolve((double) m_scra.getBatteryLevel());
  }

  @ReactMethod
  public void getDeviceSerial(Promise promise) {
    promise.resolve(m_scra.getMagTekDeviceSerial());
  }

  @ReactMethod
  public void getFirmware(Promise promise) {
    promise.resolve(m_scra.getFirmware());
  }

  /**
   * Handles callbacks from the SCRA SDK
   */
  private class SCRAHandlerCallback implements Handler.Callback
  {
    @Override
    public boolean handleMessage(Message msg)
    {
      try {
        // Only message codes 0, 2 and 3 reach JavaScript: 0 carries an MTConnectionState, 2
        // carries card data, and 3 emits OnDeviceResponse with an empty map. Codes 1 and 200 to
        // 206 are only logged, and any other code is ignored.
        switch (msg.what) {
          case 0:
            Log.d("MTk CctnStateChanged", "nothing or" + msg.toString());
            OnDeviceStateChanged((MTConnectionState) msg.obj);
            break;
          case 1:
            Log.d("MTk OnCardDataSteChngd", "nothing or" + msg.toString());
            break;
          case 2:
            Log.d("MTk OnDataReceived", "nothing or" + msg.toString());
            OnCardDataReceived((IMTCardData) msg.obj);
            break;
          case 3:
            Log.d("MTk OnDeviceResponse", "nothing or" + msg.toString());
            emitEvent("OnDeviceResponse", null);
            break;
          case 200:
            Log.d("MTk OnTransactionStatus", "nothing or" + msg.toString());
            break;
          case 201:
            Log.d("MTk OnDisplayMsgRequest", "nothing or" + msg.toString());
            break;
          case 202:
            Log.d("MTk OnUsrSelctnRequest", "nothing or" + msg.toString());
            break;
          case 203:
            Log.d("MTk OnARQCReceived", "nothing or" + msg.toString());
            break;
          case 204:
            Log.d("MTk OnTransactionResult", "nothing or" + msg.toString());
            break;
          case 205:
            Log.d("MTk OnEMVCommandResult", "nothing or" + msg.toString());
            break;
          case 206:
            Log.d("MTk OnDeviceExtResponse", "nothing or" + msg.toString());
            break;
          default:
            break;
        }
      } catch (Exception ex) {
        // Any exception, such as a failed cast of msg.obj, is logged and swallowed, so one bad
        // message does not escape the handler.
        Log.e("MTk catch", "failed to switch", ex);
      }
      // Every message is reported as handled, whatever its code.
      return true;
    }
  }
}
