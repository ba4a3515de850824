/*
 * Steps the pond's world on every frame and draws it with plain OpenGL ES 2. Time comes from
 * System.nanoTime, capped per frame and scaled by the world's tempo. Koi swim a loose school,
 * turn back from the banks, flee disturbances and eat the food that lands; the turtle paddles and
 * drifts; food, ripples and leaves age; the fishing session advances and each new catch goes to
 * catchListener. Drawing uses two small programs and solid colours only: one places unit shapes
 * (circles, shore strips) in world units, the other fills the koi and turtle meshes that KoiPose
 * and TrafficProperties build in clip space. Everything here runs on the GL thread.
 */
package com.daldano.tv.pond;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class PondRenderer implements GLSurfaceView.Renderer {
	// Seconds of simulation at most per frame, so a stall does not make fish jump.
	static final float MAX_STEP = 0.1f;
	// Seconds a landed pellet floats before it dissolves.
	static final float FOOD_LIFE = 60f;

	// Body and patch colour of each of the six skins, as 0xRRGGBB.
	static final int[] BODY = { 0xF4F1EA, 0xF2EEE6, 0xE8B84A, 0xE8742C, 0x2A2A2E, 0xD9472B };
	static final int[] PATCH = { 0xD23A26, 0x1E1E22, 0xF6D77A, 0xF4F1EA, 0xE8742C, 0xF4F1EA };
	static final int WATER = 0x1F4A52, SHORE = 0x5B6B3A, TURTLE = 0x6E7F3A, SHELL = 0x43532A,
		PELLET = 0xB0763A, LEAF = 0x5E8C2E, AMBER = 0xD08A2A;

	static final String SHAPE_VERTEX =
		"attribute vec2 aPos;\n"
		+ "uniform vec4 uPlace;\n" // centre x, y and scale x, y in world units
		+ "uniform vec2 uTurn;\n" // cosine and sine of the rotation
		+ "void main() {\n"
		+ "  vec2 p = aPos * uPlace.zw;\n"
		+ "  p = vec2(p.x * uTurn.x - p.y * uTurn.y, p.x * uTurn.y + p.y * uTurn.x) + uPlace.xy;\n"
		+ "  gl_Position = vec4(p.x / 800.0 - 1.0, 1.0 - p.y / 450.0, 0.0, 1.0);\n"
		+ "}\n";
	static final String SHAPE_FRAGMENT =
		"precision mediump float;\n"
		+ "uniform vec4 uColor;\n"
		+ "void main() { gl_FragColor = uColor; }\n";
	static final String MESH_VERTEX =
		"attribute vec4 aVertex;\n" // clip x, y, then along and across the body
		+ "varying vec2 vUv;\n"
		+ "void main() { vUv = aVertex.zw; gl_Position = vec4(aVertex.xy, 0.0, 1.0); }\n";
	static final String MESH_FRAGMENT =
		"precision mediump float;\n"
		+ "uniform vec4 uColor;\n"
		+ "uniform vec4 uPatch;\n"
		+ "uniform vec4 uSpot;\n" // patch centre and radii in body coordinates
		+ "varying vec2 vUv;\n"
		+ "void main() {\n"
		+ "  vec2 d = (vUv - uSpot.xy) / uSpot.zw;\n"
		+ "  gl_FragColor = dot(d, d) < 1.0 ? uPatch : uColor;\n"
		+ "}\n";

	public final PondWorld world = new PondWorld(System.nanoTime());
	public final FishingSession fishing = new FishingSession(System.nanoTime() * 31L);
	// Receives each new catch on the GL thread.
	public Consumer<FishingSession.Catch> catchListener;
	// Time of the previous frame; 0 makes the next frame step by nothing.
	public long lastNs;
	// The catch last handed to catchListener, so each is reported once.
	public FishingSession.Catch reported;

	public int shapeProgram, shapePos, shapePlace, shapeTurn, shapeColor;
	public int meshProgram, meshVertex, meshColor, meshPatch, meshSpot;
	public FloatBuffer circle, mesh;
	public ShortBuffer meshIndices;
	public final FloatBuffer[] shore = new FloatBuffer[4];
	public final ArrayList<Fish> drawOrder = new ArrayList<>();

	/** Nothing is loaded from the context: the pond is drawn from colours alone. */
	public PondRenderer(Context context) {}

	/** Sets the number of koi and the swimming speed in percent (100 is normal). */
	public void setCountAndSpeed(int count, int speedPercent) {
		world.setCount(count);
		world.tempo = speedPercent / 100f;
	}

	/** After a pause the first frame steps by nothing instead of by the time spent away. */
	public void resumeGl() { lastNs = 0L; }

	@Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		shapeProgram = program(SHAPE_VERTEX, SHAPE_FRAGMENT);
		shapePos = GLES20.glGetAttribLocation(shapeProgram, "aPos");
		shapePlace = GLES20.glGetUniformLocation(shapeProgram, "uPlace");
		shapeTurn = GLES20.glGetUniformLocation(shapeProgram, "uTurn");
		shapeColor = GLES20.glGetUniformLocation(shapeProgram, "uColor");
		meshProgram = program(MESH_VERTEX, MESH_FRAGMENT);
		meshVertex = GLES20.glGetAttribLocation(meshProgram, "aVertex");
		meshColor = GLES20.glGetUniformLocation(meshProgram, "uColor");
		meshPatch = GLES20.glGetUniformLocation(meshProgram, "uPatch");
		meshSpot = GLES20.glGetUniformLocation(meshProgram, "uSpot");

		// A unit circle as a fan: the centre, then 25 rim points closing the loop.
		float[] c = new float[2 + 25 * 2];
		for (int i = 0; i <= 24; i++) {
			double a = i * Math.PI * 2 / 24;
			c[2 + i * 2] = (float) Math.cos(a);
			c[3 + i * 2] = (float) Math.sin(a);
		}
		circle = floats(c.length).put(c);
		circle.position(0);
		mesh = floats(KoiPose.FLOATS_PER_KOI);
		// Two triangles per cell of the 33 x 9 grid that koi and turtle meshes share.
		meshIndices = ByteBuffer.allocateDirect(KoiPose.BACKBONE_SEGS * (KoiPose.RIBBON_COLS - 1) * 6 * 2)
			.order(ByteOrder.nativeOrder()).asShortBuffer();
		for (int r = 0; r < KoiPose.BACKBONE_SEGS; r++) {
			for (int col = 0; col < KoiPose.RIBBON_COLS - 1; col++) {
				short a = (short) (r * KoiPose.RIBBON_COLS + col), b = (short) (a + 1);
				short d = (short) (a + KoiPose.RIBBON_COLS), e = (short) (d + 1);
				meshIndices.put(a).put(d).put(b).put(b).put(d).put(e);
			}
		}
		meshIndices.position(0);
		// The land outside each shoreline, as strips in world units.
		shore[0] = strip(PondWorld.LEFT, true, 0f);
		shore[1] = strip(PondWorld.RIGHT, true, PondWorld.W);
		shore[2] = strip(PondWorld.TOP, false, 0f);
		shore[3] = strip(PondWorld.BOTTOM, false, PondWorld.H);

		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glClearColor((WATER >> 16 & 255) / 255f, (WATER >> 8 & 255) / 255f, (WATER & 255) / 255f, 1f);
	}

	@Override public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override public void onDrawFrame(GL10 gl) {
		long now = System.nanoTime();
		float dt = lastNs == 0L ? 0f : Math.min((now - lastNs) / 1e9f, MAX_STEP);
		lastNs = now;
		step(dt);
		draw();
	}

	/** Advances the world by dt seconds of frame time. */
	public void step(float dt) {
		dt = Math.max(0f, dt);
		// The tempo speeds up or slows the pond's life; the fishing clock keeps real time.
		float t = dt * world.tempo;
		world.time += t;
		for (int i = 0; i < world.fish.size(); i++) swim(world.fish.get(i), t);
		paddle(world.turtle, t);
		for (int i = world.food.size() - 1; i >= 0; i--) {
			Food p = world.food.get(i);
			boolean falling = p.age < 0f;
			p.age += t;
			// The first pellet of a handful rings the water when it lands.
			if (falling && p.age >= 0f && p.lead) world.ripple(p.x, p.y, .6f);
			if (p.age >= 0f) {
				p.x += (float) Math.sin(p.phase + p.age * .7f) * 1.6f * t;
				p.y += (float) Math.cos(p.phase + p.age * .5f) * 1.2f * t;
			}
			if (p.age > FOOD_LIFE) world.food.remove(i);
		}
		for (int i = world.ripples.size() - 1; i >= 0; i--) {
			Ripple r = world.ripples.get(i);
			r.age += t;
			if (r.age > rippleLife(r)) world.ripples.remove(i);
		}
		world.updateAmbient(t);
		fishing.update(dt, world);
		FishingSession.Catch c = fishing.result;
		if (c != null && c != reported) {
			reported = c;
			if (catchListener != null) catchListener.accept(c);
		}
	}

	static float rippleLife(Ripple r) { return 1.4f + r.power * 1.6f; }

	static float ease(float dt, float rate) { return 1f - (float) Math.exp(-dt * rate); }

	// The nearest landed pellet within reach, or null.
	Food nearestFood(float x, float y, float reach) {
		Food best = null;
		float bestD = reach;
		for (Food p : world.food) {
			if (p.age < 0f) continue;
			float d = PondWorld.hypot(p.x - x, p.y - y);
			if (d < bestD) { bestD = d; best = p; }
		}
		return best;
	}

	void swim(Fish f, float dt) {
		f.fear = Math.max(0f, f.fear - dt * .45f);
		f.wanderTime -= dt;
		// A frightened fish keeps fleeing along the heading disturb gave it.
		if (f.wanderTime <= 0f && f.fear < .2f) {
			f.wanderTime = world.range(3f, 8f);
			f.wander = PondWorld.wrap(f.angle + world.range(-1.1f, 1.1f));
			f.targetDepth = world.range(.15f, .9f);
		}
		f.motionTimer -= dt;
		if (f.motionTimer <= 0f) {
			f.stroking = !f.stroking;
			f.motionTimer = f.stroking ? world.range(1.5f, 4f) : world.range(.6f, 2f);
		}

		if (f.target != null && !world.food.contains(f.target)) f.target = null;
		if (f.target == null && f.fear < .3f) f.target = nearestFood(f.x, f.y, 380f);
		float heading = f.wander, urge = .6f, ahead = f.length * .5f + f.speed + 40f;
		if (f.target != null) {
			float dx = f.target.x - f.x, dy = f.target.y - f.y, d = PondWorld.hypot(dx, dy);
			if (d < f.length * .3f) {
				world.food.remove(f.target);
				f.target = null;
			} else {
				heading = (float) Math.atan2(dy, dx);
				urge = 1.4f;
				ahead = Math.min(ahead, d);
				f.targetDepth = .15f;
			}
		}
		if (f.fear >= .2f) {
			urge = 2f;
		} else if (f.target == null) {
			// School: keep near the others and swim their way, but not too close.
			float hx = (float) Math.cos(f.wander), hy = (float) Math.sin(f.wander);
			float cx = 0f, cy = 0f, ax = 0f, ay = 0f, sx = 0f, sy = 0f;
			float room = 70f * f.sociability;
			int n = 0;
			for (Fish o : world.fish) {
				if (o == f) continue;
				float dx = o.x - f.x, dy = o.y - f.y, d = PondWorld.hypot(dx, dy);
				if (d >= 220f || d <= 0f) continue;
				n++;
				cx += dx; cy += dy;
				ax += (float) Math.cos(o.angle); ay += (float) Math.sin(o.angle);
				if (d < room) { sx -= dx / d * (room - d) / room; sy -= dy / d * (room - d) / room; }
			}
			if (n > 0) {
				float cd = PondWorld.hypot(cx, cy);
				if (cd > 0f) {
					float pull = .35f * Math.min(1f, cd / n / 150f);
					hx += cx / cd * pull; hy += cy / cd * pull;
				}
				hx += ax / n * .5f + sx * 1.5f;
				hy += ay / n * .5f + sy * 1.5f;
				heading = (float) Math.atan2(hy, hx);
			}
		}
		// Turn back from the bank ahead toward the middle of the pond.
		float lx = f.x + (float) Math.cos(f.angle) * ahead, ly = f.y + (float) Math.sin(f.angle) * ahead;
		if (PondWorld.waterClearance(lx, ly) < (f.target != null ? 25f : 45f)) {
			f.bankBlocked += dt;
			if (f.bankEscape <= 0f) {
				f.bankHeading = (float) Math.atan2(450f - f.y, 800f - f.x) + world.range(-.5f, .5f);
				f.bankEscape = 1.2f + Math.min(f.bankBlocked, 2f);
			}
		} else {
			f.bankBlocked = 0f;
		}
		if (f.bankEscape > 0f) {
			f.bankEscape -= dt;
			heading = f.wander = f.bankHeading;
			urge = 1.8f;
		}

		float want = PondWorld.clamp(PondWorld.wrap(heading - f.angle) * urge, -1f, 1f);
		f.turn += (want - f.turn) * ease(dt, 3f / (.5f + f.response));
		f.angle = PondWorld.wrap(f.angle + f.turn * dt * 1.5f);
		float speed = f.cruise * (f.target != null ? 1.35f : f.stroking ? 1f : .55f) * (1f + f.fear * 2.2f);
		f.speed += (speed - f.speed) * ease(dt, 1.5f);
		float effort = (f.stroking || f.target != null ? .65f : .15f) + f.fear * .35f;
		f.effort += (effort - f.effort) * ease(dt, 2f);
		f.beatHz = .7f + f.effort * 1.6f;
		f.phase = (f.phase + dt * 6.2831855f * f.beatHz) % 6.2831855f;
		f.finPhase = (f.finPhase + dt * (2.2f + f.effort * 2.5f)) % 6.2831855f;
		f.soloClock += dt;
		f.depth += (f.targetDepth - f.depth) * ease(dt, .4f);
		move(f.x, f.y, f.angle, f.speed * dt);
		if (moved) { f.x = movedX; f.y = movedY; } else { f.speed *= .5f; f.bankEscape = 0f; f.bankBlocked += dt; }
		f.pose.update(f, dt);
	}

	void paddle(Turtle t, float dt) {
		t.fear = Math.max(0f, t.fear - dt * .3f);
		t.wanderTime -= dt;
		if (t.wanderTime <= 0f && t.fear < .2f) {
			t.wanderTime = world.range(6f, 14f);
			t.wander = PondWorld.wrap(t.angle + world.range(-1.2f, 1.2f));
		}
		t.motionTime -= dt;
		if (t.motionTime <= 0f) {
			t.paddling = !t.paddling;
			t.motionTime = t.paddling ? world.range(5f, 12f) : world.range(3f, 8f);
		}
		if (t.target != null && !world.food.contains(t.target)) t.target = null;
		if (t.target == null && t.fear < .3f) t.target = nearestFood(t.x, t.y, 240f);
		float heading = t.wander;
		if (t.target != null) {
			float dx = t.target.x - t.x, dy = t.target.y - t.y;
			if (PondWorld.hypot(dx, dy) < 14f) {
				world.food.remove(t.target);
				t.target = null;
			} else {
				heading = (float) Math.atan2(dy, dx);
			}
		}
		float lx = t.x + (float) Math.cos(t.angle) * 70f, ly = t.y + (float) Math.sin(t.angle) * 70f;
		if (t.target == null && PondWorld.waterClearance(lx, ly) < 45f) {
			heading = t.wander = (float) Math.atan2(450f - t.y, 800f - t.x);
		}
		float want = PondWorld.clamp(PondWorld.wrap(heading - t.angle), -.6f, .6f);
		t.turn += (want - t.turn) * ease(dt, 1.5f);
		t.angle = PondWorld.wrap(t.angle + t.turn * dt * .8f);
		boolean active = t.paddling || t.target != null;
		float speed = (active ? 12f : 3f) * (1f + t.fear * 1.5f);
		t.speed += (speed - t.speed) * ease(dt, .8f);
		float effort = (active ? .65f : .1f) + t.fear * .3f;
		t.effort += (effort - t.effort) * ease(dt, 1.2f);
		t.phase = (t.phase + dt * (1.2f + t.effort * 1.8f)) % 6.2831855f;
		move(t.x, t.y, t.angle, t.speed * dt);
		if (moved) { t.x = movedX; t.y = movedY; } else { t.speed *= .5f; }
		t.pose.update(t);
	}

	// Result of move(): whether the step was allowed and where it ends.
	boolean moved;
	float movedX, movedY;

	// A step is allowed in open water, or when it leads away from the shore.
	void move(float x, float y, float angle, float distance) {
		movedX = x + (float) Math.cos(angle) * distance;
		movedY = y + (float) Math.sin(angle) * distance;
		float clearance = PondWorld.waterClearance(movedX, movedY);
		moved = clearance >= 12f || clearance > PondWorld.waterClearance(x, y);
	}

	void draw() {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// Deeper koi first, so the ones near the surface cover them.
		drawOrder.clear();
		drawOrder.addAll(world.fish);
		drawOrder.sort((a, b) -> Float.compare(b.depth, a.depth));
		GLES20.glUseProgram(meshProgram);
		GLES20.glEnableVertexAttribArray(meshVertex);
		for (Fish f : drawOrder) {
			int skin = Math.floorMod(f.skin, BODY.length);
			float alpha = 1f - f.depth * .5f;
			color(meshColor, BODY[skin], alpha);
			color(meshPatch, PATCH[skin], alpha);
			GLES20.glUniform4f(meshSpot, .25f + skin * .04f, .5f, .2f, .7f);
			drawMesh(f.pose.vertices);
		}
		color(meshColor, TURTLE, 1f);
		color(meshPatch, SHELL, 1f);
		GLES20.glUniform4f(meshSpot, .52f, .5f, .26f, .34f);
		drawMesh((float[]) world.turtle.pose.content);
		GLES20.glDisableVertexAttribArray(meshVertex);

		GLES20.glUseProgram(shapeProgram);
		GLES20.glEnableVertexAttribArray(shapePos);
		GLES20.glUniform4f(shapePlace, 0f, 0f, 1f, 1f);
		GLES20.glUniform2f(shapeTurn, 1f, 0f);
		color(shapeColor, SHORE, 1f);
		for (FloatBuffer s : shore) {
			GLES20.glVertexAttribPointer(shapePos, 2, GLES20.GL_FLOAT, false, 0, s);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, s.capacity() / 2);
		}
		GLES20.glVertexAttribPointer(shapePos, 2, GLES20.GL_FLOAT, false, 0, circle);
		for (Food p : world.food) {
			// A pellet still falling shows faintly where it will land.
			shape(GLES20.GL_TRIANGLE_FAN, p.x, p.y, 3.5f, 3.5f, 0f, PELLET, p.age < 0f ? .35f : 1f);
		}
		for (Leaf l : world.leaves) {
			if (l.age < 0f) continue;
			shape(GLES20.GL_TRIANGLE_FAN, l.x, l.y, l.size * 1.5f, l.size, l.angle, l.amber ? AMBER : LEAF, l.fade);
		}
		for (Ripple r : world.ripples) {
			float life = rippleLife(r), radius = 6f + r.age * 34f * (.6f + r.power * .4f);
			shape(GLES20.GL_LINE_LOOP, r.x, r.y, radius, radius, 0f, 0xFFFFFF,
				(1f - r.age / life) * Math.min(1f, r.power) * .5f);
		}
		if (fishing.stage != 1) {
			// The bobber fades in while the cast flies, bobs gently, and jerks once a koi bites.
			float alpha = fishing.stage == 2 ? Math.min(1f, fishing.age / fishing.duration()) : 1f;
			float bob = fishing.stage == 5 ? (float) Math.sin(fishing.age * 18f) * 3f
				: (float) Math.sin(world.time * 2f);
			shape(GLES20.GL_TRIANGLE_FAN, fishing.bobberX, fishing.bobberY + bob, 7f, 7f, 0f, 0xF4F1EA, alpha);
			shape(GLES20.GL_TRIANGLE_FAN, fishing.bobberX, fishing.bobberY + bob - 2f, 4f, 4f, 0f, 0xD23A26, alpha);
		}
		GLES20.glDisableVertexAttribArray(shapePos);
	}

	void drawMesh(float[] vertices) {
		mesh.clear();
		mesh.put(vertices).position(0);
		GLES20.glVertexAttribPointer(meshVertex, 4, GLES20.GL_FLOAT, false, 16, mesh);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, meshIndices.capacity(), GLES20.GL_UNSIGNED_SHORT, meshIndices);
	}

	// Draws the unit circle, scaled, turned and placed in world units; a line loop skips the centre.
	void shape(int mode, float x, float y, float sx, float sy, float angle, int rgb, float alpha) {
		GLES20.glUniform4f(shapePlace, x, y, sx, sy);
		GLES20.glUniform2f(shapeTurn, (float) Math.cos(angle), (float) Math.sin(angle));
		color(shapeColor, rgb, alpha);
		if (mode == GLES20.GL_LINE_LOOP) GLES20.glDrawArrays(mode, 1, 24);
		else GLES20.glDrawArrays(mode, 0, 26);
	}

	static void color(int location, int rgb, float alpha) {
		GLES20.glUniform4f(location, (rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f, alpha);
	}

	static FloatBuffer floats(int n) {
		return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * The land beyond one shoreline profile as a triangle strip in world units. Profiles are
	 * (position, edge) pairs in source-art units; sideways ones (LEFT, RIGHT) run down y and fill
	 * in x from the edge to outer, the others run along x and fill in y.
	 */
	static FloatBuffer strip(float[] profile, boolean sideways, float outer) {
		int n = profile.length / 2;
		FloatBuffer b = floats(n * 4);
		float sx = 1600f / PondWorld.W, sy = 900f / PondWorld.H;
		for (int i = 0; i < n; i++) {
			float along = profile[i * 2], edge = profile[i * 2 + 1];
			if (sideways) b.put(edge * sx).put(along * sy).put(outer * sx).put(along * sy);
			else b.put(along * sx).put(edge * sy).put(along * sx).put(outer * sy);
		}
		b.position(0);
		return b;
	}

	// Compiles and links one program; any failure throws, which takes the pond down.
	static int program(String vertex, String fragment) {
		int p = GLES20.glCreateProgram();
		if (p == 0) throw new RuntimeException("Pond: no GL program");
		GLES20.glAttachShader(p, shader(GLES20.GL_VERTEX_SHADER, vertex));
		GLES20.glAttachShader(p, shader(GLES20.GL_FRAGMENT_SHADER, fragment));
		GLES20.glLinkProgram(p);
		int[] ok = new int[1];
		GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0);
		if (ok[0] == 0) throw new RuntimeException("Pond program link: " + GLES20.glGetProgramInfoLog(p));
		return p;
	}

	static int shader(int type, String source) {
		int s = GLES20.glCreateShader(type);
		if (s == 0) throw new RuntimeException("Pond: no GL shader");
		GLES20.glShaderSource(s, source);
		GLES20.glCompileShader(s);
		int[] ok = new int[1];
		GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0);
		if (ok[0] == 0) throw new RuntimeException("Pond shader: " + GLES20.glGetShaderInfoLog(s));
		return s;
	}
}
