/*
 * Takes a photo with the system camera, or an image picked from the gallery, and decodes a barcode
 * in it with ZXing, returning the text as the result. The camera writes into a MediaStore row
 * created beforehand. That row's uri survives recreation through the saved state and is deleted
 * after each camera result, whether it succeeds or not. Decoding first reads only the image size,
 * picks a power-of-two sample size, then decodes the scaled bitmap and runs a multi-format reader,
 * optionally limited to 2D or 1D formats.
 */
package com.dorderio.parent.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.dorderio.parent.R;
import com.dorderio.parent.util.Utility;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 扫码界面（util.MediaHelper.BarcodeScanner 打开）：用相机拍下二维码/条码，或从相册选图（"canAlbum"），
 * 由 ZXing 识别，结果 "value"。附加参数 "codeType"：1 只识别二维码，2 只识别条码，其他为全部。
 */
public class ScanActivity extends Activity {
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_ALBUM = 2;
    /**
     * Longest side in pixels allowed after downsampling.
     */
    private static final int MAX_SIDE = 1600;

    private Uri captureUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        findViewById(R.id.btn_album).setVisibility(getIntent().getBooleanExtra("canAlbum", false) ? View.VISIBLE : View.GONE);
        // The camera opens only on first creation; after recreation the pending uri is restored so
        // the camera result still finds its file.
        if (savedInstanceState == null) {
            openCamera();
        } else {
            captureUri = savedInstanceState.getParcelable("captureUri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("captureUri", captureUri);
    }

    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            finish();
        } else if (view.getId() == R.id.btn_camera) {
            openCamera();
        } else if (view.getId() == R.id.btn_album) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            try {
                startActivityForResult(intent, REQUEST_ALBUM);
            } catch (Exception ex) {
                Utility.DebugError(ex);
                Toast.makeText(this, "无法打开相册", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openCamera() {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "scan_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The camera app writes the full-size photo into this new MediaStore row.
            captureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception ex) {
            Utility.DebugError(ex);
            // If launching fails, the row just inserted is removed.
            deleteCapture();
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteCapture() {
        if (captureUri == null) return;
        try {
            getContentResolver().delete(captureUri, null, null);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        captureUri = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera shot still left an inserted row, so that row is deleted.
        if (resultCode != RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) deleteCapture();
            return;
        }
        // Camera results use the uri created beforehand; album results use the uri in the returned
        // data.
        Uri uri = requestCode == REQUEST_CAMERA ? captureUri : (data == null ? null : data.getData());
        String value = uri == null ? null : decode(uri);
        // The capture is deleted after decoding, whether or not a code was found.
        if (requestCode == REQUEST_CAMERA) deleteCapture();
        // The screen stays open on failure so the user can try again.
        if (value == null) {
            Toast.makeText(this, "未识别到二维码或条码，请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent result = new Intent();
        result.putExtra("value", value);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * 识别图片中的码，识别不出时为 null
     */
    private String decode(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            readBitmap(uri, options);
            // Halves until the longest side fits. For 4000x3000 the loop checks 4000, 2000, then
            // 1000, so the sample size ends at 4 and the bitmap is about 1000x750.
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = readBitmap(uri, options);
            // A null bitmap means the stream could not be decoded as an image.
            if (bitmap == null) {
                return null;
            }
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            // TRY_HARDER makes the reader search more thoroughly at the cost of speed.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            int codeType = getIntent().getIntExtra("codeType", 0);
            // Type 1 keeps only the five 2D formats listed, and type 2 keeps every other format;
            // any other value leaves all formats allowed.
            if (codeType == 1 || codeType == 2) {
                List<BarcodeFormat> formats = new ArrayList<>();
                for (BarcodeFormat format : BarcodeFormat.values()) {
                    boolean twoD = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.DATA_MATRIX
                            || format == BarcodeFormat.AZTEC || format == BarcodeFormat.PDF_417 || format == BarcodeFormat.MAXICODE;
                    if (twoD == (codeType == 1)) formats.add(format);
                }
                hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            }
            // decode throws when it finds no code, and the catch turns that into null.
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
            return result.getText();
        } catch (Exception ex) {
            Utility.DebugError(ex);
            return null;
        }
    }

    private Bitmap readBitmap(Uri uri, BitmapFactory.Options options) throws Exception {
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // The stream is closed even when decoding throws, and a null stream is skipped.
            if (in != null) in.close();
        }
    }
}
