/* Stand-in for a receipt printer (a device): listens on 127.0.0.1 TCP port 9100, keeps what it receives and counts
 * its open connections, and answers StarIO's model query on UDP port 22222 with its model name at byte 36 of the
 * reply, ending in a zero byte. */
package standins;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class LoopbackPrinter implements Closeable {
  private final ServerSocket tcp = new ServerSocket();
  private final DatagramSocket udp;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  private final AtomicInteger connections = new AtomicInteger();

  public LoopbackPrinter(String modelName) throws IOException {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    tcp.setReuseAddress(true);
    tcp.bind(new InetSocketAddress(loopback, 9100));
    udp = new DatagramSocket(new InetSocketAddress(loopback, 22222));
    byte[] model = modelName.getBytes(StandardCharsets.US_ASCII);
    byte[] reply = new byte[36 + model.length + 1];
    System.arraycopy(model, 0, reply, 36, model.length);
    daemon(() -> {
      while (true) {
        Socket client = tcp.accept();
        connections.incrementAndGet();
        daemon(() -> {
          try (InputStream in = client.getInputStream()) {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
              synchronized (received) {
                received.write(chunk, 0, n);
              }
            }
          } finally {
            connections.decrementAndGet();
          }
        });
      }
    });
    daemon(() -> {
      while (true) {
        DatagramPacket query = new DatagramPacket(new byte[1024], 1024);
        udp.receive(query);
        udp.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
      }
    });
  }

  private interface Loop {
    void run() throws IOException;
  }

  private static void daemon(Loop loop) {
    Thread thread = new Thread(() -> {
      try {
        loop.run();
      } catch (IOException e) {
        // closed
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  /** All bytes received so far, one char a byte. */
  public String received() {
    synchronized (received) {
      return received.toString(StandardCharsets.ISO_8859_1);
    }
  }

  /** TCP connections open now. */
  public int connections() {
    return connections.get();
  }

  @Override
  public void close() throws IOException {
    tcp.close();
    udp.close();
  }
}
