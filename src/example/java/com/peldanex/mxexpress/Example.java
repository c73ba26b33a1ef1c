/*
 * Runs the native modules without a device: main starts this class's one test through JUnit under
 * Robolectric, prints each failure's trace to standard error and exits with 0 or 1 by the result;
 * the test builds the React context on Robolectric's application and hands it to MXExpressPackage.
 */
package com.peldanex.mxexpress;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays React Native's part at start, on Robolectric's application: gets the package's modules, initializes each and
 * prints its name and constants.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  public static void main(String[] args) {
    // Set before the run starts, so the Robolectric runner sees it.
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    Result result = JUnitCore.runClasses(Example.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    // Robolectric's looper threads are not daemons: end here rather than wait for them.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    for (NativeModule module : new MXExpressPackage().createNativeModules(context)) {
      module.initialize();
      // The cast assumes every module extends ReactContextBaseJavaModule; one that does not fails
      // the test with a ClassCastException.
      System.out.println(module.getName() + ": " + ((ReactContextBaseJavaModule) module).getConstants());
    }
  }
}
