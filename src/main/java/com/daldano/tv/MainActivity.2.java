package com.daldano.tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class MainActivity extends Activity implements AppAdapter.TileListener {
    public static int COLUMNS = 4;
    public AppAdapter adapter;
    public boolean animations;
    public View btnReorder;
    public Dialog cardPrompt;
    public float density;
    public List dockApps;
    public String dockEditAppKey;
    public boolean dockEditing;
    public HashSet dockInSession;
    public int dockedAtStart;
    public boolean festive;
    public boolean fillDockLeavesSlots;
    public GlassView glass;
    public RecyclerView grid;
    public ImageView heroArt;
    public String movingKey;
    public PopupWindow openPopup;
    public ArrayList orderAtStart;
    public boolean procStatDead;
    public boolean promptsPaused;
    public boolean reducedMotion;
    public boolean reordering;
    public boolean rtlAppGrid;
    public boolean settingsKeyPanel;
    public boolean singleRow;
    public boolean tileMenuEnabled;
    public float heroArtAlpha = 0.5F;
    public int[] settingsKeycodes = new int[0];
    public Festival festival = Festival.NONE;
    public int dockEditSlot;
    public Map homeAppKeys;
    public long cpuTotalPrev;
    public long cpuIdlePrev;
    public long idlePrev;
    public long wallPrev;

    /** % busy since the last call; -1 while there is no earlier reading to compare with. */
    public final int cpuPercent() {
        if (!procStatDead) {
            String line = readFirstLine("/proc/stat");
            int pct;
            if (line != null && line.startsWith("cpu")) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 5) {
                    try {
                        long user = Long.parseLong(fields[1]);
                        long nice = Long.parseLong(fields[2]);
                        long system = Long.parseLong(fields[3]);
                        long idle = Long.parseLong(fields[4]);
                        long iowait;
                        if (fields.length > 5) {
                            iowait = Long.parseLong(fields[5]);
                        } else {
                            iowait = 0L;
                        }
                        // Sums the first seven counters of the aggregate cpu line; counters
                        // missing from a short line count as 0. Idle time includes iowait.
                        long total = user + nice + system + idle + iowait
                                + (fields.length > 6 ? Long.parseLong(fields[6]) : 0L)
                                + (fields.length > 7 ? Long.parseLong(fields[7]) : 0L);
                        long idleAll = idle + iowait;
                        long totalPrev = this.cpuTotalPrev;
                        // A negative previous total means there is no earlier reading, so this
                        // call only stores the counters.
                        if (totalPrev < 0L) {
                            this.cpuTotalPrev = total;
                            cpuIdlePrev = idleAll;
                            pct = -1;
                        } else {
                            long totalDelta = total - totalPrev;
                            long idleDelta = idleAll - cpuIdlePrev;
                            this.cpuTotalPrev = total;
                            cpuIdlePrev = idleAll;
                            if (totalDelta > 0L) {
                                // Example: totalDelta 400 and idleDelta 300 give 25%. The result
                                // is clamped to 0..100.
                                pct = Math.max(0, Math.min(100,
                                        (int) Math.round((totalDelta - idleDelta) * 100.0 / totalDelta)));
                            } else {
                                pct = -1;
                            }
                        }
                    } catch (NumberFormatException e) {
                        pct = -2;
                    }
                } else {
                    pct = -2;
                }
            } else {
                pct = -2;
            }
            if (pct != -2) {
                return pct;
            }
            // /proc/stat is unreadable: fall back to the cpuidle counters from now on
            procStatDead = true;
            this.idlePrev = -1L;
        }
        long idleSum = 0L;
        int cores = 0;
        // Reads at most 8 cores with 8 idle states each. Counting stops at the first core with no
        // readable state, so only cores numbered from cpu0 upwards are counted. A core whose later
        // state fails to parse still counts with the states read so far.
        for (int cpu = 0; cpu < 8; cpu++) {
            int state = 0;
            boolean got = false;
            while (state < 8) {
                String line = readFirstLine("/sys/devices/system/cpu/cpu" + cpu + "/cpuidle/state" + state + "/time");
                if (line == null) {
                    break;
                }
                try {
                    idleSum += Long.parseLong(line.trim());
                    state++;
                    got = true;
                    continue;
                } catch (NumberFormatException e) {
                }
                break;
            }
            if (!got) {
                break;
            }
            cores++;
        }
        if (cores != 0) {
            // cpuidle state times are in microseconds, so the millisecond clock is scaled to
            // match. Each counted core adds one wall interval, because idle time is summed over
            // all cores.
            long wall = SystemClock.elapsedRealtime() * 1000L;
            long prevIdle = this.idlePrev;
            if (prevIdle < 0L) {
                this.idlePrev = idleSum;
                wallPrev = wall;
            } else {
                long idleDelta = idleSum - prevIdle;
                // Example: 2 cores over 1 s give wallDelta 2,000,000 µs; with idleDelta 1,500,000
                // the result is 25%.
                long wallDelta = (wall - wallPrev) * cores;
                this.idlePrev = idleSum;
                wallPrev = wall;
                if (wallDelta > 0L) {
                    return Math.max(0, Math.min(100, (int) Math.round((wallDelta - idleDelta) * 100.0 / wallDelta)));
                }
            }
        }
        return -1;
    }

    public final void decideCard(Cards.Card card, boolean accepted) {
        boolean saved = (Boolean) Shamsi.run(() -> {
            Cards.store(this, card.id, card.v, accepted
                    ? Cards.STATE_DECIDED : Cards.STATE_DISMISSED);
            return true;
        }, Boolean.FALSE);
        // A failed save shows a toast and sets promptsPaused. Tiles reload either way.
        if (!saved) {
            Toast.makeText(this, R.string.card_not_saved, Toast.LENGTH_SHORT).show();
            promptsPaused = true;
        }
        reloadTiles();
    }

    /**
     * Alpha depends on the adapter position, so this must run after any change to movingKey or the
     * dock-edit state.
     */
    public final void dimOthers() {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            child.setAlpha(tileAlpha(grid.getChildAdapterPosition(child)));
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Every key, even a consumed one, restarts the screensaver timer.
        restartIdleScreensaver();
        int keyCode = event.getKeyCode();
        boolean handled = true;
        // Codes of 1000 and above go to RemoteKeys first, using the app key mapped in homeAppKeys.
        if (keyCode >= 1000 && RemoteKeys.handle(this, event, (String) homeAppKeys.get(event.getKeyCode()), null)) {
            return true;
        }
        for (int settingsKey : settingsKeycodes) {
            if (event.getKeyCode() != settingsKey) {
                continue;
            }
            // Settings keys are consumed on both down and up, but open settings only on an
            // uncanceled up.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                open(settingsKeyPanel ? new Intent(this, QuickSettingsActivity.class)
                        : Lunar.intent(this, "android.settings.SETTINGS"));
            }
            return true;
        }
        if (tileMenuEnabled && !reordering && openPopup == null && cardPrompt == null
                && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            int focused = focusedTilePosition();
            // The menu key is not handled on this app's own tile.
            if (focused >= 0 && focused < adapter.items.size()
                    && !getPackageName().equals(adapter.packageAt(focused))) {
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    onTileLongPress(getCurrentFocus(), focused);
                }
                return true;
            }
        }
        if (!reordering) {
            return super.dispatchKeyEvent(event);
        }
        if (dockEditing) {
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            int code = event.getKeyCode();
            boolean select = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
            if (code != KeyEvent.KEYCODE_BACK && code != KeyEvent.KEYCODE_ESCAPE) {
                int focused = focusedTilePosition();
                if (select && focused >= 0) {
                    // The select action runs on key up. The down event is still consumed.
                    if (!down) {
                        int movableCount = adapter.movableCount();
                        // There are two dock-edit flows: with an app chosen first, pick the slot;
                        // otherwise pick a slot, then an app. Dock slots are the first
                        // min(COLUMNS, movableCount) positions.
                        if (dockEditAppKey != null) {
                            // an app was chosen first: the selected dock slot takes it
                            if (focused < Math.min(COLUMNS, movableCount)) {
                                int appPosition = adapter.positionOf(dockEditAppKey);
                                if (appPosition >= 0) {
                                    swapIntoDock(focused, appPosition);
                                } else {
                                    endReorder();
                                }
                            }
                        } else {
                            int slot = this.dockEditSlot;
                            if (slot < 0) {
                                if (focused < Math.min(COLUMNS, movableCount)) {
                                    this.dockEditSlot = focused;
                                    dimOthers();
                                    // Focus jumps to the first tile after the dock, or to the last
                                    // tile when there are fewer.
                                    focusTile(Math.min(COLUMNS, movableCount - 1));
                                    Toast.makeText(this, R.string.dock_edit_pick_app, Toast.LENGTH_LONG).show();
                                }
                            } else if (focused < movableCount) {
                                swapIntoDock(slot, focused);
                            }
                        }
                    }
                } else {
                    handled = super.dispatchKeyEvent(event);
                }
            } else if (!down) {
                if (dockEditAppKey != null) {
                    endReorder();
                } else {
                    // Back first cancels a picked slot and refocuses it. Only a second Back ends
                    // the session.
                    int slot = this.dockEditSlot;
                    if (slot >= 0) {
                        this.dockEditSlot = -1;
                        dimOthers();
                        focusTile(slot);
                    } else {
                        endReorder();
                    }
                }
            }
            return handled;
        }
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        int code = event.getKeyCode();
        boolean select = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
        boolean back = code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE;
        String moving = this.movingKey;
        if (moving != null) {
            switch (code) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Moves happen on key down, so held keys repeat. With singleRow, Up and Down
                    // are still consumed without moving.
                    if (down) {
                        int from = adapter.positionOf(moving);
                        int movableCount = adapter.movableCount();
                        if (from >= 0 && from < movableCount) {
                            if (!singleRow || code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN) {
                                int to;
                                if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                                    if (rtlAppGrid) {
                                        to = from + 1;
                                    } else {
                                        to = from - 1;
                                    }
                                } else if (code != KeyEvent.KEYCODE_DPAD_RIGHT) {
                                    if (code == KeyEvent.KEYCODE_DPAD_UP) {
                                        // Up from the first row gives a negative target, which is
                                        // rejected below.
                                        to = from - COLUMNS;
                                    } else {
                                        int columns = COLUMNS;
                                        // Example: COLUMNS 4 and 10 movables. From 7, Down lands
                                        // on 9, the last tile. From 8, already on the last row,
                                        // the move is dropped.
                                        to = from + columns;
                                        if (to >= movableCount) {
                                            // below the last full row: drop onto the last tile unless already on the last row
                                            int row = from / columns;
                                            to = movableCount - 1;
                                            if (row >= to / columns) {
                                                to = from;
                                            }
                                        }
                                    }
                                } else if (!rtlAppGrid) {
                                    to = from + 1;
                                } else {
                                    to = from - 1;
                                }
                                if (to >= 0 && to < movableCount && to != from) {
                                    int target = to;
                                    keepScroll(() -> adapter.move(from, target));
                                    // Landing in the first COLUMNS positions marks the tile as
                                    // docked this session, and moving out unmarks it.
                                    if (target < COLUMNS) {
                                        dockInSession.add(this.movingKey);
                                    } else {
                                        dockInSession.remove(this.movingKey);
                                    }
                                    // Focus is set on the next animation frame, after the adapter
                                    // move.
                                    grid.postOnAnimation(new Runnable() {
                                        @Override
                                        public void run() {
                                            focusTile(target);
                                        }
                                    });
                                }
                            }
                        } else {
                            // The moving key is no longer a movable tile, so the move ends.
                            this.movingKey = null;
                            dimOthers();
                        }
                    }
                    return true;
                default:
                    if (!select && !back) {
                        return super.dispatchKeyEvent(event);
                    }
                    if (!down) {
                        this.movingKey = null;
                        dimOthers();
                    }
                    return true;
            }
        }
        if (back) {
            if (!down) {
                endReorder();
            }
            return true;
        }
        int focused = focusedTilePosition();
        View currentFocus = getCurrentFocus();
        if (select && currentFocus != null && currentFocus.getId() == R.id.btnLibrary) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                endReorder();
                onLibraryRequested();
            }
            return true;
        }
        if (select && grid.hasFocus()) {
            if (!down && focused >= 0) {
                pickUp(focused);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public final void dropIn(PopupWindow popup, View content, View anchor, int gravity) {
        // The popup starts transparent, 92% tall from its top edge and 8 dp higher. It is shown 10
        // dp below the anchor and eases in over 220 ms, or 90 ms with reducedMotion.
        content.setAlpha(0.0F);
        content.setPivotY(0.0F);
        content.setScaleY(0.92F);
        content.setTranslationY(density * -8.0F);
        popup.showAsDropDown(anchor, 0, (int) (density * 10.0F), gravity);
        content.animate().alpha(1.0F).scaleY(1.0F).translationY(0.0F).setDuration(reducedMotion ? 90L : 220L)
                .setInterpolator(new DecelerateInterpolator(1.6F)).start();
    }

    public final void endReorder() {
        // Calling this when no reorder is active does nothing.
        if (!reordering) {
            return;
        }
        dockEditing = false;
        dockEditSlot = -1;
        dockEditAppKey = null;
        movingKey = null;
        dimOthers();
        reordering = false;
        // Lunar.editing is changed under the same lock as the layout commit below.
        synchronized (Lunar.class) {
            Lunar.editing = false;
        }
        adapter.reordering = false;
        int accent;
        if (festive) {
            accent = festival.accent;
            if (accent == 0) {
                // Used when the festival has no accent of its own.
                accent = 0xFFFFB23C;
            }
        } else {
            accent = 0;
        }
        glass.setAccent(accent);
        btnReorder.setActivated(false);
        ArrayList keys = adapter.movableKeys();
        ArrayList startOrder = this.orderAtStart;
        this.orderAtStart = null;
        int docked;
        if (fillDockLeavesSlots) {
            docked = 0;
            for (int i = 0; i < Math.min(COLUMNS, keys.size()); i++) {
                if (dockInSession.contains(keys.get(i))) {
                    docked++;
                }
            }
            // tiles put into the dock this session go first, everything else keeps its order
            ArrayList dockedKeys = new ArrayList<>();
            List rest = new ArrayList<>();
            for (int i = 0; i < keys.size(); i++) {
                String key = (String) keys.get(i);
                (i < COLUMNS && dockInSession.contains(key) ? dockedKeys : rest).add(key);
            }
            dockedKeys.addAll(rest);
            keys = dockedKeys;
        } else {
            docked = -1;
        }
        this.dockInSession = null;
        // Writes only when the order or, with fillDockLeavesSlots, the count of session-docked
        // tiles differs from the start of the session.
        if (!keys.equals(startOrder) || fillDockLeavesSlots && docked != dockedAtStart) {
            String dock = String.join(",", dockApps);
            List savedKeys = Collections.unmodifiableList(new ArrayList<>(keys));
            File file = new File(getFilesDir(), "order.txt");
            // Format: a header line, a dock line, an optional "docked N" line, then one key per
            // line.
            StringBuilder builder = new StringBuilder("tvhome-order 1\ndock ");
            builder.append(dock);
            builder.append('\n');
            if (docked >= 0) {
                builder.append("docked ");
                builder.append(docked);
                builder.append('\n');
            }
            for (String key : (List<String>) savedKeys) {
                builder.append(key);
                builder.append('\n');
            }
            String text = builder.toString();
            boolean written = true;
            synchronized (Lunar.class) {
                try {
                    JSONObject state = Lunar.load(file.getParentFile());
                    JSONObject next = Lunar.copy(state);
                    // The new text is compared with the stored copy before merging; equal text
                    // skips the commit.
                    if (!text.equals(state.getJSONObject("files").optString(file.getName()))) {
                        if (file.getName().equals("order.txt")) {
                            // keep keys the stored order knows but this one doesn't, near their old place
                            Order order = Order.decode(text);
                            Order previous = Order.decode(state.getJSONObject("files").optString("order.txt", ""));
                            if (order == null) {
                                throw new IllegalArgumentException("Invalid order");
                            }
                            ArrayList merged = new ArrayList<>(order.keys);
                            if (previous != null) {
                                for (int i = 0; i < previous.keys.size(); i++) {
                                    if (!merged.contains(previous.keys.get(i))) {
                                        merged.add(Math.min(i, merged.size()), (String) previous.keys.get(i));
                                    }
                                }
                            }
                            String mergedDock = order.dock;
                            int mergedDocked = order.docked;
                            List mergedKeys = Collections.unmodifiableList(new ArrayList<>(merged));
                            StringBuilder mergedBuilder = new StringBuilder("tvhome-order 1\ndock ");
                            mergedBuilder.append(mergedDock);
                            mergedBuilder.append('\n');
                            if (mergedDocked >= 0) {
                                mergedBuilder.append("docked ");
                                mergedBuilder.append(mergedDocked);
                                mergedBuilder.append('\n');
                            }
                            for (String key : (List<String>) mergedKeys) {
                                mergedBuilder.append(key);
                                mergedBuilder.append('\n');
                            }
                            text = mergedBuilder.toString();
                        }
                        next.getJSONObject("files").put(file.getName(), text);
                        Lunar.commit(file.getParentFile(), state, next, false);
                    }
                } catch (Exception e) {
                    Log.e("DaldaNo.Desktop", "Layout not saved", e);
                    written = false;
                }
            }
            if (written) {
                // Ranks come from the unmerged keys and are only filled while the dock string
                // still matches dockApps. Otherwise ranks stay empty and savedDocked is -1.
                HashMap ranks = new HashMap<>();
                if (dock.equals(String.join(",", dockApps))) {
                    for (int i = 0; i < savedKeys.size(); i++) {
                        ranks.put((String) savedKeys.get(i), i);
                    }
                }
                int savedDocked = !dock.equals(String.join(",", this.dockApps)) ? -1 : docked;
                adapter.savedRanks = ranks;
                adapter.savedDocked = savedDocked;
            } else {
                Toast.makeText(this, R.string.reorder_not_saved, Toast.LENGTH_SHORT).show();
            }
        }
        if (fillDockLeavesSlots) {
            // The key order was rearranged after the adapter, so the tiles are reloaded to match.
            reloadTiles();
        }
    }

    public final void fadeHeroArt(int duration) {
        // Without animations the alpha is set at once. With reducedMotion the fade lasts at most
        // 90 ms.
        if (!animations) {
            heroArt.setAlpha(heroArtAlpha);
        } else {
            heroArt.animate().alpha(heroArtAlpha).setDuration(reducedMotion ? Math.min(duration, 90) : duration).start();
        }
    }
}
