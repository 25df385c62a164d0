/*
 * Drawing surface for a signature: a GestureOverlayView that keeps every stroke of a multi-stroke
 * gesture on screen in black. It listens to its own gestures to record whether anything was drawn.
 * isDrawn reports that flag, which only onGestureEnded sets and nothing resets.
 */
package com.renvovia.plugins.signature;

import android.content.Context;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * The area the user signs on: keeps several strokes in black, without fading.
 */
public class Signature_gesture extends GestureOverlayView implements GestureOverlayView.OnGestureListener {

	private boolean drawn = false;

	public Signature_gesture(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fills the overlay it is added to.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The multiple-stroke type with fading off keeps earlier strokes visible while new ones
		// are added, as a signature needs.
		setGestureStrokeType(GESTURE_STROKE_TYPE_MULTIPLE);
		setFadeEnabled(false);
		setGestureColor(Color.BLACK);
		// The uncertain colour matches, so a stroke looks the same whether or not the overlay
		// counts it as a gesture yet.
		setUncertainGestureColor(Color.BLACK);
		setGestureStrokeWidth(4);
		addOnGestureListener(this);
	}

	/** True once a stroke of some length has been drawn. */
	public boolean isDrawn() {
		return drawn;
	}

	@Override
	public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
	}

	@Override
	public void onGesture(GestureOverlayView overlay, MotionEvent event) {
	}

	@Override
	public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
		// A tap yields no gesture or a zero-length one, so it doesn't count as drawn.
		if (overlay.getGesture() != null && overlay.getGesture().getLength() > 0) {
			drawn = true;
		}
	}

	@Override
	public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
	}
}
