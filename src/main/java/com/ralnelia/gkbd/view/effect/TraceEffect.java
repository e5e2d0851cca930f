/*
 * Animates pressed keys with frame sequences looked up as drawables by name. loadTrace probes up
 * to ten sequences, and up to ten frames in each, for a trace name; initParticle assigns each
 * particle the next sequence in rotation, and drawParticle picks frames by the particle's elapsed
 * ticks, drawing neighbouring frames when a sequence has fewer than ten. Loading the name already
 * loaded returns at once.
 */
package com.ralnelia.gkbd.view.effect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.ResourceResolver;

import java.util.Locale;

public class TraceEffect extends BaseEffect {
	protected int frameCursor = 0;
	private Drawable[][] frames;
	private String traceName;

	public TraceEffect(Context context, String traceName) {
		super(context);
		loadTrace(traceName);
	}

	private static String framePath(String traceName, int traceSequence, int frameIndex) {
		// E.g. trace "heart", sequence 1, frame 3 gives "trace_ani_heart_1_03".
		return String.format(Locale.ENGLISH, "trace_ani_%s_%d_%02d", traceName, traceSequence, frameIndex);

	}

	public void loadTrace(String traceName) {
		if (this.traceName != null) {
			if (this.traceName.equals(traceName)) {
				return;
			}
		}

		// Count the available trace sequences
		ResourceResolver rr = ResourceResolver.getInstance(context);
		int traceSequences = 0;

		// Sequences are counted by their frame 00 and the first missing one ends the count, so
		// they must be numbered from 0 without gaps.
		for (traceSequences = 0; traceSequences < 10; traceSequences++) {
			Drawable frame = rr.getDrawableByName(framePath(traceName, traceSequences, 0), (Drawable) null);
			if (frame == null) {
				break;
			}
		}

		// The outer array is reused when the count matches, so slots are replaced only where the
		// new trace has frames.
		if (frames == null || frames.length != traceSequences) {
			frames = new Drawable[traceSequences][];
		}

		for (int traceSequence = 0; traceSequence < traceSequences; traceSequence++) {
			int frameCount = 0;
			Drawable[] frames_tmp = new Drawable[10];

			for (int i = 0; i < 10; i++) {
				try {
					frames_tmp[i] = rr.getDrawableByName(framePath(traceName, traceSequence, i), (Drawable) null);

					// Frames likewise stop at the first missing index; an exception skips that
					// index and the loop continues.
					if (frames_tmp[i] == null) {
						break;
					}
					frameCount++;
				} catch (Exception e) {
				}
			}

			if (frameCount > 0) {
				if (frames[traceSequence] == null || frames[traceSequence].length != frameCount) {
					frames[traceSequence] = new Drawable[frameCount];
				}

				System.arraycopy(frames_tmp, 0, frames[traceSequence], 0, frameCount);
			}
		}

		this.traceName = traceName;
	}

	/**
	 * Draws the trace frames of one particle
	 *
	 * @param canvas
	 * @param paint
	 */
	@Override
	protected void drawParticle(Canvas canvas, Paint paint, Particle particle, Drawer drawCallback) {
		if (particle == null || frames == null || frames.length == 0) {
			return;
		}

		// Converts remaining life to elapsed ticks: life 10 gives 0 and life 0 gives 10, clamped
		// to 9.
		int life = 10 - particle.life;
		if (life < 0) {
			life = 0;
		} else if (life >= 10) {
			life = 9;
		}
		// frame holds the sequence index given out by nextFrame.
		Drawable[] f_drawables = frames[particle.frame];
		Rect bounds = particle.key.getBounds();

		// With fewer than 10 frames, the frames are spread evenly over the
		// particle's life.
		if (f_drawables.length == 10) {
			try {
				f_drawables[life].setAlpha(255);
				DrawUtils.drawDrawableCentered(canvas, f_drawables[life], bounds, 100, true);
			} catch (Exception e) {
			}
		} else {
			// E.g. 4 frames at elapsed 5: index 3 * 5 / 9 = 1.67, so frames 1 and 2 are drawn with
			// computed alphas 85 and 170; a whole index draws only one frame.
			double index = (f_drawables.length - 1) * life;
			index = index / 9.0;

			int index1 = (int) index;
			int index2 = (int) (index + 0.999);
			int alpha1 = 255 - (int) (255.0 * (index - (double) index1));
			int alpha2 = 255 - alpha1;

			if (alpha1 > 0) {
				f_drawables[index1].setAlpha(alpha1);
				try {
					f_drawables[index1].setAlpha(255);
					DrawUtils.drawDrawableCentered(canvas, f_drawables[index1], bounds, 100, true);
				} catch (Exception e) {
				}
			}
			if (alpha2 > 0 && index2 < f_drawables.length) {
				f_drawables[index2].setAlpha(alpha2);
				try {
					f_drawables[index2].setAlpha(255);
					DrawUtils.drawDrawableCentered(canvas, f_drawables[index2], bounds, 100, true);
				} catch (Exception e) {
				}
			}
		}
		if (drawCallback != null) {
			drawCallback.drawKey(canvas, paint, particle.key, particle.keyTheme, false, 0);
		}
	}

	int nextFrame() {
		try {
			// Cycles through the sequences, e.g. three give 0, 1, 2, 0; with none, the modulo
			// throws and 0 is returned.
			int fc = frameCursor % frames.length;
			frameCursor = fc + 1;
			frameCursor %= frames.length;
			return fc;
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	protected void initParticle(Particle particle, @SuppressWarnings("unused") KeyDefinition key) {
		if (particle != null) {
			particle.frame = nextFrame();
		}
	}
}
