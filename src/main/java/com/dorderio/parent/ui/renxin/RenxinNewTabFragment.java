/*
 * Shows a message-center tab with four switchable lists: system folders, tags, custom folders and
 * templates. A toggle button picks the view, the `look` field records it, and `elements` is
 * refilled from one of the per-view source lists. All server calls run on plain threads through
 * ServerHelper and post their results back through `handler`, so the lists and the adapter are
 * only changed on the main thread. On creation the fragment builds the built-in lists, opens the
 * system view, loads folders, tags and unread counts, and then fetches template categories
 * followed by templates.
 */
package com.dorderio.parent.ui.renxin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.plugin.MeansGridView;
import com.dorderio.parent.ui.BaseTabFragment;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DialogHelper;
import com.dorderio.parent.util.MessageHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The hosting context must be a TaskmsgActivity, because onSelect, onBackKey and the system view
 * cast `context` to it.
 */
public class RenxinNewTabFragment extends BaseTabFragment {

	/**
	 * `title` is passed to the host activity by onSelect each time a view is selected.
	 */
	public RenxinNewTabFragment() {
		title = "任信";
	}

	/**
	 * The context set here is only used until onCreateView replaces it with the inflated view's
	 * context.
	 */
	public static RenxinNewTabFragment newInstance(Context context) {
		RenxinNewTabFragment fragment = new RenxinNewTabFragment();
		fragment.context = context;
		return fragment;
	}

	private ListView listView;
	private RenxinNewTabAdapter adapter;
	
	private ToggleButton tb_sys;
	private ToggleButton tb_tag;
	private ToggleButton tb_folder;
	private ToggleButton tb_template;

	/**
	 * Only this list backs the adapter; the other lists are sources copied into it with
	 * clear/addAll, so the same instance is kept and notifyDataSetChanged stays valid.
	 */
	private List<RenXinFolderElement> elements ;
	/**
	 * Holds seven fixed entries; index 0 is the one whose unread count loadData and refresh
	 * update.
	 */
	private List<RenXinFolderElement> sysLists ;
	private List<RenXinFolderElement> customLists;
	/**
	 * Holds the four built-in tags with ids -1 to -4, followed by tags returned by the server.
	 */
	private List<RenXinFolderElement> tagLists;
	/**
	 * Palette for the create and edit dialogs; each dialog rebuilds it, so a selection never
	 * carries over between dialogs.
	 */
	private List<RenXinFolderElement> tagColorLists;
	/**
	 * Category header rows; getCategorys fills it on a background thread and onTemplateShow reads
	 * it on the main thread.
	 */
	private List<RenXinFolderElement> categoryLists;
	/**
	 * Flattened template view: each category is followed by its own templates.
	 */
	private List<RenXinFolderElement> templateLists;

	/**
	 * Created in onCreateView on the main thread, so every runnable posted to it runs on the UI
	 * thread.
	 */
	private Handler handler;
	
	/** 0=系统，1=标签，2=自定义，3=模板 */
	private int look;
	/**
	 * The colour picked in the open dialog; it is read when the confirm button is pressed.
	 */
	private String tagColor;
	
	private RenXinTagColorAdapter tagColorAdapter;
	/**
	 * Set by showLoadingDialog and cleared by hideLoadingDialog; only the template refresh path
	 * uses it.
	 */
	private ProgressDialog pd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_new_renxin, null);

		// Replaces any context set by newInstance, so later casts and dialogs use the context of
		// the activity that inflated the view.
		context = v.getContext();

		listView = (ListView) v.findViewById(R.id.listview);
		
		tb_sys = (ToggleButton) v.findViewById(R.id.tb_sys);
		tb_tag = (ToggleButton) v.findViewById(R.id.tb_tag);
		tb_folder = (ToggleButton) v.findViewById(R.id.tb_folder);
		tb_template = (ToggleButton) v.findViewById(R.id.tb_template);
		
		// With only the system button checked, the onSysFolderClick call below finds the other
		// three unchecked and rebuilds the list.
		tb_sys.setChecked(true);
		
		hasInit = true;
		
		handler = new Handler();
		elements = new ArrayList<RenXinFolderElement>();
		sysLists = new ArrayList<RenXinFolderElement>();
		customLists = new ArrayList<RenXinFolderElement>();
		tagLists = new ArrayList<RenXinFolderElement>();
		tagColorLists = new ArrayList<RenXinFolderElement>();
		categoryLists = new ArrayList<RenXinFolderElement>();
		templateLists = new ArrayList<RenXinFolderElement>();

		// The adapter keeps a reference to `elements`, so every later clear/addAll on that list
		// becomes visible after notifyDataSetChanged.
		adapter = new RenxinNewTabAdapter(context, elements);
		listView.setAdapter(adapter);

		onItemClickListener();

		// initSysData appends seven rows to `elements`, and onSysFolderClick then clears and
		// refills it, so the list ends with seven rows, not fourteen.
		initSysData();
		initTagData();
		onSysFolderClick();
		// onSysFolderClick has already started refresh, so two getHomeInfo requests run here; only
		// loadData also fills the folder and tag lists.
		loadData();

		// Passing false builds templateLists silently: there is no loading dialog, no toast, and
		// the visible list is left alone.
		getCategorys(false);

		return v;
	}
	
	private void onItemClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes `elements` directly, which works because the adapter shows
				// that same list.
				RenXinFolderElement element = elements.get(position);

				// System rows use their name as both message type and title; only the drafts row
				// opens a different activity, and it does so without asking for a result.
				if (look == 0) {//系统
					if (element.getName().equals("草稿箱")) {
						Intent intent = new Intent(context, RenXinDraftsActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent(context, RenXinActivity.class);
						intent.putExtra("msgType", element.getName());
						intent.putExtra("title", element.getName());
						// Request code 1001 with RESULT_OK makes onActivityResult refresh the
						// unread count.
						startActivityForResult(intent, 1001);
					}
				} else if (look == 1) {//标签
					
					Intent intent = new Intent(context, RenXinActivity.class);
					// Every tag, built-in or from the server, opens with the fixed type "标签" and
					// its own id; built-in tags send ids -1 to -4.
					intent.putExtra("msgType", "标签");
					intent.putExtra("title", element.getName());
					intent.putExtra("msgTypeId", element.getId());
					startActivityForResult(intent, 1001);
					
				} else if (look == 2) {//自定义文件夹
					
					Intent intent = new Intent(context, RenXinActivity.class);
					intent.putExtra("msgType", "文件夹");
					intent.putExtra("title", element.getName());
					intent.putExtra("msgTypeId", element.getId());
					startActivityForResult(intent, 1001);
					
				}else if (look == 3) {//模板
					// Rows with a null category_id do nothing; templates carry a category_id,
					// since onTemplateShow groups them by it.
					if (element.getCategory_id() != null) {
						Intent intent = new Intent(context, RenXinActivity.class);
						intent.putExtra("msgType", element.getName());
						intent.putExtra("title", element.getName());
						intent.putExtra("templateId", element.getId());
						startActivityForResult(intent, 1001);
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true at the end consumes the long press, so the plain item click does
				// not also fire.
				final RenXinFolderElement element = elements.get(position);
				
				if(look == 1){//长按标签
					// 系统标签不可修改或删除
					if(!(element.getName().equals("紧急且重要")||element.getName().equals("紧急不重要")||element.getName().equals("重要不紧急")||element.getName().equals("不紧急不重要"))){
						final String [] items = new String[]{"修改","删除"};
						DialogHelper dialog = new DialogHelper(view.getContext());
						dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
							@Override
							public void onClick(int position) {
								// Position 0 edits and position 1 deletes, matching the order of
								// `items`.
								switch (position) {
								case 0://修改
									// The current name and colour are passed so the dialog
									// prefills the name and preselects the matching palette entry.
									updateFolderDialog("标签", element.getId(), element.getName(),element.getColor());
									break;
								case 1://删除
									deleteFolder("标签", element.getId());
									break;
								}
							}
						});
					}
				}else if(look == 2){//CustomFolder
					
					final String [] items = new String[]{"修改","删除"};
					DialogHelper dialog = new DialogHelper(view.getContext());
					dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
						@Override
						public void onClick(int position) {
							switch (position) {
							case 0://修改
								// Folders pass null name and colour, so the edit field starts
								// empty and the palette stays hidden.
								updateFolderDialog("文件夹", element.getId(), null, null);
								break;
							case 1://删除
								deleteFolder("文件夹", element.getId());
								break;
							}
						}
					});
				}
				return true;
			}
		});
	}
	/** 初始化系统列表 */
	public void initSysData(){
		sysLists.clear();
		// Every row starts with an unread count of 0; only index 0 is later set from the server.
		sysLists.add(new RenXinFolderElement("未读和在办",0));
		sysLists.add(new RenXinFolderElement("接收的",0));
		sysLists.add(new RenXinFolderElement("发送的",0));
		sysLists.add(new RenXinFolderElement("已办结",0));
		sysLists.add(new RenXinFolderElement("已搁置",0));
		sysLists.add(new RenXinFolderElement("已取消",0));
		sysLists.add(new RenXinFolderElement("草稿箱",0));
		elements.addAll(sysLists);
	}
	/** 初始化系统标签列表 */
	private void initTagData() {
		tagLists.clear();
		tagLists.add(new RenXinFolderElement("紧急且重要", -1, "#cc0000"));
		tagLists.add(new RenXinFolderElement("紧急不重要", -2, "#f000f0"));
		tagLists.add(new RenXinFolderElement("重要不紧急", -3, "#ff9900"));
		tagLists.add(new RenXinFolderElement("不紧急不重要", -4, "#00ddff"));
	}
	/** 初始化标签颜色列表 */
	private void initTagColorData() {
		tagColorLists.clear();
		tagColorLists.add(new RenXinFolderElement("#cc0000", true));
		tagColorLists.add(new RenXinFolderElement("#f000f0", false));
		tagColorLists.add(new RenXinFolderElement("#ff9900", false));
		tagColorLists.add(new RenXinFolderElement("#00ddff", false));
		tagColorLists.add(new RenXinFolderElement("#ffff00", false));
		tagColorLists.add(new RenXinFolderElement("#0000ff", false));
	}
	
	public void onRenXinClick(View view){
		// A tap has already toggled the button: all start unchecked, so each view below rebuilds the list on a switch.
		tb_sys.setChecked(false);
		tb_tag.setChecked(false);
		tb_folder.setChecked(false);
		tb_template.setChecked(false);
		// Exactly one branch runs, based on the tapped view's id; any other id leaves all four
		// buttons unchecked.
		if(view.getId() == R.id.tb_sys){ onSysFolderClick();}
		else if(view.getId() == R.id.tb_tag){ onTagClick();}
		else if(view.getId() == R.id.tb_folder){ onCustomFolderClick();}
		else if(view.getId() == R.id.tb_template){ onTemplateFolderClick();}
	}
	
	public void onRefresh() {
		refresh();
	}
	
	/**
	 * isResh is true only when no other view's button is checked. For example, a direct call while
	 * the tag view is showing switches the buttons and `look` to the system view but leaves
	 * `elements` holding the tags.
	 */
	private void onSysFolderClick(){
		boolean isResh = false;
		if(tb_tag.isChecked() == false && tb_folder.isChecked() == false && tb_template.isChecked() == false){
			isResh = true;
		}
		tb_sys.setChecked(true);
		tb_tag.setChecked(false);
		tb_folder.setChecked(false);
		tb_template.setChecked(false);
		look = 0;
		if(isResh){
			onSelect();
			elements.clear();
			elements.addAll(sysLists);
			adapter.setLook(0);
			adapter.notifyDataSetChanged();
			// Of the four views, only the system view asks the server again on each switch, to
			// update the unread count.
			refresh();
		}
	}
	private void onTagClick() {//标签
		boolean isResh = false;
		if(tb_sys.isChecked()==false && tb_folder.isChecked() == false && tb_template.isChecked() == false){
			isResh = true;
		}
		tb_sys.setChecked(false);
		tb_tag.setChecked(true);
		tb_folder.setChecked(false);	
		tb_template.setChecked(false);
		look = 1;
		if(isResh){
			onSelect();
			elements.clear();
			// tagLists already holds any server tags that loadData or addFolder appended after the
			// built-ins.
			elements.addAll(tagLists);
			adapter.setLook(1);
			adapter.notifyDataSetChanged();
		}
	}
	private void onCustomFolderClick() {//自定义文件夹
		boolean isResh = false;
		if(tb_sys.isChecked()==false && tb_tag.isChecked() == false && tb_template.isChecked() == false){
			isResh = true;
		}
		tb_sys.setChecked(false);
		tb_tag.setChecked(false);
		tb_folder.setChecked(true);
		tb_template.setChecked(false);
		look = 2;
		if(isResh){
			onSelect();
			elements.clear();
			elements.addAll(customLists);
			adapter.setLook(2);
			adapter.notifyDataSetChanged();
		}
	}
	private void onTemplateFolderClick() {//模板
		boolean isResh = false;
		if(tb_sys.isChecked()==false && tb_tag.isChecked() == false && tb_folder.isChecked() == false){
			isResh = true;
		}
		tb_sys.setChecked(false);
		tb_tag.setChecked(false);
		tb_folder.setChecked(false);
		tb_template.setChecked(true);
		look = 3;
		if(isResh){
			onSelect();
			elements.clear();
			// On a first switch, this is empty until getCategorys and getMyTemplates have
			// finished.
			elements.addAll(templateLists);
			adapter.setLook(3);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSelect() {
		// Each menu entry is a map with the keys "img", "text" and "onClick"; the template refresh
		// entry has no "img".
		ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
		if(look == 0){
			Map<String, Object> tempMap = new HashMap<String, Object>();
			tempMap.put("img", R.drawable.icon_add);
			tempMap.put("text", "默认模板");
			tempMap.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, RenXinSendActivity.class);
					startActivityForResult(intent, 1001);
				}
			});
			moreMenuList.add(tempMap);
			
			Map<String, Object> newTaskMap = new HashMap<String, Object>();
			newTaskMap.put("img", R.drawable.icon_add);
			newTaskMap.put("text", "自定义模板");
			newTaskMap.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, RenXinTemplateActivity.class);
					startActivityForResult(intent, 1001);
				}
			});
			moreMenuList.add(newTaskMap);
			((TaskmsgActivity)context).setCurrentTabType("任信");
		}else if(look == 1){
			Map<String, Object> newTagkMap = new HashMap<String, Object>();
			newTagkMap.put("img", R.drawable.icon_add);
			newTagkMap.put("text", "新建标签");
			newTagkMap.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					createFolderDialog("标签");
				}
			});
			moreMenuList.add(newTagkMap);
		}else if(look == 2){
			Map<String, Object> newTaskMap = new HashMap<String, Object>();
			newTaskMap.put("img", R.drawable.icon_add);
			newTaskMap.put("text", "新建文件夹");
			newTaskMap.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					createFolderDialog("文件夹");
				}
			});
			moreMenuList.add(newTaskMap);
		}else if(look == 3){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", "刷新");
			map.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// true shows the loading dialog and, once templates arrive, replaces the
					// visible list.
					getCategorys(true);
				}
			});
			moreMenuList.add(map);
		}
		((TaskmsgActivity) context).createMoreMenu(moreMenuList);
		((TaskmsgActivity) context).changeTitle(title);
		((TaskmsgActivity) context).changeLeftIcon(false);
	}
	
	public boolean hasInit = false;
	/**
	 * Runs one getHomeInfo request on a worker thread; it fills the custom folders and tags and
	 * sets the first system row's unread count.
	 */
	public void loadData() {
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(
							getApp(context), true);
					HashMap<String, Object> resMap = ServerHelper
							.RequestService("sys", "taskmsg/getHomeInfo",
									reqMap, getApp(context));
					// The code "0" means success; a missing "code" key throws inside the try and
					// ends up as the catch message.
					if (resMap.get("code").toString().equals("0")) {
						final int unreadNum = Integer.parseInt(resMap.get("newAndDoingCount").toString());
						// The raw array is written back to JSON and parsed again with a TypeToken,
						// which turns generic response objects into typed RenXinFolderElement
						// lists.
						Object[] dirMap = (Object[]) resMap.get("dirList");
						Gson dirGson = Utility.CreateGson();
						String dirStr = dirGson.toJson(dirMap);
						final ArrayList<RenXinFolderElement> dirs = dirGson.fromJson(dirStr,new TypeToken<ArrayList<RenXinFolderElement>>(){}.getType());
						
						Object[] tagMap = (Object[]) resMap.get("tagList");
						Gson tagGson = Utility.CreateGson();
						String tagStr = tagGson.toJson(tagMap);
						final ArrayList<RenXinFolderElement> tags = tagGson.fromJson(tagStr,new TypeToken<ArrayList<RenXinFolderElement>>() {}.getType());
						
						handler.post(new Runnable() {
							public void run() {
								// A null or empty list keeps the previous contents instead of
								// clearing them.
								if (dirs != null && dirs.size() > 0) {
									customLists.clear();
									customLists.addAll(dirs);
								}
								if (tags != null && tags.size() > 0) {
									// The list is reset before appending, so the built-in tags
									// stay first and earlier server tags are not added twice.
									initTagData();
									tagLists.addAll(tags);
								}
								sysLists.get(0).setUnread_num(unreadNum);
								// `elements` is not refilled here, so new folders and tags appear
								// on the next switch; the unread count shows at once because
								// `elements` shares the sysLists objects.
								adapter.notifyDataSetChanged();
							}
						});
					} else {
						if (resMap.containsKey("message"))
							error = resMap.get("message").toString();
						else
							error = "数据加载失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "数据加载失败:" + e.getMessage();
				} finally {
					// Errors from this load are only passed to DebugMsg; nothing is shown to the
					// user.
					final String finalError = error;
					handler.post(new Runnable() {
						public void run() {
							if (!TextUtils.isEmpty(finalError)) {
								Utility.DebugMsg(finalError);
							}
						}
					});
				}
			}
		}).start();
	}
	
	/** 创建任信文件夹、标签弹出对话框 */
	public void createFolderDialog(final String type) {
		// Rebuilding the palette resets the selection to entry 0, and tagColor starts from that
		// entry's colour.
		initTagColorData();
		tagColor = tagColorLists.get(0).getColor();
		// 自定义布局,把布局转换为View对象
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirm,null);
		final EditText et = (EditText) v.findViewById(R.id.text_content);
		final MeansGridView gridview = (MeansGridView) v.findViewById(R.id.gridview);
		et.setHint("请输入"+type+"名称");
		tagColorAdapter = new RenXinTagColorAdapter(getActivity(), tagColorLists);
		gridview.setAdapter(tagColorAdapter);
		// Only one colour stays checked: every entry is compared by colour with the tapped one.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				RenXinFolderElement element = tagColorLists.get(position);
				for(RenXinFolderElement e : tagColorLists){
					if(element.getColor().equals(e.getColor())){
						e.setIsChecked(true);
					}else{
						e.setIsChecked(false);
					}
				}
				tagColor = element.getColor();
				tagColorAdapter.notifyDataSetChanged();
			}
		});
		// The palette is shown only for tags; folders have no colour.
		if(type.equals("文件夹")){gridview.setVisibility(View.GONE);}
		else if(type.equals("标签")){gridview.setVisibility(View.VISIBLE);}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("新建" + type)
				.setIcon(android.R.drawable.ic_input_add).setView(v)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,int i) {
								// An empty name only shows a toast, and the dialog still closes
								// because the positive button dismisses it.
								if (!TextUtils.isEmpty(et.getText().toString())) {
									if(type.equals("文件夹")){
										addFolder(type, et.getText().toString(), null);
									}else if(type.equals("标签")){
										addFolder(type, et.getText().toString(), tagColor);
									}
								} else {
									Toast.makeText(context, "还没有填写"+type+"名称", Toast.LENGTH_SHORT).show();
								}
							}
						}).setNegativeButton("取消", null);

		final AlertDialog dialog = builder.create();
		// Any exception from show is logged, and no dialog appears.
		try {
			dialog.show();
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}
	
	/** 修改任信文件夹、标签弹出对话框 */
	public void updateFolderDialog(final String type, final int id, String name, String color) {
		initTagColorData();
		// For folders this is null, so the palette keeps its default check and no colour is sent.
		tagColor = color;
		// A colour found in the palette checks that entry and unchecks the rest. For example,
		// "#ff9900" checks the third entry and clears the default first one, while a colour not in
		// the palette leaves every entry unchecked.
		if(!TextUtils.isEmpty(tagColor)){
			for(RenXinFolderElement e : tagColorLists){
				if(e.getColor().equals(tagColor)){
					e.setIsChecked(true);
				}else{
					e.setIsChecked(false);
				}
			}
		}
		// 自定义布局,把布局转换为View对象
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirm,null);
		final EditText et = (EditText) v.findViewById(R.id.text_content);
		final MeansGridView gridview = (MeansGridView) v.findViewById(R.id.gridview);
		et.setHint("请输入要修改的" + type + "名称");
		tagColorAdapter = new RenXinTagColorAdapter(getActivity(), tagColorLists);
		gridview.setAdapter(tagColorAdapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				RenXinFolderElement element = tagColorLists.get(position);
				for(RenXinFolderElement e : tagColorLists){
					if(element.getColor().equals(e.getColor())){
						e.setIsChecked(true);
					}else{
						e.setIsChecked(false);
					}
				}
				tagColor = element.getColor();
				tagColorAdapter.notifyDataSetChanged();
			}
		});
		if(type.equals("文件夹")){gridview.setVisibility(View.GONE);}
		else if(type.equals("标签")){et.setText(name);gridview.setVisibility(View.VISIBLE);}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("修改" + type).setIcon(android.R.drawable.ic_dialog_info)
				.setView(v)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,int i) {
								if (!TextUtils.isEmpty(et.getText().toString())) {
									// tagColor is passed for folders too, but updateFolder only
									// sends it when the type is a tag.
									updateFolder(type, et.getText().toString(), id,tagColor);
								} else {
									Toast.makeText(context, "还没有填写要修改的"+type+"名称", Toast.LENGTH_SHORT).show();
								}
							}
						}).setNegativeButton("取消", null);

		final AlertDialog dialog = builder.create();
		try {
			dialog.show();
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}
	/** 添加文件夹、标签 */
	public void addFolder(final String type, final String name, final String color) {
		// The loading dialog is shown on the calling thread and is always dismissed in the finally
		// block below.
		final ProgressDialog addPd = UIHelper.showLoadingDialog(context,"正在创建"+type+",请稍候......");
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				String serviceName = null;
				// The service path depends on type; any type other than the two known strings
				// leaves serviceName null.
				if(type.equals("文件夹")){serviceName = "taskmsg/dir/add";}
				else if(type.equals("标签")){serviceName = "taskmsg/tag/add";}
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
					reqMap.put("name", name);
					if(type.equals("标签")){reqMap.put("color", color);}
					// Declared final so the posted runnables can read the new id and the server
					// message.
					final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", serviceName, reqMap, getApp(context));
					if (resMap.get("code").toString().equals("0")) {
						handler.post(new Runnable() {
							public void run() {
								
								// `elements` is rebuilt from the source list of the created type;
								// the create menu entries are only offered while that type's view
								// is shown.
								elements.clear();
								if(type.equals("文件夹")){
									// The server returns the new id in "dirId" for folders and
									// "tagId" for tags, and it is stored with the local entry.
									int dirId = Integer.parseInt(resMap.get("dirId").toString());
									customLists.add(new RenXinFolderElement(dirId, name));
									elements.addAll(customLists);
								}else if(type.equals("标签")){
									int tagId = Integer.parseInt(resMap.get("tagId").toString());
									tagLists.add(new RenXinFolderElement(name, tagId, color));
									elements.addAll(tagLists);
								}
								adapter.notifyDataSetChanged();
							}
						});
					} else {
						// A server message appears in an alert, and `error` stays null, so no
						// toast is shown as well.
						if (resMap.containsKey("message")){
							handler.post(new Runnable() {
								public void run() {
									ApplicationHelper.Alert(getActivity(), resMap.get("message").toString());
								}
							});
						}else{
							error = type + "创建失败";
						}
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = type+"创建失败:"+e.getMessage();
				} finally {
					final String finalError = error;
					handler.post(new Runnable() {
						public void run() {
							if(addPd != null){UIHelper.dismissLoadingDialog(addPd, getActivity());}
							if (finalError != null) {
								ApplicationHelper.toastShort(context, finalError);
							}
						}
					});
				}
			}
		}).start();
	}
	/** 修改标签、文件夹 */
	public void updateFolder(final String type, final String name, final int id,final String color) {
		// Same flow as addFolder, except the existing entry is changed in place by its id.
		final ProgressDialog updatePd = UIHelper.showLoadingDialog(context,"正在修改"+type+",请稍候......");
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				String serviceName = null;
				if(type.equals("文件夹")){serviceName = "taskmsg/dir/update";}
				else if(type.equals("标签")){serviceName = "taskmsg/tag/update";}
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
					reqMap.put("id", id);
					reqMap.put("name", name);
					if(type.equals("标签")){reqMap.put("color", color);}
					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", serviceName, reqMap, getApp(context));
					if (resMap.get("code").toString().equals("0")) {
						handler.post(new Runnable() {
							public void run() {
								elements.clear();
								if(type.equals("文件夹")){
									// Only the first entry with a matching id is renamed; if none
									// matches, the local list is unchanged but still redisplayed.
									for(RenXinFolderElement element : customLists){
										if(id == element.getId().intValue()){
											element.setName(name);
											break;
										}
									}
									elements.addAll(customLists);
								}else if(type.equals("标签")){
									for(RenXinFolderElement element : tagLists){
										if(id == element.getId().intValue()){
											element.setName(name);
											element.setColor(color);
											break;
										}
									}
									elements.addAll(tagLists);
								}
								adapter.notifyDataSetChanged();
							}
						});
					} else {
						if (resMap.containsKey("message"))
							error = resMap.get("message").toString();
						else
							error = type+"修改失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = type+"修改失败:"+e.getMessage();
				} finally {
					final String finalError = error;
					handler.post(new Runnable() {
						public void run() {
							if(updatePd != null){UIHelper.dismissLoadingDialog(updatePd, getActivity());}
							if (finalError != null) {ApplicationHelper.toastShort(context, finalError);}
						}
					});
				}
			}
		}).start();
	}
	/** 删除标签、文件夹 */
	public void deleteFolder(final String type, final int id) {
		// Same flow as addFolder, except the matching entry is removed from its source list.
		final ProgressDialog deletePd = UIHelper.showLoadingDialog(context,"正在删除"+type+",请稍候......");
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				String serviceName = null;
				if(type.equals("文件夹")){serviceName = "taskmsg/dir/delete";}
				else if(type.equals("标签")){serviceName = "taskmsg/tag/delete";}
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
					reqMap.put("id", id);
					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", serviceName, reqMap, getApp(context));
					if (resMap.get("code").toString().equals("0")) {
						handler.post(new Runnable() {
							public void run() {
								elements.clear();
								if(type.equals("文件夹")){
									// The loop breaks right after remove, so the for-each iterator
									// never advances past a removal and no
									// ConcurrentModificationException occurs.
									for(RenXinFolderElement element : customLists){
										if(id == element.getId().intValue()){
											customLists.remove(element);
											break;
										}
									}
									elements.addAll(customLists);
								}else if(type.equals("标签")){
									for(RenXinFolderElement element : tagLists){
										if(id == element.getId().intValue()){
											tagLists.remove(element);
											break;
										}
									}
									elements.addAll(tagLists);
								}
								adapter.notifyDataSetChanged();
							}
						});
					} else {
						if (resMap.containsKey("message"))
							error = resMap.get("message").toString();
						else
							error = type+"删除失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = type+"删除失败:"+e.getMessage();
				} finally {
					final String finalError = error;
					handler.post(new Runnable() {
						public void run() {
							if(deletePd != null){UIHelper.dismissLoadingDialog(deletePd, getActivity());}
							if (finalError != null) {
								ApplicationHelper.toastShort(context, finalError);
							}
						}
					});
				}
			}
		}).start();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the 1001 requests started from this fragment, when they end with RESULT_OK, trigger
		// a refresh.
		if (resultCode == Activity.RESULT_OK && requestCode == 1001)
			refresh();
	}
	
	@Override
	public void onBackKey() {
		((TaskmsgActivity)context).onBackKey();
	}

	/**
	 * Updates only the unread count, in three places: the app badge, the first system row and the
	 * current user; failures are only logged.
	 */
	public void refresh() {
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, Object> reqMap;
				try {
					reqMap = ServerHelper.createArgsMap(getApp(context), true);
					HashMap<String, Object> resMap = ServerHelper
							.RequestService("sys", "taskmsg/getHomeInfo",
									reqMap, getApp(context));
					if (resMap.get("code").toString().equals("0")) {
						final int unreadNum = Integer.parseInt(resMap.get("newAndDoingCount").toString());

						handler.post(new Runnable() {// 回到主线程去刷新图标
							public void run() {
								MessageHelper.badgeRenxin(getApp(context),unreadNum);
								// Index 0 is the first row added by initSysData, the one whose
								// count the list shows.
								sysLists.get(0).setUnread_num(unreadNum);
								adapter.notifyDataSetChanged();
								getApp(context).getCurrentUser(false).setNewTaskMsgCount(unreadNum);
							}
						});
					}
				} catch (Exception e) {
					Utility.DebugError(e);
				}
			}
		}).start();
	}
	
	
	/**
	 * isFresh marks a user-started refresh; only then do the loading dialog, failure toasts and
	 * replacement of the visible list happen.
	 */
	private void getCategorys(final boolean isFresh){
		if(isFresh){showLoadingDialog();}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
					final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/getCategorys", reqMap, getApp(context));
					if (resMap.get("code").toString().equals("0")) {
						Object[] categoryMap = (Object[]) resMap.get("categorys");
						Gson categoryGson = Utility.CreateGson();
						String categoryStr = categoryGson.toJson(categoryMap);
						categoryLists.clear();
						// The field gets a new list instead of the cleared one; a missing
						// "categorys" array parses to null, and the next check turns that into an
						// empty list.
						categoryLists = categoryGson.fromJson(categoryStr,new TypeToken<ArrayList<RenXinFolderElement>>() {}.getType());
						if (categoryLists == null) {
							categoryLists = new ArrayList<RenXinFolderElement>();
						}
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								// When categories exist, the loading dialog stays open until
								// onTemplateShow or a template failure hides it.
								if(categoryLists.size()>0){
									getMyTemplates(isFresh);
								}else{
									if(isFresh){
										hideLoadingDialog();
										Toast.makeText(context, "还没有配置模板数据", Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
					}else{
						// The server message is only logged; the user sees the generic failure
						// toast, and only when isFresh is true.
						if (resMap.containsKey("message")){
							handler.post(new Runnable() {
								@Override
								public void run() {
									Utility.DebugMsg(resMap.get("message").toString());
								}
							});
						}
						if(isFresh){
							handler.post(new Runnable() {
								@Override
								public void run() {
									hideLoadingDialog();
									Toast.makeText(context, "获取模板列表数据失败", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					final String error = "获取模板列表数据失败: " + e.getMessage();
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(isFresh){
								hideLoadingDialog();
								Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Called only after categories have loaded, because onTemplateShow groups templates under
	 * categoryLists.
	 */
	private void getMyTemplates(final boolean isFresh){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
					final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/getMyTemplates", reqMap, getApp(context));
					if (resMap.get("code").toString().equals("0")) {
						Object[] temMap = (Object[]) resMap.get("templates");
						Gson temGson = Utility.CreateGson();
						String temStr = temGson.toJson(temMap);
						final List<RenXinFolderElement> lists = temGson.fromJson(temStr,new TypeToken<ArrayList<RenXinFolderElement>>() {}.getType());
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Exceptions thrown while building the template list are printed
								// here instead of being passed to the handler.
								try {
									onTemplateShow(isFresh,lists);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}else{
						if (resMap.containsKey("message")){
							handler.post(new Runnable() {
								@Override
								public void run() {
									Utility.DebugMsg(resMap.get("message").toString());
								}
							});
						}
						if(isFresh){
							handler.post(new Runnable() {
								@Override
								public void run() {
									hideLoadingDialog();
									Toast.makeText(context, "获取模板列表数据失败", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					final String error = "获取模板列表数据失败: " + e.getMessage();
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(isFresh){
								hideLoadingDialog();
								Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Each category is added first, followed by the templates whose category_id equals its id. For
	 * example, categories A(1) and B(2) with templates t1(2), t2(1) and t3(1) give A, t2, t3, B,
	 * t1. Templates with no matching category are left out.
	 */
	private void onTemplateShow(boolean isFresh,List<RenXinFolderElement> lists){
		templateLists.clear();
		for(RenXinFolderElement category:categoryLists){
			templateLists.add(category);
			for(RenXinFolderElement template:lists){
				if(category.getId().intValue() == template.getCategory_id().intValue()){
					templateLists.add(template);
				}
			}
		}
		// Only a user-started refresh replaces the visible list; on the initial load the templates
		// wait until the template view is selected.
		if(isFresh){
			hideLoadingDialog();
			elements.clear();
			elements.addAll(templateLists);
			adapter.setLook(3);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The dialog is created in a posted runnable, so pd is set only once the handler runs it.
	 */
	private void showLoadingDialog(){
		handler.post(new Runnable() {//回到主线程显示加载框
			public void run() {
				pd = DialogHelper.showDialog(context, "刷新中...", true);
			}
		});
	}
	
	/**
	 * pd is cleared after dismiss, or after a failed dismiss, so a later call does nothing until a
	 * new dialog is shown.
	 */
	private void hideLoadingDialog(){
		try{
			if(pd != null && pd.isShowing()){
				pd.dismiss();
				pd = null;
			}
		}catch(Exception e){
			e.printStackTrace();
			pd = null;
		}
	}

}
