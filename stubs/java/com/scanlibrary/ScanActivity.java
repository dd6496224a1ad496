// Stands in for the document scanner com.scanlibrary.ScanActivity (a camera these machines lack):
// whatever the "selectContent" mode (4 opens the camera), it answers RESULT_OK at once with a
// blank white page saved as a JPEG in the cache, its file Uri in the "scannedResult" extra.
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScanActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File file = new File(getCacheDir(), "scan_" + System.currentTimeMillis() + ".jpg");
        Bitmap page = Bitmap.createBitmap(210, 297, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.JPEG, 90, out);
            setResult(RESULT_OK, new Intent().putExtra("scannedResult", Uri.fromFile(file)));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
