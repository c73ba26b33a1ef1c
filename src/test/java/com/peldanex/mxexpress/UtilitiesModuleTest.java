/*
 * Tests UtilitiesModule through Bridge on Robolectric's application: its constants, and the
 * intents its sendEmail and call methods start, read back from the application's shadow in the
 * order started.
 */
package com.peldanex.mxexpress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesModuleTest {
  private final Bridge bridge = new Bridge();
  private final Application application = RuntimeEnvironment.getApplication();

  @Test
  public void constantsComeFromTheManifestAndStrings() {
    Map<String, Object> constants = ((UtilitiesModule) bridge.modules.get("Utilities")).getConstants();
    assertEquals("1.0.0", constants.get("VERSION_NAME"));
    // VERSION_CODE must be an Integer: a Long or String 1 would not equal it.
    assertEquals(1, constants.get("VERSION_CODE"));
    assertEquals("MX Express", constants.get("APP_NAME"));
  }

  @Test
  public void sendEmailOffersTheMailInAChooser() throws Exception {
    bridge.call("Utilities", "sendEmail", "shop@example.com", "Receipt", "Total 12.50");
    Intent chooser = shadowOf(application).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The mail intent travels inside the chooser under EXTRA_INTENT.
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("message/rfc822", mail.getType());
    assertArrayEquals(new String[] {"shop@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals("Receipt", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Total 12.50", mail.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void sendEmailWithNoMailAppShowsAToast() throws Exception {
    // With activity checks on, Robolectric throws ActivityNotFoundException for an intent nothing
    // resolves, as a device with no mail app would, and the module answers with the toast instead
    // of starting anything.
    shadowOf(application).checkActivities(true);
    bridge.call("Utilities", "sendEmail", "shop@example.com", "Receipt", "Total 12.50");
    assertNull(shadowOf(application).getNextStartedActivity());
    assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void callDialsTheNumberWithTelPrefixedOnce() throws Exception {
    bridge.call("Utilities", "call", "5551234");
    Intent dial = shadowOf(application).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:5551234", dial.getDataString());
    // A number that already starts with "tel:" is used as it is, not prefixed a second time.
    bridge.call("Utilities", "call", "tel:5551234");
    assertEquals("tel:5551234", shadowOf(application).getNextStartedActivity().getDataString());
  }
}
