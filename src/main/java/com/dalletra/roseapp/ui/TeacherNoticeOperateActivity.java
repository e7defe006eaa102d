/*
 * Hosts four tabbed screens in which each tab runs its own child activity through a
 * LocalActivityManager, and every host lifecycle callback is passed on to those children. Activity
 * results are handed to whichever child is showing. Choosing one of the first two tabs also opens
 * a separate image screen. After each tab change, and once the first tab is chosen at start, every
 * tab header is restyled so that only the current tab shows its focused background. initTabSpec
 * reads the intent list, so it needs initTabSpecIntents to have run first.
 */
package com.dalletra.roseapp.ui;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalletra.roseapp.ui.common.AbstractTabActivity;
import com.dalletra.roseapp.util.OnTabActivityResultListener;

import java.util.ArrayList;
import java.util.List;

public class TeacherNoticeOperateActivity extends AbstractTabActivity {

	/** 多TAB栏容器  */
	private TabHost tabHost = null;
	
	private Intent teacherCameraNotice = null;
	private Intent teacherImageNotice = null;
	private Intent teacherVoiceNotice = null;
	private Intent teacherWritingNotice = null;
	
	/**
	 * Tab ids by position; the tab-change listener compares against the literals "tabSpec0" and
	 * "tabSpec1", so renaming these breaks that check.
	 */
	private String[] tabSpecIndexs = {"tabSpec0","tabSpec1","tabSpec2","tabSpec3"};
	
	/**
	 * Indexed by tab position, in the same order as tabSpecIndexs and tabSpecIntents.
	 */
	private int[] tabSpecUnCheckedIcons = {
			R.drawable.teacher_camera_notice_background_unfocus,
			R.drawable.teacher_image_notice_background_unfocus,
			R.drawable.teacher_voice_notice_background_unfocus,
			R.drawable.teacher_writing_notice_background_unfocus};
	
	private int[] tabSpecCheckedIcons = {
			R.drawable.teacher_camera_notice_background_focus,
			R.drawable.teacher_image_notice_background_focus,
			R.drawable.teacher_voice_notice_background_focus,
			R.drawable.teacher_writing_notice_background_focus};
	
	private List<Intent> tabSpecIntents = new ArrayList<Intent>();	
	
	private LocalActivityManager groupActivity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		initActivity(savedInstanceState, R.layout.teacher_notice_operate);
	}
	
	@Override
	public void initComponent(Bundle savedInstanceState) {
		this.tabHost = (TabHost)findViewById(R.id.tabhost);		
		/**
		 * MainScreen结合多Acitivity时使用LocalActivityManager管理ItemActivity
		 * 1. 第二个参数需要设定为true
		 * 2. 初始LocalActivityManager对象后，需要调用其dispatchCreate方法
		 */
		this.groupActivity = new LocalActivityManager(this, true);
		// dispatchCreate must run before the TabHost is set up with this manager, so the children
		// can be created and restored from the saved state.
		this.groupActivity.dispatchCreate(savedInstanceState);		
		this.tabHost.setup(groupActivity);
	}
	
	/** 子Activity随宿主页面恢复、暂停、停止和销毁 */
	@Override
	protected void onResume() {
		super.onResume();
		this.groupActivity.dispatchResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Passing isFinishing() lets the children know whether the host is going away for good.
		this.groupActivity.dispatchPause(isFinishing());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		this.groupActivity.dispatchStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.groupActivity.dispatchDestroy(isFinishing());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//将结果传递给当前的子Activity去处理
		Activity subActivity = groupActivity.getCurrentActivity();
		// A child that does not implement the listener gets no result, and the host's own handling
		// still runs below.
		if(subActivity instanceof OnTabActivityResultListener){
			OnTabActivityResultListener listener = (OnTabActivityResultListener)subActivity;
			listener.onTabActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void initTabSpec() {
		// Assumes exactly four intents are in the list; fewer would throw
		// IndexOutOfBoundsException from get(i).
		for(int i = 0; i < 4; i++){
			this.tabHost.addTab(createTabSpec(tabHost, tabSpecIndexs[i], tabSpecIntents.get(i)));
		}		
	}

	@Override
	public void initTabSpecIntents() {
		
		this.teacherCameraNotice = new Intent(this, TeacherClassNoticeActivity.class);
		// SINGLE_TOP reuses an existing child instance when the intent is started again instead of
		// stacking a new copy.
		this.teacherCameraNotice.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.teacherImageNotice = new Intent(this, TeacherClassNoticeActivity.class);
		this.teacherImageNotice.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The third and fourth tabs share one target activity class, as do the first and second.
		this.teacherVoiceNotice = new Intent(this, EditSchoolNoticeCameraActivity.class);
		this.teacherVoiceNotice.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.teacherWritingNotice = new Intent(this,EditSchoolNoticeCameraActivity.class);
		this.teacherWritingNotice.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		this.tabSpecIntents.add(teacherCameraNotice);
		this.tabSpecIntents.add(teacherImageNotice);
		this.tabSpecIntents.add(teacherVoiceNotice);
		this.tabSpecIntents.add(teacherWritingNotice);
	}
	
	@Override
	public void bindingOperation() {
		this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The selected tab's embedded content still switches; the image screen is started
				// on top of it.
				if("tabSpec0".equals(tabId)){
					//选择本地图片时直接跳转到一个全新的页面
					Intent intent = new Intent(TeacherNoticeOperateActivity.this,ImageMainActivity.class);
					startActivity(intent);
				}else if("tabSpec1".equals(tabId)){
					Intent intent = new Intent(TeacherNoticeOperateActivity.this,ImageMainActivity.class);
					startActivity(intent);
				}
				//同时更新Tab背景显示
				updateTabHostTitleBackground(tabHost);
			}
		});
	}
	
	/**
	 * 根据当前被选取的Tab选项卡，更新选项卡图标，当前页签用选中颜色显示，其他页签用未选中颜色显示
	 * @param tabHost
	 */
	private void updateTabHostTitleBackground(TabHost tabHost){
		// Walks all four headers so the tab that lost focus is reset as well as the new one
		// styled.
		for(int i = 0; i < 4; i++){
			View view = tabHost.getTabWidget().getChildAt(i);
			TextView textView = (TextView)view.findViewById(android.R.id.title);
			textView.getPaint().setFakeBoldText(true);
	
			RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)textView.getLayoutParams();
			// A value of 0 removes the bottom alignment, letting the centre rule place the title
			// in the middle.
			rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			//get the tab's title text and then show it to the center
			rp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
			
			if(tabHost.getCurrentTab() == i){
				view.setBackgroundDrawable(getResources().getDrawable(this.tabSpecCheckedIcons[i]));
				// In ARGB 0x7FFFFFFF is white at about half opacity; the unfocused colour below is
				// black at the same opacity.
				textView.setTextColor(0x7FFFFFFF); //设置文字的颜色
			}else{
				view.setBackgroundDrawable(getResources().getDrawable(this.tabSpecUnCheckedIcons[i]));
				textView.setTextColor(0x7F000000);
			}
		}
	}
	
	@Override
	public void customOperate() {
		Bundle bundle = getIntent().getExtras();
		if(null != bundle){
			// getInt returns 0 when the bundle lacks "focusTabIndex", so such callers land on the
			// first tab.
			this.tabHost.setCurrentTab(bundle.getInt("focusTabIndex"));
		}else{
			// Without extras the fourth tab, index 3, is shown by default.
			this.tabHost.setCurrentTab(3);
		}
		// Styles the headers for the chosen starting tab without waiting for a tab change.
		this.updateTabHostTitleBackground(tabHost);
	}
	
}
