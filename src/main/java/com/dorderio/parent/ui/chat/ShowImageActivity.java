/*
 * Shows the given image paths in a ViewPager with a "n/total" label that follows the selected
 * page. Each page gets a fresh ImageView with a PhotoViewAttacher. The image loads asynchronously,
 * and the attacher is refreshed once the bitmap arrives. Closing goes through finish with a fade
 * transition.
 */
package com.dorderio.parent.ui.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.BitmapHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 全屏查看本地图片：extra "image" 为图片路径列表，"ID" 为先显示的一张；可缩放，轻点关闭。
 */
public class ShowImageActivity extends BaseActivity {
    private List<String> images;
    private TextView tv_page;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_show_image);

        Intent intent = getIntent();
        // A missing extra becomes an empty list, so the pager shows nothing and the label stays
        // empty.
        images = (List<String>) intent.getSerializableExtra("image");
        if (images == null) {
            images = new ArrayList<String>();
        }
        int index = intent.getIntExtra("ID", 0);

        tv_page = (TextView) findViewById(R.id.tv_page);
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // An out-of-range start, for example index 5 with three images, falls back to the first
        // page.
        if (index < 0 || index >= images.size()) {
            index = 0;
        }
        pager.setCurrentItem(index);
        // Needed for index 0: setCurrentItem does not change the page there, so onPageSelected
        // never fires and the label would stay unset.
        showPage(index);
    }

    private void showPage(int position) {
        // Pages are shown counting from 1: position 2 of 5 images shows 3/5.
        tv_page.setText(images.isEmpty() ? "" : (position + 1) + "/" + images.size());
    }

    private void close() {
        finish();
        // Calling this right after finish applies the fade to the closing transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    class ImagePagerAdapter extends PagerAdapter {
        private ImageLoader imageLoader = BitmapHelper.getImageLoader(ShowImageActivity.this, BitmapHelper.ImageLoaderType_gallery);

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page's view as its key, so identity is the test.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are built on demand and removed in destroyItem, so only the pages the pager
            // keeps alive exist at any time.
            ImageView imageView = new ImageView(ShowImageActivity.this);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            final PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
            attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    close();
                }
            });
            imageView.setTag(attacher);
            String path = images.get(position);
            imageLoader.displayImage(path.contains("://") ? path : "file://" + path, imageView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The attacher measures the drawable it finds, so it must be updated once the
                    // loaded bitmap is in place for zoom to fit the image.
                    attacher.update();
                }
            });
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
