/*
 * Bean for one message category entry: kind, level, display name, picture URL, order number, push
 * flag and new-message count, all kept as strings.
 */
package com.dalletra.roseapp.dto;

public class MsgTypeData {

    private String loginName;
    private String msgKind;
    private String kindLevel;
    /**
     * Kept as a string, so a caller that needs a number must parse it and handle null or
     * non-numeric text.
     */
    private String newMsgCount;
    private String kindName;
    private String picUrl;
    /**
     * Also a string: sorting on it compares text, so "10" comes before "9" unless the caller
     * parses it.
     */
    private String orderNo;
    private String isPush;

    public String getKindName() {
        return kindName;
    }

    public void setKindName(String kindName) {
        this.kindName = kindName;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getMsgKind() {
        return msgKind;
    }

    public void setMsgKind(String msgKind) {
        this.msgKind = msgKind;
    }

    public String getKindLevel() {
        return kindLevel;
    }

    public void setKindLevel(String kindLevel) {
        this.kindLevel = kindLevel;
    }

    public String getNewMsgCount() {
        return newMsgCount;
    }

    public void setNewMsgCount(String newMsgCount) {
        this.newMsgCount = newMsgCount;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getIsPush() {
        return isPush;
    }

    public void setIsPush(String isPush) {
        this.isPush = isPush;
    }
}
