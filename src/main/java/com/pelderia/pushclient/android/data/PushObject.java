/*
 * Gives a serializable object a name: the value of its PushObjectName annotation if there is one,
 * otherwise its simple class name, so an unannotated class Foo yields "Foo".
 */
package com.pelderia.pushclient.android.data;

import com.pelderia.pushclient.android.data.annotation.PushObjectName;

import java.io.Serializable;

public class PushObject implements Serializable {
	
	public String getObjectName(){
		PushObjectName objectName = this.getClass().getAnnotation(PushObjectName.class);
		if(objectName == null)
			return this.getClass().getSimpleName();
		else
			return objectName.value();
	}
}
