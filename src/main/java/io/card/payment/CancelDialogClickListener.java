/*
 * Ends card scanning whenever the dialog is clicked, with RESULT_CANCELED and no data, whichever
 * button was pressed.
 */
package io.card.payment;

import android.app.Activity;
import android.content.DialogInterface;

final class CancelDialogClickListener implements DialogInterface.OnClickListener {
  private CardIOActivity activity;
  
  CancelDialogClickListener(CardIOActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    CardIOActivity.setResultAndFinish(activity, Activity.RESULT_CANCELED, null);
  }
}
