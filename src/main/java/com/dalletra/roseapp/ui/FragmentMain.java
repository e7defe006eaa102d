/*
 * Drives the home screen: it inflates the layout, sizes the logo, ad carousel and public-module
 * strip from the window height, and sets up tiles that open detail screens. Each onStart launches
 * worker threads that fetch module names, carousel ads, public-module entries, the user's group
 * count and new-message markers. The JSON is parsed into list fields, and results are posted to
 * the main-thread handler to update views, usually behind an isAdded check. The carousel is
 * rebuilt by initViewPager whenever ad data arrives, and handler1 pages it while isRunning is set,
 * from onResume until onDestroy. Images come from a folder on external storage when already
 * cached, and otherwise through the ImageOperationHelper created in onViewCreated.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.R;
import com.dalletra.roseapp.adapter.LoopViewPager;
import com.dalletra.roseapp.common.Constant;
import com.dalletra.roseapp.dto.AdByCategoryDto;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.dto.ModelMessageInfoDto;
import com.dalletra.roseapp.dto.PopTopPublicDto;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.task.helper.ImageOperationHelper;
import com.dalletra.roseapp.task.helper.ImageOperationHelper.OnDownloadImageListener;
import com.dalletra.roseapp.ui.classphoto.ClassPhotoActivity;
import com.dalletra.roseapp.util.CommonTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home-screen fragment holding view references found in onCreateView, the downloaded data lists,
 * and three handlers: one for worker-thread results, one for carousel paging, one for the rotating
 * text.
 */
public class FragmentMain extends Fragment {

	private static int sCount = 10;

	/**
	 * Scratch reference reassigned for each carousel page built in initViewPager, so it ends up
	 * holding only the last page created.
	 */
	private ImageView image;

	/**
	 * Scratch reference for the indicator dot being built in the ad branch of initViewPager.
	 */
	private ImageView point;

	/**
	 * Carousel pager; handler1 moves it by asking for the current item plus one.
	 */
	private LoopViewPager viewPager;

	/**
	 * Holds one dot per carousel page in page order, so getChildAt(i) matches imageList index i.
	 */
	private LinearLayout pointGroup;

	// 保存图片的列表
	private ArrayList<ImageView> imageList;

	/**
	 * Base interval in milliseconds between automatic carousel moves; handler1 may multiply it
	 * once per lap.
	 */
	private static final int AD_TIME = 4000;

	private RelativeLayout lunbotu;

	private RelativeLayout pubpic;
	
	/**
	 * Text view that task2 refreshes every 5 seconds; tapping it opens the public-more screen.
	 */
	private AutoTextView pubtext;
	private RelativeLayout pubtextser;

	private RelativeLayout schoolDynamic = null;
	private RelativeLayout classRecipes = null;
	private RelativeLayout classDynamic = null;
	private RelativeLayout teacherIntroduction = null;
	private RelativeLayout classCurriculum = null;
	private RelativeLayout classPhoto = null;
	private RelativeLayout studentGroupDynamic = null;

	private ImageView schoolLogo;

	/**
	 * Built with the no-argument constructor, so it posts to the Looper of the thread that
	 * constructs the fragment; the fetch threads use it to hand results back to the views.
	 */
	private Handler handler = new Handler();

	// 模块信息列表
	private ArrayList<ModelMessageInfoDto> result = new ArrayList<ModelMessageInfoDto>();

	/**
	 * Carousel ads, replaced by getAdByCategory only when the server returns a non-empty array;
	 * page i and dot i both correspond to entry i.
	 */
	private ArrayList<AdByCategoryDto> adImage = new ArrayList<AdByCategoryDto>();

	/**
	 * True from onResume until onDestroy; handler1 queues its next message only while this is set.
	 */
	private boolean isRunning = false;

	/**
	 * Counts carousel moves since the last lap reset; handler1 compares it with the ad count to
	 * pick the next delay.
	 */
	private int adnumber = 1;

	/**
	 * Public-module entries filled by the fetch threads; the first three feed pubText0-2 and
	 * pubImage0-2 by index.
	 */
	private ArrayList<PopTopPublicDto> pubImage = new ArrayList<PopTopPublicDto>();
	
	private ArrayList<PopTopPublicDto> pubImageAll = new ArrayList<PopTopPublicDto>();
	

	private ImageView pubImage0;
	
	private ImageView pubImage1;
	
	private ImageView pubImage2;
	
	private ImageView pubImage3;

	private RelativeLayout pubLayout0;
	
	private RelativeLayout pubLayout1;
	
	private RelativeLayout pubLayout2;
	
	private RelativeLayout pubLayout3;
	
	private TextView pubText0;
	
	private TextView pubText1;
	
	private TextView pubText2;
	
	private TextView pubText3;

	private Button setUpClass;

	/**
	 * Group count from the group-list request in onStart, kept as a string; it stays null until
	 * that thread succeeds and is passed on as is to the student group screen.
	 */
	private String grouplistNumber;

	private TextView icon001;
	private TextView icon002;
	private TextView icon003;
	private TextView icon004;
	private TextView icon005;
	private TextView icon006;
	private TextView icon007;
	
	/**
	 * Badge markers that are hidden and then shown again from the showIds list each time the
	 * new-message request succeeds.
	 */
	private ImageView schoolNews;
	private ImageView eatNews;
	private ImageView classNews;
	private ImageView teacherNews;
	private ImageView kechengNews;
	private ImageView photoNews;
	private ImageView groupNews;
	
	
	private ImageView icon01;
	private ImageView icon02;
	private ImageView icon03;
	private ImageView icon04;
	private ImageView icon05;
	private ImageView icon06;
	private ImageView icon07;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View rootView = inflater.inflate(R.layout.fragment_show_main_new, container,
				false);
		
		setUpClass = (Button) rootView.findViewById(R.id.setUpClass);

		lunbotu = (RelativeLayout) rootView.findViewById(R.id.lunbotu);

		pubpic = (RelativeLayout) rootView.findViewById(R.id.pubpic);
		pubtextser = (RelativeLayout) rootView.findViewById(R.id.pubtextser);

		schoolDynamic = (RelativeLayout) rootView
				.findViewById(R.id.schoolDynamic);
		classDynamic = (RelativeLayout) rootView
				.findViewById(R.id.classDynamic);
		classRecipes = (RelativeLayout) rootView
				.findViewById(R.id.classRecipes);
		teacherIntroduction = (RelativeLayout) rootView
				.findViewById(R.id.teacherIntroduction);
		classCurriculum = (RelativeLayout) rootView
				.findViewById(R.id.classCurriculum);
		classPhoto = (RelativeLayout) rootView.findViewById(R.id.classPhoto);
		studentGroupDynamic = (RelativeLayout) rootView
				.findViewById(R.id.studentGroupDynamic);

		schoolLogo = (ImageView) rootView.findViewById(R.id.schoolLogo);
		
		
		schoolNews = (ImageView) rootView.findViewById(R.id.schoolNews);
		eatNews = (ImageView) rootView.findViewById(R.id.eatNews);
		classNews = (ImageView) rootView.findViewById(R.id.classNews);
		teacherNews = (ImageView) rootView.findViewById(R.id.teacherNews);
		kechengNews = (ImageView) rootView.findViewById(R.id.kechengNews);
		photoNews = (ImageView) rootView.findViewById(R.id.photoNews);
		groupNews = (ImageView) rootView.findViewById(R.id.groupNews);

		icon001 = (TextView) rootView.findViewById(R.id.icon001);
		icon002 = (TextView) rootView.findViewById(R.id.icon002);
		icon003 = (TextView) rootView.findViewById(R.id.icon003);
		icon004 = (TextView) rootView.findViewById(R.id.icon004);
		icon005 = (TextView) rootView.findViewById(R.id.icon005);
		icon006 = (TextView) rootView.findViewById(R.id.icon006);
		icon007 = (TextView) rootView.findViewById(R.id.icon007);
		
		
		icon01 = (ImageView) rootView.findViewById(R.id.icon01);
		icon02 = (ImageView) rootView.findViewById(R.id.icon02);
		icon03 = (ImageView) rootView.findViewById(R.id.icon03);
		icon04 = (ImageView) rootView.findViewById(R.id.icon04);
		icon05 = (ImageView) rootView.findViewById(R.id.icon05);
		icon06 = (ImageView) rootView.findViewById(R.id.icon06);
		icon07 = (ImageView) rootView.findViewById(R.id.icon07);

		pubImage0 = (ImageView) rootView.findViewById(R.id.pubImage0);
		pubImage1 = (ImageView) rootView.findViewById(R.id.pubImage1);
		pubImage2 = (ImageView) rootView.findViewById(R.id.pubImage2);
		pubImage3 = (ImageView) rootView.findViewById(R.id.pubImage3);
		
		pubLayout0 = (RelativeLayout) rootView.findViewById(R.id.pubLayout0);
		pubLayout1 = (RelativeLayout) rootView.findViewById(R.id.pubLayout1);
		pubLayout2 = (RelativeLayout) rootView.findViewById(R.id.pubLayout2);
		pubLayout3 = (RelativeLayout) rootView.findViewById(R.id.pubLayout3);

		// The pager and dot row must be found before initViewPager runs at the end of this method,
		// since it uses both.
		viewPager = (LoopViewPager) rootView.findViewById(R.id.viewpager);
		pointGroup = (LinearLayout) rootView.findViewById(R.id.point_group);

		pubText0 = (TextView) rootView.findViewById(R.id.pubText0);
		pubText1 = (TextView) rootView.findViewById(R.id.pubText1);
		pubText2 = (TextView) rootView.findViewById(R.id.pubText2);
		pubText3 = (TextView) rootView.findViewById(R.id.pubText3);
		pubtext = (AutoTextView) rootView.findViewById(R.id.pubtext);

		// Adds a rotating message and starts task2 at once; task2 then reposts itself every 5
		// seconds until onDestroyView removes it.
		pubTextList.add("“ 课外天地 ”即将上线！");
		handler2.postDelayed(task2, 0);
		
		// Public-module captions use a size two units below the shared base text size.
		pubText0.setTextSize(Constant.GET_BASE_SIZE_NUMBER - 2);
		pubText1.setTextSize(Constant.GET_BASE_SIZE_NUMBER - 2);
		pubText2.setTextSize(Constant.GET_BASE_SIZE_NUMBER - 2);
		pubText3.setTextSize(Constant.GET_BASE_SIZE_NUMBER - 2);
		
		RelativeLayout.LayoutParams linearParamsSchoolLogo = (LayoutParams) schoolLogo.getLayoutParams();
		// Heights are fixed fractions of the stored window height, truncated by the int cast; with
		// a 1920-pixel height the logo gets 344 px, the carousel 1020 px and the strip 360 px.
		linearParamsSchoolLogo.height = (int) (Constant.WINDOW_HEIGHT * 0.179629630);
		schoolLogo.setLayoutParams(linearParamsSchoolLogo);
		
		
		RelativeLayout.LayoutParams linearParamslunbotu = (LayoutParams) lunbotu.getLayoutParams();
		linearParamslunbotu.height = (int) (Constant.WINDOW_HEIGHT * 0.531250000);
		lunbotu.setLayoutParams(linearParamslunbotu);
		
		
		RelativeLayout.LayoutParams linearParamspubpic = (LayoutParams) pubpic.getLayoutParams();
		linearParamspubpic.height = (int) (Constant.WINDOW_HEIGHT * 0.187500000);
		pubpic.setLayoutParams(linearParamspubpic);

		// Builds the carousel from whatever ads are loaded now; on first creation adImage is still
		// empty, so three placeholder pages show until getAdByCategory calls this again.
		initViewPager();

		return rootView;
	}

	// 为公共模块图片赋值
	private void imgeSetPub(ImageView image, int i) {
		// Looks for the cached file named by entry i's image in the external-storage folder from
		// R.string.localFile and decodes it if present; otherwise operationHelpter downloads it
		// and the callback fills the view. Any exception, including an index past the end of
		// pubImage, is printed and the view is left as it was.
		try {
			String details = "";
			if (pubImage.size() > 0) {
				details = pubImage.get(i).getImage();
			}
			// 创建文件夹
			File file = new File(Environment.getExternalStorageDirectory().toString()
					+ getResources().getString(R.string.localFile));
			// 得到图片的路径
			String relaPath = Environment.getExternalStorageDirectory()
					+ getResources().getString(R.string.localFile) + "/" + details;
			// 判断该文件夹是否存在
			if (!file.exists()) {
				// Creating the folder also drops an empty .nomedia file, the Android marker that
				// keeps media scanners from indexing the cached images.
				file.mkdirs();
				// 建立nomedia
				try {
					new File(file, ".nomedia").createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// 判断图片是否存在
			File filered = new File(relaPath);
			if (filered.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(relaPath);
				image.setImageBitmap(bitmap);
			} else {
				// A null bitmap from the download leaves the loading background on the view
				// instead of an image.
				operationHelpter.downloadImageNewPublic(details,
						new OnDownloadImageListener() {
							@Override
							public void downloadImage(String relativePath, Bitmap bitmap) {
								if (bitmap != null) {
									image.setImageBitmap(bitmap);
								} else {
									image.setBackgroundResource(R.drawable.loading160);
								}
							}
						}, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Stops handler1 from rescheduling; a message already queued still fires once and moves
		// the pager.
		isRunning = false;
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// task2 reposts itself on every run, so it has to be removed here or it would keep
		// updating the destroyed view.
		handler2.removeCallbacks(task2);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		isRunning = true;
		// Clearing any pending message 0 first keeps repeated resumes from starting a second
		// paging chain; the first move comes AD_TIME after resume.
		handler1.removeMessages(0);
		handler1.sendEmptyMessageDelayed(0, AD_TIME);
		super.onResume();
	}

	/**
	 * Serves the ImageViews prebuilt in imageList; positions are taken modulo the list size, and
	 * pages are never torn down.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Page count equals the imageList size set by initViewPager: one page per ad, or three
			// placeholders.
			return imageList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {

			// 对imageView图片进行添加操作

			// 每次添加的时候都要remove
			container.removeView(imageList.get(position % imageList.size()));

			// Adding works only because the line above detached the view first; destroyItem leaves
			// views in place, so a page requested again would already have a parent, and addView
			// throws in that case.
			container.addView(imageList.get(position % imageList.size()));

			// The click handler captures the raw pager position rather than the modulo index, and
			// reads adImage at that position.
			imageList.get(position % imageList.size()).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// 占位图没有对应的广告
							if (position >= adImage.size()) {
								return;
							}
							// A URL starting with a colon opens the public-more screen. Otherwise
							// an is_open value of "1" hands the URL to any app that can view it,
							// and any other value opens it in SchoolInformation along with the ad
							// title.
							if (adImage.get(position).getUrl().startsWith(":")) {
								// Network state is read at click time here, unlike the tile
								// handlers in onStart, which use the snapshot taken there.
								ConnectivityManager connectManager = (ConnectivityManager) getActivity()
										.getSystemService(
												Context.CONNECTIVITY_SERVICE);
								NetworkInfo networkInfo = connectManager
										.getActiveNetworkInfo();
								intentPublicMoreActicity(networkInfo);
							} else {
								if (adImage.get(position).getIs_open().equals("1")) {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									Uri content_url = Uri.parse(adImage.get(position).getUrl());
									intent.setData(content_url);
									startActivity(intent);
								} else {
									Intent intent = new Intent(getActivity(),
											SchoolInformation.class);
									// SchoolInformation receives the URL under schoolUrl and the
									// ad title under title.
									intent.putExtra("schoolUrl", adImage.get(position).getUrl());
									intent.putExtra("title", adImage.get(position).getTitle());
									startActivity(intent);
								}
							}
						}
					});
			// Returns the same view that was added, which isViewFromObject matches by identity.
			return imageList.get(position % imageList.size());
		}

		/**
		 * Views stay attached and are reused; instantiateItem removes them and adds them again
		 * instead.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Rebuilds the carousel pages and dots from adImage, or three placeholders when it is empty,
	 * then installs a new adapter and page listener. It creates and attaches views, so it runs on
	 * the main thread: from onCreateView and from the result that getAdByCategory posts.
	 */
	private void initViewPager() {
		imageList = new ArrayList<ImageView>();
		// Reset to match dot 0, which is the dot enabled below and the page that setCurrentItem(0)
		// shows.
		lastPosition = 0;

		// 解决广告页面反复
		if (pointGroup != null) {
			// Clearing the old dots keeps repeated rebuilds from stacking extra dots whose indices
			// would no longer match the pages.
			pointGroup.removeAllViews();
		}

		if (adImage.size() != 0) {
			// 有广告时

			for (int i = 0; i < adImage.size(); i++) {

				// 构建定点图片
				// 设置广告的宽
				WindowManager wm = (WindowManager) this.getActivity().getSystemService(
						Context.WINDOW_SERVICE);

				// Each ad page is as wide as the default display and fills the pager's height.
				int width = wm.getDefaultDisplay().getWidth();
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						width, FrameLayout.LayoutParams.MATCH_PARENT);
				image = new ImageView(getActivity());

				image.setLayoutParams(layoutParams);

				// CENTER_CROP fills the page and crops the overflow while keeping the image's
				// aspect ratio.
				image.setScaleType(ScaleType.CENTER_CROP);

                if (adImage.size() != 0) {
                	// Loads the cached or downloaded bitmap for ad i into this page.
                	imgeSetAd(image, i);
                } else {
        			image.setBackgroundResource(R.drawable.loading320);
        		}

				imageList.add(image);

				// 设置点

				// 加点操作。准确找到点的位置
				point = new ImageView(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				// 设置点之间的距离
				params.rightMargin = 20;

				point.setLayoutParams(params);

				point.setBackgroundResource(R.drawable.point_bg);

				// 点的默认状态为disablle
				if (i == 0) {
					// Only the first dot starts enabled, matching the pager's start at item 0;
					// onPageSelected later moves the enabled state.
					point.setEnabled(true);
				} else {
					point.setEnabled(false);
				}

				pointGroup.addView(point);

			}

			// A fresh adapter is set on each rebuild so the pager picks up the new imageList.
			viewPager.setAdapter(new MyPagerAdapter());
			// 以某一张开始显示，可以使用setCurrentItem进行修改

			viewPager.setCurrentItem(0);

			// Viewpager的改变事件。关联上某一个点
			viewPager.setOnPageChangeListener(new OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {

					// 修改啦点的位置和对应的关系
					int newPosition = position % imageList.size();

					// Enables the dot for the new page, then disables the previous one. With 3
					// pages and position 4, newPosition is 1, so dot 1 turns on and the dot at
					// lastPosition turns off.
					pointGroup.getChildAt(newPosition).setEnabled(true);

					pointGroup.getChildAt(lastPosition).setEnabled(false);
					lastPosition = newPosition;
				}

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});

		} else {
			// 占位图
			for (int i = 0; i < 3; i++) {
				// 构建点

				image = new ImageView(getActivity());

				// Placeholder pages get only a background; adImage has no entries for them, so the
				// adapter's click handler returns early.
				image.setBackgroundResource(R.drawable.loading320);

				imageList.add(image);

				// 加点操作。准确找到点的位置
				ImageView point = new ImageView(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				// 设置点之间的距离
				params.rightMargin = 20;

				point.setLayoutParams(params);

				point.setBackgroundResource(R.drawable.point_bg);

				// 点的默认状态为disablle
				if (i == 0) {
					point.setEnabled(true);
				} else {
					point.setEnabled(false);
				}

				pointGroup.addView(point);
			}

			// The placeholder carousel gets the same adapter and dot wiring as the ad branch, so
			// handler1 still pages through it.
			viewPager.setAdapter(new MyPagerAdapter());
			// 以某一张开始显示，可以使用setCurrentItem进行修改

			viewPager.setCurrentItem(0);

			// Viewpager的改变事件。关联上某一个点
			viewPager.setOnPageChangeListener(new OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {

					// 修改啦点的位置和对应的关系
					int newPosition = position % imageList.size();

					pointGroup.getChildAt(newPosition).setEnabled(true);

					pointGroup.getChildAt(lastPosition).setEnabled(false);
					lastPosition = newPosition;
				}

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		}
	}

	// 为广告图片赋值
	private void imgeSetAd(ImageView image, int i) {
		// Same cache-then-download steps as imgeSetPub, but for ad i through the ad download call;
		// a null bitmap sets loading320 as the image drawable.
		try {
			String details = "";
			if (adImage.size() > 0) {
				details = adImage.get(i).getImage();
			}
			// 创建文件夹
			File file = new File(Environment.getExternalStorageDirectory().toString()
					+ getResources().getString(R.string.localFile));
			// 得到图片的路径
			String relaPath = Environment.getExternalStorageDirectory()
					+ getResources().getString(R.string.localFile) + "/" + details;
			// 判断该文件夹是否存在
			if (!file.exists()) {
				file.mkdirs();
				// 建立nomedia
				try {
					new File(file, ".nomedia").createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// 判断图片是否存在
			File filered = new File(relaPath);
			if (filered.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(relaPath);
				image.setImageBitmap(bitmap);
			} else {
				operationHelpter.downloadImageNewad(details,
						new OnDownloadImageListener() {
							@Override
							public void downloadImage(String relativePath, Bitmap bitmap) {
								if (bitmap != null) {
									image.setImageBitmap(bitmap);
								} else {
									image.setImageDrawable(getResources().getDrawable(
											R.drawable.loading320));
								}
							}
						}, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created in onViewCreated; imgeSetPub, imgeSetAd and the school-logo loader all download
	 * through it.
	 */
	private ImageOperationHelper operationHelpter;

	/**
	 * Index of the dot currently enabled; onPageSelected disables it when another page is
	 * selected.
	 */
	protected int lastPosition;

	/**
	 * Set in onStart from the shared LoginUserToken instance and read by the logo click handler.
	 */
	private LoginUserToken loginUserToken;

	// 定时切换广告页
	@SuppressLint("HandlerLeak")
	private Handler handler1 = new Handler() {
		// Each message advances the pager one item and, while isRunning is set, queues the next
		// message; the counter only decides how long to wait.
		@Override
		public void handleMessage(Message msg) {
			int p = viewPager.getCurrentItem() + 1;
			adnumber += 1;
			// After adnumber passes the ad count, the delay becomes (adnumber / ad count) ×
			// AD_TIME and adnumber starts again from 0. With 3 ads, adnumber 4 gives 4000 ms.
			// With no ads, a stays 1 so the delay is 4000 ms.
			if (adnumber > adImage.size()) {
				int a = 1;
				if (adImage.size() > 0) {
					a = adnumber / adImage.size();
					adnumber = 0;
				}
				viewPager.setCurrentItem(p);
				if (isRunning) {
					handler1.sendEmptyMessageDelayed(0, a * AD_TIME);
				}
			} else {
				viewPager.setCurrentItem(p);
				if (isRunning) {
					handler1.sendEmptyMessageDelayed(0, AD_TIME);
				}
			}
		}
	};

	/**
	 * Posts task2 to rotate the text shown in pubtext.
	 */
	private Handler handler2 = new Handler();
	/**
	 * Counts rotations; task2 maps it into pubTextList by taking the remainder of the list size.
	 */
	private int pubTextScro = 0;
	private ArrayList<String> pubTextList = new ArrayList<String>();

	private Runnable task2 = new Runnable() {
		// Queues its own next run 5 seconds ahead before changing the text.
		public void run() {
			// 循环
			handler2.postDelayed(this, 5000);// 5秒

			if (pubTextScro >= pubTextList.size() && pubTextList.size() != 0) {
				// pubTextScro - b * size is the remainder of pubTextScro divided by size; with 3
				// messages and a count of 7, b is 2 and entry 1 is shown.
				int b = pubTextScro / pubTextList.size();
				pubtext.setText(pubTextList.get(pubTextScro - b * pubTextList.size()));
			} else {
				// Counts below the list size index the list directly.
				pubtext.setText(pubTextList.get(pubTextScro));
			}
			pubTextScro++;
		}
	};

	/**
	 * 根据点击事件，触发对相关内容进行操作。
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Needs the hosting activity, so it is built once the view exists, before onStart launches
		// the fetches that use it.
		operationHelpter = new ImageOperationHelper(getActivity());
		
		// Opens MeAttentionClassGroupActivity with no network check.
		setUpClass.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), MeAttentionClassGroupActivity.class);
				startActivity(intent);
			}
		});

	}

	// 定义向服务器请求信息

	@Override
	public void onStart() {
		super.onStart();

		// Network state is read once here, and every click handler set below captures this
		// snapshot, so a tap is judged by whether a network was active when the fragment last
		// started.
		final ConnectivityManager connectManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();

		// These three fetches start on their own threads whatever the network state; each shows a
		// timeout toast when its response is empty.
		getIcon();
		getAdByCategory();
		getPopTopPublicModule();

		// The group-count and new-message requests start only when an active network was found.
		if (networkInfo != null) {
			final String remoteAddress = getResources().getString(R.string.remoteAddress);
			final String groupListUrl = remoteAddress + getResources().getString(R.string.getUserGroupList);
			final String newMessageUrl = remoteAddress + getResources().getString(R.string.showNewMessage);
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("loginName", LoginUserToken.getInstance()
								.getLoginName());
						params.put("funcType", "90002");
						params.put("userType", "0");
						String remoteGroup = RemoteServerTools.remoteServerVisited(
								getActivity(), groupListUrl, params);
						// On success only the length of jsondata is kept, as a string: three
						// groups give "3". An empty response posts the timeout toast instead.
						if (CommonTools.isNotEmpty(remoteGroup)) {
							JSONArray jsonArray1 = new JSONObject(remoteGroup)
									.getJSONArray("jsondata");
							grouplistNumber = String.valueOf(jsonArray1.length());
						} else {
							handler.post(new Runnable() {

								@Override
								public void run() {
									// The fragment may have been detached while the request ran;
									// getActivity would then return null, so the toast is skipped.
									if (!isAdded()) {
										return;
									}
									Toast.makeText(getActivity(),
											getResources().getString(R.string.requestTimeOut),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).start();
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Map<String, String> requestParams = new HashMap<String, String>();
					requestParams.put("schoolId", LoginUserToken.getInstance()
							.getSchoolCode());
					requestParams.put("loginName", LoginUserToken.getInstance()
							.getLoginName());

					String newMessageRed = RemoteServerTools.remoteServerVisited(
							getActivity(), newMessageUrl, requestParams);
					// Gathers every showId from the datas array of the first jsondata entry; it is
					// final so the posted runnable can read it.
					final ArrayList<String> showIds = new ArrayList<String>();
					// The literal error_timeOut response is treated like an empty one.
					if (CommonTools.isNotEmpty(newMessageRed) && !newMessageRed.equals("error_timeOut")) {
						try {
							JSONArray jsonArray = new JSONObject(newMessageRed)
									.getJSONArray("jsondata");
							// An empty jsondata leaves showIds empty and schoolLogoPath unchanged,
							// so every badge ends up hidden.
							if (jsonArray.length() > 0) {
								JSONObject jsonObject2 = jsonArray
										.getJSONObject(0);
								JSONArray jsonArray2 = jsonObject2
										.getJSONArray("datas");
								if (jsonArray2.length() > 0) {
									for (int i = 0; i < jsonArray2.length(); i++) {
										String showId = jsonArray2.getJSONObject(i).getString("showId");
										showIds.add(showId);
									}
								}
								// getJSONObject throws when school is missing, which lands in the
								// catch below and skips the UI update.
								JSONObject jsonArrayObjectschool = jsonObject2.getJSONObject("school");
								if (jsonArrayObjectschool != null && jsonArrayObjectschool.length() > 0){
									schoolLogoPath = jsonArrayObjectschool.getString("image");
								}
							}
							// The logo and badges are updated on the main thread once parsing is
							// done.
							handler.post(new Runnable() {
								
								@Override
								public void run() {
											if (!isAdded()) {
												return;
											}
											if (CommonTools.isNotEmpty(schoolLogoPath)) {
												// Only the name after the last slash is kept:
												// "img/school/logo.png" gives "logo.png"; with no
												// slash lastIndexOf returns -1 and the whole path is
												// used.
												final String logoName = schoolLogoPath
														.substring(schoolLogoPath
																.lastIndexOf("/") + 1);
												final String localLogoPath = Environment
														.getExternalStorageDirectory()
														.toString()
														+ getResources().getString(
																R.string.localFile)
														+ File.separator + logoName;
												// 创建文件夹
												File file = new File(Environment
														.getExternalStorageDirectory()
														.toString()
														+ getResources().getString(
																R.string.localFile));
												if (!file.exists()) {
													file.mkdirs();
													// 建立nomedia
													try {
														new File(file, ".nomedia")
																.createNewFile();
													} catch (IOException e) {
														e.printStackTrace();
													}
												}
												// Uses the cached copy when present. Otherwise the
												// file is downloaded by name, and a null result
												// falls back to the default logo only while the
												// fragment is attached, since getResources needs an
												// attached fragment.
												if (new File(localLogoPath).exists()) {
													Bitmap bitmap = BitmapFactory
															.decodeFile(localLogoPath);
													schoolLogo.setImageBitmap(bitmap);
												} else {
													operationHelpter
															.downloadImageNew(
																	logoName,
																	new OnDownloadImageListener() {
																		@Override
																		public void downloadImage(
																				String relativePath,
																				Bitmap bitmap) {
																			if (bitmap != null) {
																				schoolLogo
																						.setImageBitmap(bitmap);
																			} else if (isAdded()) {
																				schoolLogo
																						.setImageDrawable(getResources()
																								.getDrawable(
																										R.drawable.schooldefault_logo));
																			}
																		}
																	}, true);
												}
											} else {
												// With no logo path from the server, the default
												// logo is shown.
												schoolLogo
														.setImageDrawable(getResources()
																.getDrawable(
																		R.drawable.schooldefault_logo));
											}
											
											// All badges are hidden first, so each response sets
											// the badge state afresh instead of adding to the last
											// one.
											schoolNews.setVisibility(View.GONE);
											eatNews.setVisibility(View.GONE);
											classNews.setVisibility(View.GONE);
											teacherNews.setVisibility(View.GONE);
											kechengNews.setVisibility(View.GONE);
											groupNews.setVisibility(View.GONE);
											photoNews.setVisibility(View.GONE);
											
											// Each showId turns on at most one badge, matched by
											// its code below.
											for (int i = 0; i < showIds.size(); i++) {
												if (showIds.get(i).equals("99001")) {
													schoolNews.setVisibility(View.VISIBLE);
												} else if(showIds.get(i).equals("99002")) {
													eatNews.setVisibility(View.VISIBLE);
												} else if(showIds.get(i).equals("99003")) {
													classNews.setVisibility(View.VISIBLE);
												} else if(showIds.get(i).equals("99004")) {
													teacherNews.setVisibility(View.VISIBLE);
												} else if(showIds.get(i).equals("99005")) {
													kechengNews.setVisibility(View.VISIBLE);
												} else if(showIds.get(i).equals("10000")) {
													groupNews.setVisibility(View.VISIBLE);
												} else if(showIds.get(i).equals("20000")) {
												}
											}
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
							}
						});
					}
				}
			}).start();
				
		}
		// 点击各区域时触发的事件。
		pubtext.setOnClickListener(new OnClickListener() {

			// The rotating text and the four public-module tiles all go through
			// intentPublicMoreActicity with the snapshot taken at start.
			@Override
			public void onClick(View arg0) {
				intentPublicMoreActicity(networkInfo);

			}
		});

		pubLayout0.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				intentPublicMoreActicity(networkInfo);
			}
		});

		pubLayout1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				intentPublicMoreActicity(networkInfo);
			}
		});

		pubLayout2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				intentPublicMoreActicity(networkInfo);
			}
		});
		
		pubLayout3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				intentPublicMoreActicity(networkInfo);
			}
		});

		schoolDynamic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (networkInfo != null) {
					// Each content tile passes a msgType code and a title to its detail screen;
					// the code equals the showId that turns on the tile's badge, e.g. 99001 pairs
					// with schoolNews.
					Intent intent = new Intent(getActivity(), SchoolStyleActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("msgType", "99001");
					bundle.putString("titleName", "校园动态");
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), getActivity().getString(R.string.noNetState),
							Toast.LENGTH_SHORT).show();
				}
			}	
		});
		
		// Read here so the logo handler uses the instance current at this start.
		loginUserToken = LoginUserToken.getInstance();
		
		if(CommonTools.isEmpty(loginUserToken.getSchoolUrl())){
			schoolLogo.setClickable(false);
		}else {
			schoolLogo.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (networkInfo != null) {
						Intent intent = new Intent();        
						intent.setAction("android.intent.action.VIEW");    
						Uri content_url = Uri.parse("http://"+loginUserToken.getSchoolUrl()); 
						intent.setData(content_url);  
					    startActivity(intent);
					} else {
						Toast.makeText(getActivity(), getActivity().getString(R.string.noNetState),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		classRecipes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (networkInfo != null) {
					Intent intent = new Intent(getActivity(), SchoolStyleActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("msgType", "99002");
					bundle.putString("titleName", "食谱");
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), getActivity().getString(R.string.noNetState),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		classDynamic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (networkInfo != null) {
					// The class-level tiles open ClassStyleActivity, each with its own msgType
					// code.
					Intent intent = new Intent(getActivity(), ClassStyleActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("msgType", "99003");
					bundle.putString("titleName", "班级动态");
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), getActivity().getString(R.string.noNetState),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		teacherIntroduction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (networkInfo != null) {
					// 启动Activity
					Intent intent = new Intent(getActivity(), ClassStyleActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("msgType", "99004");
					bundle.putString("titleName", "教师介绍");
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), getActivity().getString(R.string.noNetState),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		classCurriculum.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (networkInfo != null) {
					// 启动Activity
					Intent intent = new Intent(getActivity(), ClassStyleActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("msgType", "99005");
					bundle.putString("titleName", "课程表");
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), getActivity().getString(R.string.noNetState),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		classPhoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The photo tile opens its screen with no extras.
				if (networkInfo != null) {
					// 启动Activity
					Intent intent = new Intent(getActivity(),
							ClassPhotoActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), getActivity().getString(R.string.noNetState),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		studentGroupDynamic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (networkInfo != null) {
					// 启动Activity
					Intent intent = new Intent(getActivity(),
							StudentGroupDynamicActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("titleName", "学生组动态");
					// grouplistNumber is still null if the group-list request has not finished or
					// did not succeed.
					bundle.putString("grouplistNumber", grouplistNumber);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), getActivity().getString(R.string.noNetState),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	// 跳转到公共更多页面
	private void intentPublicMoreActicity(NetworkInfo networkInfo) {
		// Shared by the carousel, the rotating text and the public tiles; a null network state
		// shows the no-network toast instead of opening the screen.
		if (networkInfo != null) {
			Intent intent = new Intent(getActivity(), PublicMoreActivity.class);
			startActivity(intent);
		} else {
			Toast.makeText(getActivity(), getActivity().getString(R.string.noNetState),
					Toast.LENGTH_SHORT).show();
		}
	}

	// 提供公共模块信息
	private void getPopTopPublicModule() {
		// Sends the request with no parameters. pubImage is replaced only when the array is
		// non-empty, so an empty answer keeps the previous entries.
		final String url = getResources().getString(R.string.remoteAddress)
				+ getResources().getString(R.string.getPopTopPublicModule);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					String remoteIcon = RemoteServerTools.remoteServerVisited(
							getActivity(), url, params);
					if (CommonTools.isNotEmpty(remoteIcon)) {
						JSONArray jsonArray = new JSONObject(remoteIcon)
								.getJSONArray("jsondata");
						if (jsonArray.length() > 0) {
							pubImage.clear();
							for (int i = 0; i < jsonArray.length(); i++) {
								PopTopPublicDto dto = new PopTopPublicDto();
								JSONObject jsonObject = jsonArray
										.getJSONObject(i);
								dto.setIdx(jsonObject.getString("idx"));
								dto.setTitle(jsonObject.getString("title"));
								dto.setImage(jsonObject.getString("image"));
								dto.setUrl(jsonObject.getString("url"));
								dto.setIs_pop_top(jsonObject
										.getString("is_pop_top"));
								dto.setIs_used(jsonObject.getString("is_used"));
								pubImage.add(dto);
							}
						}
						
						// Posted for any non-empty response, even one with an empty jsondata, and
						// then shows whatever pubImage holds.
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (!isAdded()) {
									return;
								}
								try {
									// Fills slots 0 to 2 in order; with fewer than three entries
									// get throws at the first missing index, the empty catch ends
									// the fill, and the remaining slots keep their old content.
									pubText0.setText(pubImage.get(0).getTitle());
									pubText1.setText(pubImage.get(1).getTitle());
									pubText2.setText(pubImage.get(2).getTitle());
									imgeSetPub(pubImage0, 0);
									imgeSetPub(pubImage1, 1);
									imgeSetPub(pubImage2, 2);
								} catch (Exception e) {
								}
							}
						});

					} else {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (!isAdded()) {
									return;
								}
								Toast.makeText(getActivity(),
										getResources().getString(
												R.string.requestTimeOut),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (JSONException e) {
					// Malformed JSON or a missing field ends the thread with only a stack trace:
					// no toast and no UI update.
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	//获取广告  数组
	private void getAdByCategory() {
		// Same pattern as the public-module fetch, but it fills adImage and rebuilds the carousel.
		final String url = getResources().getString(R.string.remoteAddress)
				+ getResources().getString(R.string.getAdByCategory);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					// The category value is sent as is as the only request parameter.
					params.put("category","展示首页_顶部轮播2");
					String remoteIcon = RemoteServerTools.remoteServerVisited(
							getActivity(), url, params);
					if (CommonTools.isNotEmpty(remoteIcon)) {
						JSONArray jsonArray = new JSONObject(remoteIcon)
								.getJSONArray("jsondata");
						if (jsonArray.length() > 0) {
							// Cleared only once a non-empty array has arrived, so an empty load
							// keeps the old ads.
							adImage.clear();
							for (int i = 0; i < jsonArray.length(); i++) {
								AdByCategoryDto dto = new AdByCategoryDto();
								JSONObject jsonObject = jsonArray
										.getJSONObject(i);
								dto.setIdx(jsonObject.getString("idx"));
								dto.setTitle(jsonObject.getString("title"));
								dto.setImage(jsonObject.getString("image"));
								dto.setUrl(jsonObject.getString("url"));
								dto.setIs_open(jsonObject.getString("is_open"));
								dto.setIs_used(jsonObject.getString("is_used"));
								adImage.add(dto);
							}
						}

						handler.post(new Runnable() {

							@Override
							public void run() {
								if (!isAdded()) {
									return;
								}
								// Rebuilds the pages and dots from the new adImage on the main
								// thread, where views must be created.
								initViewPager();
							}
						});
						
					} else {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (!isAdded()) {
									return;
								}
								Toast.makeText(getActivity(),
										getResources().getString(
												R.string.requestTimeOut),
										Toast.LENGTH_SHORT).show();
							}
						});
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 提供公共服务信息
	private void getPopTopPublicService() {
		// Fetches public-service entries into the same pubImage list used by the public-module
		// fetch, replacing it when the array is non-empty; its success post does not touch the
		// views.
		new Thread(new Runnable() {
			@Override  
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					String remoteIcon = RemoteServerTools.remoteServerVisited(
							getActivity(),
							getResources().getString(R.string.remoteAddress)
									+ getResources().getString(
											R.string.getPopTopPublicService),
							params);
					if (CommonTools.isNotEmpty(remoteIcon)) {
						JSONArray jsonArray = new JSONObject(remoteIcon)
								.getJSONArray("jsondata");
						if (jsonArray.length() > 0) {
							pubImage.clear();
							for (int i = 0; i < jsonArray.length(); i++) {
								PopTopPublicDto dto = new PopTopPublicDto();
								JSONObject jsonObject = jsonArray
										.getJSONObject(i);
								dto.setIdx(jsonObject.getString("idx"));
								dto.setTitle(jsonObject.getString("title"));
								dto.setImage(jsonObject.getString("image"));
								dto.setUrl(jsonObject.getString("url"));
								dto.setIs_pop_top(jsonObject
										.getString("is_pop_top"));
								dto.setIs_used(jsonObject.getString("is_used"));
								pubImage.add(dto);
							}
						}
						handler.post(new Runnable() {

							@Override
							public void run() {
								
							}
						});

					} else {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getActivity(),
										getResources().getString(
												R.string.requestTimeOut),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Fetches the school's module list by schoolId and appends each entry to result; the
	 * main-thread post then writes the first seven module names into icon001 to icon007.
	 */
	private void getIcon() {
		final String url = getResources().getString(R.string.remoteAddress)
				+ getResources().getString(R.string.getCustomizedModelMessage);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("schoolId", LoginUserToken.getInstance()
							.getSchoolCode());
					String remoteIcon = RemoteServerTools.remoteServerVisited(
							getActivity(), url, params);

					if (CommonTools.isNotEmpty(remoteIcon)) {
						// 图标操作
						JSONArray jsonArray = new JSONObject(remoteIcon)
								.getJSONArray("jsondata");
						if (jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								ModelMessageInfoDto dto = new ModelMessageInfoDto();
								JSONObject jsonObject = jsonArray
										.getJSONObject(i);
								dto.setModuleId(jsonObject
										.getString("moduleId"));
								dto.setSchoolId(jsonObject
										.getString("schoolId"));
								dto.setModuleType(jsonObject
										.getString("moduleType"));
								dto.setAccessLevel(jsonObject
										.getString("accessLevel"));
								dto.setIsUsed(jsonObject.getString("isUsed"));
								dto.setUuid(jsonObject.getString("uuid"));
								dto.setModuleName(jsonObject
										.getString("moduleName"));
								dto.setIcon(jsonObject.getString("icon"));
								result.add(dto);
							}
						}

						handler.post(new Runnable() {

							@Override
							public void run() {
								try {
									// With fewer than seven entries get throws at the first
									// missing index; the catch prints it, and the later labels
									// keep their previous text.
									icon001.setText(result.get(0)
											.getModuleName());
									icon002.setText(result.get(1)
											.getModuleName());
									icon003.setText(result.get(2)
											.getModuleName());
									icon004.setText(result.get(3)
											.getModuleName());
									icon005.setText(result.get(4)
											.getModuleName());
									icon006.setText(result.get(5)
											.getModuleName());
									icon007.setText(result.get(6)
											.getModuleName());

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} else {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (!isAdded()) {
									return;
								}
								Toast.makeText(getActivity(),
										getResources().getString(
												R.string.requestTimeOut),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Written by the new-message thread and read in the runnable it posts to the main thread; null
	 * or empty shows the default logo.
	 */
	private String schoolLogoPath = null;

}
