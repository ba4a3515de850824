/*
 * Runs one cast of the fishing minigame as a stage machine that update() advances from frame time
 * and the pond's fish. Timed stages move on when their age passes duration(). The waiting stage
 * instead checks every fish against the bite zone. The inside and present sets carry zone
 * membership from one tick to the next, so only a fish that has just arrived can bite. All random
 * draws come from one seeded Random, so the outcome depends on the seed and on the order in which
 * fish are examined.
 */
package com.daldano.tv.pond;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Random;
import java.util.Set;

// One cast of the fishing minigame, advanced by update().
public final class FishingSession {

	// Outcome of a bite: its merit and the caught koi's skin.
	public static final class Catch {
		public final int skin;
		public final int merit;

		/**
		 * Arguments come as merit first, then skin, the reverse of the field order.
		 */
		public Catch(int m, int s) {
			merit = m;
			skin = s;
		}
	}

	// 1 idle, 2 and 3 timed lead-in, 4 waiting for a bite, 5 and 6 timed after a catch, 7 done.
	public volatile int stage = 1;
	/**
	 * Seconds spent in the current stage; it is zeroed or reduced on every stage change, so it
	 * never spans two stages.
	 */
	public volatile float age;
	public volatile Catch result;

	public float sessionSeconds;
	public float elapsedSeconds;

	// Bobber position in scene coordinates.
	public float bobberX = 580f, bobberY = 470f;
	// Fish already in the bite zone; only a fish that newly enters it can bite.
	public final Set inside = Collections.newSetFromMap(new IdentityHashMap<Fish, Boolean>());
	// Fish found in the zone during the current tick, swapped into inside afterwards.
	public final Set present = Collections.newSetFromMap(new IdentityHashMap<Fish, Boolean>());

	// Seeded, so the same seed replays the same draws.
	public final Random random;

	public FishingSession(long seed) { random = new Random(seed); }

	// Seconds before a timed stage advances on its own; the other stages never do.
	public float duration() {
		switch (stage) {
			case 2: return 1.1f;
			case 3: return 1.5f;
			case 5: return 1.8f;
			case 6: return 1.3f;
			default: return Float.POSITIVE_INFINITY;
		}
	}

	// A fish is in the zone when it is within 24 units of the point just below the bobber.
	public boolean inZone(Fish f) {
		// Example: with the bobber at (580, 470), the zone centre is (580, 502). A fish at (600,
		// 515) gives 400 + 169 = 569, which is at most 576, so it counts.
		float dx = f.x - bobberX, dy = f.y - (bobberY + 32f);
		return dx * dx + dy * dy <= 24f * 24f;
	}

	public void update(float dt, PondWorld world) {
		// Stage 1 does no timekeeping at all, so elapsedSeconds only grows once a cast is under
		// way.
		if (stage == 1) return;
		// Clamped so one long frame can't run through several stages.
		dt = Math.max(0f, Math.min(dt, 0.2f));
		elapsedSeconds += dt;
		// Out of time: a cast that hasn't hooked a fish is called off.
		if (elapsedSeconds >= sessionSeconds
			&& stage != 5 && stage != 6 && stage != 7) {
			stage = 1;
			age = 0f;
			result = null;
			inside.clear();
			return;
		}
		// A finished cast holds still with its result until something outside this method changes
		// the stage.
		if (stage == 7) return;
		age += dt;
		if (stage == 4) {
			present.clear();
			for (int i = 0; i < world.fish.size(); i++) {
				Fish f = world.fish.get(i);
				if (!inZone(f)) continue;
				present.add(f);
				// A fish that has just come into the zone bites half of the time.
				if (inside.contains(f) || !random.nextBoolean()) continue;
				// Skin 2 is worth 3, skins 0 and 1 are worth 2, and any other skin is worth 1.
				int m = f.skin == 2 ? 3 : (f.skin == 0 || f.skin == 1 ? 2 : 1);
				// The capture id is not used; its draw still advances the seeded sequence.
				random.nextLong();
				result = new Catch(m, f.skin);
				// The caught koi is replaced by a new one.
				world.fish.set(i, world.newFish(true));
				stage = 5;
				age = 0f;
				inside.clear();
				present.clear();
				return;
			}
			// Replacing inside with this tick's present set drops fish that swam out, so they may
			// bite again when they come back.
			inside.clear();
			inside.addAll(present);
			present.clear();
			return;
		}
		// duration() is infinite for stages 1, 4 and 7, so the loop cannot run away. Example: in
		// stage 2 with age 1.0 and dt 0.2, age 1.2 passes 1.1, giving stage 3 with the 0.1 carried
		// over.
		while (age >= duration()) {
			age -= duration();
			switch (stage) {
				case 2:
					stage = 3; break;
				case 3:
					// Fish already under the bobber when the wait begins must leave and come back before they can bite.
					stage = 4;
					inside.clear();
					for (Fish f : world.fish) {
						if (inZone(f)) inside.add(f);
					}
					break;
				case 5:
					stage = 6; break;
				case 6:
					// The carried-over time is dropped here; stage 7's infinite duration then ends
					// the loop.
					stage = 7; age = 0f; break;
				default:
					return;
			}
		}
	}
}
