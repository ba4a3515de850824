/*
 * Builds a drawable ribbon for one koi each frame. Head positions are recorded into a ring buffer
 * trail at fixed spacing. Points at even arc lengths along that trail are blended with a straight
 * line behind the head, according to how active the fish is, and a swim wave is added. A spine of
 * fixed segment length is then grown from the head with limited turning. Finally the spine is
 * widened into a ribbon of nine columns per vertex, with fin motion, and written to vertices as
 * clip-space coordinates.
 */
package com.daldano.tv.pond;

/**
 * Spine and ribbon mesh of one koi, rebuilt on every update from the path its head has traced.
 */
public final class KoiPose {
	static final int BACKBONE_SEGS = 32;
	static final int BACKBONE_VERTS = BACKBONE_SEGS + 1;
	static final int RIBBON_COLS = 9;
	/**
	 * 33 spine vertices times 9 columns times 4 floats gives 1188 floats.
	 */
	static final int FLOATS_PER_KOI = BACKBONE_VERTS * RIBBON_COLS * 4;
	/**
	 * 112 samples at fish.length / 64 each span about 1.7 fish lengths, so the body always finds
	 * trail to sample.
	 */
	private static final int TRAIL_CAPACITY = BACKBONE_SEGS * 3 + 16;
	public static final float[] SIDES = new float[RIBBON_COLS];
	public static final float[] OUTER = new float[RIBBON_COLS];

	static {
		for (int c = 0; c < RIBBON_COLS; ++c) {
			// Columns run from -1 at one edge to 1 at the other in steps of 0.25. OUTER is 0 for
			// the middle three columns and 1 at the edges; at side 0.5 it is about 0.38.
			float side = c / (float) (RIBBON_COLS - 1) * 2.f - 1.f;
			SIDES[c] = side;
			OUTER[c] = smooth(0.25f, 0.85f, Math.abs(side));
		}
	}

	public final float spacing;
	public final float[] trailX = new float[TRAIL_CAPACITY], trailY = new float[TRAIL_CAPACITY];
	public final float[] desiredX = new float[BACKBONE_VERTS], desiredY = new float[BACKBONE_VERTS];
	public final float[] x = new float[BACKBONE_VERTS], y = new float[BACKBONE_VERTS];
	public final float[] normalX = new float[BACKBONE_VERTS], normalY = new float[BACKBONE_VERTS];
	// How closely the body follows the head's trail: 0 keeps it nearly straight, 1 follows the trail fully.
	public float bodyFollow;
	// Interleaved x, y, u, v per ribbon vertex, in clip coordinates.
	public final float[] vertices = new float[FLOATS_PER_KOI];
	/**
	 * Ring index of the latest trail sample; older samples sit at lower indices, wrapping modulo
	 * TRAIL_CAPACITY.
	 */
	public int newest;
	// Display length, shortened with depth; set by update().
	public float length;

	public KoiPose(Fish fish) {
		spacing = fish.length / 64f;
		reset(fish);
		update(fish, 0f);
	}

	public static float smooth(float a, float b, float v) {
		// Clamped smoothstep that returns 0 at or below a, 1 at or above b, and an S-curve
		// between; a must differ from b.
		float u = Math.max(0f, Math.min(1f, (v - a) / (b - a)));
		return u * u * (3f - 2f * u);
	}

	public void reset(Fish fish) {
		newest = 0;
		// Lay the trail out straight behind the head and start following at the fish's current activity.
		bodyFollow = Math.max(smooth(0.10f, 0.66f, fish.effort), smooth(0.08f, 0.58f, Math.abs(fish.turn)));
		float c = (float) Math.cos(fish.angle), s = (float) Math.sin(fish.angle);
		for (int i = 0; i < TRAIL_CAPACITY; ++i) {
			// i counts back from newest, so the sample i steps behind the head is placed i
			// spacings back along the heading.
			int k = (newest + TRAIL_CAPACITY - i) % TRAIL_CAPACITY;
			trailX[k] = fish.x - c * i * spacing;
			trailY[k] = fish.y - s * i * spacing;
		}
	}

	public void update(Fish fish, float dt) {
		length = fish.length * (1f - fish.depth * 0.100f);
		// Append evenly spaced samples along the path from the newest sample to the head.
		float dx = fish.x - trailX[newest], dy = fish.y - trailY[newest];
		float distance = (float) Math.hypot(dx, dy);
		// A jump of more than two lengths is treated as a respawn and the trail is laid out
		// straight again instead of being bridged.
		if (distance > fish.length * 2f) {
			reset(fish);
			distance = 0f;
		}
		// Example: with spacing 1 and the head 2.5 away, two samples are added and 0.5 stays as
		// the gap to the head.
		while (distance >= spacing) {
			float ux = dx / distance, uy = dy / distance;
			float px = trailX[newest] + ux * spacing, py = trailY[newest] + uy * spacing;
			newest = (newest + 1) % TRAIL_CAPACITY;
			trailX[newest] = px;
			trailY[newest] = py;
			dx = fish.x - px;
			dy = fish.y - py;
			distance = (float) Math.hypot(dx, dy);
		}
		// Following rises quickly with effort or turning and eases off more slowly.
		float living = Math.max(smooth(0.10f, 0.66f, fish.effort), smooth(0.08f, 0.58f, Math.abs(fish.turn)));
		float followRate = living > bodyFollow ? 7f : 3.8f;
		// Frame-rate independent easing: at dt 1/60 and rate 7, bodyFollow closes about 11% of the
		// gap. With dt 0, as in the constructor, it does not change.
		bodyFollow = (1f - (float) Math.exp(-dt * followRate)) * (living - bodyFollow) + bodyFollow;

		float hc = (float) Math.cos(fish.angle), hs = (float) Math.sin(fish.angle);
		float x0 = fish.x, y0 = fish.y;
		float x1 = trailX[newest], y1 = trailY[newest];
		float segLength = (float) Math.hypot(x1 - x0, y1 - y0);
		float scanned = 0f;
		int lag = 0;
		for (int i = 0; i <= BACKBONE_SEGS; ++i) {
			float twoD = i / (float) BACKBONE_SEGS, fromHead = length * twoD;
			// Walks back along the polyline of head, newest, then older samples until it reaches
			// the segment containing the arc distance fromHead. It stops at the oldest sample, and
			// tf clamps to that segment's end.
			while (scanned + segLength < fromHead && lag < TRAIL_CAPACITY - 1) {
				++lag;
				int k = (newest + TRAIL_CAPACITY - lag) % TRAIL_CAPACITY;
				x0 = x1;
				y0 = y1;
				x1 = trailX[k];
				y1 = trailY[k];
				scanned += segLength;
				segLength = (float) Math.hypot(x1 - x0, y1 - y0);
			}
			float tf = segLength > 1.0e-5f ? Math.max(0f, Math.min(1f, (fromHead - scanned) / segLength)) : 0f;
			float txT = x0 + (x1 - x0) * tf, tyT = y0 + (y1 - y0) * tf;
			// The trail's pull grows from 0.035 at the head to 0.125 at the tail, and bodyFollow
			// lifts it toward 1.
			float abT = smooth(0.24f, 0.96f, twoD), compactness = 0.035f + 0.090f * abT;
			compactness = (1f - bodyFollow) * compactness + bodyFollow;
			// Blend between the point on the trail and the point straight behind the head.
			float idealX = fish.x - hc * fromHead, idealY = fish.y - hs * fromHead;
			float px = (txT - idealX) * compactness + idealX;
			float py = (tyT - idealY) * compactness + idealY;
			float forwardX = -hs, forwardY = hc;
			if (segLength > 1.0e-5f) {
				float tx = (x1 - x0) / segLength, ty = (y1 - y0) / segLength;
				forwardX = (ty - forwardX) * compactness + forwardX;
				forwardY = (-tx - forwardY) * compactness + forwardY;
			}
			// Sideways swim wave, growing toward the tail and with effort.
			float blend = smooth(0.16f, 0.94f, twoD), bend = 0.004f + 0.060f * fish.effort;
			float phase = (float) Math.sin(twoD * 6.1f - fish.phase) * length;
			float amplitude = bend * phase * (blend * blend);
			desiredX[i] = px + forwardX * amplitude;
			desiredY[i] = py + forwardY * amplitude;
		}
		x[0] = fish.x;
		y[0] = fish.y;
		// The spine starts pointing tailward, opposite the fish's heading.
		float previousAngle = fish.angle + (float) Math.PI;
		float headingAngle = previousAngle;
		float spinePitch = length / BACKBONE_SEGS;
		// Every segment is length / 32 long, so the spine always measures exactly length however
		// the desired points are spread.
		for (int i = 1; i <= BACKBONE_SEGS; ++i) {
			float twoD = i / (float) BACKBONE_SEGS;
			float localAngle = (float) Math.atan2(desiredY[i] - desiredY[i - 1], desiredX[i] - desiredX[i - 1]);
			// Bend relative to the straight tailward heading, wrapped into [-pi, pi].
			localAngle = (float) Math.atan2(Math.sin(localAngle - previousAngle), Math.cos(localAngle - previousAngle));
			// Bending is scaled to zero over the first 12% of the body, so the head section stays
			// straight.
			float smoothedTarget = previousAngle + localAngle * smooth(0.12f, 0.34f, twoD);
			// Each segment may turn only a little from the one before it.
			float turnRate = 0.055f + 0.055f * smooth(0.25f, 0.95f, twoD);
			float correction = (float) Math.atan2(Math.sin(smoothedTarget - headingAngle), Math.cos(smoothedTarget - headingAngle));
			headingAngle += Math.max(-turnRate, Math.min(turnRate, correction));
			x[i] = x[i - 1] + spinePitch * (float) Math.cos(headingAngle);
			y[i] = y[i - 1] + spinePitch * (float) Math.sin(headingAngle);
		}
		for (int i = 0; i <= BACKBONE_SEGS; ++i) {
			// The ends use one-sided differences, and inner vertices use their two neighbours.
			int prev = Math.max(0, i - 1), next = Math.min(BACKBONE_SEGS, i + 1);
			float tx = x[next] - x[prev], ty = y[next] - y[prev], l = (float) Math.hypot(tx, ty);
			normalX[i] = ty / l;
			normalY[i] = -tx / l;
		}
		float rearL = (float) Math.sin(fish.finPhase - 0.35f), rearR = (float) Math.sin(fish.finPhase + 0.35f);
		float pecL = (float) Math.cos(fish.finPhase - 0.4f), pecR = (float) Math.cos(fish.finPhase + 0.4f);
		float turn = Math.max(-0.22f, Math.min(0.22f, fish.turn * 0.45f));
		int base = 0;
		for (int i = 0; i <= BACKBONE_SEGS; ++i) {
			float v = i / (float) BACKBONE_SEGS;
			// Fin motion only shapes the stretch between 12% and 40% of the body.
			float chord = smooth(0.12f, 0.21f, v) * (1f - smooth(0.30f, 0.40f, v));
			for (int c = 0; c < RIBBON_COLS; ++c) {
				float u = c / (float) (RIBBON_COLS - 1), side = SIDES[c];
				float flap = OUTER[c] * chord;
				float fin = side < 0 ? rearL : rearR;
				float paddle = 0.105f * fin;
				float asymmetry = side < 0 ? -turn : turn;
				// At an edge column the half-width is 0.17 of length, which the fin flap narrows
				// or widens and the turn makes uneven. The centre column has side 0 and no flap,
				// so it stays on the spine.
				float lift = side * length * 0.170f * (1f - (paddle + 0.16f + asymmetry) * flap);
				float recoil = flap * length * 0.018f * (side < 0 ? pecL : pecR);
				float px = x[i] + normalX[i] * lift + normalY[i] * recoil;
				float py = y[i] + normalY[i] * lift - normalX[i] * recoil;
				// Drawn at two thirds of the size about the head, then the 1600x900 scene is mapped to clip space.
				vertices[base++] = ((px - fish.x) * 0.6666667f + fish.x) / 800f - 1f;
				vertices[base++] = 1f - ((py - fish.y) * 0.6666667f + fish.y) / 450f;
				// v runs along the body from 0 at the head to 1 at the tail, and u runs across it.
				vertices[base++] = v;
				vertices[base++] = u;
			}
		}
	}
}
