/*
 * Pulls the barcode text and type out of a scan broadcast and hands them to its dispatcher until
 * clear detaches it.
 */
package com.seldaren.servicebridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BarcodeReceiver extends BroadcastReceiver {

    private BarcodeDispatcher dispatcher;

    public BarcodeReceiver(BarcodeDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action arriving at this receiver is ignored.
        if (!"com.seldaren.scannerservice.barcodescanned".equals(intent.getAction())) return;

        if (dispatcher != null) {
            String data = intent.getStringExtra("barcode");
            // barcodeType defaults to 0 when the extra is absent, and data is null when there is
            // no barcode extra.
            int symbologyId = intent.getIntExtra("barcodeType", 0);
            System.out.println(this + " barcode scanned: " + data);
            dispatcher.dispatchBarcode(data, symbologyId);
        }
    }

    public void clear() {
        dispatcher = null;
    }
}
