/*
 * Shows one picture full-screen with pinch zoom, loading a thumbnail first and then the full
 * image, unless the full image is already cached. The url and a flag travel through the fragment
 * arguments. onCreate reads them, onActivityCreated turns them into thumbnail and full-image
 * addresses, and showDetail loads the full one. A tap closes the host activity. For the web flag,
 * a long press offers to save the full image by downloading it into the current user's cache
 * directory and asking the media scanner to index it.
 */
package com.dorderio.parent.ui.workcircleImage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.Utility;
import com.dorderio.parent.util.im.AttachDownloader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;

public class ImageDetailFragment extends Fragment {
    /**
     * Local file path when flag is native, otherwise the server file code placed into both
     * download URLs.
     */
    private String mImageUrl;
    private ImageView mImageView;
    private ProgressBar progressBar;
    private PhotoViewAttacher mAttacher;
    /**
     * Thumbnail address, loaded first when the full image is not yet cached.
     */
    private String path;
    /**
     * Full-size address, loaded by showDetail and checked against the caches.
     */
    private String imagePath;
    private String flag;
    /**
     * Built in onCreate and shared by both the thumbnail load and the full-image load.
     */
    private DisplayImageOptions displayImageOptions;
    /**
     * The arguments go into a Bundle so they survive the fragment being recreated; onCreate reads
     * them back under the same keys, url and flag.
     */
    public static ImageDetailFragment newInstance(String imageUrl,String flag) {
        final ImageDetailFragment f = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putString("url", imageUrl);
        args.putString("flag",flag);
        f.setArguments(args);
        return f;
    }
    public ImageDetailFragment() {}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageUrl = getArguments() != null ? getArguments().getString("url") : null;
        flag =  getArguments() != null ? getArguments().getString("flag") : null;
		// RGB_565 uses two bytes per pixel instead of four, and ImageScaleType.NONE leaves the
		// bitmap unscaled so zooming keeps full detail.
		displayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(false).cacheInMemory(false) //不缓存在内存中
				.cacheOnDisk(true) //需要存储在硬盘上
				.imageScaleType(ImageScaleType.NONE) // 设置图片以怎样的形式显示
				.build();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        mImageView = (ImageView)v.findViewById(R.id.image);
        progressBar = (ProgressBar)v.findViewById(R.id.loading);
        // The attacher adds pinch zoom and pan to the image view and takes over its touch
        // handling, so the tap and long-press listeners are set on the attacher rather than on the
        // view.
        mAttacher = new PhotoViewAttacher(mImageView);

        mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View arg0, float arg1, float arg2) {
                // Finishing first and then overriding the pending transition makes the closing
                // animation a fade.
                getActivity().finish();
	            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        mAttacher.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(flag.equals("web")){
					showView();
				}
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
        return v;
    }

	/**
	 * Must run on a thread with a Looper, normally the main thread, because the Handler created
	 * here later carries the download result back to that thread.
	 */
	public void showView() {
		final Handler handler = new Handler();
		DialogHelper dialog = new DialogHelper(getActivity(),"保存图片");
		// 展示保存图片对话框
		dialog.showDialog(new DialogHelper.OnDialogListener() {
			@Override
			public void onClick() {
				final MeansApplication app = Utility.GetApplication(getActivity());
				// The target lives under the current user's cache directory, in a folder named
				// after the url. When it already exists, only a confirmation toast is shown, and
				// only if MediaHelper.openFile returns an intent for it.
				final File file = new File(app.getCurrentUser(false).getCacheDir() + "photo" + "/" + mImageUrl + "/taskmsg.png");
				if(file.exists()){
					Intent intent;
					if((intent = MediaHelper.openFile(file.getPath())) !=null){
						try {
							ApplicationHelper.toastShort(getActivity(),"图片已经保存至"+file.getPath()+"文件夹");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}else{
					// The download runs to its end on a thread of its own, then the scan and the
					// toast are posted; only a file that has arrived whole counts as saved. The
					// application context is used, as the screen may be gone by then.
					new Thread(new Runnable() {
						@Override
						public void run() {
							new AttachDownloader(app, 0, mImageUrl, file.getPath(), "workcircle.image", 0).run();
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (!file.exists()) {
										Toast.makeText(app, "图片保存失败", Toast.LENGTH_LONG).show();
										return;
									}
									try {
										// The media-scanner broadcast lets gallery apps index the
										// newly written file.
										Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
										Uri uri = Uri.fromFile(file);
										intent.setData(uri);
										app.sendBroadcast(intent);
									} catch (Exception e) {
										e.printStackTrace();
									}
									Toast.makeText(app, "图片已成功保存到 " + file.getPath() + "文件夹", Toast.LENGTH_LONG).show();
								}
							});
						}
					}).start();
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    MeansApplication app = Utility.GetApplication(this.getActivity());
		// For native, the same local file serves as both thumbnail and full image. Otherwise, with
		// mImageUrl abc, the thumbnail is the server URL plus
		// TaskMsgDownload?thumbnail=true&fileCode=abc&sessionId=..., and the full image is the
		// same address without the thumbnail parameter.
		if(flag.equals("native")){
			path = "file://" + mImageUrl;
			 imagePath = "file://" + mImageUrl;
		}else{
			 path = app.getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode=" + mImageUrl + "&sessionId=" + app.getSessionId();
			 imagePath = app.getServerUrl() + "TaskMsgDownload?fileCode=" + mImageUrl + "&sessionId=" + app.getSessionId();
		}
		if(isImageCacheAvailable(imagePath)){//如果全图存在，直接加载显示
			showDetail();
		}else{//否则先显示缩略图，然后全图加载
			ImageLoader imageLoader = BitmapHelper.getImageLoader(getActivity(), BitmapHelper.ImageLoaderType_gallery);
			// The thumbnail is shown centred inside the view while the full image is still to
			// come. Success and failure both continue to showDetail, so a missing thumbnail never
			// blocks the full load.
			imageLoader.displayImage(path, mImageView, displayImageOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					mAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					mAttacher.update();
					showDetail();
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					showDetail();
				}
			});
		}
	}

	private void showDetail() {
		// Posting to the view's queue runs the full load on the UI thread after the current
		// callback returns, including when it is called from the thumbnail listener.
		mImageView.post(new Runnable() {
			@Override
			public void run() {
				ImageLoader imageLoader = BitmapHelper.getImageLoader(mImageView.getContext(), BitmapHelper.ImageLoaderType_splash);
				imageLoader.displayImage(imagePath, mImageView, displayImageOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// The spinner appears only when the full image is not found in both
						// caches.
						if (!isImageCacheAvailable(imagePath)) {
							progressBar.setVisibility(View.VISIBLE);
						}
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						progressBar.setVisibility(View.GONE);

					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						progressBar.setVisibility(View.GONE);
						// Once the full image is in, the view is stretched to fill its parent and
						// switched to CENTER_CROP, and update makes the attacher recompute for the
						// new bitmap and size. The cast requires the image's parent to be a
						// FrameLayout.
						FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mImageView.getLayoutParams();
						layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
						layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
						mImageView.setLayoutParams(layoutParams);
						mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
						mAttacher.update();	
					}
				});
			}
		});        
	}

	/**
	 * True only when the url has a disk-cache file and the memory-cache lookup returns non-null; a
	 * miss in either counts as not cached.
	 */
	public boolean isImageCacheAvailable(String url) {
		return DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache()) != null
				&& MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()) != null;
	}
}
