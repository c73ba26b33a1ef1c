/* Stand-in for MagTek's configuration server, which can't be had here: a small HTTP service on 127.0.0.1 that holds
 * configurations by device make and answers a request with those held for its device make (property 5). */
package standins;

import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class ConfigServer implements Closeable {
  private final HttpServer server;

  public ConfigServer(Map<String, String> configurations) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      StringBuilder answer = new StringBuilder("<ConfigurationResponse>");
      try {
        NodeList properties = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(exchange.getRequestBody()).getElementsByTagName("Property");
        for (int i = 0; i < properties.getLength(); i++) {
          Element property = (Element) properties.item(i);
          String make = property.getTextContent();
          if ("5".equals(property.getAttribute("index")) && configurations.containsKey(make)) {
            answer.append("<Configuration make=\"").append(escape(make)).append("\">")
                .append(escape(configurations.get(make))).append("</Configuration>");
          }
        }
      } catch (Exception e) {
        exchange.sendResponseHeaders(400, -1);
        exchange.close();
        return;
      }
      byte[] body = answer.append("</ConfigurationResponse>").toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** The URL to point the system property mtlib.config.url at. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/service.asmx";
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
