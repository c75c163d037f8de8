package com.evnotro.android.driver.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evnotro.android.driver.R;

/**
 * A number field between a decrement and an increment button. The value always stays inside the
 * inclusive range given to setRange.
 */
public class NumberPicker extends LinearLayout {
	private final EditText input;
	private int start;
	private int end;
	private int current;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		input = (EditText) findViewById(R.id.timepicker_input);
		Button decrement = (Button) findViewById(R.id.decrement);
		Button increment = (Button) findViewById(R.id.increment);
		decrement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrent(current - 1, true);
			}
		});
		increment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrent(current + 1, true);
			}
		});
	}

	public void setRange(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * Clamps the value into the range. The text is written when updateText is true, or when the
	 * value had to be clamped; a TextWatcher on the field passes false so it is not fired again by
	 * its own input.
	 */
	public void setCurrent(int current, boolean updateText) {
		int value = Math.max(start, Math.min(end, current));
		this.current = value;
		if (updateText || value != current) {
			input.setText(String.valueOf(value));
			input.setSelection(input.length());
		}
	}

	public int getCurrent() {
		return current;
	}
}
