/*
 * Fetches the update manifest from a fixed HTTPS endpoint, checks it against this install, and
 * records in the daldano-cloud preferences whether an update is required, which required() later
 * reads back. json() uses open() for the connection and read() for a size-capped body, and
 * required() can return true only after remember() has stored a required version.
 */
package com.daldano.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TvCloud {
    public static final ExecutorService IO = Executors.newSingleThreadExecutor();

    public static JSONObject json() throws IOException, JSONException {
        HttpURLConnection connection = open("https://api.x.example/tv/update?platform=tv");
        try {
            // Non-200 responses, including redirects because open() turns off following them, fail
            // with the status code in the message.
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return new JSONObject(new String(read(connection.getInputStream(), 65536),
                    StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Rejects any address outside the API prefix, then sets an 8 s connect timeout and a 15 s read
     * timeout.
     */
    public static HttpURLConnection open(String address) throws IOException {
        if (!address.startsWith("https://api.x.example/tv/")) throw new IOException("Unexpected API address");
        HttpURLConnection result = (HttpURLConnection) new URL(address).openConnection();
        result.setConnectTimeout(8000);
        result.setReadTimeout(15000);
        result.setInstanceFollowRedirects(false);
        result.setRequestProperty("User-Agent", "TvLauncher/3.7.12");
        return result;
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("daldano-cloud", Context.MODE_PRIVATE);
    }

    /**
     * Closes input when done and fails as soon as the running total passes limit: with 65536, a
     * 65536-byte body is returned, while 65537 bytes throw.
     */
    public static byte[] read(InputStream input, int limit) throws IOException {
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = source.read(buffer)) != -1; ) {
                if (output.size() + read > limit) throw new IOException("Response too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Throws on the first failed check, so the preferences are written only for a manifest naming
     * this package, a release .apk with a 64-digit hex sha256, a minSdk (26 by default) this
     * device meets, and a signing digest equal, ignoring case, to Sky.hex of the SHA-256 of this
     * app's first signature.
     */
    public static void remember(Context context, JSONObject update) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, JSONException {
        long version = update.getLong("versionCode");
        Lunar.required(version, update.optLong("minSupportedVersionCode", 0),
                update.optBoolean("forceUpdate", false));
        if (!context.getPackageName().equals(update.getString("packageName"))) throw new IOException("Wrong package");
        // The startsWith test runs first, so substring(34) never sees a URL shorter than the
        // prefix.
        String url = update.getString("url");
        // the file name follows the 34-character release prefix
        if (!url.startsWith("https://api.x.example/tv/releases/")
                || !url.substring(34).matches("[A-Za-z0-9._-]+\\.apk")
                || !update.getString("sha256").matches("[a-fA-F0-9]{64}")) throw new IOException("Invalid release");
        if (update.optInt("minSdk", 26) > Build.VERSION.SDK_INT) throw new IOException("Unsupported Android");
        if (!update.optString("signingCertificateSha256", "").equalsIgnoreCase(Sky.hex(MessageDigest.getInstance("SHA-256")
                .digest(context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES).signatures[0].toByteArray())))) {
            throw new IOException("Incompatible signing certificate");
        }
        boolean required = Lunar.required(version, update.optLong("minSupportedVersionCode", 0),
                update.optBoolean("forceUpdate", false));
        // A required result stores the version with an expiry 86,400,000 ms (24 hours) from now;
        // otherwise both reset to 0, and updateSuccess gets the current time either way.
        prefs(context).edit().putLong("requiredVersion", required ? version : 0)
                .putLong("requiredUntil", required ? System.currentTimeMillis() + 86_400_000L : 0)
                .putLong("updateSuccess", System.currentTimeMillis()).apply();
    }

    /**
     * True only while the stored expiry is still ahead and the stored version exceeds 34; with
     * nothing stored both default to 0, which gives false.
     */
    public static boolean required(Context context) {
        return prefs(context).getLong("requiredUntil", 0) > System.currentTimeMillis()
                && prefs(context).getLong("requiredVersion", 0) > 34L;
    }

}
