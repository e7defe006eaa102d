/*
 * Shows contacts as rows of head image and name, under sticky headers grouped by the first
 * character of each contact's sort key. The constructor precomputes section start positions and
 * letters once. getHeaderId, getHeaderView and the SectionIndexer methods all read those arrays
 * and the sort keys. Grouping assumes the list is ordered so that equal first characters are
 * adjacent, and each sort key must be non-empty.
 */
package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.ClassUserBean;
import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.MyImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactContentAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
    
    private Context context;
    private LayoutInflater inflater;
    private List<ClassUserBean> data;
    /**
     * Section boundaries are computed only in the constructor, so later changes to the list do not
     * update them.
     */
    private int[] mSectionIndices;
    private Character[] mSectionLetters;

    public ContactContentAdapter(Context context, List<ClassUserBean> data) {
        this.context = context;
        this.data = data;
        inflater = LayoutInflater.from(context);
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
    }
    
    /**
     * A new section starts wherever the first character differs from the previous row's. For
     * example, keys "Ann", "Amy", "Bob", "Dan" give indices [0, 2, 3]; an unsorted list would
     * split one letter into several sections.
     */
    private int[] getSectionIndices() {
        // 没有联系人时没有分组
        if (data.isEmpty()) {
            return new int[0];
        }
        ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
        char lastFirstChar = data.get(0).getSortKey().charAt(0);
        sectionIndices.add(0);
        for (int i = 1; i < data.size(); i++) {
            if (data.get(i).getSortKey().charAt(0) != lastFirstChar) {
                lastFirstChar = data.get(i).getSortKey().charAt(0);
                sectionIndices.add(i);
            }
        }
        int[] sections = new int[sectionIndices.size()];
        for (int i = 0; i < sectionIndices.size(); i++) {
            sections[i] = sectionIndices.get(i);
        }
        return sections;
    }
    
    /**
     * Gives one letter per section, taken from the first row of that section; the indices above
     * give ['A', 'B', 'D'].
     */
    private Character[] getSectionLetters() {
        Character[] letters = new Character[mSectionIndices.length];
        for (int i = 0; i < mSectionIndices.length; i++) {
            letters[i] = data.get(mSectionIndices[i]).getSortKey().charAt(0);
        }
        return letters;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.contact_content_item, null);
            holder.headImage = (ImageView) convertView.findViewById(R.id.headImg);
            holder.userName = (TextView) convertView.findViewById(R.id.nameText);
            //设置字体
            holder.userName.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 4);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        ClassUserBean classUserBean = data.get(position);
        //获得存储路径  
        String headPath = classUserBean.getHeadPath();
        // Only the part after the last "/" is kept as the file name; a path with no "/" is used
        // whole, because lastIndexOf returns -1.
        String headImageName = headPath.substring(headPath.lastIndexOf("/") + 1);
        StringBuilder path =
                new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().toString()))
                        .append(context.getResources().getString(R.string.localFile))
                        .append(File.separator).append(headImageName);

        // The local external-storage path is turned into a file-scheme URI for the image loader,
        // so the head image is loaded from disk, not the network.
        String imageUrl = ImageDownloader.Scheme.FILE.wrap(path.toString());
        //显示头像
        MyImageLoader.loadHeadImg(imageUrl, holder.headImage);
        holder.userName.setText(classUserBean.getUserName());
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder headHolder;
        if (convertView == null) {
            headHolder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.pinned_head, null);
            headHolder.titleText = (TextView) convertView.findViewById(R.id.titleText);
            convertView.setTag(headHolder);
        } else {
            headHolder = (HeaderViewHolder)convertView.getTag();
        }
            // The header shows the full sort key of the first row in the group, not just its first
            // character.
            String headString = data.get(position).getSortKey();
            headHolder.titleText.setText(headString);
            
        return convertView;
    }
    
    @Override
    public long getHeaderId(int position) {
        // The character code is the header id, so all rows whose keys start with the same
        // character share one sticky header.
        return data.get(position).getSortKey().charAt(0);
    }

    @Override
    public int getCount() {
        return data.size();
    }
    
    /***********************************SectionIndexer方法************************************/
    @Override
    public Object[] getSections() {
        return mSectionLetters;
    }

    @Override
    public int getPositionForSection(int section) {
        // Returns 0 when there are no sections. Out-of-range section numbers are clamped to the
        // first or last section.
        if (mSectionIndices.length == 0) {
            return 0;
        }
        if (section >= mSectionIndices.length) {
            section = mSectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return mSectionIndices[section];
        
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the section just before the first start index greater than the position. With
        // indices [0, 2, 3], position 1 gives 0 and position 5 gives 2.
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return i - 1;
            }
        }
        return mSectionIndices.length - 1;
    }
    
    @Override
    public Object getItem(int position) {
        return data.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }

    class HeaderViewHolder {
        TextView titleText;
    }
    
    class ViewHolder {
        ImageView headImage;
        TextView userName;
    }
}
