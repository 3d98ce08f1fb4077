package com.airbnb.lottie.e;

import android.view.Choreographer;

import com.airbnb.lottie.e_2;

/**
 * Steps through the frames of a composition, driven by Choreographer frame callbacks.
 */
public class c extends a_2 implements Choreographer.FrameCallback {
	private e_2 composition;

	private float speed = 1f;
	private long lastFrameTimeNs = 0;
	private float frame = 0;

	private int repeatCount = 0;

	private float   minFrame = -2.1474836E09F;
	private float   maxFrame = 2.1474836E09F;
	protected boolean a;

	/**
	 * Nanoseconds per frame at the current speed. If composition.f() returns 60 and speed is 2, this
	 * is 1e9 / 60 / 2, about 8.33 million. A speed of 0 gives Infinity, so doFrame never advances.
	 */
	private float getFrameDurationNs() {
		if (composition == null) {
			return Float.MAX_VALUE;
		}
		return (1000000000f / composition.f()) / Math.abs(speed);
	}

	private boolean isReversed() {
		return speed < 0;
	}

	private float getMinFrame() {
		if (composition == null) {
			return 0;
		}
		// The sentinel from the field initialiser means no minimum was set, so 0 is used.
		return minFrame == -2.1474836E09F ? 0 : minFrame;
	}

	private float getMaxFrame() {
		if (composition == null) {
			return 0;
		}
		// The sentinel means no maximum was set, so composition.e() is used.
		return maxFrame == 2.1474836E09F ? composition.e() : maxFrame;
	}

	private void verifyFrame() {
		if (composition == null) {
			return;
		}
		// This checks the raw fields, not getMinFrame()/getMaxFrame(). Unset limits keep the sentinel
		// range, so they never trip it.
		if (frame < minFrame || frame > maxFrame) {
			throw new IllegalStateException(
					String.format("Frame must be [%f,%f]. It is %f", minFrame, maxFrame, frame));
		}
	}

	public void a(float speed) {
		this.speed = speed;
	}

	public void a(int newFrame) {
		if (frame == newFrame) {
			return;
		}
		// Reset the timestamp so time spent before the jump is not counted as progress from the
		// new frame.
		this.frame = e.b(newFrame, getMinFrame(), getMaxFrame());
		verifyFrame();
		lastFrameTimeNs = System.nanoTime();
		c();
	}

	public void a(e_2 composition) {
		this.composition = composition;
		frame = getMinFrame();
		lastFrameTimeNs = System.nanoTime();
	}

	public void b(int minFrame) {
		this.minFrame = minFrame;
		// Raising the minimum also pulls the current frame up to it.
		if (frame < minFrame) {
			frame = minFrame;
		}
	}

	@SuppressWarnings("unused")
	public void c(int maxFrame) {
		this.maxFrame = maxFrame;
		if (frame > maxFrame) {
			frame = maxFrame;
		}
	}

	@Override
	public void cancel() {
		b();
		k();
	}

	public float d() {
		if (composition == null) {
			return 0f;
		}
		return (frame - composition.d()) / (composition.e() - composition.d());
	}

	@Override
	public void doFrame(long frameTimeNanos) {
		// Choreographer callbacks fire once, so the next one is posted before any early return.
		j();
		if (composition == null || !isRunning()) {
			return;
		}
		long now = System.nanoTime();
		long timeSinceFrame = now - lastFrameTimeNs;
		float frameDuration = getFrameDurationNs();
		float dFrames = timeSinceFrame / frameDuration;
		int numFrames = (int) dFrames;
		if (numFrames == 0) {
			// Not enough time has passed for a whole frame yet.
			return;
		}
		frame += isReversed() ? -numFrames : numFrames;
		boolean ended = !e.c(frame, getMinFrame(),
				getMaxFrame());
		frame = e.b(frame, getMinFrame(), getMaxFrame());
		// Carry the unused fraction forward. With a 10 ms frame and 25 ms elapsed, 2 frames
		// advance and lastFrameTimeNs becomes now minus 5 ms.
		lastFrameTimeNs = (long) (now - ((dFrames - numFrames) * frameDuration));
		c();
		if (ended) {
			// -1 repeats forever; repeat mode 2 plays back and forth
			if (getRepeatCount() == -1 || repeatCount < getRepeatCount()) {
				a();
				repeatCount++;
				if (getRepeatMode() == 2) {
					f();
				} else {
					frame = isReversed() ? getMaxFrame() : getMinFrame();
				}
				lastFrameTimeNs = now;
			} else {
				frame = isReversed() ? getMinFrame() : getMaxFrame();
				b(isReversed());
				k();
			}
		}
		verifyFrame();
	}

	public float e() {
		return frame;
	}

	public void f() {
		a(-g());
	}

	public float g() {
		return speed;
	}

	@Override
	@SuppressWarnings("unused")
	public float getAnimatedFraction() {
		if (composition == null) {
			return 0;
		}
		// In reverse the fraction counts down from getMaxFrame(), so it still rises from 0 to 1. With
		// bounds 0..100 and frame 25 in reverse, it is 0.75.
		return isReversed() ?
				(getMaxFrame() - frame) / (getMaxFrame() - getMinFrame()) :
				(frame - getMinFrame()) / (getMaxFrame() - getMinFrame());
	}

	@Override
	@SuppressWarnings("unused")
	public Object getAnimatedValue() {
		return d();
	}

	@Override
	@SuppressWarnings("unused")
	public long getDuration() {
		if (composition == null) {
			return 0;
		}
		return (long) composition.c();
	}

	public void h() {
		// A reversed run starts at the upper bound and a forward run at the lower one. The repeat
		// counter restarts at 0.
		frame = isReversed() ? getMaxFrame() : getMinFrame();
		lastFrameTimeNs = System.nanoTime();
		repeatCount = 0;
		j();
		a(isReversed());
	}

	@SuppressWarnings("WeakerAccess")
	public void i() {
		k();
		b(isReversed());
	}

	@Override
	@SuppressWarnings("WeakerAccess")
	public boolean isRunning() {
		return a;
	}

	protected void j() {
		k();
		Choreographer.getInstance().postFrameCallback(this);
		a = true;
	}

	protected void k() {
		Choreographer.getInstance().removeFrameCallback(this);
		a = false;
	}
}
