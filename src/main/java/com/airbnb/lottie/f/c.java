package com.airbnb.lottie.f;

/**
 * Supplies the value of an animated property: either the static value given in the
 * constructor, or a value computed by overriding {@link #a(b_2)}.
 *
 * @param <T> The value type of the property.
 */
public class c<T> {

	private final b_2<T> frameInfo = new b_2<>();
	protected T b;

	public c() {
		b = null;
	}

	/**
	 * @param b The static value of the property.
	 */
	public c(T b) {
		this.b = b;
	}

	public final T a(float startFrame, float endFrame,
										T startValue, T endValue,
										float linearKeyframeProgress, float interpolatedKeyframeProgress,
										float overallProgress) {
		// Raw keyframe arguments pass through the b_2 field frameInfo, which is created once per instance.
		// The result goes to the overridable a(b_2).
		return a(frameInfo.a(startFrame, endFrame,
				startValue, endValue, linearKeyframeProgress,
				interpolatedKeyframeProgress,
				overallProgress));
	}

	/**
	 * Returns the static value passed into the constructor; override to compute a value instead.
	 */
	public T a(b_2<T> frameInfo) {
		// Without a constructor value this throws, unless a subclass overrides this method.
		if (b == null) {
			throw new IllegalArgumentException("You must provide a static value in the constructor " +
					", call setValue, or override getValue.");
		}
		return b;
	}

	@SuppressWarnings("WeakerAccess")
	public final void a(com.airbnb.lottie.a.b.a_2<?, ?> animation) {
		this.a = animation;
	}

    @SuppressWarnings({"WeakerAccess", "unused"})
	com.airbnb.lottie.a.b.a_2<?, ?> a;
}
