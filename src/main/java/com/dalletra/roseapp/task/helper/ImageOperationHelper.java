/*
 * Fetches images from the image server, the public and ad image bases, or local storage on a
 * shared three-thread pool. It can write downloaded bytes to the SD-card localFile directory and
 * caches decoded Bitmaps in a process-wide LruCache. Every public load method funnels into
 * download for network addresses or loadLocal for files; both hand a Loader to submit, which runs
 * it, checks for cancellation, caches by key and posts the listener call to the main thread. The
 * static decode helpers do the sampling and scaling for both paths and are also exposed for direct
 * use. stopTask discards the pool, and getTaskThreadPool rebuilds it lazily.
 */
package com.dalletra.roseapp.task.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.dalletra.roseapp.ui.R;
import com.dalletra.roseapp.util.LocalPhotoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 图片操作辅助类：从图片服务器下载图片并缓存到SD卡和内存，回调在主线程执行
 */
public class ImageOperationHelper {

	/** 图片下载完成的回调，下载失败时bitmap为null */
	public static interface OnDownloadImageListener {
		void downloadImage(String relativePath, Bitmap bitmap);
	}

	/** 内存图片缓存，最多占用可用内存的1/8（单位KB） */
	private static final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Sizes are in KB to match the capacity unit: a 64 MB heap limit gives 65536 / 8 =
			// 8192 KB of cache, and a 200x200 ARGB_8888 bitmap (160000 bytes) counts as 156;
			// max(1, …) keeps tiny bitmaps from counting as zero.
			return Math.max(1, bitmap.getByteCount() / 1024);
		}
	};

	/** 等比缩放后的宽度（dp），与"@!96"缩略图的像素宽度一致 */
	private static final int EQUAL_ZOOM_WIDTH_DP = 96;

	/** 下载任务线程池，stopTask后重新创建 */
	private ExecutorService taskThreadPool;

	private final Context context;
	/**
	 * Bound to the main looper, so every listener callback runs on the UI thread regardless of
	 * which pool thread finished the load.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageOperationHelper(Context context) {
		this.context = context;
	}

	/** 取得下载任务线程池（也可执行其他后台任务） */
	public synchronized ExecutorService getTaskThreadPool() {
		if (taskThreadPool == null) {
			// 3个线程，空闲30秒后结束，不常驻
			ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());
			// Core and maximum are both 3 with an unbounded queue, so at most three loads run at
			// once and extra tasks wait; allowCoreThreadTimeOut lets even core threads exit when
			// idle.
			pool.allowCoreThreadTimeOut(true);
			taskThreadPool = pool;
		}
		return taskThreadPool;
	}

	/** 取消等待中和正在执行的任务，已取消的任务不再回调 */
	public synchronized void stopTask() {
		if (taskThreadPool != null) {
			// shutdownNow drops queued tasks and interrupts running ones. Nulling the field makes
			// the next getTaskThreadPool call build a fresh pool, and both methods are
			// synchronized so neither sees a half-swapped field.
			taskThreadPool.shutdownNow();
			taskThreadPool = null;
		}
	}

	/**
	 * 下载头像（相对图片服务器的路径），与downloadImageNew相同
	 */
	public void downloadImage(String relativePath, OnDownloadImageListener listener, boolean saveToSdCard) {
		downloadImageNew(relativePath, listener, saveToSdCard);
	}

	/**
	 * 下载图片并返回缩略图，原图以路径最后一段为文件名保存到localFile目录，缩略图按relativePath加入内存缓存
	 *
	 * @param width 缩略图最大宽度（像素）
	 * @param height 缩略图最大高度（像素）
	 */
	public void downloadImage1(String relativePath, OnDownloadImageListener listener, boolean saveToSdCard,
			int width, int height) {
		// Only the last path segment names the saved file, so "a/b/c.jpg" is stored as
		// localFile/c.jpg, while the cache key and the callback argument stay the full
		// relativePath.
		String fileName = relativePath.substring(relativePath.lastIndexOf("/") + 1);
		download(getString(R.string.imageDownLoadAddress) + relativePath, relativePath, localFile(fileName), listener,
				saveToSdCard, width, height);
	}

	/**
	 * 下载图片服务器上的图片
	 *
	 * @param relativePath 相对于图片服务器地址的路径（可带样式后缀，如"@!64"）
	 * @param saveToSdCard 是否保存到SD卡的本地目录（localFile/relativePath）
	 */
	public void downloadImageNew(final String relativePath, final OnDownloadImageListener listener,
			final boolean saveToSdCard) {
		// Width and height of 0 disable sampling and fitting, so the bitmap comes back at full
		// size; the saved file keeps relativePath's subfolders, for example localFile/a/b.jpg.
		download(getString(R.string.imageDownLoadAddress) + relativePath, relativePath, localFile(relativePath),
				listener, saveToSdCard, 0, 0);
	}

	/**
	 * 按完整地址下载图片，图片服务器上的图片保存为localFile/相对路径，其他地址保存为localFile/文件名
	 */
	public void downloadImageNew1(String fullUrl, OnDownloadImageListener listener, boolean saveToSdCard) {
		String base = getString(R.string.imageDownLoadAddress);
		// Example: base + "a/b.jpg" is saved as localFile/a/b.jpg, while an address on another
		// host ending in "/c.png" is saved as localFile/c.png; either way the full URL is the
		// cache key.
		String name = fullUrl.startsWith(base) ? fullUrl.substring(base.length())
				: fullUrl.substring(fullUrl.lastIndexOf("/") + 1);
		download(fullUrl, fullUrl, localFile(name), listener, saveToSdCard, 0, 0);
	}

	/** 下载公共服务图片（publicimage地址下），保存为localFile/imageName */
	public void downloadImageNewPublic(String imageName, OnDownloadImageListener listener, boolean saveToSdCard) {
		download(getString(R.string.publicimage) + imageName, imageName, localFile(imageName), listener,
				saveToSdCard, 0, 0);
	}

	/** 下载广告图片（adimage地址下），保存为localFile/imageName */
	public void downloadImageNewad(String imageName, OnDownloadImageListener listener, boolean saveToSdCard) {
		download(getString(R.string.adimage) + imageName, imageName, localFile(imageName), listener,
				saveToSdCard, 0, 0);
	}

	/**
	 * 异步读取SD卡上已存在的图片
	 *
	 * @param relativePath 相对SD卡根目录的路径
	 * @param addToCache 是否按relativePath加入内存缓存
	 */
	public void downloadLocalImage(String relativePath, OnDownloadImageListener listener, boolean addToCache) {
		// Bounds of 0 with exact false decode the file at full size and return it without fitting.
		loadLocal(sdRoot() + relativePath, relativePath, listener, addToCache, 0, 0, false);
	}

	/**
	 * 异步读取SD卡上已存在的图片，按屏幕大小压缩，避免大图占用过多内存
	 *
	 * @param relativePath 相对SD卡根目录的路径
	 * @param addToCache 是否按relativePath加入内存缓存
	 */
	public void downloadLocalImageNew(String relativePath, OnDownloadImageListener listener, boolean addToCache) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Both bounds are positive, so loadLocal's exact flag is true. For example, a 4000x3000
		// file on a 1080x1920 screen is sampled by 2 to 2000x1500, then fitImg scales it by
		// min(0.54, 1.28) to 1080x810.
		loadLocal(sdRoot() + relativePath, relativePath, listener, addToCache, dm.widthPixels, dm.heightPixels,
				false);
	}

	/**
	 * 异步生成相册照片的缩略图（按拍摄方向旋转），按路径加入内存缓存，之后可用getCacheImage(path)取得
	 *
	 * @param path 照片的绝对路径
	 */
	public void downloadLocalPhotoImage(String path, OnDownloadImageListener listener) {
		// The thumbnail box is a third of the screen width on both sides and at least 1 px, for
		// example 360x360 on a 1080-px-wide screen. Caching is always on, and spin passes the
		// result through LocalPhotoUtil.photoSpinMethod.
		int side = Math.max(1, context.getResources().getDisplayMetrics().widthPixels / 3);
		loadLocal(path, path, listener, true, side, side, true);
	}

	/** 下载、保存、解码、缓存图片的公共流程，所有按地址下载的方法都经过这里 */
	private void download(final String url, final String key, final File target,
			final OnDownloadImageListener listener, final boolean saveToSdCard, final int width, final int height) {
		// submit gets addToCache true, so every successful network load is cached under key.
		submit(key, listener, true, new Loader() {
			@Override
			public Bitmap load() throws IOException {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				try {
					// Any non-200 status yields a null bitmap, which still reaches the listener
					// but is never cached.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return null;
					}
					InputStream is = conn.getInputStream();
					byte[] data = readAll(is);
					is.close();
					// Network images are decoded with exact true, so bounds, when given, are
					// fitted precisely; with bounds of 0, fitImg returns the bitmap untouched.
					Bitmap bitmap = decode(data, null, width, height, true);
					// Bytes are saved only after a successful decode, so a response that is not a
					// decodable image never lands on the SD card; the raw bytes are written, not a
					// re-encoded bitmap.
					if (bitmap != null && saveToSdCard) {
						// mkdirs creates any subfolders from the relative path before the file is
						// opened.
						target.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(target);
						fos.write(data);
						fos.close();
					}
					return bitmap;
				} finally {
					// disconnect runs in finally, so the connection is released on an early return
					// and on an exception alike.
					conn.disconnect();
				}
			}
		});
	}

	/** 异步解码本地图片 */
	private void loadLocal(final String path, final String key, OnDownloadImageListener listener,
			final boolean addToCache, final int width, final int height, final boolean spin) {
		submit(key, listener, addToCache, new Loader() {
			@Override
			public Bitmap load() {
				// Sampling and fitting apply only when both bounds are positive.
				Bitmap bitmap = decode(null, path, width, height, width > 0 && height > 0);
				return spin && bitmap != null ? LocalPhotoUtil.photoSpinMethod(path, bitmap) : bitmap;
			}
		});
	}

	private interface Loader {
		Bitmap load() throws IOException;
	}

	/** 在线程池中执行加载，addToCache为true时按key加入内存缓存，在主线程回调；任务被取消时不回调 */
	private void submit(final String key, final OnDownloadImageListener listener, final boolean addToCache,
			final Loader loader) {
		getTaskThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = loader.load();
				} catch (Exception e) {
					// Load exceptions are logged and turned into a null bitmap, so the listener
					// still gets a callback, with null.
					e.printStackTrace();
				}
				// shutdownNow interrupts pool threads, so an interrupted thread skips caching and
				// the callback; once this check passes, the callback is posted even if stopTask
				// runs afterwards.
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				if (addToCache) {
					addBitmapToImageCache(key, bitmap);
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null listener is allowed; the load and the caching still happen.
						if (listener != null) {
							listener.downloadImage(key, result);
						}
					}
				});
			}
		});
	}

	private String getString(int resId) {
		return context.getResources().getString(resId);
	}

	private static String sdRoot() {
		return Environment.getExternalStorageDirectory().toString();
	}

	/** SD卡本地图片目录（localFile）下的文件 */
	private File localFile(String name) {
		// Resolves to SD root + the localFile string + "/" + name, the same location that
		// NoticeDetailPagerAdapter.imageUri checks.
		return new File(sdRoot() + getString(R.string.localFile), name);
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		// Reads in 4 KB chunks until the end of the stream; the whole body is held in memory
		// because it is both decoded and written to disk.
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		return bos.toByteArray();
	}

	/**
	 * 按宽高上限采样解码（data不为null时解码字节，否则解码文件path）
	 *
	 * @param exact 为true时采样后不小于上限，再等比缩放到上限以内；为false时只采样到不超过上限
	 */
	private static Bitmap decode(byte[] data, String path, int maxWidth, int maxHeight, boolean exact) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (maxWidth > 0 && maxHeight > 0) {
			options.inJustDecodeBounds = true;
			// The first pass, with inJustDecodeBounds set, reads only the dimensions and allocates
			// no pixels.
			decode(data, path, options);
			int w = options.outWidth;
			int h = options.outHeight;
			// A non-positive size means the bounds pass could not read the image, so nothing is
			// decoded.
			if (w <= 0 || h <= 0) {
				return null;
			}
			int sampleSize = 1;
			if (exact) {
				// Doubles the sample size only while halving again would still leave a side at or
				// above its limit, so the sampled image stays large enough for fitImg to shrink it
				// precisely.
				while (w / (sampleSize * 2) >= maxWidth || h / (sampleSize * 2) >= maxHeight) {
					sampleSize *= 2;
				}
			} else {
				// Doubles until both sides fit. For example, 4000x3000 with limits of 1028x720
				// goes 1, 2, 4, 8, since at 4 the height of 750 still exceeds 720, giving 500x375.
				while (w / sampleSize > maxWidth || h / sampleSize > maxHeight) {
					sampleSize *= 2;
				}
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
		}
		Bitmap bitmap = decode(data, path, options);
		return exact ? fitImg(bitmap, maxWidth, maxHeight) : bitmap;
	}

	private static Bitmap decode(byte[] data, String path, BitmapFactory.Options options) {
		return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length, options)
				: BitmapFactory.decodeFile(path, options);
	}

	/** 大于上限时等比缩小到上限以内 */
	private static Bitmap fitImg(Bitmap bm, int maxWidth, int maxHeight) {
		if (bm == null || maxWidth <= 0 || maxHeight <= 0) {
			return bm;
		}
		// The smaller ratio keeps the aspect ratio while fitting both limits; for example,
		// 2000x1500 into 1080x1920 gives 0.54.
		float scale = Math.min((float) maxWidth / bm.getWidth(), (float) maxHeight / bm.getHeight());
		// A scale at or above 1 means the image already fits, so it is never enlarged.
		if (scale >= 1) {
			return bm;
		}
		return zoomImg(bm, Math.max(1, Math.round(bm.getWidth() * scale)),
				Math.max(1, Math.round(bm.getHeight() * scale)));
	}

	/** 按宽高上限采样解码本地图片（如1028x720） */
	public static Bitmap getCompressBitmapFromFilePath(String path, int maxWidth, int maxHeight) {
		return decode(null, path, maxWidth, maxHeight, false);
	}

	/** 本地图片的缩略图：采样后再等比缩放到宽高上限以内 */
	public static Bitmap getCompressBitmapFromFilePath1(String path, int maxWidth, int maxHeight) {
		return decode(null, path, maxWidth, maxHeight, true);
	}

	/** 保存前压缩照片：长边不超过max(宽,高)，短边不超过min(宽,高)，横竖照片都适用（如1280x720） */
	public static Bitmap getCompressBitmapFromFilePathNew(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Orientation comes from the file's own bounds, so the long limit follows the long side. A
		// 3000x4000 portrait with limits of 1280x720 is fitted into 720 wide by 1280 high, and a
		// landscape into 1280x720. An unreadable file leaves non-positive bounds, so the inner
		// decode returns null.
		boolean portrait = options.outHeight > options.outWidth;
		int longSide = Math.max(maxWidth, maxHeight);
		int shortSide = Math.min(maxWidth, maxHeight);
		return portrait ? decode(null, path, shortSide, longSide, true) : decode(null, path, longSide, shortSide, true);
	}

	/** 将图片缩放到指定宽高 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
	}

	/** 等比缩放：宽度缩放到96dp，高度按原比例 */
	public static Bitmap equalZoomImg(Bitmap bm) {
		if (bm == null || bm.getWidth() <= 0) {
			return bm;
		}
		// Uses the system display density; for example, density 2 gives a width of 192 px, and a
		// 400x300 bitmap becomes 192x144.
		int width = Math.round(EQUAL_ZOOM_WIDTH_DP * Resources.getSystem().getDisplayMetrics().density);
		int height = Math.max(1, width * bm.getHeight() / bm.getWidth());
		return zoomImg(bm, width, height);
	}

	/** 从内存缓存中取图片，与getBitmapFromImageCache相同 */
	public static Bitmap getCacheImage(String key) {
		return getBitmapFromImageCache(key);
	}

	/** 从内存缓存中取图片，不存在时返回null */
	public static Bitmap getBitmapFromImageCache(String key) {
		// A null key returns null instead of reaching LruCache.get, which rejects null keys.
		return key == null ? null : imageCache.get(key);
	}

	/** 把图片加入内存缓存 */
	public static void addBitmapToImageCache(String key, Bitmap bitmap) {
		// Null keys and null bitmaps are skipped, so failed loads never enter the cache.
		if (key != null && bitmap != null) {
			imageCache.put(key, bitmap);
		}
	}

	/** 在SD卡根目录下创建文件夹（如"/roseapp"），已存在或创建成功返回true */
	public static boolean createFolder(String folder) {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		// isDirectory is checked first, so an existing folder reports true without calling mkdirs.
		return dir.isDirectory() || dir.mkdirs();
	}

	/** 去掉"-"的UUID，用作文件名 */
	public static String getUUID() {
		// Yields 32 hex characters, since a random UUID string is 36 characters including four
		// hyphens.
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	/** 文件扩展名（含"."，如".jpg"），没有扩展名时返回空串 */
	public static String getFileExtName(String path) {
		String name = path.substring(path.lastIndexOf("/") + 1);
		int dot = name.lastIndexOf(".");
		// Only the last path segment is searched, so a dot in a folder name is ignored: "a.b/c"
		// gives "" and "x.tar.gz" gives ".gz".
		return dot >= 0 ? name.substring(dot) : "";
	}
}
