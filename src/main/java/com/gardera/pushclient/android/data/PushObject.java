/*
 * Base class for serializable push payloads, named by a PushObjectName annotation.
 */
package com.gardera.pushclient.android.data;

import com.gardera.pushclient.android.data.annotation.PushObjectName;

import java.io.Serializable;

public class PushObject implements Serializable {

	public String getObjectName() {
		// Falls back to the simple class name when the class has no annotation.
		PushObjectName objectName = this.getClass().getAnnotation(PushObjectName.class);
		return objectName != null ? objectName.value() : this.getClass().getSimpleName();
	}
}
