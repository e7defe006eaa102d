/*
 * Serializable bean for a class-circle message; its getters and setters store and return values
 * unchanged.
 */
package com.dalletra.roseapp.dto;

import java.io.Serializable;

public class ClassCircleMsg implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized copies readable while the fields stay
     * compatible; changing it makes old streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = 17274939223102747L;
    private String msgType;
    private String msgContent;
    private String sendTime;
    private String sendRealName;
    /**
     * ClassCircleData calls this value sendHeadPhoto, so copying between the two classes needs an
     * explicit mapping.
     */
    private String headPhotoPath;
    private String classId;
    private String sendOrReceive;
    private String code;
    public String getMsgType() {
        return msgType;
    }
    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }
    public String getMsgContent() {
        return msgContent;
    }
    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }
    public String getSendTime() {
        return sendTime;
    }
    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }
    public String getSendRealName() {
        return sendRealName;
    }
    public void setSendRealName(String sendRealName) {
        this.sendRealName = sendRealName;
    }
    public String getHeadPhotoPath() {
        return headPhotoPath;
    }
    public void setHeadPhotoPath(String headPhotoPath) {
        this.headPhotoPath = headPhotoPath;
    }
    public String getClassId() {
        return classId;
    }
    public void setClassId(String classId) {
        this.classId = classId;
    }
    public String getSendOrReceive() {
        return sendOrReceive;
    }
    public void setSendOrReceive(String sendOrReceive) {
        this.sendOrReceive = sendOrReceive;
    }
    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
    }
}
