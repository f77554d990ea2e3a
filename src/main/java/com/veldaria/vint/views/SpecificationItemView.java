/*
 * Shows one line of a payment breakdown as a title in the left column and a formatted value in the
 * right, inflated from a layout passed by the caller that must contain both column ids.
 */
package com.veldaria.vint.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.model.PaymentBreakdown;

public class SpecificationItemView extends RelativeLayout {

	TextView leftColumn;
	TextView rightColumn;
	
	public SpecificationItemView(Context context, int cellLayout) {
		super(context);
		initialize(context, cellLayout);
	}
	
	public void initialize(final Context context, int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutId, this);
        
        leftColumn = (TextView) findViewById(R.id.left_column);
        rightColumn = (TextView) findViewById(R.id.right_column);
	}
	
	public void setSpecification(PaymentBreakdown.PaymentSpecification currentSpecification) {
		// Negative values, for example -5, turn both columns green; zero and above use the dark
		// text colour.
		if (currentSpecification.getValue() < 0) {
			leftColumn.setTextColor(Color.parseColor("#7abb33"));
			rightColumn.setTextColor(Color.parseColor("#7abb33"));
		} else {
			leftColumn.setTextColor(Color.parseColor("#222222"));
			rightColumn.setTextColor(Color.parseColor("#222222"));
		}
		leftColumn.setText(currentSpecification.getTitle());
		rightColumn.setText(currentSpecification.getValueFormatted());
	}
}
