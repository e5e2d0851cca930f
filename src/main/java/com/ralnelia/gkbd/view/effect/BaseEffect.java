/*
 * Key-press animation effects built on a static pool of three particles shared by every subclass
 * instance. create maps an effect name to an index and reuses one cached ShapeEffect for the first
 * three names or one cached TraceEffect for the rest, reconfiguring it and clearing all particles.
 * updateParticle claims or frees a particle per key, tick ages every particle toward expiry, and
 * draw hands each live one to the subclass's drawParticle. The static animating flag tells whether
 * any particle still holds a key.
 */
package com.ralnelia.gkbd.view.effect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.skin.LabelKeyStyle;

public abstract class BaseEffect {
	// effect
	public static final String[] effectNames = { "effect_circle", "effect_button", "effect_laser", "effect_1", "effect_2", "effect_3", "effect_4", };
	/**
	 * Parallel to effectNames; the null entries line up with the shape effects and are never read.
	 */
	static final String[] traceNames = { null, null, null, "butterfly", "flower", "heart", "fireworks" };
	private static BaseEffect instance;
	private static TraceEffect traceEffect;
	private static ShapeEffect shapeEffect;

	private static int indexOfEffect(String name) {
		int max = effectNames.length;
		for (int ii = 0; ii < max; ii++) {
			if (effectNames[ii].equals(name)) {
				return ii;
			}
		}

		// Unknown or null names fall back to index 0, the circle effect.
		return 0;
	}

	public static BaseEffect create(Context context, String name) {
		int index = indexOfEffect(name);

		// Indices 0 to 2 become a shape style; 3 to 6 select a trace named in traceNames.
		if (index == 0 || index == 1 || index == 2) {
			if (shapeEffect == null) {
				shapeEffect = new ShapeEffect(context, index);
			} else {
				shapeEffect.setStyle(index);
			}
			instance = shapeEffect;
		} else {
			if (traceEffect == null) {
				traceEffect = new TraceEffect(context, traceNames[index]);
			} else {
				traceEffect.loadTrace(traceNames[index]);
			}
			instance = traceEffect;
		}
		// Clears the shared particles so none from the previous effect keep drawing under the new
		// style or trace.
		instance.reset();
		return instance;
	}

	static class Particle {
		public KeyDefinition key;
		public LabelKeyStyle keyTheme;
		/**
		 * -1 marks a free particle; set gives a live one a life of 10.
		 */
		public int life = -1;
		public int frame;

		public Particle() {
			super();
		}

		public void set(KeyDefinition key, LabelKeyStyle theme) {
			if (theme == null || key == null) {
				this.key = null;
				keyTheme = null;
			} else {
				this.key = key;
				this.keyTheme = theme;
			}
			// A particle becomes live only when both key and theme are given.
			life = this.key == null ? -1 : 10;
		}

		public void tick() {
			// A live particle counts 10 down to 0 and the following tick frees it, e.g. life 0
			// becomes -1 and its key is dropped.
			if (life <= 0) {
				life = -1;
				key = null;
			} else {
				life--;
			}
		}
	}

	@SuppressWarnings("unused")
	public interface Drawer {
		public void drawKey(Canvas canvas, Paint paint, KeyDefinition keyDef, LabelKeyStyle theme, boolean drawImage, int color);
	}

	protected Context context;
	/**
	 * Static, so all effect instances share the same three particles; the first constructor
	 * allocates them.
	 */
	private static Particle[] particles;
	protected static boolean animating;

	protected BaseEffect(Context context) {
		this.context = context;
		if (particles == null) {
			particles = new Particle[3];
			for (int ii = 0; ii < particles.length; ii++) {
				particles[ii] = new Particle();
			}
		}
	}

	/**
	 * Updates the particle
	 * 
	 * @param key
	 *            the key
	 * @param theme
	 *            the key theme
	 * @param activated
	 *            if the key is pressed
	 */
	public void updateParticle(KeyDefinition key, LabelKeyStyle theme, boolean activated) {
		Particle particle = findParticle(key);
		// A release or missing theme frees the key's particle; pressing a key that already has one
		// reuses it and restarts its life.
		if (key == null || theme == null || !activated) {
			if (particle != null) {
				particle.set(null, null);
			}
		} else {
			if (particle == null) {
				// When all three slots are live, freeParticle takes the one closest to expiry.
				particle = freeParticle();
			}
			if (particle != null) {
				particle.set(key, theme);
				animating = true;
				initParticle(particle, key);
			}
		}
	}

	public Particle findParticle(KeyDefinition key) {
		for (int ii = 0; ii < particles.length; ii++) {
			if (particles[ii].key != null && particles[ii].key == key) {
				return particles[ii];
			}
		}
		return null;
	}

	public Particle freeParticle() {
		Particle particle = null;
		// min starts above the highest life of 10, so among live particles the lowest life wins,
		// while a free slot is returned at once.
		int min = 20;
		for (int ii = 0; ii < particles.length; ii++) {
			if (particles[ii].key == null) {
				return particles[ii];
			} else if (min > particles[ii].life) {
				min = particles[ii].life;
				particle = particles[ii];
			}
		}
		return particle;
	}

	protected abstract void initParticle(Particle particle, KeyDefinition key);

	public void reset() {
		for (int ii = 0; ii < particles.length; ii++) {
			particles[ii].set(null, null);
		}
		animating = false;
	}

	/**
	 * Advances the animation state
	 */
	public void tick() {
		// Recomputed after aging, so it stays true while any particle still holds a key.
		animating = false;
		for (int ii = 0; ii < particles.length; ii++) {
			particles[ii].tick();
			if (!animating && particles[ii].key != null) {
				animating = true;
			}
		}
	}

	public boolean isIdle() {
		return !animating;
	}

	/**
	 * The effect is never mid-update while the repeat timer runs, so it is never busy
	 */
	public boolean isBusy() {
		return false;
	}

	/**
	 * Draws every live particle
	 * 
	 * @param canvas
	 * @param paint
	 * @param drawCallback
	 */
	public void draw(Canvas canvas, Paint paint, Drawer drawCallback) {
		if (paint == null || canvas == null) {
			return;
		}
		for (int ii = 0; ii < particles.length; ii++) {
			if (particles[ii].key != null) {
				try {
					drawParticle(canvas, paint, particles[ii], drawCallback);
				} catch (Exception e) {
					// An exception from one particle stops drawing the remaining ones for this
					// frame.
					break;
				}
			}
		}
	}

	protected abstract void drawParticle(Canvas canvas, Paint paint, Particle particle, Drawer drawCallback);
}
