/*
 * Full-screen image pager. onCreate reads the image list, start index and source flag from the
 * intent. It builds one ImageDetailFragment per image through a state-saving fragment adapter and
 * keeps a "current/total" indicator in step with the selected page. The current page is saved in
 * onSaveInstanceState and restored in place of the intent's index when the activity is recreated.
 */
package com.dorderio.parent.ui.workcircle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.workcircleImage.ImageDetailFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 全屏翻看图片，每页一个 ImageDetailFragment。
 * extras：image_urls（图片列表），image_index（先显示的一张），image_flag（"web" 为服务器文件编码，"native" 为本地路径）
 */
public class WorkcircleImagePagerActivity extends FragmentActivity {
    private static final String STATE_POSITION = "STATE_POSITION";
    private ViewPager pager;
    private TextView indicator;
    private List<String> urls;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workcircle_image_pager);

        urls = (List<String>) getIntent().getSerializableExtra("image_urls");
        // A missing list gives an empty pager, so getCount and showIndicator can always read its
        // size.
        if (urls == null)
            urls = new ArrayList<String>();
        int index = getIntent().getIntExtra("image_index", 0);
        String flag = getIntent().getStringExtra("image_flag");
        if (flag == null)
            flag = "web";

        pager = (ViewPager) findViewById(R.id.pager);
        indicator = (TextView) findViewById(R.id.indicator);
        pager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager(), flag));
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        // A saved position wins over the intent's index, so recreating the activity keeps the page
        // the user was on.
        if (savedInstanceState != null)
            index = savedInstanceState.getInt(STATE_POSITION);
        // Out-of-range indexes fall back to the first page, for example 5 with three images, or a
        // negative index.
        if (index < 0 || index >= urls.size())
            index = 0;
        pager.setCurrentItem(index);
        showIndicator(index);
    }

    private void showIndicator(int position) {
        // With five images on the second page this shows "2/5"; a single image or an empty list
        // shows nothing.
        indicator.setText(urls.size() > 1 ? (position + 1) + "/" + urls.size() : "");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, pager.getCurrentItem());
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private String flag;

        ImagePagerAdapter(FragmentManager fm, String flag) {
            super(fm);
            this.flag = flag;
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public Fragment getItem(int position) {
            return ImageDetailFragment.newInstance(urls.get(position), flag);
        }
    }
}
