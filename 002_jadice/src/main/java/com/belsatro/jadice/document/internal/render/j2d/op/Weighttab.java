package com.belsatro.jadice.document.internal.render.j2d.op;

import com.belsatro.util.base.Numbers;

/**
 * Integer filter weights for one output sample over input indices i0..i1, relative to ileft,
 * adjusted to sum to exactly W.
 */
public final class Weighttab {
	final int[] weights;

	final int i0;

	final int i1;

	public Weighttab(final ParameterizedFilter filter, final int W,
			final double xcoord, final int ileft, final int iright,
			boolean considerLeftHandZeros) {
		double filterSum, factor;
		int w, i1 = Math.max(filter.minIndex(xcoord), ileft), i2 = Math.min(
				filter.maxIndex(xcoord), iright);

		for (filterSum = 0, w = i1; w <= i2; w++)
			filterSum += filter.eval(xcoord, w);

		// A zero sum would divide by zero, so W is used as the factor.
		factor = filterSum == 0 ? W : W / filterSum;

		if (considerLeftHandZeros) {
			boolean leadingZeros = considerLeftHandZeros;
			int lastNonZero = 0;
			for (w = i1; w <= i2; w++) {
				int nextWeight = (int) Math.floor(Numbers.clamp(factor
						* filter.eval(xcoord, w), Short.MIN_VALUE,
						Short.MAX_VALUE) + 0.5);
				// Leading taps that round to zero are dropped by advancing i1.
				if (leadingZeros && 0 == nextWeight) {
					i1++;
				} else {
					leadingZeros = false;
					if (0 != nextWeight)
						lastNonZero = w;
				}

			}
			// Keeps at least one tap even when every weight rounds to zero.
			i2 = Math.max(lastNonZero, i1);
		}
		weights = new int[i2 - i1 + 1];
		filterSum = 0;
		int i = 0;
		for (w = i1; w <= i2; w++) {
			int nextWeight = (int) Math.floor(Numbers.clamp(factor
					* filter.eval(xcoord, w), Short.MIN_VALUE, Short.MAX_VALUE)
					+ 0.5);
			weights[i++] = nextWeight;
			filterSum += nextWeight;
		}

		if (0 == filterSum) {
			// Cannot compute any meaningful weight -> we simply make the
			// weight vector a unit vector on the first pixel.
			i2 = i1; // Reset the effective size of the weight vector.
			weights[0] = W;
		} else if (filterSum != W) {
			// The rounding remainder goes to the tap at the rounded xcoord, e.g. W=256 with three
			// taps of 85 gives that tap 86.
			w = (int) (xcoord + 0.5);
			// Ensure that w is within bounds (should always hold but let's
			// make sure)
			w = w > i2 ? i2 : w;
			w = w < i1 ? i1 : w;
			weights[w - i1] += W - (int) filterSum;
		}

		this.i0 = i1 - ileft;
		this.i1 = i2 - ileft;
	}

}
