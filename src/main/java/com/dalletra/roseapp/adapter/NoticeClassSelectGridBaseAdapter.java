package com.dalletra.roseapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.ClassUserDto;
import com.dalletra.roseapp.ui.R;

import java.util.HashSet;
import java.util.List;

/**
 * Grid of class members with checkboxes; accepters holds the chosen recipients, kept in step with
 * each item's checkStatus.
 */
public class NoticeClassSelectGridBaseAdapter extends BaseAdapter{
    private Context context;
    private List<ClassUserDto> data;
    private LayoutInflater mInflater;
    //发送通知对象
    private HashSet<ClassUserDto> accepters;
 // 全选默认为不选中
    private boolean allChecked = false;
    
    
    
    public NoticeClassSelectGridBaseAdapter(Context context,List<ClassUserDto> data){
    	this.context = context;
    	this.data = data;
    	this.mInflater = LayoutInflater.from(context);
    	this.accepters = new HashSet<ClassUserDto>();
    }
    
	@Override
	
	public int getCount() {
		
		return data.size();
	}

	@Override
	public Object getItem(int arg0) {
		
		return data.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		
		return arg0;
	}
	
	/**
	 * Applies the select-all box's state to every item and to accepters at once, so later binds
	 * keep each item's own checkStatus.
	 */
	public void setAllSelect(boolean checked){
		allChecked = checked;
		for (ClassUserDto dto : data) {
			dto.setCheckStatus(allChecked ? 1 : 0);
			if (allChecked) accepters.add(dto); else accepters.remove(dto);
		}
		notifyDataSetChanged();    		
	}
	
	public HashSet<ClassUserDto> getAccepters(){
		return accepters;
	}
	
	public List<ClassUserDto> getAllClassUser(){
		return data;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.notice_class_select_grid_item, null);
			holder.selectToSend = (CheckBox) convertView.findViewById(R.id.select_to_send);
			holder.selectToSend.setTextSize(Constant.GET_BASE_SIZE_NUMBER + 2);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		final ClassUserDto classUserDto = data.get(position);
		holder.selectToSend.setText(classUserDto.getClassUserName());
		// State is restored from checkStatus before the listener is reattached; a recycled view's
		// old listener is detached first so it cannot fire during this setChecked.
		holder.selectToSend.setOnCheckedChangeListener(null);
		holder.selectToSend.setChecked(classUserDto.getCheckStatus() == 1);
		
		// While select-all is on, every bound item is forced checked and added; the listener for
		// this item is set below for both branches.
		if(allChecked){

			holder.selectToSend.setChecked(true);
			classUserDto.setCheckStatus(1);
			accepters.add(classUserDto);
		
		}
			// 多选按钮绑定事件 
			holder.selectToSend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
		    	   
		        @Override  
			 public void onCheckedChanged(CompoundButton buttonView,  
		                boolean isChecked) {    
		          if(isChecked){
		        	 accepters.add(classUserDto);
		        	 classUserDto.setCheckStatus(1);
		         }else{
		        	 classUserDto.setCheckStatus(0);
		        	 if(accepters.contains(classUserDto)){
		        	// 删除取消选中的用户
		              	accepters.remove(classUserDto);
		        	 }
		         }
		        } 
		    }); 
		
		return convertView;
	}
	
	 class ViewHolder{
		 CheckBox selectToSend;
	 }

}
