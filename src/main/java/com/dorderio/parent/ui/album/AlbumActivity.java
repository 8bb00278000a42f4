/*
 * Shows the current user's album screen: two tappable blocks, each with a photo count and a cover
 * image, opening ShowAlbumActivity with lookAuth "0" or "1". getCover starts a worker thread that
 * calls the server's album/getCover service, reads the two counts and cover file codes into
 * fields, and resolves the user's head-image path. It then posts to a main-thread Handler that
 * writes the counts, sets each block's background from its cover or a default drawable, and loads
 * the head image. getCover runs from onCreate and again from onResume, so data is refreshed each
 * time the screen comes back.
 */
package com.dorderio.parent.ui.album;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.CircleBitmapDisplayer;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;

public class AlbumActivity extends BaseActivity {
	private TextView tv_PrivateCount;
	private TextView tv_PublicCount;
	private LinearLayout ll_ShowPersonPhoto;
	private LinearLayout ll_ShowPublicPhoto;
	private ImageView iv_ShowPersonPhoto;
	private ImageView iv_ShowPublicPhoto;
	private Handler handler;
	private int private_count;
	private int public_count;
	private String userCover;
	private String orgCover;
	private int userId;
	private String lookAuth;

	private String userHeadPaht;
	private DisplayImageOptions userHeadImageOptions;
	/** 图片加载器 */
	private ImageLoader imageLoader;
	private String order = null;

	{
		// Counts start at zero so the labels show 0 when the request fails before any count is
		// parsed.
		public_count = 0;
		private_count = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setText("返回");
		TextView tit = (TextView) findViewById(R.id.txt_title);
		tit.setText("相册");
		// Created in onCreate on the main thread, so it is bound to the main looper; getCover's
		// worker thread relies on it to reach the UI, so it must exist before the call at the end
		// of onCreate.
		handler = new Handler();

		iv_ShowPersonPhoto = (ImageView) findViewById(R.id.iv_show_personphoto);
		iv_ShowPublicPhoto = (ImageView) findViewById(R.id.iv_show_publicphoto);
		ll_ShowPersonPhoto = (LinearLayout) findViewById(R.id.ll_show_personphoto);
		ll_ShowPublicPhoto = (LinearLayout) findViewById(R.id.ll_show_publicphoto);
		tv_PrivateCount = (TextView) findViewById(R.id.tv_private_count);
		tv_PublicCount = (TextView) findViewById(R.id.tv_public_count);

		// Read once here; getCover later uses it to resolve the head-image path.
		userId = app.getCurrentUser(false).getUser_id();
		 // RGB_565 uses two bytes per pixel, images are cached in memory only, and the
		 // CircleBitmapDisplayer draws the head image as a circle.
		 userHeadImageOptions = new DisplayImageOptions.Builder()
		 .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
		 .cacheInMemory(true).cacheOnDisk(false)
		 .displayer(new CircleBitmapDisplayer(false))
		 .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

		imageLoader = BitmapHelper.getImageLoader(this,
				BitmapHelper.ImageLoaderType_userHead);

		ll_ShowPersonPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intentPerson = new Intent(AlbumActivity.this,
						ShowAlbumActivity.class);
				intentPerson.putExtra("lookAuth", "0");
				if (!TextUtils.isEmpty(order)) {
					intentPerson.putExtra(order, "name");
				}
				startActivity(intentPerson);

			}
		});
		ll_ShowPublicPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intentPublic = new Intent(AlbumActivity.this,
						ShowAlbumActivity.class);
				intentPublic.putExtra("lookAuth", "1");
				if (!TextUtils.isEmpty(order)) {
					intentPublic.putExtra(order, "name");
				}
				startActivity(intentPublic);
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlbumActivity.this.finish();
			}

		});
		getCover();

	}

	@Override
	protected void onResume() {
		super.onResume();
		 // Android calls onResume right after onCreate, so on first launch the covers are
		 // requested twice.
		 getCover();
		
	}

	public void getCover() {

		new Thread(new Runnable() {

			String error = null;

			@Override
			public void run() {
				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(
						Utility.GetApplication(AlbumActivity.this), true);
				try {
					HashMap<String, Object> resMap = ServerHelper
							.RequestService(
									"minva",
									"album/getCover",
									reqMap,
									Utility.GetApplication(AlbumActivity.this));
					
					// A code of "0" counts as success; if "code" is missing, toString on null
					// throws and the catch below records the failure.
					if (resMap.get("code").toString().equals("0")) {

						// An empty value leaves the previous count in place; a non-numeric one
						// such as "abc" throws NumberFormatException, handled by the catch; "12"
						// becomes 12.
						if (!resMap.get("private_count").toString().isEmpty()) {
							private_count = Integer.parseInt(resMap.get(
									"private_count").toString());
						}
						if (!resMap.get("public_count").toString().isEmpty()) {
							public_count = Integer.parseInt(resMap.get(
									"public_count").toString());
						}

						// The fields are never reset, so when a later response has no cover, the
						// cover code from an earlier call is still shown.
						if (resMap.containsKey("userCover")
								&& resMap.get("userCover") != null) {
							userCover = resMap.get("userCover").toString();
						}

						if (resMap.containsKey("orgCover")
								&& resMap.get("orgCover") != null) {
							orgCover = resMap.get("orgCover").toString();
						}

						// Resolved here on the worker thread, then used by the posted UI task.
						userHeadPaht = UserHelper.getUserHeadPath(
								Integer.valueOf(userId),
								Utility.GetApplication(AlbumActivity.this),
								null, null);
						
					} else {
						error = "获取封面失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "获取封面失败：" + e.getMessage();
					// The finally block still runs after this return, so the UI is updated with
					// whatever values the fields hold.
					return;
				} finally {

					// Views may only be touched on the main thread, so all UI work is posted
					// through the Handler.
					handler.post(new Runnable() {

						@Override
						public void run() {
							// The int is turned into a String first; setText with a bare int would
							// treat it as a resource id.
							tv_PrivateCount.setText(private_count + "");
							tv_PublicCount.setText(public_count + "");

							if (userCover != null) {
								showUrlPicture(ll_ShowPersonPhoto, userCover);

							}
							else{
								ll_ShowPersonPhoto.setBackgroundResource(R.drawable.person_photo);
							}
							if (orgCover != null) {
								showUrlPicture(ll_ShowPublicPhoto, orgCover);
							}
							else{
								ll_ShowPublicPhoto.setBackgroundResource(R.drawable.public_background);
							}
							
							if (userHeadPaht != null) {
								 imageLoader.displayImage(userHeadPaht,
								 iv_ShowPersonPhoto, userHeadImageOptions);
							}

						}
					});

				}
			}

		}).start();
	}

	/**
	 * Builds the thumbnail URL from the file code and session id; for a code of 42 the result is
	 * serverUrl + "TaskMsgDownload?thumbnail=true&fileCode=42&sessionId=" + sessionId. The image
	 * becomes the background of the block ll, and the local userId is not used.
	 */
	public void showUrlPicture(final LinearLayout ll, String code) {

		int userId = app.getCurrentUser(false).getUser_id();

		ImageLoader imageLoader = BitmapHelper.getImageLoader(this,
				BitmapHelper.ImageLoaderType_gallery);

		// loadImage has no target view; the image reaches the screen only through the listener, so
		// if loading fails the block keeps its current background.
		imageLoader.loadImage(app.getServerUrl()
				+ "TaskMsgDownload"
				+ "?thumbnail=true&fileCode="
				+ code
				+ "&sessionId="
				+ app.getSessionId(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				ll.setBackgroundDrawable(new BitmapDrawable(getResources(), loadedImage));
			}
		});

	}
}
