/*
 * Gives JavaScript three device helpers. sendEmail and call launch other apps through intents.
 * getConstants supplies the app's version name, version code and display name as module constants.
 * Both launchers start activities from the context stored by the constructor.
 */
package com.peldanex.mxexpress;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class UtilitiesModule extends ReactContextBaseJavaModule {


    private static final String VERSION_NAME = "VERSION_NAME";
    private static final String VERSION_CODE = "VERSION_CODE";
    private static final String APP_NAME     = "APP_NAME";
    /**
     * The context captured in the constructor is not an Activity, which is why each launch below
     * sets FLAG_ACTIVITY_NEW_TASK.
     */
    private Context mContext;

    @Override
    public String getName() {
        return "Utilities";
    }


    public UtilitiesModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;

    }

    @ReactMethod
    public void sendEmail(String to, String subject, String body) {
        Intent i = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email messages.
        i.setType("message/rfc822");
        try {
            i.putExtra(Intent.EXTRA_EMAIL  , new String[]{ to });
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT   , body);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no app can take the intent, startActivity throws ActivityNotFoundException and a
            // toast is shown instead.
            Intent chooser = Intent.createChooser(i, "Send mail...");
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(chooser);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(mContext, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();

        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            constants.put(VERSION_NAME, versionName);
            constants.put(VERSION_CODE, versionCode);
            constants.put(APP_NAME, mContext.getString(R.string.app_name));

        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails, fixed version values are used, and the app name is
            // still read from resources.
            e.printStackTrace();
            constants.put(VERSION_NAME, "1.0.0");
            constants.put(VERSION_CODE, "1");
            constants.put(APP_NAME, mContext.getString(R.string.app_name));
        }

        return constants;
    }

    @ReactMethod
    public void call(String number) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            // Input that contains tel: anywhere is parsed as given; otherwise it gets a prefix, so
            // "5550100" becomes "tel:5550100".
            if (number.contains("tel:")) {
                callIntent.setData(Uri.parse(number));
            } else {
                callIntent.setData(Uri.parse("tel:" + number));
            }
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(callIntent);
        } catch (Exception e) {
            // Failures are only printed; JavaScript gets no result either way.
            e.printStackTrace();
        }
    }
}
