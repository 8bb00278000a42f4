/*
 * Binds the message list to rows in a fixed sequence: the view type decides the layout, then time
 * label, avatar, content bubble and status line are filled into the cached child views. The
 * adapter does not copy msgList; it holds the caller's list and changes it in place, so index and
 * position always agree. Every bind step resets the visibility and listeners it touches, because
 * rows of the same type are recycled across messages. Avatars and message images go through two
 * separate ImageLoader instances with their own display options.
 */
package com.dorderio.parent.ui.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.db.Msg;
import com.dorderio.parent.keyboard.utils.EmoticonsRexgexUtils;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.CircleBitmapDisplayer;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 聊天记录列表：msgList 按时间从旧到新排列，位置即 msgList 的下标。
 * 收到的消息在左、发出的在右，通知居中，草稿不显示。点击与长按菜单交给 ChatActivity 的公开方法。
 */
public class ChattingListAdapter extends BaseAdapter {
    /**
     * View type ids must stay within 0 to getViewTypeCount()-1, here 0 to 3, because ListView
     * keeps one recycle pool per type.
     */
    private static final int TYPE_IN = 0;
    private static final int TYPE_OUT = 1;
    private static final int TYPE_NOTICE = 2;
    private static final int TYPE_HIDDEN = 3;
    // 与上一条相隔超过 5 分钟时显示时间
    private static final long TIME_GAP = 5 * 60 * 1000;

    private ChatActivity activity;
    private List<Msg> msgList;
    private LayoutInflater inflater;
    private MeansApplication app;
    private ImageLoader headLoader;
    private ImageLoader imageLoader;
    private DisplayImageOptions headOptions;
    private DisplayImageOptions imageOptions;
    /**
     * Month, day and time with no year, for example 03-07 14:05.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");

    /**
     * Caches a row's child views so findViewById runs only when the row is inflated; an id missing
     * from the inflated layout leaves its field null, and notice rows touch only tvTime and
     * tvNotice.
     */
    static class ViewHolder {
        TextView tvTime;
        ImageView ivHead;
        TextView tvName;
        View llBubble;
        TextView tvContent;
        ImageView ivImage;
        ProgressBar pbSending;
        ProgressBar pbTransfer;
        TextView tvStatus;
        TextView tvNotice;
    }

    public ChattingListAdapter(ChatActivity activity, List<Msg> msgList) {
        this.activity = activity;
        this.msgList = msgList;
        this.inflater = LayoutInflater.from(activity);
        this.app = Utility.GetApplication(activity);
        // Avatars are cached in memory only, stretched to the view and drawn as circles.
        this.headOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        // Message images are cached in memory only, and chat_image_default is shown when decoding
        // fails.
        this.imageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .showImageOnFail(R.drawable.chat_image_default)
                .imageScaleType(ImageScaleType.EXACTLY).build();
        this.headLoader = BitmapHelper.getImageLoader(activity, BitmapHelper.ImageLoaderType_userHead);
        this.imageLoader = BitmapHelper.getImageLoader(activity, BitmapHelper.ImageLoaderType_gallery);
    }

    /**
     * 加入一页较早的消息：datas 按时间从新到旧，逐条插到列表最前面。
     */
    public void addData(List<Msg> datas, boolean isNotify) {
        // Putting each item at index 0 reverses the newest-first page: given [m5, m4, m3] and an
        // existing list [m6], the result is [m3, m4, m5, m6], oldest first.
        for (Msg msg : datas) {
            msgList.add(0, msg);
        }
        // With isNotify false the list has already changed, so the caller must call
        // notifyDataSetChanged before the ListView lays out again.
        if (isNotify) {
            notifyDataSetChanged();
        }
    }

    /**
     * 加入一条消息：isFirst 为 true 时插到最前，否则加到最后。
     */
    public void addData(Msg msg, boolean isNotify, boolean isFirst) {
        if (isFirst) {
            msgList.add(0, msg);
        } else {
            msgList.add(msg);
        }
        if (isNotify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return msgList.size();
    }

    @Override
    public Object getItem(int position) {
        return msgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so after a prepend the same id points at a different message;
        // BaseAdapter reports no stable ids.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        Msg msg = msgList.get(position);
        // Draft is tested first, so a draft is hidden whatever its direction. Any direction other
        // than "out", null included, is drawn as incoming.
        if ("draft".equals(msg.getContent_type())) {
            return TYPE_HIDDEN;
        } else if ("notice".equals(msg.getContent_type())) {
            return TYPE_NOTICE;
        }
        return "out".equals(msg.getDirectiond()) ? TYPE_OUT : TYPE_IN;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Msg msg = msgList.get(position);
        int type = getItemViewType(position);
        // A draft still needs a view so that positions keep matching msgList indexes; a blank view
        // of height 0 takes up no space.
        if (type == TYPE_HIDDEN) {
            if (convertView == null) {
                convertView = new View(activity);
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            }
            return convertView;
        }

        ViewHolder holder;
        if (convertView == null) {
            // The layout is picked only on inflation; recycling by type guarantees a reused view
            // already has the right layout.
            int layout = type == TYPE_NOTICE ? R.layout.chat_item_msg_notice
                    : type == TYPE_OUT ? R.layout.chat_item_msg_out : R.layout.chat_item_msg_in;
            convertView = inflater.inflate(layout, parent, false);
            holder = new ViewHolder();
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tvNotice = (TextView) convertView.findViewById(R.id.tv_notice);
            holder.ivHead = (ImageView) convertView.findViewById(R.id.iv_head);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.llBubble = convertView.findViewById(R.id.ll_bubble);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
            holder.pbSending = (ProgressBar) convertView.findViewById(R.id.pb_sending);
            holder.pbTransfer = (ProgressBar) convertView.findViewById(R.id.pb_transfer);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Notices get a time label too, and they count as the previous message for the next row's
        // time gap.
        bindTime(holder, position, msg);
        if (type == TYPE_NOTICE) {
            holder.tvNotice.setText(msg.getContent());
        } else {
            bindHead(holder, msg, type);
            bindContent(holder, position, msg);
            bindStatus(holder, position, msg, type);
        }

        // Tells the activity which position was just bound. This runs for every visible non-draft
        // row, recycled ones included, but never for drafts because they return earlier.
        activity.refreshEnd(position);
        return convertView;
    }

    private Date timeOf(Msg msg) {
        // Prefers msg_time and falls back to create_time; if both are null the result is null,
        // which hides the label.
        return msg.getMsg_time() != null ? msg.getMsg_time() : msg.getCreate_time();
    }

    private void bindTime(ViewHolder holder, int position, Msg msg) {
        Date time = timeOf(msg);
        Date last = null;
        // Walks back to the nearest non-draft message. If that message has no time, break leaves
        // last null, and the current row shows its time as though it were the first.
        for (int i = position - 1; i >= 0 && last == null; i--) {
            if (!"draft".equals(msgList.get(i).getContent_type())) {
                last = timeOf(msgList.get(i));
                if (last == null) {
                    break;
                }
            }
        }
        // The gap must exceed TIME_GAP strictly. If the previous message is at 10:00:00, a message
        // at 10:05:00 differs by exactly 300000 ms and shows no time, while one at 10:05:01 shows
        // its time.
        if (time != null && (last == null || time.getTime() - last.getTime() > TIME_GAP)) {
            holder.tvTime.setText(timeFormat.format(time));
            holder.tvTime.setVisibility(View.VISIBLE);
        } else {
            holder.tvTime.setVisibility(View.GONE);
        }
    }

    private void bindHead(ViewHolder holder, final Msg msg, int type) {
        String headPath;
        // Outgoing rows always use the signed-in user's avatar. Incoming rows use the sender's,
        // with head id and sex passed as strings, or null when they are missing.
        if (type == TYPE_OUT) {
            headPath = UserHelper.getUserHeadPath(app.getCurrentUser(false).getUser_id(), app);
        } else {
            headPath = UserHelper.getUserHeadPath(msg.getSender_id(), app,
                    msg.getSender_head_id() == null ? null : msg.getSender_head_id().toString(),
                    msg.getSender_sex() == null ? null : msg.getSender_sex().toString());
        }
        // With no path, no image is requested, so a recycled row keeps its previous avatar.
        if (headPath != null) {
            headLoader.displayImage(headPath, holder.ivHead, headOptions);
        }

        // A non-empty groupType on the activity marks a group chat. Only then do incoming rows
        // show the sender's name and react to a long press on the avatar.
        boolean isGroup = !TextUtils.isEmpty(activity.groupType);
        if (type == TYPE_IN && isGroup) {
            holder.tvName.setVisibility(View.VISIBLE);
            holder.tvName.setText(UserHelper.getUserNameById(msg.getSender_id(), activity, msg.getSender_name()));
            // 群聊中长按对方头像 @ 他
            holder.ivHead.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (msg.getSender_id() != null) {
                        activity.at(msg.getSender_id());
                    }
                    return true;
                }
            });
        } else {
            holder.tvName.setVisibility(View.GONE);
            // Clearing the listener keeps a recycled row from keeping the @ handler of a group row
            // it showed before.
            holder.ivHead.setOnLongClickListener(null);
        }
    }

    private void bindContent(ViewHolder holder, final int position, final Msg msg) {
        // A null content type is treated as text, both for display here and for the click handler
        // below.
        final String contentType = msg.getContent_type() == null ? "text" : msg.getContent_type();
        String content = msg.getContent() == null ? "" : msg.getContent();
        // Resets both views first, since a recycled row may have last shown an image.
        holder.tvContent.setVisibility(View.VISIBLE);
        holder.ivImage.setVisibility(View.GONE);

        if (contentType.equals("text")) {
            holder.tvContent.setText(content);
            // Emoticon styling works on a copy of the text just set, and the styled result then
            // replaces it.
            SpannableStringBuilder style = new SpannableStringBuilder(holder.tvContent.getText());
            EmoticonsRexgexUtils.setTextFace(activity, holder.tvContent, content, style, -2, -2);
            holder.tvContent.setText(style);
        } else if (contentType.equals("image")) {
            holder.tvContent.setVisibility(View.GONE);
            holder.ivImage.setVisibility(View.VISIBLE);
            String path = null;
            // The thumbnail comes first, then the full file, and each must exist on disk; if
            // neither exists, the default image is shown.
            if (!TextUtils.isEmpty(msg.getThumbnail_path()) && new File(msg.getThumbnail_path()).exists()) {
                path = msg.getThumbnail_path();
            } else if (!TextUtils.isEmpty(msg.getFile_path()) && new File(msg.getFile_path()).exists()) {
                path = msg.getFile_path();
            }
            if (path != null) {
                imageLoader.displayImage("file://" + path, holder.ivImage, imageOptions);
            } else {
                holder.ivImage.setImageResource(R.drawable.chat_image_default);
            }
        } else if (contentType.equals("voice")) {
            int seconds = msg.getSeconds() == null ? 0 : msg.getSeconds();
            // Example: seconds 12 with play_status 1 shows "语音 12″  播放中"; a null length shows 0.
            holder.tvContent.setText("语音 " + seconds + "″" + (isPlaying(msg) ? "  播放中" : ""));
        } else if (contentType.equals("video")) {
            holder.tvContent.setText("[视频] " + (msg.getSeconds() == null ? "" : msg.getSeconds() + "秒"));
        } else if (contentType.equals("file")) {
            long size = msg.getFile_size() == null ? 0 : msg.getFile_size();
            // The content text is shown with a readable size; a missing file_size is formatted as
            // 0.
            holder.tvContent.setText("[文件] " + content + " (" + FileHelper.getReadableFileSize(size) + ")");
        } else if (contentType.equals("location")) {
            holder.tvContent.setText("[位置]");
        } else {
            holder.tvContent.setText(content);
        }

        // Listeners are replaced on every bind and capture this row's position and msg. Call
        // messages fall to the plain-text display above, but here content containing 视频 starts a
        // video call and anything else a voice call.
        holder.llBubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentType.equals("image")) {
                    activity.onImageClick(position);
                } else if (contentType.equals("call")) {
                    String content = msg.getContent() == null ? "" : msg.getContent();
                    activity.onConverse(content.contains("视频") ? "视频" : "语音", position);
                } else if (contentType.equals("text")) {
                    activity.onListViewItemClick(v);
                } else {
                    activity.onMsgClick(msg);
                }
            }
        });
        holder.llBubble.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMenu(position, msg);
                return true;
            }
        });
    }

    private boolean isPlaying(Msg msg) {
        // play_status 1 means the voice clip is playing; a null value is checked before unboxing.
        return msg.getPlay_status() != null && msg.getPlay_status() == 1;
    }

    /**
     * Compares a nullable status without unboxing null; null never matches.
     */
    private boolean isStatus(Integer status, int value) {
        return status != null && status.intValue() == value;
    }

    private void bindStatus(ViewHolder holder, final int position, final Msg msg, int type) {
        // Every status view starts hidden and without a click handler, so a recycled row shows
        // nothing stale.
        holder.pbSending.setVisibility(View.GONE);
        holder.pbTransfer.setVisibility(View.GONE);
        holder.tvStatus.setVisibility(View.GONE);
        holder.tvStatus.setOnClickListener(null);

        Integer status = msg.getTransfer_status();
        // An ongoing transfer shows the spinner in either direction. The percent bar appears only
        // for im_file with a known positive size: 3 of 12 bytes gives 3*100/12 = 25. The math is
        // done in long, so large sizes do not overflow before the division.
        if (isStatus(status, MessageHelper.Transfer_status_working)) {
            holder.pbSending.setVisibility(View.VISIBLE);
            Long size = msg.getFile_size();
            Long transferred = msg.getFile_transferred_size();
            if ("im_file".equals(msg.getType()) && size != null && size > 0 && transferred != null) {
                holder.pbTransfer.setVisibility(View.VISIBLE);
                holder.pbTransfer.setProgress((int) (transferred * 100 / size));
            }
        } else if (type == TYPE_OUT) {
            // A failed outgoing message shows red text, and tapping it hands the same message to
            // reSendMsg.
            if (isStatus(status, MessageHelper.Transfer_status_fail)) {
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setTextColor(Color.RED);
                holder.tvStatus.setText("发送失败，点击重发");
                holder.tvStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.reSendMsg(msg);
                    }
                });
            } else if (isStatus(status, MessageHelper.Transfer_status_success) && msg.getServer_id() != null
                    && !"call".equals(msg.getContent_type())) {
                // A null reader list counts as zero reads.
                List<Integer> reads = MessageHelper.getMsgReadLists(activity, msg.getServer_id());
                int readCount = reads == null ? 0 : reads.size();
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setTextColor(Color.parseColor("#0081ff"));
                if (!TextUtils.isEmpty(activity.groupType)) {
                    // Unread equals receivers minus readers: 10 receivers with 7 reads shows 3人未读.
                    // Zero or less, including a missing receivers_count, shows 全部已读.
                    int unread = (msg.getReceivers_count() == null ? 0 : msg.getReceivers_count()) - readCount;
                    holder.tvStatus.setText(unread > 0 ? unread + "人未读" : "全部已读");
                    holder.tvStatus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.onViewMsgStatusList(position);
                        }
                    });
                } else {
                    // In a one-to-one chat a single reader is enough to show 已读.
                    holder.tvStatus.setText(readCount > 0 ? "已读" : "未读");
                }
            }
        } else {
            // On incoming rows only a failure or an unheard voice clip shows anything. A null
            // play_status shows no dot, because only exactly 0 does.
            if (isStatus(status, MessageHelper.Transfer_status_fail)) {
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setTextColor(Color.RED);
                holder.tvStatus.setText("接收失败");
            } else if ("voice".equals(msg.getContent_type()) && isStatus(msg.getPlay_status(), 0)) {
                // 未听过的语音
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setTextColor(Color.RED);
                holder.tvStatus.setText("●");
            }
        }
    }

    /**
     * Builds the menu from the message's kind and state, then dispatches on the label picked, so
     * each label added here must match a string compared below exactly. Delete is always offered.
     */
    private void showMenu(final int position, final Msg msg) {
        String contentType = msg.getContent_type() == null ? "" : msg.getContent_type();
        boolean isFile = "im_file".equals(msg.getType());
        // Sent means the transfer status is success; several entries also need a server id.
        boolean sent = isStatus(msg.getTransfer_status(), MessageHelper.Transfer_status_success);
        final List<String> items = new ArrayList<String>();
        if (contentType.equals("text")) {
            items.add("复制");
        }
        if (!contentType.equals("call")) {
            items.add("转发");
        }
        if (contentType.equals("image")) {
            items.add("保存图片");
        }
        if ((contentType.equals("image") || contentType.equals("video")) && sent) {
            items.add("浏览");
        }
        if (isFile && sent && msg.getServer_id() != null) {
            items.add("另存网盘");
        }
        if (contentType.equals("text") || isFile) {
            items.add("发送任信");
        }
        if ("out".equals(msg.getDirectiond()) && sent && msg.getServer_id() != null && !contentType.equals("call")) {
            items.add("撤回");
        }
        items.add("删除");

        // which indexes the same items list that was shown, so the order of the add calls sets the
        // on-screen order.
        new AlertDialog.Builder(activity).setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String item = items.get(which);
                if (item.equals("复制")) {
                    Utility.CopyText(msg.getContent(), activity);
                } else if (item.equals("转发")) {
                    activity.forwardMsg(msg);
                } else if (item.equals("保存图片")) {
                    activity.saveImage(msg);
                } else if (item.equals("浏览")) {
                    activity.browseImageVideo(msg);
                } else if (item.equals("另存网盘")) {
                    activity.saveAsNetdisk(msg);
                } else if (item.equals("发送任信")) {
                    activity.sendRenxin(msg);
                } else if (item.equals("撤回")) {
                    // Recall and delete pass the position captured at bind time, while the other
                    // actions pass the message itself.
                    activity.revokeMsg(position);
                } else if (item.equals("删除")) {
                    activity.deleteMsg(position);
                }
            }
        }).show();
    }
}
