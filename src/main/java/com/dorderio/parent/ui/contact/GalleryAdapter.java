/*
 * Backs a horizontal RecyclerView of selected users, where each item shows a round avatar and the
 * element's text. processElement keeps the list in step with check changes coming from a user or
 * mail-contact selector. A user element that is checked and not yet present is appended, and the
 * hosting activity is asked to scroll to the selection. One that is unchecked and present is
 * removed. An optional listener reports the tapped item's view and position.
 */
package com.dorderio.parent.ui.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.mail.SelectMailContactsActivity;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.CircleBitmapDisplayer;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {
    /**
     * While this is null, bound items get no click handler. It must be set before items are bound,
     * because onBindViewHolder attaches the handler only when it is present.
     */
    private OnItemClickLitener mOnItemClickLitener;
    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    private LayoutInflater mInflater;
    /**
     * The caller's list, held by reference; processElement edits it directly.
     */
    private ArrayList<Element> elements;
    private Context context;

    public GalleryAdapter(Context context, ArrayList<Element> elements) {
        mInflater = LayoutInflater.from(context);
        this.elements = elements;
        this.context = context;

        // Same avatar options as the friend-request list, except that the CircleBitmapDisplayer
        // flag is true.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = mInflater.inflate(
                R.layout.horizontallistview_selecteduser, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);

        viewHolder.mImg = (ImageView) view
                .findViewById(R.id.id_index_gallery_item_image);
        viewHolder.mTxt = (TextView) view
                .findViewById(R.id.id_index_gallery_item_text);
        return viewHolder;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImg;
        TextView mTxt;

        public ViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        Element element = elements.get(position);
        viewHolder.mTxt.setText(element.getContentText());
        //设置头像
        //获取用户头像地址
        String headPath = UserHelper.getUserHeadPath(element.getId(), Utility.GetApplication(context), "" + element.getHeadId(), "" + element.getSex());
        imageLoader.displayImage(headPath, viewHolder.mImg, defaultDisplayImageOptions);
        //设置监听器
        if (mOnItemClickLitener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured at bind time. processElement calls
                    // notifyDataSetChanged after every change, so items are bound again with their
                    // current positions.
                    mOnItemClickLitener.onItemClick(viewHolder.itemView, position);
                }
            });
        }
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }

    /**
     * 处理元素选择事件
     *
     * @param el 需要处理的元素
     */
    public void processElement(Element el) {
        try{
            // Only "user" elements are handled; others are ignored. Elements are matched by id,
            // not by object identity.
            if (el.getType().equals("user")) {
                boolean has = false;
                int index=-1;
                for (int i = 0; i < elements.size(); i++) {
                    Element element = elements.get(i);
                    if (element.getId() == el.getId()){
                        has = true;
                        index = i;
                        break;
                    }
                }
                // Example: checking id 7 when no id 7 is listed appends it and scrolls. Unchecking
                // id 7 when it sits at index 2 removes index 2. Checking an element that is
                // already present, or unchecking one that is absent, changes nothing.
                if (el.isChecked() && !has) {
                    elements.add(el);
                    notifyDataSetChanged();
                    // The context must be a SelectUserActivity or a SelectMailContactsActivity.
                    // Any other type throws ClassCastException, which the catch below prints.
                    if (context instanceof SelectUserActivity)
                        ((SelectUserActivity) context).scrollSelected();
                    else
                        ((SelectMailContactsActivity) context).scrollSelected();
                }else if(!el.isChecked() && has){
                    elements.remove(index);
                    notifyDataSetChanged();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
