/*
 * Work circle screen: a list whose header holds the current user's avatar, name and an
 * unread-count line, followed by colleagues' posts loaded from the workcircle/getList service.
 * onCreateView builds the views and the Handler, marks the fragment initialised, and then runs the
 * avatar, unread-count and post loads. updateImageHead and showUnReadMsg may also be called from
 * outside to refresh the header. UI changes in these methods are posted through the Handler
 * created in onCreateView. Each post row binds its own image grid, and a click in the grid opens
 * the full-screen image pager.
 */
package com.dorderio.parent.ui.workcircle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.db.MsgDao;
import com.dorderio.parent.ui.BaseTabFragment;
import com.dorderio.parent.ui.widget.NoScrollGridView;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.CircleBitmapDisplayer;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 工作圈：自己的头像与名字、未读的点赞与评论数、同事发布的动态（文字与图片）
 */
public class WorkcircleTabFragment extends BaseTabFragment {
    /**
     * Set only at the end of view creation. Callers can check it before calling updateImageHead or
     * showUnReadMsg, which need the handler, context and header views to exist.
     */
    public boolean hasInit = false;
    /**
     * Created during onCreateView on the main thread, so posting to it moves work from the loading
     * thread back to the UI.
     */
    private Handler handler;
    private ImageView imgHead;
    private TextView txtUnread;
    private ListView listView;
    private TextView txtEmpty;
    /**
     * Adapter data, replaced only inside handler posts so that the adapter never sees it change
     * off the UI thread.
     */
    private List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    private ItemAdapter adapter;
    private DisplayImageOptions headOptions;

    /**
     * title is set here rather than in onCreateView, so a host can read it before the fragment has
     * a view.
     */
    public WorkcircleTabFragment() {
        title = "工作圈";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_workcircle, container, false);
        context = view.getContext();
        handler = new Handler();
        // Avatar options: round display through CircleBitmapDisplayer, plus memory caching. These
        // options are used for the header and for every row.
        headOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true).displayer(new CircleBitmapDisplayer(true)).build();

        View header = inflater.inflate(R.layout.workcircle_header, null);
        imgHead = (ImageView) header.findViewById(R.id.img_head);
        txtUnread = (TextView) header.findViewById(R.id.txt_unread);
        ((TextView) header.findViewById(R.id.txt_name)).setText(getApp(context).getCurrentUser(false).getName());
        listView = (ListView) view.findViewById(R.id.lv_workcircle);
        txtEmpty = (TextView) view.findViewById(R.id.txt_empty);
        // The header is added before setAdapter, which older platform versions require; passing
        // false makes it unselectable.
        listView.addHeaderView(header, null, false);
        adapter = new ItemAdapter();
        listView.setAdapter(adapter);

        hasInit = true;
        updateImageHead();
        showUnReadMsg();
        loadData();
        return view;
    }

    /**
     * 重新显示自己的头像（头像变更后）
     */
    public void updateImageHead() {
        final MeansApplication app = getApp(context);
        // Posting keeps the image request on the UI thread even when this method is called from
        // elsewhere.
        handler.post(new Runnable() {
            @Override
            public void run() {
                BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead).displayImage(
                        UserHelper.getUserHeadPath(app.getCurrentUser(false).getUser_id(), app), imgHead, headOptions);
            }
        });
    }

    /**
     * 显示未读的点赞与评论条数
     */
    public void showUnReadMsg() {
        final MeansApplication app = getApp(context);
        int count = 0;
        try {
            QueryBuilder<Msg> qb = DBHelper.getSession(app.getApplicationContext(), true).getMsgDao().queryBuilder();
            // Counts stored messages for the current user from the praise and discuss app codes
            // whose View_status is 0.
            qb.where(MsgDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()),
                    MsgDao.Properties.App_code.in("sys_workcircle_praise", "sys_workcircle_discuss"),
                    MsgDao.Properties.View_status.eq(0));
            // A database failure is logged and leaves the count at 0, which hides the label.
            count = (int) qb.count();
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
        final int unread = count;
        handler.post(new Runnable() {
            @Override
            public void run() {
                txtUnread.setText(unread + "条新消息");
                // With 3 unread items the label reads "3条新消息"; with none it is hidden.
                txtUnread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void loadData() {
        new Thread(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                // Rows are gathered locally and swapped into items on the UI thread in one step.
                final List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                String error = null;
                try {
                    MeansApplication app = getApp(context);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "workcircle/getList", ServerHelper.createArgsMap(app, true), app);
                    // A code other than "0" shows the server message. Exceptions, including one
                    // from a missing code, show their own message.
                    if (resMap.get("code").toString().equals("0")) {
                        if (resMap.get("list") != null) {
                            for (Object obj : (Object[]) resMap.get("list")) {
                                list.add((HashMap<String, Object>) obj);
                            }
                        }
                    } else {
                        error = String.valueOf(resMap.get("message"));
                    }
                } catch (Exception ex) {
                    Utility.DebugError(ex);
                    error = ex.getMessage();
                }
                final String message = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        items.clear();
                        items.addAll(list);
                        adapter.notifyDataSetChanged();
                        // The empty label shows the error or the default text, and it is visible
                        // only when no posts remain.
                        txtEmpty.setText(message == null ? "暂无动态" : message);
                        txtEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onSelect() {
    }

    @Override
    public void onBackKey() {
        // Back closes the whole hosting activity.
        getActivity().finish();
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.workcircle_item, parent, false);
            HashMap<String, Object> item = items.get(position);
            MeansApplication app = getApp(context);
            // user_id is parsed from its string form, so any numeric type from the server works. A
            // missing id is passed as null to the head and name lookups, and a non-numeric one
            // throws.
            Integer userId = item.get("user_id") == null ? null : Integer.valueOf(item.get("user_id").toString());
            String userName = item.get("user_name") == null ? null : item.get("user_name").toString();

            BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead).displayImage(
                    UserHelper.getUserHeadPath(userId, app), (ImageView) convertView.findViewById(R.id.img_head), headOptions);
            ((TextView) convertView.findViewById(R.id.txt_name)).setText(UserHelper.getUserNameById(userId, context, userName));
            ((TextView) convertView.findViewById(R.id.txt_content)).setText(item.get("content") == null ? "" : item.get("content").toString());
            ((TextView) convertView.findViewById(R.id.txt_time)).setText(item.get("create_time") == null ? "" : item.get("create_time").toString());

            // Built afresh for each bind and captured by the click listener, so a recycled row
            // opens the images of the post it now shows.
            final ArrayList<String> images = new ArrayList<String>();
            // Only an Object[] is read; any other value, or none, leaves the grid hidden.
            if (item.get("images") instanceof Object[]) {
                for (Object code : (Object[]) item.get("images"))
                    images.add(code.toString());
            }
            NoScrollGridView gvImg = (NoScrollGridView) convertView.findViewById(R.id.gv_img);
            gvImg.setVisibility(images.isEmpty() ? View.GONE : View.VISIBLE);
            // A single image gets one full-width column, and two or more use three columns. For
            // example, five images fill one row of three and one of two.
            gvImg.setNumColumns(images.size() == 1 ? 1 : 3);
            gvImg.setAdapter(new WorkcircleImageGridAdapter(images, context));
            gvImg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                    Intent intent = new Intent(context, WorkcircleImagePagerActivity.class);
                    intent.putExtra("image_urls", (Serializable) images);
                    intent.putExtra("image_index", index);
                    // "web" tells the pager that these are server file codes.
                    intent.putExtra("image_flag", "web");
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }
}
