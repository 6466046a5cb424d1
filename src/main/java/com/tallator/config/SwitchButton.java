/*
 * An image view that keeps a boolean and shows the on or off drawable for it; each click flips the
 * value and then reports it to one listener.
 */
package com.tallator.config;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.toydemo.activity.R;

/**
 * An on/off switch drawn as one of two images. A click flips it and tells the listener.
 */
public class SwitchButton extends ImageView {
	private boolean state = false;
	private OnChangeListener listener;

	public interface OnChangeListener {
		void onChange(SwitchButton sb, boolean state);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setSwitchState(false);
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the given state without calling the listener.
	 */
	public void setSwitchState(boolean state) {
		this.state = state;
		setImageResource(state ? R.drawable.switch_on : R.drawable.switch_off);
	}

	@Override
	public boolean performClick() {
		// The value is flipped before the listener runs, so onChange gets the new state.
		// super.performClick then runs any ordinary click listener.
		setSwitchState(!state);
		if (listener != null) {
			listener.onChange(this, state);
		}
		return super.performClick();
	}
}
