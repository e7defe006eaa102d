/*
 * Class-level annotation that gives a push object its name; runtime retention lets getAnnotation
 * read it.
 */
package com.gardera.pushclient.android.data.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME) 
@Target({ElementType.TYPE})
public @interface PushObjectName {
	String value();
}
