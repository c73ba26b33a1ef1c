/* Replacement for MagTek's mtlib SDK, which no registry serves: only the members this project calls. */
package com.magtek.mobile.android.mtlib;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A swipe's magnetic tracks (ISO 7813), read as the reader gives them; the stand-in reader does not encrypt. */
class MTCardData implements IMTCardData {
  private static final Pattern TRACK = Pattern.compile("%[^?]*\\?|;[^?]*\\?");
  private static final Pattern TRACK1 = Pattern.compile("%B(\\d{1,19})\\^[^^]*\\^(\\d{4})(\\d{3})");
  private static final Pattern TRACK2 = Pattern.compile(";(\\d{1,19})=(\\d{4})(\\d{3})");

  private final String data;
  private final String[] tracks = {"", "", ""};
  private String pan = "";
  private String expDate = "";
  private String serviceCode = "";

  MTCardData(String data) {
    this.data = data;
    Matcher track = TRACK.matcher(data);
    while (track.find()) {
      int index = track.group().startsWith("%") ? 0 : tracks[1].isEmpty() ? 1 : 2;
      tracks[index] = track.group();
    }
    Matcher fields = TRACK2.matcher(tracks[1]);
    if (!fields.lookingAt()) {
      fields = TRACK1.matcher(tracks[0]);
    }
    if (fields.lookingAt()) {
      pan = fields.group(1);
      expDate = fields.group(2);
      serviceCode = fields.group(3);
    }
  }

  @Override
  public byte[] getData() {
    return data.getBytes(StandardCharsets.US_ASCII);
  }

  @Override
  public String getTrack1() {
    return tracks[0];
  }

  @Override
  public String getTrack2() {
    return tracks[1];
  }

  @Override
  public String getTrack3() {
    return tracks[2];
  }

  @Override
  public String getCardLast4() {
    return pan.substring(Math.max(0, pan.length() - 4));
  }

  @Override
  public String getCardExpDate() {
    return expDate;
  }

  @Override
  public String getCardServiceCode() {
    return serviceCode;
  }

  @Override
  public String getTrackDecodeStatus() {
    StringBuilder status = new StringBuilder();
    for (String track : tracks) {
      // a reader sends %E? or ;E? for a track it could not read
      status.append(track.length() > 3 ? "00" : "01");
    }
    return status.toString();
  }

  @Override
  public String getKSN() {
    // Always empty here, whereas the library returns the reader's key serial number for encrypted
    // data.
    return "";
  }
}
