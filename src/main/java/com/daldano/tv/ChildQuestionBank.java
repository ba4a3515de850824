/*
 * Loads grade-specific English or math question packs from app assets, verifies each one against a
 * manifest, and serves one question per call from a shuffled deck. load reads the manifest and the
 * pack file, checks the SHA-256, byte length, per-line identity and answer index, and caches the
 * resulting Pack by file name. select filters entries by review status and falls back to generated
 * English questions when too few pass. It rebuilds the shuffle order from a seed and cursor read
 * from SharedPreferences under a deck key. It returns a Selection carrying the localized question,
 * the seed and the next cursor; select only reads the preferences and never writes them.
 */
package com.daldano.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChildQuestionBank {
    /**
     * One validated question; for pack entries, correct is 0..3 and indexes into both option
     * lists, each holding four distinct strings.
     */
    public record Entry(String id, String status, String promptEn, String promptZh, List<String> optionsEn, List<String> optionsZh, int correct, String explanationEn, String explanationZh) {}

    public record Pack(String version, String hash, List<Entry> entries) {}

    /**
     * nextCursor is the deck position after this question; deckKey is empty in preview.
     */
    public record Selection(ChildQuestions.Question question, String id, String version, String explanation, String deckKey, long seed, int nextCursor) {}

    /**
     * Also serves as the cache's initial capacity.
     */
    static final int PACK_CACHE_LIMIT = 4;

    /**
     * Access order is true, so each get in load refreshes a pack's recency and the fifth distinct
     * put evicts the least recently read pack.
     */
    public static final PackCache CACHE = new PackCache(PACK_CACHE_LIMIT, 0.75f, true);

    // Loads a pack and checks it against the manifest's checksum, size and count before caching it.
    public static synchronized Pack load(Context context, boolean english, int grade) throws IOException, NoSuchAlgorithmException, JSONException {
        // For example, english=false and grade=3 give math-g3.jsonl, used as both the cache key
        // and the manifest key.
        String fileName = (english ? "english" : "math") + "-g" + grade + ".jsonl";
        Pack cached = CACHE.get(fileName);
        if (cached != null) return cached;
        JSONObject manifest;
        try (InputStream input = context.getAssets().open("child-questions/manifest.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] chunk = new byte[8192]; int read; while ((read = input.read(chunk)) != -1) bytes.write(chunk, 0, read);
            manifest = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
        JSONObject expected = manifest.getJSONObject("files").getJSONObject(fileName);
        byte[] data;
        try (InputStream input = context.getAssets().open("child-questions/" + fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] chunk = new byte[8192]; int read; while ((read = input.read(chunk)) != -1) bytes.write(chunk, 0, read); data = bytes.toByteArray();
        }
        // Each digest byte becomes two lowercase hex digits, giving 64 characters; the & 0xff
        // keeps negative bytes from printing sign-extended.
        StringBuilder hash = new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hash.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        // Both checksum and exact byte count must match before any line is parsed.
        if (!hash.toString().equals(expected.getString("sha256")) || data.length != expected.getInt("bytes")) throw new IllegalArgumentException("Question pack checksum mismatch");
        List<Entry> entries = new ArrayList<>(); Set<String> ids = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                JSONObject question = new JSONObject(line);
                // Every line must match the requested grade, the subject and the manifest version,
                // and ids.add returning false rejects a duplicate id.
                if (question.getInt("grade") != grade || !question.getString("subject").equals(english ? "english" : "math") || !question.getString("version").equals(manifest.getString("version")) || !ids.add(question.getString("id"))) throw new IllegalArgumentException("Invalid question identity");
                int correct = question.getInt("correct"); if (correct < 0 || correct >= 4) throw new IllegalArgumentException("Invalid answer index");
                entries.add(new Entry(question.getString("id"), question.getString("review_status"), question.getString("prompt_en"), question.getString("prompt_zh"), strings(question.getJSONArray("options_en")), strings(question.getJSONArray("options_zh")), correct, question.getString("explanation_en"), question.getString("explanation_zh")));
            }
        }
        // Checked after parsing, so a missing line fails here, while a blank line has already
        // failed in the JSONObject constructor.
        if (entries.size() != expected.getInt("count")) throw new IllegalArgumentException("Question count mismatch");
        Pack pack = new Pack(manifest.getString("version"), hash.toString(), Collections.unmodifiableList(entries));
        CACHE.put(fileName, pack);
        return pack;
    }

    public static Selection select(Context context, SharedPreferences prefs, boolean english, int requestedGrade, long deterministicSeed, int retryNonce, boolean preview) {
        try {
            // Only the pack lookup uses the clamped grade, so 9 loads grade 6; the deck key and
            // legacy ids keep requestedGrade.
            int grade = Math.max(1, Math.min(6, requestedGrade));
            Pack pack = load(context, english, grade);
            List<Entry> entries = new ArrayList<>();
            for (Entry entry : pack.entries) {
                // Preview accepts every status; otherwise only reviewed entries pass, plus
                // automated_verified entries for math.
                if (preview || entry.status.equals("reviewed") || !english && entry.status.equals("automated_verified")) {
                    entries.add(entry);
                }
            }
            // Too few reviewed English questions: fall back to the legacy generator.
            boolean legacy = english && !preview && entries.size() < 3;
            if (legacy) {
                entries.clear();
                for (int index = 0; index < 3; index++) {
                    ChildQuestions.Question question = Lunar.create(true, requestedGrade, 0, index);
                    // Legacy entries reuse the generated prompt and options for both languages and
                    // carry no explanation.
                    entries.add(new Entry("legacy-en-g" + requestedGrade + "-" + index, "legacy", question.prompt(), question.prompt(), question.options(), question.options(), question.correct(), "", ""));
                }
            }
            // A math pack with no eligible entries ends here with null.
            if (entries.isEmpty()) return null;
            // The first 12 hex characters of the pack hash tie the stored seed and cursor to this
            // exact pack, so a changed pack starts under new keys.
            String deckKey = "question_deck." + (english ? "en" : "math") + "." + requestedGrade + "." + pack.hash.substring(0, 12) + (legacy ? ".legacy" : ".pack");
            long seed = preview ? deterministicSeed : prefs.getLong(deckKey + ".seed", deterministicSeed);
            // Preview keeps the cursor in range with floorMod, so -1 with 5 entries gives 4 and
            // the supplied seed is always reused.
            int cursor = preview ? Math.floorMod(retryNonce, entries.size()) : prefs.getInt(deckKey + ".cursor", 0);
            List<Integer> order;
            // A missing stored cursor reads as 0, so only an out-of-range value, such as one equal
            // to the entry count, starts a new deck.
            if (cursor < 0 || cursor >= entries.size()) {
                // New deck: pick the first seed whose order doesn't open with the last question shown.
                String recent = prefs.getString(deckKey + ".last", "");
                for (long candidate = deterministicSeed; ; candidate++) {
                    order = new ArrayList<>(entries.size());
                    for (int index = 0; index < entries.size(); index++) order.add(index);
                    Collections.shuffle(order, new Random(candidate));
                    if (entries.size() <= 1 || !entries.get(order.get(0)).id.equals(recent)) {
                        seed = candidate; cursor = 0; break;
                    }
                }
            } else {
                order = new ArrayList<>(entries.size());
                for (int index = 0; index < entries.size(); index++) order.add(index);
                // Shuffling with the same seed rebuilds the same order, so a stored seed and
                // cursor resume the deck without the order itself being stored.
                Collections.shuffle(order, new Random(seed));
            }
            // Interleaves picture prompts with the rest in shuffled order, so visual [a,b] and
            // other [c,d,e] become a,c,b,d,e.
            if (preview && english && grade <= 2) {
                List<Integer> visual = new ArrayList<>();
                List<Integer> mathematical = new ArrayList<>();
                for (int index : order) (entries.get(index).promptEn.startsWith("picture:") ? visual : mathematical).add(index);
                order = new ArrayList<>();
                for (int index = 0; index < Math.max(visual.size(), mathematical.size()); index++) {
                    if (index < visual.size()) order.add(visual.get(index));
                    if (index < mathematical.size()) order.add(mathematical.get(index));
                }
            }
            Entry base = entries.get(order.get(cursor));
            boolean chinese = context.getResources().getConfiguration().getLocales().get(0).getLanguage().equals("zh");
            // The correct option's text is captured before shuffling; because pack options are
            // distinct, indexOf finds its new position.
            List<String> options = new ArrayList<>(chinese ? base.optionsZh : base.optionsEn); String answer = options.get(base.correct);
            // Seeded by deterministicSeed plus retryNonce rather than the deck seed, so a new
            // nonce can reorder the same question's answers.
            Collections.shuffle(options, new Random(deterministicSeed + retryNonce));
            return new Selection(new ChildQuestions.Question(chinese ? base.promptZh : base.promptEn, Collections.unmodifiableList(options), options.indexOf(answer)), base.id, legacy ? "legacy-18" : pack.version, chinese ? base.explanationZh : base.explanationEn, preview ? "" : deckKey, seed, cursor + 1);
        } catch (Exception error) {
            // Any failure in loading, verification or selection ends here, and the caller sees
            // null just as for an empty deck.
            Log.w("DaldaNoChildQuestions", "Question pack unavailable; using bundled fallback", error); return null;
        }
    }

    /**
     * Requires exactly four distinct strings, so a duplicate option or a fifth option throws; the
     * result is unmodifiable.
     */
    public static List<String> strings(JSONArray values) throws JSONException {
        List<String> result = new ArrayList<>(); for (int index = 0; index < values.length(); index++) result.add(values.getString(index));
        if (result.size() != 4 || new HashSet<>(result).size() != 4) throw new IllegalArgumentException("Invalid options");
        return Collections.unmodifiableList(result);
    }
}
