/*
 * Multiplexes many small tasks by classId over a single target object; each case casts the target
 * to its own type, so the id and target must match. The cases restart bell and marigold
 * animations, refocus items, refresh labels and open the desktop mode picker. Others recycle a
 * bitmap, start a fishing session, reset the pond renderer's timestamp, scatter food or disturb
 * the pond. Several cases first check state and do nothing if it no longer applies, since the task
 * may run after the owner has changed.
 */
package com.daldano.tv;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldano.tv.pond.FishingSession;
import com.daldano.tv.pond.PondRenderer;
import com.daldano.tv.pond.PondSurface;
import com.daldano.tv.pond.PondWorld;
import com.daldano.tv.pond.Food;

public final class SharedTask implements Runnable {
    public final int classId;
    public final Object target;

    public SharedTask(Object target, int classId) {
        this.classId = classId;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                BellDrawable bellDrawable = (BellDrawable) this.target;
                // Each run reverses the swing direction and restarts the animator from the current
                // angle. For example, direction 1 becomes -1 and amplitude becomes -16. Nothing
                // happens while reduced is set.
                if (!bellDrawable.reduced) {
                    bellDrawable.startAngle = bellDrawable.angle;
                    bellDrawable.direction = -bellDrawable.direction;
                    bellDrawable.amplitude = bellDrawable.direction * 16.0f;
                    ValueAnimator valueAnimator = bellDrawable.animator;
                    valueAnimator.cancel();
                    valueAnimator.start();
                    return;
                }
                return;
            case 1:
                AppLibraryDialog appLibraryDialog = (AppLibraryDialog) this.target;
                // The selected catalog item is refocused only if the catalog exists, the popup is
                // still showing and no action popup is open. The holder is null when that item is
                // not laid out, and then nothing is focused.
                if (appLibraryDialog.catalog == null || !appLibraryDialog.popup.isShowing() || appLibraryDialog.actionPopup != null) {
                    return;
                }
                RecyclerView.ViewHolder holder = appLibraryDialog.catalog.findViewHolderForAdapterPosition(appLibraryDialog.selectedPosition);
                if (holder != null) {
                    holder.itemView.requestFocus();
                    return;
                }
                return;
            case 2:
                ((ChildPinDialog) this.target).showPendingKeyboard();
                return;
            case 3:
                View view2 = (View) this.target;
                // The view's whole bounds are requested on screen immediately, without animation,
                // but only while it is still attached and holds focus.
                if (view2.isAttachedToWindow() && view2.hasFocus()) {
                    view2.requestRectangleOnScreen(new Rect(0, 0, view2.getWidth(), view2.getHeight()), true);
                    return;
                }
                return;
            case 4:
                MarigoldDrawable marigoldDrawable = (MarigoldDrawable) this.target;
                // Each run advances the target rotation by 60 degrees from the current rotation
                // and restarts the animator, so a target of 120 becomes 180. Nothing happens while
                // reduced is set.
                if (!marigoldDrawable.reduced) {
                    marigoldDrawable.from = marigoldDrawable.rotation;
                    marigoldDrawable.target += 60.0d;
                    ValueAnimator valueAnimator2 = marigoldDrawable.animator;
                    valueAnimator2.cancel();
                    valueAnimator2.start();
                    return;
                }
                return;
            case 5:
                MainActivity mainActivity = ((LabelRefreshListener) this.target).activity;
                // No refresh is done once the activity is destroyed.
                if (mainActivity.isDestroyed()) {
                    return;
                }
                mainActivity.updateWifiLabel();
                mainActivity.updateInputsButton();
                return;
            case 6:
                ((PetalShowerView) this.target).finish();
                return;
            case 7:
                ProbeActivity probeActivity = (ProbeActivity) this.target;
                probeActivity.finish();
                probeActivity.overridePendingTransition(0, 0);
                return;
            case 8:
                QuickSettingsActivity quickSettingsActivity = (QuickSettingsActivity) this.target;
                // Mode 2 marks the pond option and uses the pond backdrop. Any other mode uses the
                // simple backdrop, while the simple check is shown only for mode 1.
                int desktopMode = DesktopMode.current(quickSettingsActivity);
                View currentFocus = quickSettingsActivity.getCurrentFocus();
                View content = quickSettingsActivity.getLayoutInflater().inflate(R.layout.dialog_desktop_mode, null);
                View simpleOption = content.findViewById(R.id.desktopModeSimple);
                View pondOption = content.findViewById(R.id.desktopModePond);
                View simpleCheck = content.findViewById(R.id.simpleModeCheck);
                simpleCheck.setVisibility(desktopMode == 1 ? View.VISIBLE : View.INVISIBLE);
                content.findViewById(R.id.pondModeCheck).setVisibility(desktopMode == 2 ? View.VISIBLE : View.INVISIBLE);
                ((ImageView) content.findViewById(R.id.modeGlassBackdrop)).setImageResource(desktopMode == 2 ? R.drawable.theme_preview_pond_blur : R.drawable.theme_preview_simple_blur);
                Dialog dialog = new Dialog(quickSettingsActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(content);
                simpleOption.setOnClickListener(new DesktopModePick(quickSettingsActivity, dialog, desktopMode, 0));
                pondOption.setOnClickListener(new DesktopModePick(quickSettingsActivity, dialog, desktopMode, 1));
                // The view focused before the dialog opened is handed to the dismiss listener,
                // with code 2.
                dialog.setOnDismissListener(new PinOrFocusDismissListener(currentFocus, 2));
                dialog.show();
                Window window = dialog.getWindow();
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setDimAmount(0.38f);
                DisplayMetrics metrics = quickSettingsActivity.getResources().getDisplayMetrics();
                float f2 = metrics.density;
                // The width is the screen width minus 48 dp, capped at 680 dp. For example, at
                // density 2 on a 1920 px screen this gives min(1824, 1360) = 1360 px.
                window.setLayout(Math.min(metrics.widthPixels - Math.round(48.0f * f2), Math.round(680.0f * f2)), ViewGroup.LayoutParams.WRAP_CONTENT);
                (desktopMode == 2 ? pondOption : simpleOption).requestFocus();
                return;
            case 9:
                ((Bitmap) this.target).recycle();
                return;
            case 10:
                FishingSession fishingSession = (FishingSession) this.target;
                // Only a session in stage 1 is started. It moves to stage 2 with its result and
                // timers cleared, a session length of 300 to 900 seconds, and a bobber in x
                // 500–650, y 410–520.
                if (fishingSession.stage != 1) {
                    return;
                }
                fishingSession.result = null;
                fishingSession.age = 0.0f;
                fishingSession.elapsedSeconds = 0.0f;
                fishingSession.sessionSeconds = (fishingSession.random.nextFloat() * 600.0f) + 300.0f;
                fishingSession.bobberX = (fishingSession.random.nextFloat() * 150.0f) + 500.0f;
                fishingSession.bobberY = (fishingSession.random.nextFloat() * 110.0f) + 410.0f;
                fishingSession.stage = 2;
                return;
            case 11:
                ((PondRenderer) this.target).lastNs = 0L;
                return;
            case 12:
                PondWorld pondWorld = (PondWorld) this.target;
                // Both random coordinates are taken before the cooldown check. A feed is ignored
                // if less than 0.65 s of pond time has passed since the last one.
                float randomX = pondWorld.range(320.0f, 1370.0f);
                float randomY = pondWorld.range(180.0f, 680.0f);
                if (pondWorld.time - pondWorld.lastFeed < 0.65f) {
                    return;
                }
                float feedY = PondWorld.clamp(randomY, 190.0f, 800.0f);
                // The left shore profile is sampled at y scaled by 941/900, and the result is
                // scaled by 1600/1672. feedX is then kept at least 85 past that shore and within
                // 70–1340. For example, randomX 300 with shoreX 400 gives 485.
                float shoreX = (PondWorld.profile(PondWorld.LEFT, (feedY * 941.0f) / 900.0f) * 1600.0f) / 1672.0f;
                float feedX = PondWorld.clamp(Math.max(randomX, shoreX + 85.0f), 70.0f, 1340.0f);
                // Pull the drop point toward open water until it has enough clearance.
                for (int i7 = 0; i7 < 8 && PondWorld.waterClearance(feedX, feedY) < 65.0f; i7++) {
                    feedX = DesktopMode.lerp(800.0f, feedX, 0.22f, feedX);
                    feedY = DesktopMode.lerp(450.0f, feedY, 0.22f, feedY);
                }
                pondWorld.lastFeed = pondWorld.time;
                // Twelve pellets ring the drop point at a radius of 2–25. Fall times step by 0.015
                // s from 0.28 s, so the last lands at 0.445 s. Each pellet's age starts at minus
                // its fall time, and only the first is marked lead.
                for (int i8 = 0; i8 < 12; i8++) {
                    float angle = pondWorld.range(0.0f, 6.28f);
                    float radius = pondWorld.range(2.0f, 25.0f);
                    Food food = new Food();
                    food.x = (((float) Math.cos(angle)) * radius) + feedX;
                    food.y = (((float) Math.sin(angle)) * radius) + feedY;
                    food.phase = pondWorld.range(0.0f, 6.28f);
                    food.fallTime = (i8 * 0.015f) + 0.28f;
                    food.age = -food.fallTime;
                    food.lead = i8 == 0;
                    pondWorld.food.add(food);
                }
                // The oldest pellets are removed from the front so that at most 96 remain, which
                // is eight full feeds.
                while (pondWorld.food.size() > 96) {
                    pondWorld.food.remove(0);
                }
                return;
            default:
                ((PondSurface) this.target).pond.world.disturb(900.0f, 440.0f);
                return;
        }
    }
}
