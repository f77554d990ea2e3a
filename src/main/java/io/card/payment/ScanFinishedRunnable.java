/*
 * Runs once scanning stops. It restores a non-fullscreen window, keeps the scanner's card image in
 * the shared static field, and moves any scan result into the intent. It then starts data entry
 * and waits for its result under REQUEST_DATA_ENTRY.
 */
package io.card.payment;

import android.content.Intent;
import android.view.WindowManager;

// Leaves full screen and opens the manual data entry screen with the scan result.
final class ScanFinishedRunnable implements Runnable {
  private CardIOActivity activity;

  ScanFinishedRunnable(CardIOActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {

    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

    Intent dataEntryIntent = new Intent(activity, DataEntryActivity.class);

    if (activity.scanner != null) {
      activity.scanner.b();
      // The old bitmap is recycled to free its memory before being replaced, and the isRecycled
      // check avoids recycling it twice.
      if (CardIOActivity.cardImage != null && !CardIOActivity.cardImage.isRecycled()) {
        CardIOActivity.cardImage.recycle();
      }
      CardIOActivity.cardImage = activity.scanner.a();
    }

    if (activity.scanResult != null) {
      dataEntryIntent.putExtra("io.card.payment.scanResult", activity.scanResult);
      // The result is cleared only after it has been copied into the intent.
      CardIOActivity.clearScanResult(activity, null);
    }
    // The caller's extras are copied too, so data entry receives the same settings this activity
    // was started with.
    dataEntryIntent.putExtras(activity.getIntent());
    dataEntryIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);

    activity.startActivityForResult(dataEntryIntent, CardIOActivity.REQUEST_DATA_ENTRY);
  }
}
