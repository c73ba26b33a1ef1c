/*
 * Lists the app's five native modules for React Native, each built on the context it is given.
 */
package com.peldanex.mxexpress;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.peldanex.mxexpress.cardio.CardIOModule;

import java.util.Arrays;
import java.util.List;

/**
 * The app's native modules, as React Native asks for them at start.
 */
public class MXExpressPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new instance of each on every call; Bridge files them by getName(), so a repeated name
    // would keep only the later module.
    return Arrays.<NativeModule>asList(
        new EpsonSDKModule(reactContext),
        new StarSDKModule(reactContext),
        new MagtekSDKModule(reactContext),
        new UtilitiesModule(reactContext),
        new CardIOModule(reactContext));
  }
}
