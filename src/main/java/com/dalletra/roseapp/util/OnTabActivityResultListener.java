/*
 * A one-method callback that carries onActivityResult's three arguments to the child screen that
 * implements it.
 */
package com.dalletra.roseapp.util;

import android.content.Intent;

/**
 * Tab中的子Activity接收宿主转发的onActivityResult结果
 */
public interface OnTabActivityResultListener {

	void onTabActivityResult(int requestCode, int resultCode, Intent data);
}
