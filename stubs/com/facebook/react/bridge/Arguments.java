/* Stand-in for React Native's bridge (com.facebook.react), which runs on native code and a JavaScript engine
 * that the JVM cannot load: only the members this project calls, plus the host's part. */
package com.facebook.react.bridge;

import java.util.TreeMap;

public class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  private static class JavaOnlyMap extends TreeMap<String, String> implements WritableMap {
    @Override
    public void putString(String key, String value) {
      put(key, value);
    }

    @Override
    public String getString(String key) {
      return get(key);
    }
  }
}
