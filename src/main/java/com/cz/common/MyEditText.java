/*
 * Edit field that scrolls its grandparent ScrollView when it gains focus, or is tapped while
 * focused, so the field lands near the middle of the visible area. It scrolls back by the same
 * amount when focus leaves or the back key arrives before the input method. scrollOffset remembers
 * the last forward amount, and scrolled records whether a shift is in effect.
 */
package com.cz.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

public class MyEditText extends EditText implements View.OnFocusChangeListener {
	
	// Whether the scroll view is currently shifted for this field.
	private boolean scrolled = false;
	
	// Whether the view is focused.
	private boolean focused = false;

	// Scroll offset
	private int scrollOffset = 0;
	
	ScrollView scrollView;

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnFocusChangeListener(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requires the field to sit two levels inside a ScrollView. Any other grandparent type
		// makes this cast throw.
		scrollView = (ScrollView)this.getParent().getParent();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Fires on finger-up only when no shift is in effect and the field already has focus.
			if (! scrolled && focused && scrollView != null) {
				int[] location = new int[2];
				this.getLocationOnScreen(location);
				// A field at screen y 900 in a 1000-pixel-tall scroll view gives 900 - 500 - 28 =
				// 372, moving the content up by 372.
				scrollOffset = location[1] - scrollView.getMeasuredHeight() / 2 - 28;
				scrollView.smoothScrollBy(0, scrollOffset);
				scrollByOffset(scrollOffset);
			}
		}
		return super.onTouchEvent(event);
	}
	
	private void scrollByOffset(int offset) {
		// Posts a further smoothScrollBy of the same offset to run after the current event.
		this.post(new ScrollRunnable(this, offset));
		// Toggles rather than sets, so each call flips between shifted and unshifted.
		scrolled = !scrolled;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Both the down and the up back events reach here. Because scrolled is cleared on the
		// first one, only one reverse scroll is posted.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (scrolled) {
				scrollByOffset(-scrollOffset);
				scrolled = false;
			}
		}
		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		this.focused = hasFocus;
		if (scrollView == null)
			return;
		
		if (hasFocus) {
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			scrollOffset = location[1] - scrollView.getMeasuredHeight() / 2 - 28;
			scrollView.smoothScrollBy(0, scrollOffset);
			scrollByOffset(scrollOffset);
		} else {
			// Scroll to back
			if (scrolled) {
				// Scrolls by the negated offset, which undoes the earlier forward shift.
				scrollByOffset(-scrollOffset);
			}
		}
	}
}
