/*
 * Bridges the card.io scanner to JavaScript. show saves the caller's callback and starts
 * CardIOActivity for a result. onActivityResult, registered in the constructor, reads the scanned
 * card and invokes that callback with five strings. The shared callback field links the two calls,
 * so a second show before the first result arrives replaces the callback that will be answered.
 * Fields the scan did not yield are passed as empty strings.
 */
package com.peldanex.mxexpress.cardio;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.HashMap;
import java.util.Map;

public class CardIOModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * Matched in onActivityResult so that results from other activities are ignored.
     */
    private static int CARD_IO_SCAN_REQUEST_CODE = 531;

    /**
     * Set by show and read by onActivityResult.
     */
    private Callback callback;

    @Override
    public void onNewIntent(Intent intent) {

    }

    public CardIOModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // This registration is what lets onActivityResult receive the scanner's result.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "CardIOModule";
    }

    @Override
    public Map<String, Object> getConstants() {
        return new HashMap<>();
    }

    @ReactMethod
    public void show(boolean keyedCvv, Callback callback) {

        this.callback = callback;

        Activity currentActivity = getCurrentActivity();

        // With no current activity no scan is started; the stored callback is answered only when a
        // matching result arrives.
        if (currentActivity != null) {

            Intent scanIntent = new Intent(currentActivity, CardIOActivity.class);

            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
            scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true);
            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, false);
            scanIntent.putExtra(CardIOActivity.EXTRA_UNBLUR_DIGITS, -1);
            scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, true);
            scanIntent.putExtra(CardIOActivity.EXTRA_USE_PAYPAL_ACTIONBAR_ICON, false);

            scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false);

            scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, true);
            // This second put for the same key replaces the false set above, so manual entry ends
            // up suppressed.
            scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);

            currentActivity.startActivityForResult(scanIntent, CARD_IO_SCAN_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        if (requestCode != CARD_IO_SCAN_REQUEST_CODE) {
            return;
        }
        String cardNumber = "";
        String cardholderName = "";
        String expiryDate = "";
        String cardType = "";
        String cvv = "";

        // Without a scan result, for example when the user cancels, the callback gets five empty
        // strings.
        if (intent != null && intent.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            CreditCard scanResult = intent.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
            cardNumber = scanResult.getFormattedCardNumber();
            if(scanResult.isExpiryValid()) {
                // Month and year are joined without padding, so March 2027 becomes "3 / 2027"; an
                // invalid expiry gives the fixed "12 / 99" instead.
                expiryDate = scanResult.expiryMonth + " / " + scanResult.expiryYear;
            } else {
                expiryDate = "12 / 99";
            }

            if(scanResult.cardholderName != null){
                cardholderName = scanResult.cardholderName;
            }

            if(scanResult.cvv != null){
                cvv = scanResult.cvv;
            }

            if(scanResult.getCardType() != null) {
                cardType = scanResult.getCardType().name;
            }
        }

        try {
            // The arguments are, in order, card number, cardholder name, expiry, card type and
            // cvv; any exception from the invoke is only printed.
            this.callback.invoke(cardNumber, cardholderName, expiryDate, cardType, cvv);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
