/*
 * Shows contacts grouped by initial letter, with the letter heading only the first row of each
 * group and a pinned header that follows scrolling. The section lookups (sections, first position
 * of a section, section of a position) come from the given MySectionIndexer; the adapter returns
 * -1 or nothing when it is null. getView uses them for inline titles, and the pinned-header
 * methods use them to decide whether the header is hidden, shown or pushed up. onScroll feeds the
 * first visible position to the list.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dalletra.roseapp.dto.ClassUserBean;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.MyImageLoader;
import com.dalletra.roseapp.util.MySectionIndexer;
import com.dalletra.roseapp.util.PinnedHeaderListView;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录联系人列表适配器：按字母分组，每组首行显示字母，顶部固定当前组字母
 */
public class ContactsListAdapter extends BaseAdapter implements SectionIndexer,
		AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {
	private Context context;
	private List<ClassUserBean> data;
	private MySectionIndexer mIndexer;
	private LayoutInflater mInflater;

	public ContactsListAdapter(List<ClassUserBean> data, MySectionIndexer mIndexer, Context context) {
		// A null list becomes empty; a non-null list is kept by reference, so it must stay in the
		// order the indexer was built for.
		this.data = data == null ? new ArrayList<ClassUserBean>() : data;
		this.mIndexer = mIndexer;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contact_list_item, null);
			holder = new ViewHolder();
			holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
			holder.headImg = (ImageView) convertView.findViewById(R.id.headImg);
			holder.nameText = (TextView) convertView.findViewById(R.id.nameText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ClassUserBean user = data.get(position);
		// 分组首行显示分组字母
		int section = getSectionForPosition(position);
		// A row shows its letter only when it is its section's first row: if section "B" starts at
		// 5, row 5 shows "B" and rows 6 onward hide the title. A row with no section (-1) also
		// hides it.
		if (section >= 0 && getPositionForSection(section) == position) {
			holder.titleText.setVisibility(View.VISIBLE);
			holder.titleText.setText(sectionTitle(section));
		} else {
			holder.titleText.setVisibility(View.GONE);
		}
		holder.nameText.setText(user.getUserName());
		// 头像取本地已下载的文件
		String headPath = user.getHeadPath() == null ? "" : user.getHeadPath();
		// Keeps the text after the last "/", so "a/b/c.jpg" gives "c.jpg"; with no "/" the index
		// is -1 and the whole string is kept.
		String headImageName = headPath.substring(headPath.lastIndexOf("/") + 1);
		// Only the locally stored copy is loaded: external storage root plus the localFile string,
		// then the file name, wrapped as a file URI for the image loader.
		String path = Environment.getExternalStorageDirectory().toString()
				+ context.getResources().getString(R.string.localFile) + File.separator + headImageName;
		MyImageLoader.loadHeadImg(ImageDownloader.Scheme.FILE.wrap(path), holder.headImg);
		return convertView;
	}

	private String sectionTitle(int section) {
		Object[] sections = getSections();
		// Out-of-range sections, including -1, give an empty title rather than throwing.
		return section >= 0 && section < sections.length ? String.valueOf(sections[section]) : "";
	}

	/*************************** SectionIndexer ***************************/
	@Override
	public Object[] getSections() {
		// Without an indexer there are no sections and every lookup gives -1, so no row shows a
		// letter and the pinned header stays hidden.
		return mIndexer == null ? new Object[0] : mIndexer.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		return mIndexer == null ? -1 : mIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return mIndexer == null ? -1 : mIndexer.getSectionForPosition(position);
	}

	/*************************** 固定标题 ***************************/
	@Override
	public int getPinnedHeaderState(int position) {
		// Positions outside the data, such as header rows or a stale index, hide the pinned
		// header.
		if (position < 0 || position >= getCount()) {
			return PINNED_HEADER_GONE;
		}
		int section = getSectionForPosition(position);
		if (section < 0) {
			return PINNED_HEADER_GONE;
		}
		// 下一行属于下一组时，当前标题被往上推
		if (position + 1 < getCount() && getSectionForPosition(position + 1) != section) {
			return PINNED_HEADER_PUSHED_UP;
		}
		return PINNED_HEADER_VISIBLE;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		// alpha is ignored; only the text is updated, and a header without a titleText view is
		// left unchanged.
		TextView title = (TextView) header.findViewById(R.id.titleText);
		if (title != null) {
			title.setText(sectionTitle(getSectionForPosition(position)));
		}
	}

	/*************************** 滑动 ***************************/
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Takes effect only if this adapter is set as the list's scroll listener and the list is a
		// PinnedHeaderListView; otherwise the pinned header is never updated.
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	static class ViewHolder {
		TextView titleText;
		ImageView headImg;
		TextView nameText;
	}
}
