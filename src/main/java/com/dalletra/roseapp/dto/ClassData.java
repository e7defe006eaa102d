/*
 * Holds one class with its member list and passes between Android components as a Parcelable.
 * Members arrive as two '#'-joined strings, user ids and display names, which setClassUser splits
 * into ClassUserDto entries in classUsers. writeToParcel and the Parcel constructor copy every
 * field, including that list, in one fixed order.
 */
package com.dalletra.roseapp.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ClassData implements Parcelable {
    public String className;
    public String classId;
    public String classUserName;
    public int attented;
    public String classUser;
    public String isClosed;
    public String publicNum;
    public String totalNum;
    /**
     * Starts empty and is only appended to, by setClassUser or the Parcel constructor; no method
     * in this class removes entries.
     */
    public List<ClassUserDto> classUsers = new ArrayList<ClassUserDto>();
    private int red;
    public int checked;

    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public int getChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    public String getPublicNum() {
        return publicNum;
    }

    public void setPublicNum(String publicNum) {
        this.publicNum = publicNum;
    }

    public String getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(String totalNum) {
        this.totalNum = totalNum;
    }

    public String getIsClosed() {
        return isClosed;
    }

    public void setIsClosed(String isClosed) {
        this.isClosed = isClosed;
    }

    public int getAttented() {
        return attented;
    }

    public void setAttented(int attented) {
        this.attented = attented;
    }

    public String getClassUserName() {
        return classUserName;
    }

    public void setClassUserName(String classUserName) {
        this.classUserName = classUserName;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Returns the field itself, not a copy, so a caller's changes to the list show up in this
     * object.
     */
    public List<ClassUserDto> getClassUser() {
        return classUsers;
    }

    /**
     * Despite the plural name, this returns the raw '#'-joined string; setClassUsers stores such a
     * string without parsing it into classUsers.
     */
    public String getClassUsers() {
        return classUser;
    }

    public void setClassUsers(String classUsers) {
        this.classUser = classUsers;
    }

    /**
     * Set classUserName and classId first, because names are paired by position and each entry
     * copies the current classId. Example: classUser "a#b#c" with classUserName "x#y" gives three
     * entries named x, y and "", because a missing name becomes empty. classUser must not be null.
     * Each call appends, so calling it twice lists every member twice.
     */
    public void setClassUser(String classUser) {
        this.classUser = classUser;
        String[] classUserArr = classUser.trim().split("#");
        String[] classUserNameArr = classUserName == null ? new String[0] : classUserName.trim().split("#");
        int length = classUserArr.length;
        for (int i = 0; i < length; i++) {
            ClassUserDto classUserDto = new ClassUserDto();
            classUserDto.setClassUser(classUserArr[i]);
            classUserDto.setClassUserName(i < classUserNameArr.length ? classUserNameArr[i] : "");
            classUserDto.setClassId(getClassId());
            classUsers.add(classUserDto);
        }
    }

    public ClassData() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on one
     * side only corrupts every value read after it.
     */
    public ClassData(Parcel in) {
        classId = in.readString();
        className = in.readString();
        classUser = in.readString();
        classUserName = in.readString();
        attented = in.readInt();
        isClosed = in.readString();
        publicNum = in.readString();
        totalNum = in.readString();
        // Fills the already created list through ClassUserDto.CREATOR, so members are rebuilt
        // without calling setClassUser again.
        in.readTypedList(classUsers, ClassUserDto.CREATOR);
        checked = in.readInt();
        red = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(classId);
        dest.writeString(className);
        dest.writeString(classUser);
        dest.writeString(classUserName);
        dest.writeInt(attented);
        dest.writeString(isClosed);
        dest.writeString(publicNum);
        dest.writeString(totalNum);
        dest.writeTypedList(classUsers);
        dest.writeInt(checked);
        dest.writeInt(red);
    }

    public static final Creator<ClassData> CREATOR = new Creator<ClassData>() {
        @Override
        public ClassData createFromParcel(Parcel source) {
            return new ClassData(source);
        }

        @Override
        public ClassData[] newArray(int size) {
            return new ClassData[size];
        }
    };

}
