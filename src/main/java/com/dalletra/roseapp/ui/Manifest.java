/*
 * Holds a custom permission name as a constant for code that needs it.
 */
package com.dalletra.roseapp.ui;

public final class Manifest { 
    public static final class permission { 
        //个推推送服务使用的权限
        public static final String ui="getui.permission.GetuiService.com.dalletra.roseapp.ui"; 
    } 
}
