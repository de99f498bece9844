// Stand-in for ML Kit's Barcode: a code read by the ZXing-based BarcodeScanner in stubs/.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_ALL_FORMATS = 0xFFFF
    }
}
