package com.dorderio.parent.ui.message;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorderio.parent.R;
import com.dorderio.parent.db.Msg_group;
import com.dorderio.parent.db.Msg_groupDao;
import com.dorderio.parent.ui.BaseTabFragment;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.Utility;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The messages tab: one row per conversation (db.Msg_group of the current user), pinned rows
 * first, then the newest. The main screen passes its message broadcasts on to the on* methods,
 * and each of them reloads the rows.
 */
public class MessageTabFragment extends BaseTabFragment {

	/**
	 * Fragments the system recreates come through this constructor and skip newInstance, so
	 * onCreateView sets context again from the view.
	 */
	public MessageTabFragment() {
		title = "消息";
	}

	public static MessageTabFragment newInstance(Context context) {
		MessageTabFragment fragment = new MessageTabFragment();
		fragment.context = context;
		return fragment;
	}

	private ListView listView;
	private MessageAdapter adapter;
	private List<Msg_group> msgList = new ArrayList<Msg_group>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_message, null);
		context = v.getContext();

		listView = (ListView) v.findViewById(R.id.listview);
		adapter = new MessageAdapter(msgList, context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new MessageItemClickListener(adapter, this));
		listView.setOnItemLongClickListener(new MessageItemLongClickListener(adapter, this));

		loadData(null, null);
		return v;
	}

	/**
	 * Reads the conversations from the database into the list; null offset and limit read them
	 * all.
	 */
	public void loadData(Integer offset, Integer limit) {
		if (adapter == null) {
			return; // the view is not made yet; onCreateView loads
		}
		try {
			Msg_groupDao dao = DBHelper.getSession(context, true).getMsg_groupDao();
			// Top_time descending puts pinned rows first. SQLite sorts NULL last in a descending
			// order, so unpinned rows follow. Within each group, newer Msg_time comes first, and
			// ties go by oldest Create_time.
			QueryBuilder<Msg_group> qb = dao.queryBuilder()
					.where(Msg_groupDao.Properties.User_id.eq(getApp(context).getCurrentUser(false).getUser_id()))
					.orderDesc(Msg_groupDao.Properties.Top_time, Msg_groupDao.Properties.Msg_time)
					.orderAsc(Msg_groupDao.Properties.Create_time);
			// offset is applied only when limit is also given. An offset on its own is ignored.
			if (limit != null) {
				qb.limit(limit);
				if (offset != null) {
					qb.offset(offset);
				}
			}
			List<Msg_group> rows = qb.list();
			// The list is refilled in place because the adapter holds this same list object.
			msgList.clear();
			msgList.addAll(rows);
			adapter.notifyDataSetChanged();
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}

	/**
	 * Shows the rows as they are now in the database; msg is a row just removed, or null.
	 */
	public void updateUi(Msg_group msg) {
		if (msg != null) {
			msgList.remove(msg);
		}
		loadData(null, null);
	}

	public void onChat(String args) {
		updateUi(null);
	}

	public void onAppmsg() {
		updateUi(null);
	}

	public void onGroupChange(String args) {
		updateUi(null);
	}

	public void onSendChatMsgSuccess(String args) {
		updateUi(null);
	}

	public void onSendChatMsgFail(String args) {
		updateUi(null);
	}

	public void onChatFileStart(String args) {
		updateUi(null);
	}

	public void onChatFileFinish(String args) {
		updateUi(null);
	}

	public void onChatFileFail(String args) {
		updateUi(null);
	}

	/**
	 * A head image was downloaded: the rows are drawn again.
	 */
	public void onHeaderChange(String args) {
		// This can be called before onCreateView, when there is no adapter yet.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSelect() {
		// An empty list, so this tab shows no more-menu entries.
		ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
		((TaskmsgActivity) context).createMoreMenu(moreMenuList);
		((TaskmsgActivity) context).changeTitle(title);
		updateUi(null);
	}

	@Override
	public void onBackKey() {
		((TaskmsgActivity) context).onBackKey();
	}
}
