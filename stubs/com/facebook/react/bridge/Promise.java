/* Stand-in for React Native's bridge (com.facebook.react), which runs on native code and a JavaScript engine
 * that the JVM cannot load: only the members this project calls, plus the host's part. */
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);
}
