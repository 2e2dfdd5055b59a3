// Stand-in for the zxing-based barcode capture activity com.zxing.camera.CaptureActivity (a camera device;
// not on any registry here). It opens no camera: it shows R.layout.capture, and a decoded code arrives
// through handleDecode, which subclasses override. After a decode the scanner stays disarmed until
// initScanner() re-arms it.
package com.zxing.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.Result;
import com.renlavan.mylib.R;

public class CaptureActivity extends Activity {
    private boolean scannerArmed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        initScanner();
    }

    /** Re-arms the scanner for the next code. */
    public void initScanner() {
        scannerArmed = true;
    }

    /** True while the scanner waits for a code (after initScanner, until a decode). */
    public boolean isScannerArmed() {
        return scannerArmed;
    }

    /**
     * For tests: a code the camera read. As the library's decode handler does, scanning stops before
     * handleDecode gets the code (subclasses that override handleDecode without super still stop).
     */
    public void scanForTest(Result result) {
        scannerArmed = false;
        handleDecode(result, null);
    }

    /** Called with each decoded code; this base only disarms the scanner. */
    public void handleDecode(Result result, Bitmap barcode) {
        scannerArmed = false;
    }
}
