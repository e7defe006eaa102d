/*
 * Public-field carrier for one class-circle message, together with the paging fields currentPage,
 * pageSize and newCount.
 */
package com.dalletra.roseapp.dto;

import java.io.Serializable;

public class ClassCircleData implements Serializable {
    public String msgType;
    public String classId;
    public String sendOrReceive;
    public String msgOwner;
    public String code;
    public int currentPage;
    public int pageSize;
    public String sendTime;
    public String msgContent;
    public String sendRealName;
    public String sendHeadPhoto;
    public int id;
    public int newCount;

}
