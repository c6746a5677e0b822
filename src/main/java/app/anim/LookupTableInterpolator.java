package app.anim;

import android.view.animation.Interpolator;

/**
 * Base class for a Interpolator which uses a lookup table for the values.
 */
public abstract class LookupTableInterpolator implements Interpolator {

    public final float[] mValues;
    public final float mStepSize;

    public LookupTableInterpolator(float[] values) {
        mValues = values;
        // Spacing between table entries; with 5 values the step is 1/4 = 0.25. The table needs at
        // least two entries.
        mStepSize = 1f / (mValues.length - 1);
    }

    @Override
    public float getInterpolation(float input) {
        // Clamping keeps the index math below inside the table and pins the end points to exactly
        // 0 and 1.
        if (input >= 1.0f) {
            return 1.0f;
        }
        if (input <= 0f) {
            return 0f;
        }
        // Calculate index - We use min with length - 2 to avoid IndexOutOfBoundsException when
        // we lerp (linearly interpolate) between the values in our array.
        int position = Math.min((int) (input * (mValues.length - 1)), mValues.length - 2);
        // Calculate values to account for small offsets as the lookup table has discrete values
        float quantized = position * mStepSize;
        // Fraction of the way to the next entry, e.g. input 0.6 with step 0.25 gives position 2,
        // diff 0.1, weight 0.4.
        float diff = input - quantized;
        float weight = diff / mStepSize;
        // Linearly interpolate between the table values
        return mValues[position] + weight * (mValues[position + 1] - mValues[position]);
    }

}
