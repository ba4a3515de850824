/*
 * Answers broadcast requests to read, undo or save the desktop by handing each one to Lunar. It
 * returns the resulting state as Base64 of UTF-8 JSON after a fixed prefix, with result code 0 for
 * success and 1 for any failure; the sender receives the result only for an ordered broadcast.
 */
package com.daldano.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Handles desktop read, undo and save requests and returns the resulting state. */
public final class DesktopReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            String operation = intent.getStringExtra("operation");
            JSONObject result;
            if ("read".equals(operation))
                result = Lunar.snapshot(context);
            else if ("undo".equals(operation))
                result = Lunar.undo(context, intent.getIntExtra("revision", -1));
            else if ("save".equals(operation)) {
                String payload = intent.getStringExtra("payload");
                // The payload is refused before decoding if it is missing or longer than 60,000
                // characters, and a missing revision arrives as -1.
                if (payload == null || payload.length() > 60000) throw new IllegalArgumentException("Invalid payload");
                result = Lunar.save(context, new JSONObject(new String(Base64.decode(payload, Base64.NO_WRAP), StandardCharsets.UTF_8)),
                        intent.getIntExtra("revision", -1));
            } else {
                throw new IllegalArgumentException("Unknown operation");
            }
            setResultData("DALDANO1:" + Base64.encodeToString(result.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            setResultCode(0);
        } catch (Exception exception) {
            // Every exception gets the same fixed reply, and only its class name is logged, so no
            // request contents reach the log.
            setResultCode(1);
            setResultData("DALDANO_ERROR:Read the TV again; no change confirmed.");
            Log.w("DaldaNo.Desktop", "Desktop request refused: " + exception.getClass().getSimpleName());
        }
    }
}
