// Stand-in for card.io's camera card scanner (a device): with no camera, b() stops nothing and
// a() gives no card image.
package io.card.payment;

import android.graphics.Bitmap;

class CardScanner {
    Bitmap a() {
        return null;
    }

    void b() {
    }
}
