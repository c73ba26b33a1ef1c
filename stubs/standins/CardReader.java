/* Stand-in for a MagTek audio card reader (a device): a test or the example plugs it in with its serial number,
 * firmware and battery level, and swipes a card through it as the card's magnetic track text. */
package standins;

import java.util.function.Consumer;

public class CardReader {
  private static CardReader pluggedIn;

  private final String serial;
  private final String firmware;
  private final int batteryLevel;
  private Consumer<String> swipeListener;
  private String configuration;

  public CardReader(String serial, String firmware, int batteryLevel) {
    this.serial = serial;
    this.firmware = firmware;
    this.batteryLevel = batteryLevel;
  }

  /** The reader in the audio jack, or null. */
  public static synchronized CardReader pluggedIn() {
    return pluggedIn;
  }

  public void plugIn() {
    synchronized (CardReader.class) {
      pluggedIn = this;
    }
  }

  public void unplug() {
    synchronized (CardReader.class) {
      if (pluggedIn == this) {
        pluggedIn = null;
      }
    }
  }

  /** Sends the tracks to whoever has the reader open; a swipe with nobody listening is lost. */
  public synchronized void swipe(String tracks) {
    if (swipeListener != null) {
      swipeListener.accept(tracks);
    }
  }

  public synchronized void listen(Consumer<String> listener) {
    swipeListener = listener;
  }

  public synchronized void configure(String newConfiguration) {
    configuration = newConfiguration;
  }

  public synchronized String configuration() {
    return configuration;
  }

  public String serial() {
    return serial;
  }

  public String firmware() {
    return firmware;
  }

  public int batteryLevel() {
    return batteryLevel;
  }
}
