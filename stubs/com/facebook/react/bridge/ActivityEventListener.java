/* Stand-in for React Native's bridge (com.facebook.react), which runs on native code and a JavaScript engine
 * that the JVM cannot load: only the members this project calls, plus the host's part. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public interface ActivityEventListener {
  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

  void onNewIntent(Intent intent);
}
