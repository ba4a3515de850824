/*
 * Static helpers for a child-lock PIN dialog and PBKDF2 PIN hashing, delayed volume-key steps,
 * cover-crop scaling, font lookup, a runner that latches off on the first failure, a stored RSA
 * key pair, MAC reading and normalizing, a compare-and-set on the enabled accessibility services
 * setting, a getprop lookup of the advertised adb TCP port, and a cleaner for input labels. The
 * static fields are process-wide state: run sets broken, and handler and step carry the one
 * pending volume step from one handle call to the next. read relies on normalize to filter
 * addresses, and key runs its load-or-create under the class lock.
 */
package com.daldano.tv;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.AtomicFile;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public abstract class Shamsi {
    /**
     * Twelve month-name string resource ids in calendar order, so index 0 is the first month and a
     * one-based month m maps to MONTHS[m - 1].
     */
    public static final int[] MONTHS = {
            R.string.shamsi_month_farvardin, R.string.shamsi_month_ordibehesht, R.string.shamsi_month_khordad,
            R.string.shamsi_month_tir, R.string.shamsi_month_mordad, R.string.shamsi_month_shahrivar,
            R.string.shamsi_month_mehr, R.string.shamsi_month_aban, R.string.shamsi_month_azar,
            R.string.shamsi_month_dey, R.string.shamsi_month_bahman, R.string.shamsi_month_esfand};

    /**
     * Once run catches a failure this stays true for the rest of the process, and every later run
     * call returns its fallback without calling the step.
     */
    public static boolean broken;
    public static volatile boolean busy;
    /**
     * Created on first use in handle and bound to the main looper, so the delayed volume step
     * always runs on the main thread.
     */
    public static Handler handler;
    /**
     * The volume step waiting on handler, kept so that the next volume key event can remove it
     * before it fires.
     */
    public static VolumeStep step;

    /**
     * Builds both PIN fields as numeric password input, wires cancel to onCancel, and hands the
     * PIN check or PIN creation to the show listener; the caller gets the shown dialog back so it
     * can dismiss it.
     */
    public static ChildPinDialog ask(Activity activity, SharedPreferences preferences,
                                  boolean creating, Runnable onOpen, Runnable onCancel) {
        ChildPinInput input = new ChildPinInput(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint(creating ? R.string.child_lock_new_pin : R.string.child_lock_enter_pin);
        ChildPinInput confirm = new ChildPinInput(activity);
        confirm.setSingleLine(true);
        confirm.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        confirm.setHint(R.string.child_lock_confirm_pin);
        ChildPinDialog dialog = new ChildPinDialog(activity, creating, input, confirm);
        // The listener runs only on cancel, such as back or an outside touch, and a null onCancel
        // is allowed.
        dialog.setOnCancelListener(dismissed -> {
            if (onCancel != null) onCancel.run();
        });
        dialog.setOnShowListener(new ChildPinShowListener(activity, preferences,
                dialog, input, confirm, onOpen, creating));
        input.requestFocus();
        dialog.show();
        return dialog;
    }

    /**
     * The (item, viewport) sizes along the axis that sets the scale when center-cropping, or null when
     * the item is no larger there. The other axis is cropped.
     */
    @Nullable
    public static int[] coverScale(int itemW, int itemH, int viewW, int viewH) {
        // COVER: compare aspect ratios.
        if ((long) itemH * viewW >= (long) itemW * viewH) {
            // Worked case: item 1000x2000 in view 500x500 gives 2000*500 >= 1000*500, so width
            // sets the scale and the result is {1000, 500}; height then becomes 1000 and is
            // cropped to 500. The long casts keep large products from overflowing int.
            return itemW > viewW ? new int[]{itemW, viewW} : null;
        }
        return itemH > viewH ? new int[]{itemH, viewH} : null;
    }

    /** The typeface behind a font resource. */
    @Nullable
    public static Typeface get(Context context, int res) {
        Resources resources = context.getResources();
        TypedValue value = new TypedValue();
        // Resolving references lets value.string hold either a packaged file path or a plain
        // family name.
        resources.getValue(res, value, true);
        String family = String.valueOf(value.string);
        // A path under res/ means a font file bundled with the app, loaded through its resource
        // id; any other string is used as a system family name.
        if (family.startsWith("res/")) return resources.getFont(value.resourceId);
        return Typeface.create(family, Typeface.NORMAL);
    }

    /** True when the key is one of ours to swallow. */
    public static boolean handle(Context context, KeyEvent event) {
        int code = event.getKeyCode();
        int direction = code == KeyEvent.KEYCODE_VOLUME_UP ? 1
                : code == KeyEvent.KEYCODE_VOLUME_DOWN ? -1 : 0;
        if (direction == 0) return false;
        // Auto-repeat downs are swallowed without touching the pending step, so holding the key
        // does not queue a second step.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() != 0) return true;
        // Any other volume event removes the pending step first. A release within 500 ms therefore
        // cancels it: a press at 0 ms and a release at 300 ms means the step never runs.
        if (handler != null && step != null) handler.removeCallbacks(step);
        step = null;
        // Release events end here after cancelling, and they are still reported as handled.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        AudioManager manager = context.getSystemService(AudioManager.class);
        if (manager == null) return true;
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        step = new VolumeStep(manager, direction);
        // Only a first press posts a step, and it fires only if no other volume event arrives
        // within 500 ms.
        handler.postDelayed(step, 500);
        return true;
    }

    public static byte[] hash(String pin, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // PBKDF2 with HMAC-SHA256 and 60,000 iterations, giving 32 bytes; the same pin and salt
        // always produce the same bytes, so a stored hash can be checked by hashing the entered
        // pin again.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 60_000, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            // Clears the char copy held by the spec, even when the algorithm lookup throws.
            spec.clearPassword();
        }
    }

    /** The step's result, or {@code fallback}; the first failure switches the feature off for the session. */
    public static Object run(CardFeature.Step step, Object fallback) {
        if (broken) return fallback;
        try {
            return step.run();
        } catch (Exception | LinkageError error) {
            broken = true;
            try {
                Log.w("DaldaNoCards", "module cards switched off for this session: " + error);
            } catch (Exception ignored) {
                // Logging may be unavailable; the flag is what matters.
            }
            return fallback;
        }
    }

    /** @return The stored key pair; generates and persists one on first use. */
    public static synchronized KeyPair key(Context context) throws IOException, NoSuchAlgorithmException,
            InvalidKeySpecException {
        // Only the PKCS#8 private key is stored, in the no-backup directory, so the key is left
        // out of backups.
        AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(), "child-local-adb.pk8"));
        if (file.getBaseFile().exists()) {
            byte[] encoded = file.readFully();
            KeyFactory factory = KeyFactory.getInstance("RSA");
            RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) factory.generatePrivate(
                    new PKCS8EncodedKeySpec(encoded));
            // The public key is rebuilt from the CRT key's modulus and public exponent, which is
            // why nothing else needs to be stored.
            PublicKey publicKey = factory.generatePublic(new RSAPublicKeySpec(
                    privateKey.getModulus(), privateKey.getPublicExponent()));
            return new KeyPair(publicKey, privateKey);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // AtomicFile writes to a side file and only finishWrite commits it; failWrite rolls back,
        // so a failed write leaves no partial key.
        FileOutputStream stream = file.startWrite();
        try {
            stream.write(pair.getPrivate().getEncoded());
            file.finishWrite(stream);
        } catch (IOException error) {
            file.failWrite(stream);
            throw error;
        }
        return pair;
    }

    public static int minutes(int value) {
        // Only 5, 10, 15 and 20 pass through; any other value falls back to 10, for example 7, 0
        // or -5.
        return value == 5 || value == 10 || value == 15 || value == 20 ? value : 10;
    }

    @NonNull
    public static String normalize(@Nullable String raw) {
        if (raw == null) return "";
        // Only surrounding whitespace, colons and hyphens are removed, so "A4-5E-60-E2-12-34"
        // becomes "a45e60e21234" and then "a4:5e:60:e2:12:34".
        String value = raw.trim().replace(":", "").replace("-", "").toLowerCase(Locale.ROOT);
        if (!value.matches("[0-9a-f]{12}") || value.equals("000000000000")) return "";
        // The two low bits of the first octet are the multicast and locally administered bits, so
        // such addresses are refused: "02-00-00-00-00-00" gives 0x02 & 3 = 2 and returns "".
        if ((Integer.parseInt(value.substring(0, 2), 16) & 3) != 0) return "";
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < 12; index += 2) {
            if (index > 0) out.append(':');
            out.append(value, index, index + 2);
        }
        return out.toString();
    }

    /**
     * @return The normalized MAC of wlan0 or eth0, or {@code ""}.
     */
    public static String read() {
        for (String name : new String[]{"wlan0", "eth0"}) {
            try {
                NetworkInterface network = NetworkInterface.getByName(name);
                byte[] raw = network == null ? null : network.getHardwareAddress();
                // The value is null when the interface is missing or has no address, and only
                // 6-byte hardware addresses are accepted.
                if (raw == null || raw.length != 6) continue;
                StringBuilder value = new StringBuilder();
                for (byte octet : raw) value.append(String.format(Locale.ROOT, "%02x", octet & 0xff));
                String normalized = normalize(value.toString());
                // An address that normalize refuses, for example one with the locally administered
                // bit set, falls through to eth0 and then to "".
                if (!normalized.isEmpty()) return normalized;
            } catch (SocketException | SecurityException ignored) {
                // Unreadable; the next interface, then the empty answer.
            }
        }
        return "";
    }

    public static boolean replaceList(ContentResolver resolver, @Nullable String expected, String value) {
        String current = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // A null setting and "" count as equal on both sides. If the setting no longer matches
        // what the caller read, nothing is written and false is returned, so a change made in
        // between is not overwritten.
        if (!Objects.equals(current == null ? "" : current, expected == null ? "" : expected)) return false;
        return Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, value);
    }

    /**
     * Reads the port the OS has advertised on this device. Blocking — call off the main thread.
     */
    public static int reportedPort() {
        // The service property is tried first and the persist property second, and the first valid
        // port wins.
        for (String property : new String[]{"service.adb.tcp.port", "persist.adb.tcp.port"}) {
            Process process = null;
            try {
                process = new ProcessBuilder("/system/bin/getprop", property).start();
                // A getprop that does not exit within two seconds is skipped; the finally block
                // still destroys it.
                if (!process.waitFor(2, TimeUnit.SECONDS)) continue;
                byte[] out = new byte[32];
                // One read of up to 32 bytes; an unset property prints only a newline, which trims
                // to "" and fails parsing, so the loop moves on.
                int read = process.getInputStream().read(out);
                if (read <= 0) continue;
                int port = Integer.parseInt(new String(out, 0, read, StandardCharsets.UTF_8).trim());
                if (port >= 1 && port <= 65535) return port;
            } catch (IOException | InterruptedException | NumberFormatException ignored) {
            } finally {
                if (process != null) process.destroy();
            }
        }
        // 0 means neither property held a port in 1..65535.
        return 0;
    }

    @Nullable
    public static String tidy(@Nullable CharSequence raw) {
        if (raw == null) return null;
        String value = raw.toString().trim();
        // Blank input and the literal text "null" both count as no label.
        if (value.isEmpty() || value.equals("null")) return null;
        int tail = value.lastIndexOf('&');
        // The part after the last '&' must be "PC" or an uppercase letter plus at least two
        // uppercase letters, digits or underscores. For example, "Den&GAME_1" becomes "🎮 Den",
        // while "Den&ab" is returned unchanged.
        if (tail < 0 || !value.substring(tail + 1).matches("PC|[A-Z][A-Z0-9_]{2,}")) return value;
        String label = value.substring(0, tail).trim();
        String code = value.substring(tail + 1).toUpperCase(Locale.ROOT);
        String icon = code.contains("GAME") ? "🎮"
                : code.contains("COMPUTER") || code.equals("PC") ? "💻"
                : code.contains("BLU") || code.contains("DVD") || code.contains("DISC") ? "📀"
                : code.contains("BOX") || code.contains("STB") || code.contains("SAT")
                || code.contains("CABLE") ? "📡"
                : code.contains("AUDIO") || code.contains("SOUND") || code.contains("AMP") ? "🔊"
                : code.contains("CAM") ? "📷" : null;
        // A bare code such as "&PC" returns just the icon, and "&XYZ" returns null because no icon
        // matches.
        if (label.isEmpty()) return icon;
        // A code with no matching keyword drops the suffix and keeps the label: "TV&HDMI1" becomes
        // "TV".
        return icon == null ? label : icon + " " + label;
    }
}
