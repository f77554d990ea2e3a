// Stand-in for card.io's DataEntryActivity (manual card entry): a plain form that returns the card
// under EXTRA_SCAN_RESULT.
package io.card.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Builds four numeric fields and a Done button in code; Done parses both expiry fields with
 * Integer.parseInt, so an empty or non-numeric expiry makes it throw NumberFormatException.
 */
public class DataEntryActivity extends Activity {
    public EditText numberField;
    public EditText expiryMonthField;
    public EditText expiryYearField;
    public EditText cvvField;
    public Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        numberField = addField(form, "Card number");
        expiryMonthField = addField(form, "Expiry month (MM)");
        expiryYearField = addField(form, "Expiry year (YYYY)");
        cvvField = addField(form, "CVV");
        doneButton = new Button(this);
        doneButton.setText("Done");
        form.addView(doneButton);
        setContentView(form);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreditCard card = new CreditCard(numberField.getText().toString(),
                        Integer.parseInt(expiryMonthField.getText().toString()),
                        Integer.parseInt(expiryYearField.getText().toString()),
                        cvvField.getText().toString());
                Intent data = new Intent();
                data.putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private EditText addField(LinearLayout form, String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        form.addView(field);
        return field;
    }
}
