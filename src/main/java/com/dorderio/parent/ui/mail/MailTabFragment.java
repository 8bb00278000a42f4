/*
 * Shows the folders of the saved mail account on every resume and each time the tab is selected.
 * load() reads the account from "<user id>_mail"; with none it clears the list and shows the login
 * button. Otherwise it fetches folders and unread counts from MailUtil.getFolders on a worker
 * thread and swaps the rows in on the main thread. onSelect rebuilds the host activity's menu,
 * offering "写邮件" only while an account is saved, and casts context to TaskmsgActivity.
 */
package com.dorderio.parent.ui.mail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseTabFragment;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.ui.renxin.RenXinFolderElement;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 邮件 tab of the main screen: the folders of the signed-in mail account with their unread
 * counts (tap: MailActivity for that folder), or a button to sign in. The menu writes a mail or
 * changes the account.
 */
public class MailTabFragment extends BaseTabFragment {
	/**
	 * Rows for the SimpleAdapter: "name" is the folder label and "info" its unread text.
	 */
	private List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter adapter;
	private TextView notice;
	private View btnLogin;
	private Handler handler;

	/**
	 * onSelect reads this title to set the host's title.
	 */
	public MailTabFragment() {
		super();
		this.title = "邮件";
	}

	/**
	 * Stores the host context that getBean, the menu and every screen start use.
	 */
	public static MailTabFragment newInstance(Context context) {
		MailTabFragment fragment = new MailTabFragment();
		fragment.context = context;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.calls_fragment_mail, container, false);
		handler = new Handler();
		notice = (TextView) view.findViewById(R.id.notice);
		btnLogin = view.findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, MailHomeActivity.class));
			}
		});
		ListView listView = (ListView) view.findViewById(R.id.listview);
		adapter = new SimpleAdapter(context, rows, android.R.layout.simple_list_item_2,
				new String[]{"name", "info"}, new int[]{android.R.id.text1, android.R.id.text2});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, MailActivity.class);
				// Passes the folder label as listed; MailUtil maps base folder labels to the
				// provider's folder names.
				intent.putExtra("folder", rows.get(position).get("name"));
				startActivity(intent);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		load();
	}

	/**
	 * Null when no account is saved for the current user.
	 */
	private MailBean getBean() {
		return MailUtil.getData(context, getApp(context).getCurrentUser(false).getUser_id() + "_mail");
	}

	private void load() {
		final MailBean bean = getBean();
		// The login button shows exactly when no account is saved.
		btnLogin.setVisibility(bean == null ? View.VISIBLE : View.GONE);
		if (bean == null) {
			rows.clear();
			adapter.notifyDataSetChanged();
			notice.setText("尚未登录邮箱");
			notice.setVisibility(View.VISIBLE);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
				String error = null;
				try {
					for (RenXinFolderElement element : MailUtil.getFolders(bean)) {
						HashMap<String, String> row = new HashMap<String, String>();
						row.put("name", element.getName());
						// Info is empty when nothing is unread; 3 unread messages show "未读 3".
						row.put("info", element.getUnread_num() > 0 ? "未读 " + element.getUnread_num() : "");
						list.add(row);
					}
				} catch (Exception e) {
					// getFolders either returns every folder or throws, so after a failure list
					// stays empty and the list is cleared.
					Utility.DebugError(e);
					error = "读取邮件失败:" + e.getMessage();
				}
				final String finalError = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						rows.clear();
						rows.addAll(list);
						adapter.notifyDataSetChanged();
						// A null error hides the notice, which clears an earlier message.
						notice.setText(finalError);
						notice.setVisibility(finalError == null ? View.GONE : View.VISIBLE);
					}
				});
			}
		}).start();
	}

	@Override
	public void onSelect() {
		List<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
		// Writing needs a saved account, while switching accounts is always offered.
		if (getBean() != null) {
			Map<String, Object> write = new HashMap<String, Object>();
			write.put("text", "写邮件");
			write.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(context, MailSendActivity.class));
				}
			});
			moreMenuList.add(write);
		}
		Map<String, Object> account = new HashMap<String, Object>();
		account.put("text", "切换账号");
		account.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, MailHomeActivity.class));
			}
		});
		moreMenuList.add(account);
		((TaskmsgActivity) context).createMoreMenu(moreMenuList);
		((TaskmsgActivity) context).changeTitle(title);
		// adapter is still null before onCreateView, so a selection before the view exists skips
		// loading and onResume loads later.
		if (adapter != null)
			load();
	}

	@Override
	public void onBackKey() {
		((TaskmsgActivity) context).onBackKey();
	}
}
