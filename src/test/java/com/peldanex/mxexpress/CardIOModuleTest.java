/*
 * Tests CardIOModule's show without a camera: show() makes a Robolectric activity the current one,
 * calls show with true and a callback that keeps its arguments in answer, and returns the scan the
 * activity was asked to start; result() feeds a result back through the context with request code
 * 531 and returns what the callback got.
 */
package com.peldanex.mxexpress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Callback;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CardIOModuleTest {
  private final Bridge bridge = new Bridge();
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private Object[] answer;

  /** Starts a scan as JavaScript does and returns what the activity was asked to start. */
  private ShadowActivity.IntentForResult show() throws Exception {
    bridge.context.setCurrentActivity(activity);
    bridge.call("CardIOModule", "show", true, (Callback) args -> answer = args);
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  private Object[] result(CreditCard card) {
    Intent data = new Intent();
    if (card != null) {
      data.putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card);
    }
    // 531 is the request code the scan was started with, as the first test checks; RESULT_OK is
    // sent even when the intent holds no card.
    bridge.context.onActivityResult(activity, 531, Activity.RESULT_OK, data);
    return answer;
  }

  @Test
  public void showStartsTheScanAndTheCardReachesTheCallback() throws Exception {
    ShadowActivity.IntentForResult started = show();
    assertEquals(531, started.requestCode);
    assertEquals(CardIOActivity.class.getName(), started.intent.getComponent().getClassName());
    assertTrue(started.intent.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false));
    assertTrue(started.intent.getBooleanExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false));
    assertFalse(started.intent.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, true));
    // The number comes grouped in fours and the expiry as month / year without a leading zero: 3
    // and 2030 give "3 / 2030".
    assertArrayEquals(new Object[] {"4111 1111 1111 1111", "John Doe", "3 / 2030", "Visa", "123"},
        result(new CreditCard("4111111111111111", 3, 2030, "123", null, "John Doe")));
  }

  @Test
  public void anInvalidExpiryOrNoResultGivesPlaceholders() throws Exception {
    show();
    assertEquals("12 / 99", result(new CreditCard("4111111111111111", 13, 2030, null, null, null))[2]);
    // The callback from the single show() is still in place, so answer is overwritten by this
    // second result.
    assertArrayEquals(new Object[] {"", "", "", "", ""}, result(null));
  }
}
