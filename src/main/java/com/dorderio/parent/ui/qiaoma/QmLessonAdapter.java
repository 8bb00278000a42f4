/*
 * Binds a lesson's steps to rows, one per Step, in list order. getView numbers each row from 1,
 * names it, and shows a play button only for a video step that has a source. A tap calls startPlay
 * on the hosting QmDetailActivity with the row's position.
 */
package com.dorderio.parent.ui.qiaoma;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dorderio.parent.R;

import java.util.List;

/**
 * 课程步骤列表：每步显示序号与名称，视频步骤带"播放"按钮，点它在盒子上播放该步。
 */
public class QmLessonAdapter extends BaseAdapter {
    private Context context;
    private List<Step> steps;

    public QmLessonAdapter(Context context, List<Step> steps) {
        this.context = context;
        this.steps = steps;
    }

    @Override
    public int getCount() {
        return steps.size();
    }

    @Override
    public Object getItem(int position) {
        return steps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows skip inflation; everything below is set again on each bind, so no old
            // step's state is left.
            convertView = LayoutInflater.from(context).inflate(R.layout.chat_item_qm_step, parent, false);
        }
        Step step = steps.get(position);
        TextView tv_step = (TextView) convertView.findViewById(R.id.tv_step);
        Button btn_play = (Button) convertView.findViewById(R.id.btn_play);
        // A step with no name falls back to its action; when both are missing the row shows just
        // the number.
        String name = TextUtils.isEmpty(step.getName()) ? step.getAction() : step.getName();
        // Positions start at 0, so position 0 with name "Intro" shows "1. Intro".
        tv_step.setText((position + 1) + ". " + (name == null ? "" : name));
        // Both are needed: action must be exactly "video" and src must be non-empty, so a video
        // step with no src gets no button.
        boolean isVideo = "video".equals(step.getAction()) && !TextUtils.isEmpty(step.getSrc());
        btn_play.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        // A new listener is set on every bind, so a recycled row plays its current position; the
        // cast requires the adapter's context to be a QmDetailActivity.
        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((QmDetailActivity) context).startPlay(position);
            }
        });
        return convertView;
    }
}
