/*
 * Shows the image named by the "path" extra in a ClipImageLayout for cropping. The OK button clips
 * it, saves a JPEG at quality 70 under a millisecond-timestamp name in the "image/" cache
 * directory, and returns that path as the "path" extra with RESULT_OK.
 */
package com.welroza.clippic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welroza.view.ClipImageLayout;
import com.dorderio.parent.util.FileHelper;
import com.photoselector.R;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends Activity
{

	private ClipImageLayout mClipImageLayout;
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Button	okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setText("确定");
		// The launching intent must carry extras, or getExtras returns null here.
		String path = this.getIntent().getExtras().getString("path");
		
	
		mClipImageLayout = (ClipImageLayout) findViewById(R.id.id_clipImageLayout);
		mClipImageLayout.init(path);
	}


	
	/**
	 * Every click routed here finishes the activity. Only btn_ok sets a result, so other views
	 * leave the default cancelled result. A failed save still returns RESULT_OK, with a null path.
	 */
	public void onToolButtonClick(View view)
	{
		if (view.getId() == R.id.btn_ok)
		{
			Bitmap bitmap = mClipImageLayout.clip();
			String path = saveBitmap(bitmap);
			
			Intent intent = new Intent();
			intent.putExtra("path", path);
	        this.setResult(RESULT_OK, intent);
		}
		
        this.finish();
		
	}
	/**
	 * Returns the saved file path, or null if creating or writing the file throws.
	 */
	public String saveBitmap(Bitmap bitmap) {
		
		String pathname = null;
		File f =null;
		String fpath = FileHelper.getCacheDir("image/");
		f = new File(fpath);
		if (!f.exists()) {
			f.mkdirs();
		}
		pathname = fpath + System.currentTimeMillis() + ".jpg";// 保存的地址
		f = new File(pathname);
		FileOutputStream fos = null;
		try {
			f.createNewFile();
			fos = new FileOutputStream(f);
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos)) {//第二个参数是图片质量
				fos.flush();
			}
		} catch (Exception e) {
			pathname = null;
			e.printStackTrace();
		}
		finally
		{
			// Closing happens in finally so the stream is released on both the success and the
			// exception paths.
			try {
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pathname;
	}
}
