/*
 * Stand-in for the PAX device SDK's printer (com.pax.dal.IPrinter): the called members only.
 */
package com.pax.dal;

import android.graphics.Bitmap;

public interface IPrinter {
    int getStatus();

    void print(Bitmap bitmap, int cutMode, IPinterListener listener);

    interface IPinterListener {
        void onSucc();

        void onError(int errorCode);
    }
}
