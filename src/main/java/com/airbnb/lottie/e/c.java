package com.airbnb.lottie.e;

import android.view.Choreographer;

import com.airbnb.lottie.e_2;

/**
 * Steps through the frames of a composition, driven by Choreographer frame callbacks.
 */
public class c extends a_2 implements Choreographer.FrameCallback {
	private e_2 h;

	private float b = 1f;
	private long c = 0;
	private float d = 0;

	private int e_3 = 0;

	private float   f = -2.1474836E09F;
	private float   g = 2.1474836E09F;
	protected boolean a;

	/**
	 * Nanoseconds per frame at the current speed. If h.f() returns 60 and speed is 2, this is 1e9
	 * / 60 / 2, about 8.33 million. A speed of 0 gives Infinity, so doFrame never advances.
	 */
	private float l() {
		if (h == null) {
			return Float.MAX_VALUE;
		}
		return (1000000000f / h.f()) / Math.abs(b);
	}

	private boolean m() {
		return b < 0;
	}

	private float n() {
		if (h == null) {
			return 0;
		}
		// The sentinel from the field initialiser means no minimum was set, so 0 is used.
		return f == -2.1474836E09F ? 0 : f;
	}

	private float o() {
		if (h == null) {
			return 0;
		}
		// The sentinel means no maximum was set, so h.e() is used.
		return g == 2.1474836E09F ? h.e() : g;
	}

	private void p() {
		if (h == null) {
			return;
		}
		// This checks the raw fields, not n()/o(). Unset limits keep the sentinel range, so they
		// never trip it.
		if (d < f || d > g) {
			throw new IllegalStateException(
					String.format("Frame must be [%f,%f]. It is %f", f, g, d));
		}
	}

	public void a(float speed) {
		this.b = speed;
	}

	public void a(int newFrame) {
		if (d == newFrame) {
			return;
		}
		// Reset the timestamp so time spent before the jump is not counted as progress from the
		// new frame.
		this.d = e.b(newFrame, n(), o());
		p();
		c = System.nanoTime();
		c();
	}

	public void a(e_2 composition) {
		this.h = composition;
		d = n();
		c = System.nanoTime();
	}

	public void b(int minFrame) {
		this.f = minFrame;
		// Raising the minimum also pulls the current frame up to it.
		if (d < minFrame) {
			d = minFrame;
		}
	}

	@SuppressWarnings("unused")
	public void c(int maxFrame) {
		this.g = maxFrame;
		if (d > maxFrame) {
			d = maxFrame;
		}
	}

	@Override
	public void cancel() {
		b();
		k();
	}

	public float d() {
		if (h == null) {
			return 0f;
		}
		return (d - h.d()) / (h.e() - h.d());
	}

	@Override
	public void doFrame(long frameTimeNanos) {
		// Choreographer callbacks fire once, so the next one is posted before any early return.
		j();
		if (h == null || !isRunning()) {
			return;
		}
		long now = System.nanoTime();
		long timeSinceFrame = now - c;
		float frameDuration = l();
		float dFrames = timeSinceFrame / frameDuration;
		int numFrames = (int) dFrames;
		if (numFrames == 0) {
			// Not enough time has passed for a whole frame yet.
			return;
		}
		d += m() ? -numFrames : numFrames;
		boolean ended = !e.c(d, n(),
				o());
		d = e.b(d, n(), o());
		// Carry the unused fraction forward. With a 10 ms frame and 25 ms elapsed, 2 frames
		// advance and c becomes now minus 5 ms.
		c = (long) (now - ((dFrames - numFrames) * frameDuration));
		c();
		if (ended) {
			// -1 repeats forever; repeat mode 2 plays back and forth
			if (getRepeatCount() == -1 || e_3 < getRepeatCount()) {
				a();
				e_3++;
				if (getRepeatMode() == 2) {
					f();
				} else {
					d = m() ? o() : n();
				}
				c = now;
			} else {
				d = m() ? n() : o();
				b(m());
				k();
			}
		}
		p();
	}

	public float e() {
		return d;
	}

	public void f() {
		a(-g());
	}

	public float g() {
		return b;
	}

	@Override
	@SuppressWarnings("unused")
	public float getAnimatedFraction() {
		if (h == null) {
			return 0;
		}
		// In reverse the fraction counts down from o(), so it still rises from 0 to 1. With bounds
		// 0..100 and frame 25 in reverse, it is 0.75.
		return m() ?
				(o() - d) / (o() - n()) :
				(d - n()) / (o() - n());
	}

	@Override
	@SuppressWarnings("unused")
	public Object getAnimatedValue() {
		return d();
	}

	@Override
	@SuppressWarnings("unused")
	public long getDuration() {
		if (h == null) {
			return 0;
		}
		return (long) h.c();
	}

	public void h() {
		// A reversed run starts at the upper bound and a forward run at the lower one. The repeat
		// counter restarts at 0.
		d = m() ? o() : n();
		c = System.nanoTime();
		e_3 = 0;
		j();
		a(m());
	}

	@SuppressWarnings("WeakerAccess")
	public void i() {
		k();
		b(m());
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
