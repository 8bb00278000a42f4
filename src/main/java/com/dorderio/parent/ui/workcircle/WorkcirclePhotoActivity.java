/*
 * Previews images picked for posting and lets the user delete them one at a time. The intent's
 * path list is held in pics, which the pager adapter reads directly. Deleting removes the current
 * path and refreshes the pager. Every exit goes through back, which returns the remaining paths as
 * the pics extra with RESULT_OK: the back button, the hardware back key, and deleting the last
 * image.
 */
package com.dorderio.parent.ui.workcircle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.BitmapHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 预览待发送的图片，可删除其中的图片。
 * extras：image（本地路径列表），ID（先显示的一张）；返回时以 pics 带回留下的路径
 */
public class WorkcirclePhotoActivity extends BaseActivity {
    private ArrayList<String> pics;
    private ViewPager pager;
    private PhotoAdapter adapter;
    private TextView txtTitle;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workcircle_photo);

        pics = (ArrayList<String>) getIntent().getSerializableExtra("image");
        // A missing extra becomes an empty list; otherwise a new ArrayList is built from it.
        // Either way pics is a non-null list this screen owns.
        pics = pics == null ? new ArrayList<String>() : new ArrayList<String>(pics);
        int index = getIntent().getIntExtra("ID", 0);

        txtTitle = (TextView) findViewById(R.id.txt_title);
        Button btnDelete = (Button) findViewById(R.id.btn_more);
        btnDelete.setText("删除");
        btnDelete.setVisibility(View.VISIBLE);
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new PhotoAdapter();
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle();
            }
        });
        // An out-of-range ID leaves the pager on the first image.
        if (index >= 0 && index < pics.size())
            pager.setCurrentItem(index);
        showTitle();
    }

    private void showTitle() {
        // Shows, for example, "2/4" for the second of four images, and an empty title once nothing
        // is left.
        txtTitle.setText(pics.isEmpty() ? "" : (pager.getCurrentItem() + 1) + "/" + pics.size());
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            back();
        } else if (v.getId() == R.id.btn_more) {
            // The current item is removed by position; the guard keeps an empty list from being
            // indexed.
            if (!pics.isEmpty()) {
                pics.remove(pager.getCurrentItem());
                adapter.notifyDataSetChanged();
            }
            // Removing the last image closes the screen at once, returning an empty list.
            if (pics.isEmpty()) {
                back();
            } else {
                showTitle();
            }
        }
    }

    private void back() {
        Intent data = new Intent();
        data.putExtra("pics", pics);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is consumed so that the result is still set before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class PhotoAdapter extends PagerAdapter {
        /**
         * Images here are local paths, so only a failure picture and memory caching are
         * configured.
         */
        private ImageLoader imageLoader = BitmapHelper.getImageLoader(WorkcirclePhotoActivity.this, BitmapHelper.ImageLoaderType_gallery);
        private DisplayImageOptions options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(R.drawable.chat_image_default).cacheInMemory(true).build();

        @Override
        public int getCount() {
            return pics.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and rebuild all
            // pages. After a deletion, each page is then re-bound to its new position in pics
            // instead of keeping the removed image.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(WorkcirclePhotoActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageLoader.displayImage("file://" + pics.get(position), imageView, options);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
