// Stand-in for card.io's CardIOActivity (a camera card scanner): with no camera it goes straight to
// manual entry (ScanFinishedRunnable); a cancelled entry ends through CancelDialogClickListener.
package io.card.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Opens no camera: onCreate starts manual entry at once, and onActivityResult returns an OK entry
 * to the caller or otherwise shows a dialog that back cannot dismiss.
 */
public class CardIOActivity extends Activity {
    public static final String EXTRA_APP_TOKEN = "io.card.payment.appToken";
    public static final String EXTRA_REQUIRE_EXPIRY = "io.card.payment.requireExpiry";
    public static final String EXTRA_REQUIRE_CVV = "io.card.payment.requireCVV";
    public static final String EXTRA_REQUIRE_POSTAL_CODE = "io.card.payment.requirePostalCode";
    public static final String EXTRA_SCAN_RESULT = "io.card.payment.scanResult";

    static final int REQUEST_DATA_ENTRY = 100;

    static Bitmap cardImage;

    CardScanner scanner;
    CreditCard scanResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        TextView message = new TextView(this);
        message.setText("No camera: enter the card by hand.");
        setContentView(message);

        scanner = new CardScanner();
        new ScanFinishedRunnable(this).run();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            setResultAndFinish(this, RESULT_OK, data);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("No card was added.")
                    .setPositiveButton("OK", new CancelDialogClickListener(this))
                    .setCancelable(false)
                    .show();
        }
    }

    static void setResultAndFinish(CardIOActivity activity, int resultCode, Intent data) {
        activity.setResult(resultCode, data);
        activity.finish();
    }

    static void clearScanResult(CardIOActivity activity, CreditCard scanResult) {
        activity.scanResult = scanResult;
    }
}
