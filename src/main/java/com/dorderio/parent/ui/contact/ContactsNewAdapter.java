/*
 * Renders a flat list of contact rows for a ListView, shifting each row right according to its
 * element's tree level. The constructor reads the current user's cell settings once, choosing
 * which keys drive the left, right and bottom texts, and builds the circular photo options and
 * image loader. getView first resets every recycled row to a neutral state, then styles it
 * according to the look field. Mode 0 shows org nodes and users with configurable info and
 * tap-to-dial or tap-to-mail links. Mode 1 shows headers and entries with a fixed image and a
 * member count. Mode 2 shows headers and contacts with a coloured initial badge, a phone link and
 * an email.
 */
package com.dorderio.parent.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.CircleBitmapDisplayer;
import com.dorderio.parent.util.DensityHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class ContactsNewAdapter extends BaseAdapter {
	private Context context;
	private List<ContactsElement> elements;
	/**
	 * Extra left padding in dp added per tree level. With the fixed 15dp base, a level-2 row gets
	 * 15 + 20 * 2 = 55dp.
	 */
	private int indentionBase;
	private ImageLoader imageLoader;
	/**
	 * Badge background colours for look 2, picked by row position modulo 6. Position 7 uses index
	 * 1, and the colours repeat every six rows.
	 */
	private String headColors[] = {"#cc0000","#f000f0","#ff9900","#00ddff","#669900","#0000ff" };
	/**
	 * Applied to every photo load: RGB_565 bitmaps, memory-only caching and a circular displayer.
	 * The view is reset before loading, so a recycled row never keeps showing the previous row's
	 * photo.
	 */
	private DisplayImageOptions defaultDisplayImageOptions ;
	/**
	 * leftKey falls back to "name" when the user has no setting. rightKey and bottomKey stay null
	 * unless a non-empty setting exists.
	 */
	private String leftKey;
	private String rightKey;
	private String bottomKey;

	public ContactsNewAdapter(Context context, List<ContactsElement> elements) {
		this.context = context;
		this.elements = elements;
		indentionBase = 20;

		// Read once at construction, so later changes to the user's cell settings only apply to a
		// newly built adapter.
		Local_user currentUser = Utility.GetApplication(context).getCurrentUser(false);

		if(TextUtils.isEmpty(currentUser.getUser_cell_left_info())){
			leftKey="name";
		}else {
			leftKey=currentUser.getUser_cell_left_info();
		}
		if(!TextUtils.isEmpty(currentUser.getUser_cell_right_info())){
			rightKey=currentUser.getUser_cell_right_info();
		}
		if(!TextUtils.isEmpty(currentUser.getUser_cell_bottom_info())){
			bottomKey=currentUser.getUser_cell_bottom_info();
		}

		defaultDisplayImageOptions  = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();

		imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order and are not tied to a
		// particular element.
		return position;
	}


	/**
	 * Selects the rendering mode in getView and defaults to 0. setLook only stores the value, so
	 * callers must refresh the list themselves for it to take effect.
	 */
	private int look;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its views are looked up once, then cached in the tag. Recycled
		// rows reuse the cached holder.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.out_tree_item, null);
			holder.disclosureImg = (ImageView) convertView.findViewById(R.id.nodeImage);
			holder.img_head = convertView.findViewById(R.id.img_head);
			holder.userPhoto = (ImageView) convertView.findViewById(R.id.userPhoto);
			holder.tv_head = (TextView) convertView.findViewById(R.id.tv_head);
			holder.tv_left = (TextView) convertView.findViewById(R.id.tv_left);
			holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
			holder.rl_contact = (RelativeLayout) convertView.findViewById(R.id.rl_contact);


			holder.tv_right = (TextView) convertView.findViewById(R.id.tv_right);
			holder.tv_bottom = (TextView) convertView.findViewById(R.id.tv_bottom);


			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		int level;
		final ContactsElement element = elements.get(position);
		level = element.getLevel();
		// Only the left padding changes, and it is recomputed on every bind, so a recycled row
		// never keeps another level's indentation.
		holder.rl_contact.setPadding(DensityHelper.dip2px(convertView.getContext(), 15+indentionBase * level),holder.rl_contact.getPaddingTop(),holder.rl_contact.getPaddingRight(),holder.rl_contact.getPaddingBottom());
		// Rows are recycled, so the alpha, visibility and click state set by an earlier bind must
		// be undone here. Otherwise a dimmed photo or a dial listener would leak into an unrelated
		// row.
		holder.disclosureImg.setAlpha(1.0f);
		holder.userPhoto.setAlpha(1.0f);
		holder.disclosureImg.setVisibility(View.VISIBLE);
		holder.userPhoto.setVisibility(View.GONE);
		holder.img_head.setVisibility(View.GONE);
		holder.tv_head.setVisibility(View.GONE);
		holder.tv_right.setVisibility(View.GONE);
		holder.tv_bottom.setVisibility(View.GONE);
		holder.tv_status.setVisibility(View.GONE);
		holder.tv_right.setOnClickListener(null);
		holder.tv_right.setClickable(false);
		holder.tv_bottom.setOnClickListener(null);
		holder.tv_bottom.setClickable(false);

		if(look==0){
			holder.tv_left.setText(element.getContentText());
			// Rows of type "user" swap the disclosure arrow for a photo. Every other type is
			// treated as a tree node.
			if(element.getType().equals("user")){
				holder.userPhoto.setVisibility(View.VISIBLE);
				holder.disclosureImg.setVisibility(View.GONE);
				// The photo path is built from the numeric id plus the head id and sex, both
				// turned into strings by concatenating them with "".
				String url = UserHelper.getUserHeadPath(Integer.valueOf(element.getId()),Utility.GetApplication(context),element.getHeadId()+"",element.getSex()+"");
				imageLoader.displayImage(url, holder.userPhoto, defaultDisplayImageOptions);

				holder.tv_left.setTextSize(17);
				holder.tv_left.setTextColor(Color.parseColor("#555555"));



				// A non-empty leftInfo replaces the contentText already set above. Otherwise
				// contentText is written again.
				if(!TextUtils.isEmpty(element.getLeftInfo())){
					holder.tv_left.setText(element.getLeftInfo());
				}else{
					holder.tv_left.setText(element.getContentText());
				}






				// The right text appears only when rightInfo is non-empty. The rightKey checks
				// below then decide its label and what a tap does.
				if(!TextUtils.isEmpty(element.getRightInfo())){
					holder.tv_right.setText(element.getRightInfo());
					holder.tv_right.setVisibility(View.VISIBLE);
					// For net_status the raw info is replaced by a label taken from the online
					// code. "0" also dims the photo to half alpha. "1" and "2" get their own
					// labels, and any other non-empty code gets the combined label.
					if(rightKey.equals("net_status")){
						if(!TextUtils.isEmpty(element.getOnlineStatus())){
							if(element.getOnlineStatus().equals("0")){
								holder.userPhoto.setAlpha(0.5f);
								holder.tv_right.setText("离线");
							}else if(element.getOnlineStatus().equals("1")){
								holder.tv_right.setText("电脑在线");
							}else if(element.getOnlineStatus().equals("2")){
								holder.tv_right.setText("手机在线");
							}else{
								holder.tv_right.setText("电脑&手机在线");
							}
						}
					}
					// For phone-type keys, tapping opens the dialer prefilled with the number but
					// does not place the call. The listener captures this element, and the next
					// bind replaces it.
					if(rightKey.equals("mobile")||rightKey.equals("tel_short")||rightKey.equals("tel_work")){
						holder.tv_right.setClickable(true);
						holder.tv_right.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent myIntentDial = new Intent("android.intent.action.DIAL",
										Uri.parse("tel:" + element.getRightInfo()));
								myIntentDial.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								context.startActivity(myIntentDial);
							}
						});
					}else if(rightKey.equals("email")){
						holder.tv_right.setClickable(true);
						holder.tv_right.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// ACTION_SENDTO with a mailto URI opens an email composer
								// addressed to the shown value.
								Intent intent = new Intent(Intent.ACTION_SENDTO);
								intent.setData(Uri.parse("mailto:"+element.getRightInfo()));
								context.startActivity(intent);
							}
						});
					}
				}

				// Mirrors the right-text handling but uses bottomKey, and has no net_status case.
				if(!TextUtils.isEmpty(element.getBottomInfo())){
					holder.tv_bottom.setText(element.getBottomInfo());
					holder.tv_bottom.setVisibility(View.VISIBLE);
					if(bottomKey.equals("mobile")||bottomKey.equals("tel_short")||bottomKey.equals("tel_work")){
						holder.tv_bottom.setClickable(true);
						holder.tv_bottom.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent myIntentDial = new Intent("android.intent.action.DIAL",
										Uri.parse("tel:" + element.getBottomInfo()));
								myIntentDial.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								context.startActivity(myIntentDial);
							}
						});
					}else if(bottomKey.equals("email")){
						holder.tv_bottom.setClickable(true);
						holder.tv_bottom.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_SENDTO);
								intent.setData(Uri.parse("mailto:"+element.getBottomInfo()));
								context.startActivity(intent);
							}
						});
					}
				}
			}else{
				// A node with children shows an open or closed arrow according to its expanded
				// state. A childless node shows the closed arrow at 0.3 alpha, so it reads as not
				// expandable.
				if(element.isHasChildren()&&!element.isExpanded()){
					holder.disclosureImg.setImageResource(R.drawable.node_close);
					holder.tv_left.setTextColor(Color.parseColor("#777777"));
				}else if(element.isHasChildren()&&element.isExpanded()){
					holder.disclosureImg.setImageResource(R.drawable.node_open);
					holder.tv_left.setTextColor(Color.parseColor("#555555"));
				}else if(!element.isHasChildren()){
					holder.disclosureImg.setImageResource(R.drawable.node_close);
					holder.disclosureImg.setAlpha(0.3f);
					holder.tv_left.setTextColor(Color.parseColor("#777777"));
				}
				holder.tv_left.setTextSize(15);
			}
		}else if(look==1){
			// Level-0 rows are styled as expandable headers. Deeper rows show a fixed drawable
			// image and a member count instead of an arrow.
			holder.tv_left.setText(element.getName());
			if(element.getLevel()==0){
				if(element.isHaveChildren()&&!element.isExpanded()){
					holder.disclosureImg.setImageResource(R.drawable.node_close);
					holder.tv_left.setTextColor(Color.parseColor("#777777"));
				}else if(element.isHaveChildren()&&element.isExpanded()){
					holder.disclosureImg.setImageResource(R.drawable.node_open);
					holder.tv_left.setTextColor(Color.parseColor("#555555"));
				}else if(!element.isHaveChildren()){
					holder.disclosureImg.setImageResource(R.drawable.node_close);
					holder.disclosureImg.setAlpha(0.3f);
					holder.tv_left.setTextColor(Color.parseColor("#777777"));
				}
				holder.tv_left.setTextSize(15);
			}else{
				holder.userPhoto.setVisibility(View.VISIBLE);
				holder.disclosureImg.setVisibility(View.GONE);


				// group head image from the app's drawable resources
				String url = "drawable://2130838023";
				imageLoader.displayImage(url, holder.userPhoto, defaultDisplayImageOptions);


				holder.tv_left.setTextSize(17);
				holder.tv_left.setTextColor(Color.parseColor("#555555"));
				// The count is shown followed by a fixed suffix character, for example a count of
				// 12 becomes "12人".
				String userCount = element.getUserCount()+"人";
				holder.tv_right.setText(userCount);
				holder.tv_right.setVisibility(View.VISIBLE);
			}
		}else if(look==2){
			holder.tv_left.setText(element.getName());
			if(element.getLevel()==0){
				if(element.isHaveChildren()&&!element.isExpanded()){
					holder.disclosureImg.setImageResource(R.drawable.node_close);
					holder.tv_left.setTextColor(Color.parseColor("#777777"));
				}else if(element.isHaveChildren()&&element.isExpanded()){
					holder.disclosureImg.setImageResource(R.drawable.node_open);
					holder.tv_left.setTextColor(Color.parseColor("#555555"));
				}else if(!element.isHaveChildren()){
					holder.disclosureImg.setImageResource(R.drawable.node_close);
					holder.disclosureImg.setAlpha(0.3f);
					holder.tv_left.setTextColor(Color.parseColor("#777777"));
				}
				holder.tv_left.setTextSize(15);
			}else{
				holder.disclosureImg.setVisibility(View.GONE);
				holder.img_head.setVisibility(View.VISIBLE);
				holder.tv_head.setVisibility(View.VISIBLE);
				// The badge text is the first character of the upper-cased name, for example
				// "alice" becomes "A".
				holder.tv_head.setText(element.getName().toUpperCase().charAt(0)+"");
				// The background is cast to GradientDrawable, so img_head's layout background must
				// be a shape drawable for this cast to succeed.
				GradientDrawable headGr = (GradientDrawable) holder.img_head.getBackground();
				headGr.setColor(Color.parseColor(headColors[position%headColors.length]));



				holder.tv_left.setTextSize(17);
				holder.tv_left.setTextColor(Color.parseColor("#555555"));

				holder.tv_left.setText(element.getName());
				// Picks the first non-empty number in priority order: mobile, then tel_short, then
				// tel_work. If all three are empty, the right text stays hidden.
				String tel = "";
				if(!TextUtils.isEmpty(element.getMobile())){
					tel = element.getMobile();
				}else if(!TextUtils.isEmpty(element.getTel_short())){
					tel = element.getTel_short();
				}else if(!TextUtils.isEmpty(element.getTel_work())){
					tel = element.getTel_work();
				}
				if(!TextUtils.isEmpty(tel)){
					holder.tv_right.setText(tel);
					holder.tv_right.setVisibility(View.VISIBLE);
					holder.tv_right.setClickable(true);
					// A final copy is needed because the anonymous listener can only capture final
					// locals.
					final String finalTel = tel;
					holder.tv_right.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent myIntentDial = new Intent("android.intent.action.DIAL",
									Uri.parse("tel:" + finalTel));
							myIntentDial.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							context.startActivity(myIntentDial);
						}
					});
				}

				// The email is set and made visible on every such row, without an emptiness check.
				holder.tv_bottom.setText(element.getEmail());
				holder.tv_bottom.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	/**
	 * Caches the row's child views so getView avoids repeated findViewById calls on recycled rows.
	 */
	public class ViewHolder
	{
		ImageView disclosureImg;
		ImageView userPhoto;
		View img_head;
		TextView tv_left;
		TextView tv_right;
		TextView tv_bottom;
		TextView tv_status;
		TextView tv_head;
		RelativeLayout rl_contact;
	}

	public void setLook(int look) {
		this.look = look;
	}

	public int getLook() {
		return look;
	}
}
