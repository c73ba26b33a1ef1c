/* Replacement for MagTek's mtlib SDK, which no registry serves: only the members this project calls. */
package com.magtek.mobile.android.mtlib.config;

import java.util.HashMap;
import java.util.Map;

/** The configuration server's answer: configuration string by device make. */
public class ProcessMessageResponse {
  final Map<String, String> configurations = new HashMap<>();
}
