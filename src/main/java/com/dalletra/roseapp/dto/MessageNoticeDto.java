/*
 * Describes one notice message, which can pass between components as a Parcelable or through Java
 * serialization. Its fields are plain strings behind getters and setters. The parcel path writes
 * them in a fixed order that the Parcel constructor reads back, and the no-argument constructor
 * leaves every field null.
 */
package com.dalletra.roseapp.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape, and changing the
 * fields breaks reading older serialized copies.
 */
public class MessageNoticeDto implements Parcelable, java.io.Serializable {
    private String msgTitle;// 标题
    private String msgContent;
    private String sorTime;
    private String msgKind;// 分类
    private String kindLevel;// 级别
    private String msgOwner;
    private String msgSenderRealname;// 发送人
    /**
     * msgId and messageId are separate fields, each copied on its own; this class does not keep
     * them equal.
     */
    private String msgId;
    private String messageId;
    private String sendStatus;
    private String readStatus;

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public String getSorTime() {
        return sorTime;
    }

    public void setSorTime(String sorTime) {
        this.sorTime = sorTime;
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

    public String getMsgOwner() {
        return msgOwner;
    }

    public void setMsgOwner(String msgOwner) {
        this.msgOwner = msgOwner;
    }

    public String getMsgSenderRealname() {
        return msgSenderRealname;
    }

    public void setMsgSenderRealname(String msgSenderRealname) {
        this.msgSenderRealname = msgSenderRealname;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(String sendStatus) {
        this.sendStatus = sendStatus;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes msgId first and the other fields in an order different from their declarations; the
     * Parcel constructor must keep this exact order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgId);
        dest.writeString(msgTitle);
        dest.writeString(msgContent);
        dest.writeString(sorTime);
        dest.writeString(msgKind);
        dest.writeString(kindLevel);
        dest.writeString(msgOwner);
        dest.writeString(msgSenderRealname);
        dest.writeString(messageId);
        dest.writeString(sendStatus);
        dest.writeString(readStatus);
    }

    /**
     * The Parcelable contract requires this static field; Android uses it to rebuild single
     * instances and arrays.
     */
    public static final Creator<MessageNoticeDto> CREATOR = new Creator<MessageNoticeDto>() {
        @Override
        public MessageNoticeDto createFromParcel(Parcel source) {
            return new MessageNoticeDto(source);
        }

        @Override
        public MessageNoticeDto[] newArray(int size) {
            return new MessageNoticeDto[size];
        }
    };

    /**
     * Lets callers build an empty notice and fill it with setters, alongside the Parcel
     * constructor.
     */
    public MessageNoticeDto() {}

    /**
     * Reads in writeToParcel order; a mismatch moves every later string into the wrong field
     * without any error.
     */
    public MessageNoticeDto(Parcel in) {
        msgId = in.readString();
        msgTitle = in.readString();
        msgContent = in.readString();
        sorTime = in.readString();
        msgKind = in.readString();
        kindLevel = in.readString();
        msgOwner = in.readString();
        msgSenderRealname = in.readString();
        messageId = in.readString();
        sendStatus = in.readString();
        readStatus = in.readString();
    }
}
