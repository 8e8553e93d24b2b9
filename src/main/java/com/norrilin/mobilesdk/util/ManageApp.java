/*
 * An Application subclass that keeps a static reference to itself, replaced by the running
 * instance in onCreate. It also converts a JSON array of integers into a byte array.
 */
package com.norrilin.mobilesdk.util;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageApp extends Application {

    private static ManageApp instance = new ManageApp();
    private static final String logTag = ManageApp.class.getName();

    public static ManageApp getInstance() {
        if (instance == null) {
            instance = new ManageApp();
        }
        // Until onCreate runs, callers get the object built at class load rather than the one the
        // platform created.
        return instance;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public byte[] getByteArray(JSONObject json, String sKey) {

        byte[] bytes = null;
        try {
            JSONArray jArray = json.getJSONArray(sKey);

            bytes = new byte[jArray.length()];

            for (int j = 0; j < jArray.length(); j++) {
                int value = jArray.getInt(j);
                // The cast keeps only the low 8 bits, so 255 becomes -1 and 256 becomes 0.
                bytes[j] = (byte) value;
            }
        }
        catch (JSONException e) {
            // A failure is only logged: a missing key returns null, and a bad element leaves a
            // partly filled array whose remaining bytes are 0.
            Utils.appendLog(logTag, e.getMessage());
        }

        return bytes;
    }
}
