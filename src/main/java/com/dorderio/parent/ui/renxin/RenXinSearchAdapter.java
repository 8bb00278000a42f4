/*
 * Builds a highlighted title for each row of the search results. The keyword set by the search
 * screen marks every match in the title in red. Every other part of the row comes from
 * RenxinAdapter.
 */
package com.dorderio.parent.ui.renxin;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.util.List;

/**
 * Rows of a 任信 search: the message list's rows, with the searched words marked in each title.
 */
public class RenXinSearchAdapter extends RenxinAdapter {

	private String keyword;

	public RenXinSearchAdapter(Context context, List<RenXinElement> elements) {
		super(context, elements);
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	@Override
	protected CharSequence getTitle(RenXinElement element) {
		String title = element.getTitle() == null ? "" : element.getTitle();
		SpannableString span = new SpannableString(title);
		// Matching is case-sensitive and non-overlapping, because the next search starts at the
		// end of the match. For example, keyword "aa" in title "aaaa" marks 0–2 and 2–4. A null or
		// empty keyword leaves the title plain.
		if (!TextUtils.isEmpty(keyword)) {
			int start = title.indexOf(keyword);
			while (start >= 0) {
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#D32F2F")), start, start + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = title.indexOf(keyword, start + keyword.length());
			}
		}
		return span;
	}
}
