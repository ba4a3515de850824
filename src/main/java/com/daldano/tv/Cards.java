package com.daldano.tv;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.AtomicFile;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Module cards. Another app offers a card for the home dock by declaring an activity in the
 * category com.daldano.tv.category.DOCK_CARD; the activity's label is the card's label, and its
 * meta-data may add a caption (com.daldano.tv.card.CAPTION) and an accent colour
 * (com.daldano.tv.card.ACCENT, #RRGGBB or #AARRGGBB). Each card is validated here, and the user's
 * decision is kept in files/cards.json, keyed by package, with the signing digest and the folded
 * label it was made for, so a re-signed or relabelled card is asked about again.
 */
public final class Cards {
    private Cards() {}

    /** Folded words that no card label may contain anywhere, e.g. "HDMI 2" or "DaldaNo Plus". */
    public static final String[] RESERVED_ANYWHERE = {"hdmi", "daldano"};

    /** Set once the self-check of debuggable builds has run (CardScanStep). */
    public static boolean selfChecked;

    private static final String TAG = "DaldaNoCards";

    /**
     * A declared card that passed validation. state: 1 new, 2 signed with another key since the
     * decision, 3 relabelled since the decision (1 to 3 wait for the prompt), 4 shown, 5 hidden.
     */
    public static final class Card {
        public final String pkg;
        public final ComponentName component;
        /** The card's own label, and its app's label. */
        public final String label, appLabel;
        /** Null when the card declares none. */
        public final String caption;
        /** Opaque colour, or 0 when the card declares none. */
        public final int accent;
        /** SHA-256 of the package's signing certificates, in hex. */
        public final String digest;
        public final int state;

        Card(String pkg, ComponentName component, String label, String appLabel, String caption,
                int accent, String digest, int state) {
            this.pkg = pkg;
            this.component = component;
            this.label = label;
            this.appLabel = appLabel;
            this.caption = caption;
            this.accent = accent;
            this.digest = digest;
            this.state = state;
        }
    }

    /** One decision in cards.json. visibility is "show" or "hide"; times are epoch milliseconds. */
    public static final class Record {
        public final String pkg, digest, label, visibility;
        public final long firstSeen, decidedAt;

        public Record(String pkg, String digest, String label, String visibility, long firstSeen,
                long decidedAt) {
            this.pkg = pkg;
            this.digest = digest;
            this.label = label;
            this.visibility = visibility;
            this.firstSeen = firstSeen;
            this.decidedAt = decidedAt;
        }
    }

    /** Why a declared card is left out; the message is logged. */
    public static final class CardException extends Exception {
        public CardException(String message) {
            super(message);
        }
    }

    /** Lower case with only letters and digits, after compatibility normalisation: "Live TV" gives "livetv". */
    public static String fold(String text) {
        if (text == null) return "";
        String normal = Normalizer.normalize(text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        StringBuilder folded = new StringBuilder(normal.length());
        for (int i = 0; i < normal.length(); ) {
            int c = normal.codePointAt(i);
            if (Character.isLetterOrDigit(c)) folded.appendCodePoint(c);
            i += Character.charCount(c);
        }
        return folded.toString();
    }

    /** @return why the label is refused, or null when it is fine. */
    public static String checkLabel(String label) {
        return check(label, 40, "label");
    }

    /** @return why the caption is refused, or null when it is fine or absent. */
    public static String checkCaption(String caption) {
        return caption == null ? null : check(caption, 60, "caption");
    }

    private static String check(String text, int max, String what) {
        if (text == null || text.trim().isEmpty()) return what + " is empty";
        if (text.codePointCount(0, text.length()) > max) {
            return what + " is longer than " + max + " characters";
        }
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            if (unsafe(c)) {
                return what + " holds control character U+" + String.format(Locale.ROOT, "%04X", c);
            }
            i += Character.charCount(c);
        }
        if (fold(text).isEmpty()) return what + " has no letter or digit";
        return null;
    }

    /** Control, format (such as direction overrides), separator, private-use and lone surrogate characters. */
    private static boolean unsafe(int c) {
        switch (Character.getType(c)) {
            case Character.CONTROL:
            case Character.FORMAT:
            case Character.LINE_SEPARATOR:
            case Character.PARAGRAPH_SEPARATOR:
            case Character.PRIVATE_USE:
            case Character.SURROGATE:
                return true;
            default:
                return false;
        }
    }

    /**
     * A label fit to show: unsafe characters dropped, runs of white space made one space, trimmed.
     * Nothing left gives the fallback.
     */
    public static String cleanLabel(String label, String fallback) {
        if (label == null) return fallback;
        StringBuilder clean = new StringBuilder(label.length());
        for (int i = 0; i < label.length(); ) {
            int c = label.codePointAt(i);
            i += Character.charCount(c);
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                if (clean.length() > 0 && clean.charAt(clean.length() - 1) != ' ') clean.append(' ');
            } else if (!unsafe(c)) {
                clean.appendCodePoint(c);
            }
        }
        String result = clean.toString().trim();
        return result.isEmpty() ? fallback : result;
    }

    /**
     * #RRGGBB or #AARRGGBB as an opaque colour (the alpha digits are ignored); 0 for anything
     * else, null included.
     */
    public static int parseAccent(String accent) {
        if (accent == null) return 0;
        String hex = accent.trim();
        if (!hex.matches("#(?:[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})")) return 0;
        return 0xFF000000 | (int) Long.parseLong(hex.substring(hex.length() - 6), 16);
    }

    /** A folded label is reserved when it is one of the launcher's own names or contains a word of RESERVED_ANYWHERE. */
    public static boolean isReserved(String folded, Set<String> reserved) {
        if (reserved.contains(folded)) return true;
        for (String word : RESERVED_ANYWHERE) {
            if (folded.contains(word)) return true;
        }
        return false;
    }

    /** At least two dot-separated segments, each a letter followed by letters, digits or underscores. */
    public static boolean isPackageName(String name) {
        return name != null && name.matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+");
    }

    /** The text in groups of size characters separated by spaces: ("abcdef", 3) gives "abc def". */
    public static String grouped(String text, int size) {
        StringBuilder groups = new StringBuilder(text.length() + text.length() / size);
        for (int i = 0; i < text.length(); i += size) {
            if (i > 0) groups.append(' ');
            groups.append(text, i, Math.min(text.length(), i + size));
        }
        return groups.toString();
    }

    /**
     * Records that an installed package goes by this label. A name two packages share belongs to
     * neither and is marked "".
     */
    public static void addName(String label, String pkg, Map<String, String> names) {
        String folded = fold(label);
        if (folded.isEmpty()) return;
        String owner = names.get(folded);
        names.put(folded, owner == null || owner.equals(pkg) ? pkg : "");
    }

    /** cards.json text: {"cards": {package: {digest, label, visibility, firstSeen, decidedAt}}}. */
    public static String encode(TreeMap<String, Record> store) {
        try {
            JSONObject cards = new JSONObject();
            for (Map.Entry<String, Record> entry : store.entrySet()) {
                Record record = entry.getValue();
                cards.put(entry.getKey(), new JSONObject()
                        .put("digest", record.digest)
                        .put("label", record.label)
                        .put("visibility", record.visibility)
                        .put("firstSeen", record.firstSeen)
                        .put("decidedAt", record.decidedAt));
            }
            return new JSONObject().put("cards", cards).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The records of cards.json text, or null when it lacks that structure or holds a bad record. */
    public static TreeMap<String, Record> decode(String text) {
        try {
            JSONObject cards = new JSONObject(text).getJSONObject("cards");
            TreeMap<String, Record> store = new TreeMap<>();
            for (Iterator<String> keys = cards.keys(); keys.hasNext(); ) {
                String pkg = keys.next();
                JSONObject record = cards.getJSONObject(pkg);
                String visibility = record.getString("visibility");
                if (!isPackageName(pkg) || !visibility.equals("show") && !visibility.equals("hide")) {
                    return null;
                }
                store.put(pkg, new Record(pkg, record.getString("digest"), record.getString("label"),
                        visibility, record.getLong("firstSeen"), record.getLong("decidedAt")));
            }
            return store;
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    /** The stored decisions; a missing, unreadable or malformed file gives an empty store. */
    public static TreeMap<String, Record> load(File file) {
        AtomicFile store = new AtomicFile(file);
        if (!store.getBaseFile().exists()) return new TreeMap<>();
        try {
            TreeMap<String, Record> records =
                    decode(new String(store.readFully(), StandardCharsets.UTF_8));
            if (records != null) return records;
            Log.w(TAG, file.getName() + " is malformed; decisions start over");
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + file.getName() + ": " + e);
        }
        return new TreeMap<>();
    }

    /**
     * Validates one declared card and works out its state from the store.
     *
     * @param cardComponents flattened components of the installed leanback launcher activities;
     *     the card's activity must be one, so that its tile has something to open
     * @param installedLabels folded app names and their packages (addName)
     * @param reserved folded names of the launcher's own tiles and screens
     * @param hidden packages the user hid
     * @param seen packages that already have an accepted card
     */
    public static Card read(MainActivity activity, PackageManager pm, ResolveInfo info,
            Set<String> cardComponents, Map<String, String> installedLabels, Set<String> reserved,
            Set<?> hidden, Set<String> seen, TreeMap<String, Record> store) throws CardException {
        ActivityInfo declared = info.activityInfo;
        if (declared == null) throw new CardException("not an activity");
        String pkg = declared.packageName;
        if (!isPackageName(pkg)) throw new CardException("invalid package name");
        if (seen.contains(pkg)) throw new CardException("the package already has a card");
        if (hidden.contains(pkg)) throw new CardException("the app is hidden");
        ComponentName component = new ComponentName(pkg, declared.name);
        if (!cardComponents.contains(component.flattenToString())) {
            throw new CardException(declared.name + " is not a leanback launcher activity");
        }
        String label = String.valueOf(info.loadLabel(pm));
        String error = checkLabel(label);
        if (error != null) throw new CardException(error);
        label = cleanLabel(label, label);
        String folded = fold(label);
        if (isReserved(folded, reserved)) throw new CardException("label '" + label + "' is reserved");
        String owner = installedLabels.get(folded);
        if (owner != null && !owner.equals(pkg)) {
            throw new CardException("label '" + label + "' is another app's name");
        }
        String caption = meta(pm, declared, "com.daldano.tv.card.CAPTION");
        error = checkCaption(caption);
        if (error != null) throw new CardException(error);
        if (caption != null) caption = cleanLabel(caption, caption);
        String accentText = meta(pm, declared, "com.daldano.tv.card.ACCENT");
        int accent = parseAccent(accentText);
        if (accentText != null && accent == 0) {
            throw new CardException("accent '" + accentText + "' is not #RRGGBB or #AARRGGBB");
        }
        String digest = digest(pm, pkg);
        String appLabel = cleanLabel(String.valueOf(declared.applicationInfo.loadLabel(pm)), pkg);
        Record record = store.get(pkg);
        int state = record == null ? 1
                : !record.digest.equals(digest) ? 2
                : !record.label.equals(folded) ? 3
                : record.visibility.equals("show") ? 4 : 5;
        return new Card(pkg, component, label, appLabel, caption, accent, digest, state);
    }

    /** A meta-data string, given literally or as a string resource of the card's app; null when absent. */
    private static String meta(PackageManager pm, ActivityInfo declared, String key) throws CardException {
        Bundle data = declared.metaData;
        Object value = data == null ? null : data.get(key);
        if (value instanceof Integer && (Integer) value != 0) {
            try {
                return pm.getResourcesForApplication(declared.applicationInfo).getString((Integer) value);
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                throw new CardException(key + " cannot be read");
            }
        }
        return value == null ? null : String.valueOf(value);
    }

    private static String digest(PackageManager pm, String pkg) throws CardException {
        Signature[] signatures;
        try {
            signatures = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            throw new CardException("the package is not installed");
        }
        if (signatures == null || signatures.length == 0) throw new CardException("the package is not signed");
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (Signature signature : signatures) sha.update(signature.toByteArray());
            return Sky.hex(sha.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The cards that get a tile: shown ones (state 4) in list order, at most one dock row (MainActivity.COLUMNS). */
    public static List<Card> shown(List<Card> cards) {
        ArrayList<Card> shown = new ArrayList<>();
        for (Card card : cards) {
            if (card.state == 4 && shown.size() < MainActivity.COLUMNS) shown.add(card);
        }
        return shown;
    }
}
