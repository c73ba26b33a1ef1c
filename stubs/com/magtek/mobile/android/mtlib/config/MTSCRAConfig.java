/* Replacement for MagTek's mtlib SDK, which no registry serves: only the members this project calls. */
package com.magtek.mobile.android.mtlib.config;

import com.magtek.mobile.android.mtlib.MTSCRAException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches a reader's configuration from the configuration server. The system property mtlib.config.url, when set,
 * replaces the server's URL.
 */
public class MTSCRAConfig {
  private final String sdkVersion;

  public MTSCRAConfig(String sdkVersion) {
    this.sdkVersion = sdkVersion;
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public String getConfigurationXML(String user, String password, int deviceIndex,
      SCRAConfigurationDeviceInfo deviceInfo, String url, int timeout) throws MTSCRAException {
    StringBuilder request = new StringBuilder("<ConfigurationRequest><User>").append(escape(user))
        .append("</User><Password>").append(escape(password))
        .append("</Password><DeviceIndex>").append(deviceIndex)
        .append("</DeviceIndex><SDKVersion>").append(escape(sdkVersion)).append("</SDKVersion>");
    for (Map.Entry<Integer, String> property : deviceInfo.properties.entrySet()) {
      request.append("<Property index=\"").append(property.getKey()).append("\">")
          .append(escape(property.getValue())).append("</Property>");
    }
    request.append("</ConfigurationRequest>");
    try {
      HttpURLConnection connection =
          (HttpURLConnection) new URL(System.getProperty("mtlib.config.url", url)).openConnection();
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(request.toString().getBytes(StandardCharsets.UTF_8));
      }
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new MTSCRAException("Configuration server answered " + connection.getResponseCode());
      }
      try (InputStream in = connection.getInputStream()) {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
    } catch (java.io.IOException e) {
      throw new MTSCRAException("Configuration request failed: " + e);
    }
  }

  public ProcessMessageResponse getConfigurationResponse(String xml) throws MTSCRAException {
    ProcessMessageResponse response = new ProcessMessageResponse();
    try {
      NodeList configurations = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
          .getElementsByTagName("Configuration");
      for (int i = 0; i < configurations.getLength(); i++) {
        Element configuration = (Element) configurations.item(i);
        response.configurations.put(configuration.getAttribute("make"), configuration.getTextContent());
      }
    } catch (Exception e) {
      throw new MTSCRAException("Bad configuration response: " + e);
    }
    return response;
  }

  public String getConfigurationParams(String deviceMake, ProcessMessageResponse response) throws MTSCRAException {
    String configuration = response.configurations.get(deviceMake);
    if (configuration == null) {
      throw new MTSCRAException("No configuration for " + deviceMake);
    }
    return configuration;
  }
}
