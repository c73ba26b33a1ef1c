/* Stand-in for React Native's bridge (com.facebook.react), which runs on native code and a JavaScript engine
 * that the JVM cannot load: only the members this project calls, plus the host's part. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
  /**
   * A list, so a listener added twice is called twice for each result, whereas React Native keeps
   * these listeners in a set and adds each only once.
   */
  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  private Activity currentActivity;
  private DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /** Host: the activity in front. */
  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  /** Host: the JavaScript side's event emitter. */
  public void setEventEmitter(DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
    eventEmitter = emitter;
  }

  /**
   * Gives back whatever emitter the host set: null before setEventEmitter, and a
   * ClassCastException for any interface that emitter does not implement, whereas React Native
   * hands back a proxy for any registered JavaScript module.
   */
  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(eventEmitter);
  }

  /** Host: passes an activity result on to every listener. */
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
