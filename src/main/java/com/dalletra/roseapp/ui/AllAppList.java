/*
 * Declares an activity that adds nothing to the platform Activity.
 */
package com.dalletra.roseapp.ui;

import android.app.Activity;

public class AllAppList extends Activity {
}
