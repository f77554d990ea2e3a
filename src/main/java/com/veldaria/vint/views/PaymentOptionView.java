/*
 * One selectable row in a list of payment options: after inflating the given layout,
 * setPaymentOption shows the option's title with a checked or empty box and reports taps to a
 * PaymentOptionHandler.
 */
package com.veldaria.vint.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldaria.vint.R;
import com.veldaria.vint.model.PaymentBreakdown;

public class PaymentOptionView extends RelativeLayout {
    private Context context;
    private ImageView checkbox;
    private TextView title;
    private PaymentBreakdown.PaymentOption option;

    public PaymentOptionView(Context context, int resourceId) {
        super(context);
        this.context = context;
        initialize(context, resourceId);
    }

    public void initialize(Context context, int resourceId) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(resourceId, this);

        title = (TextView) findViewById(R.id.payment_option_title);
        checkbox = (ImageView) findViewById(R.id.payment_option_checkbox);
    }

    /**
     * Each call replaces the click listener, so only the latest handler hears taps; eventHandler
     * must be non-null or a tap throws.
     */
    public void setPaymentOption(
            final PaymentBreakdown.PaymentOption option, boolean isSelected, final PaymentOptionHandler eventHandler) {
        this.option = option;
        title.setText(option.getTitle());

        // Selected rows get a green filled box and a dark gray title; unselected rows get a light
        // gray empty box, and the title colour is left as it was.
        if (isSelected) {
            checkbox.setImageDrawable(context.getResources().
                    getDrawable(R.drawable.select_box_selected));
            checkbox.getDrawable().setColorFilter(context.getResources().getColor(R.color.vintGreenColor), PorterDuff.Mode.SRC_ATOP);
            title.setTextColor(context.getResources().getColor(R.color.vintDarkGrayColor));
        } else {
            checkbox.setImageDrawable(context.getResources().
                    getDrawable(R.drawable.select_box_default));
            checkbox.getDrawable().setColorFilter(context.getResources().getColor(R.color.lightGrayColor), PorterDuff.Mode.SRC_ATOP);
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The option is read from the field at tap time, which holds the one stored by the
                // latest setPaymentOption call.
                eventHandler.paymentOptionSelected(PaymentOptionView.this.option);
            }
        });
    }

    /**
     * Receives the option whose row was tapped; the view itself does not change its selected look.
     */
    public interface PaymentOptionHandler {
        void paymentOptionSelected(PaymentBreakdown.PaymentOption paymentOption);
    }
}
