package com.dalletra.roseapp.util;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * 以弱引用持有目标（Activity或Context）的异步任务，目标被回收后不再回调
 */
public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget> extends
		AsyncTask<Params, Progress, Result> {

	protected WeakReference<WeakTarget> mTarget;

	public WeakAsyncTask(WeakTarget target) {
		mTarget = new WeakReference<WeakTarget>(target);
	}

	@Override
	protected final void onPreExecute() {
		final WeakTarget target = mTarget.get();
		if (target != null) {
			this.onPreExecute(target);
		}
	}

	@Override
	protected final Result doInBackground(Params... params) {
		// If the target is gone before the work starts, the subclass method does not run and the
		// result is null.
		final WeakTarget target = mTarget.get();
		if (target != null) {
			return this.doInBackground(target, params);
		}
		return null;
	}

	@Override
	protected final void onPostExecute(Result result) {
		// The target is read again at each stage, so it can vanish after the background work;
		// onPostExecute(target, result) is then skipped.
		final WeakTarget target = mTarget.get();
		if (target != null) {
			this.onPostExecute(target, result);
		}
	}

	protected void onPreExecute(WeakTarget target) {
	}

	/**
	 * A subclass that keeps its own strong reference to the target defeats the weak reference.
	 */
	protected abstract Result doInBackground(WeakTarget target, Params... params);

	protected void onPostExecute(WeakTarget target, Result result) {
	}
}
