/*
 * Records a user's show or hide choice for a card in cards.json under the app's files directory.
 * It loads the whole map keyed by package and replaces that package's record. It then rewrites the
 * file through AtomicFile, so a failed write leaves the previous file intact. The result is
 * Boolean true when the write succeeds and false when it fails.
 */
package com.daldano.tv;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

public final class SaveCardStep implements CardFeature.Step {
    public final MainActivity activity;
    public final Cards.Card card;
    public final boolean accepted;

    public SaveCardStep(MainActivity mainActivity, Cards.Card card, boolean z) {
        this.activity = mainActivity;
        this.card = card;
        this.accepted = z;
    }

    @Override // com.daldano.tv.CardFeature.Step
    public final Object run() {
        Context context = this.activity;
        File file = new File(context.getFilesDir(), "cards.json");
        TreeMap map = Cards.load(file);
        Cards.Card card = this.card;
        Cards.Record record = (Cards.Record) map.get(card.pkg);
        long now = System.currentTimeMillis();
        // Keep the first-seen time while the card's digest is unchanged.
        long firstSeen = record != null && record.digest.equals(card.digest) ? record.firstSeen : now;
        // With an existing record of firstSeen 1000 and the same digest, 1000 is kept; a changed
        // digest or a missing record resets it to the current time.
        String folded = Cards.fold(card.label);
        String visibility = this.accepted ? "show" : "hide";
        // The current time is stored as the record's last field alongside firstSeen, and the label
        // is saved in folded form.
        map.put(card.pkg, new Cards.Record(card.pkg, card.digest, folded, visibility, firstSeen, now));
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream stream = null;
        boolean saved;
        try {
            stream = atomicFile.startWrite();
            stream.write(Cards.encode(map).getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(stream);
            saved = true;
        } catch (IOException e) {
            Log.w("DaldaNoCards", "cannot write " + file.getName() + ": " + e);
            if (stream != null) {
                atomicFile.failWrite(stream);
            }
            saved = false;
        }
        return Boolean.valueOf(saved);
    }
}
