/*
 * Shows everyone who received a notice as two lists, read and unread, held in two fragment
 * containers of the same layout. Both fragments get the messageId before the transaction commits.
 * A bottom RadioGroup picks which container is visible.
 */
package com.dalletra.roseapp.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;

/**
 * 通知的全部接收人：已读、未读两个标签，分别由fragment_Read和fragment_NotRead显示
 */
public class ReaderNumberActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_reader_number);
		String messageId = getIntent().getStringExtra("messageId");

		// 两个Fragment在onActivityCreated中才按messageId取数据，所以在它们进入该状态前设置；
		// 布局里是容器时在此添加，是<fragment>标签时直接取用
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// A fragment found by id has been restored or inflated from the layout; only a missing one
		// is created and added.
		fragment_Read read = (fragment_Read) fm.findFragmentById(R.id.fragment_Read);
		if (read == null) {
			read = new fragment_Read();
			ft.add(R.id.fragment_Read, read);
		}
		read.setMessageId(messageId);
		fragment_NotRead notRead = (fragment_NotRead) fm.findFragmentById(R.id.fragment_NotRead);
		if (notRead == null) {
			notRead = new fragment_NotRead();
			ft.add(R.id.fragment_NotRead, notRead);
		}
		notRead.setMessageId(messageId);
		// One commit adds whichever fragments were created above; when both already exist it
		// commits an empty transaction.
		ft.commit();

		findViewById(R.id.readNoticeReturn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		RadioGroup bottomRg = (RadioGroup) findViewById(R.id.bottomRg);
		bottomRg.setOnCheckedChangeListener(this);
		// The listener is registered before check, so checking rbOne here also sets the initial
		// visibility; when a button is already checked after a restore, the visibility is applied
		// by calling the listener directly.
		if (bottomRg.getCheckedRadioButtonId() == -1) {
			bottomRg.check(R.id.rbOne);
		} else {
			onCheckedChanged(bottomRg, bottomRg.getCheckedRadioButtonId());
		}
	}

	/** rbOne显示已读，rbTwo显示未读 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any id other than rbTwo, including -1, shows the read list.
		boolean showNotRead = checkedId == R.id.rbTwo;
		findViewById(R.id.fragment_Read).setVisibility(showNotRead ? View.GONE : View.VISIBLE);
		findViewById(R.id.fragment_NotRead).setVisibility(showNotRead ? View.VISIBLE : View.GONE);
	}
}
