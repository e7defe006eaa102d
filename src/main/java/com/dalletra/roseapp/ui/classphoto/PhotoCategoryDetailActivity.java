/*
 * Lets the user pick up to addPhotoSize photos from one category, whose paths arrive in the "data"
 * extra, and sends the chosen paths on to the upload screen. Selection is tracked in two places:
 * the activity's selectedPhotoPath list, and the static photoSelectedStatus flags on the adapter
 * class, indexed by grid position. initComponent fills the flags with one false per photo before
 * it builds the adapter. The back button, the Back key and the finish button each clear the flags,
 * because the static list outlives this activity and the next category would otherwise start with
 * stale entries.
 */
package com.dalletra.roseapp.ui.classphoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.ui.classphoto.adapter.PhotoCategoryDetailBaseAdapter;
import com.dalletra.roseapp.ui.common.AbstractCommonActivity;

import java.util.ArrayList;

/**
 * 图片分类详细Activity
 *
 */
public class PhotoCategoryDetailActivity extends AbstractCommonActivity {

    /**
     * Selection limit for this screen. With 10, an eleventh distinct photo is refused with a
     * toast, while re-tapping a photo that is already selected still deselects it.
     */
    private int addPhotoSize = 10;// 最多可添加的照片数
    private Button goBackBtn = null; // 返回按钮
    private Button doFinishBtn = null; // 完成按钮
    private TextView picCountMsg = null; // 照片数
    private GridView mGridView = null; // 列表对象
    private PhotoCategoryDetailBaseAdapter mAdapter = null;
    private ArrayList<String> selectedPhotoPath = new ArrayList<>(); // 被选中的照片路径列表
    private boolean manyClickFlag = false;
    private boolean canClickFlag = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdapter.stopTask();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState, R.layout.photo_category_detail);
    }

    @Override
    public void initComponent() {
        goBackBtn = (Button) this.findViewById(R.id.goBackBtn);
        doFinishBtn = (Button) this.findViewById(R.id.doFinishBtn);
        picCountMsg = (TextView) this.findViewById(R.id.picCountMsg);
        mGridView = (GridView) this.findViewById(R.id.photoGridView);
        // 获取对应分类的图片列表
        ArrayList<String> photoPaths = this.getIntent().getStringArrayListExtra("data");
        // 初始化网格列表照片是否选中状态
        for (int i = 0; i < photoPaths.size(); i++) {
            PhotoCategoryDetailBaseAdapter.photoSelectedStatus.add(false);
        }
        mAdapter = new PhotoCategoryDetailBaseAdapter(this, mGridView, photoPaths);
        mGridView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void bindingOperation() {
        goBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 清除所有已选内容标志
                PhotoCategoryDetailBaseAdapter.photoSelectedStatus.clear();
                finish();
            }
        });

        doFinishBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 清除所有已选内容标志
                PhotoCategoryDetailBaseAdapter.photoSelectedStatus.clear();
                Intent mIntent = new Intent(PhotoCategoryDetailActivity.this, UploadClassPhotoActivity.class);
                // UploadClassPhotoActivity reads this list under "returnData" in onNewIntent and
                // adds the paths to its own preview.
                mIntent.putStringArrayListExtra("returnData", selectedPhotoPath);
                startActivity(mIntent);
            }
        });

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String photoPath = (String) mAdapter.getItem(position);
                // A tap is refused only when the limit is reached and the photo is new. For
                // example, with 10 chosen, tapping one of them falls through to the else branch
                // and removes it, leaving 9.
                if (selectedPhotoPath.size() == addPhotoSize && !selectedPhotoPath.contains(photoPath)) {
                    Toast.makeText(PhotoCategoryDetailActivity.this, "最多添加" + addPhotoSize + "张照片!",
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (selectedPhotoPath.contains(photoPath)) {
                        selectedPhotoPath.remove(photoPath);
                    } else {
                        selectedPhotoPath.add(photoPath);
                    }
                    // Rebinds the tapped cell through the adapter to reach its selection overlay.
                    // The overlay's current visibility decides which way the position's flag
                    // flips.
                    View v = mAdapter.getView(position, view, parent);
                    ImageView mImageView = (ImageView) v.findViewById(R.id.photoSelectStatus);
                    if (mImageView.getVisibility() == View.VISIBLE) {
                        mImageView.setVisibility(View.INVISIBLE);
                        PhotoCategoryDetailBaseAdapter.photoSelectedStatus.set(position, false);
                    } else {
                        mImageView.setVisibility(View.VISIBLE);
                        PhotoCategoryDetailBaseAdapter.photoSelectedStatus.set(position, true);
                    }

                    // The counter shows the running total, for example "(3/10)" after three picks
                    // with the default limit.
                    picCountMsg.setText("最多添加" + addPhotoSize + "张照片(" + selectedPhotoPath.size() + "/"
                            + addPhotoSize + ")");
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // 清除所有已选内容标志
                PhotoCategoryDetailBaseAdapter.photoSelectedStatus.clear();
                this.finish();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
