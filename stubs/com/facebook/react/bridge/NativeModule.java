/* Stand-in for React Native's bridge (com.facebook.react), which runs on native code and a JavaScript engine
 * that the JVM cannot load: only the members this project calls, plus the host's part. */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void initialize();

  /** Called when the host tears the modules down. */
  void invalidate();
}
