/*
 * Callback that receives each scanned barcode as a string.
 */
package com.BrisaNia.ScannerDriverLib;

public interface BarcodeListener {
    void barcodeScanned(String barcode);
}
