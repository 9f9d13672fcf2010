package com.cz.common;

import android.animation.ValueAnimator;

/**
 * Animated drawing state of a single cell view.
 */
public class CellState {
    public float scale = 1.0f;
    public float translateY = 0.0f;
    public float alpha = 1.0f;
    public float size;
    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one.
     */
    public float lineEndX = Float.MIN_VALUE;
    public float lineEndY = Float.MIN_VALUE;
    public ValueAnimator lineAnimator;
}
