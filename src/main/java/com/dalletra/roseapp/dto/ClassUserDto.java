/*
 * One member of a class. It is parcelable so lists of it can travel inside ClassData, and
 * comparable so such lists can be sorted by class id.
 */
package com.dalletra.roseapp.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class ClassUserDto implements Parcelable,Comparable<ClassUserDto> {
    public String classUser;
    public String classUserName;
    public String classId;
    public int checkStatus;

    public int getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(int checkStatus) {
        this.checkStatus = checkStatus;
    }

    public ClassUserDto() {

    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getClassUser() {
        return classUser;
    }

    public void setClassUser(String classUser) {
        this.classUser = classUser;
    }

    public String getClassUserName() {
        return classUserName;
    }

    public void setClassUserName(String classUserName) {
        this.classUserName = classUserName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(classUser);
        dest.writeString(classUserName);
        dest.writeString(classId);
        dest.writeInt(checkStatus);
    }

    public static final Creator<ClassUserDto> CREATOR = new Creator<ClassUserDto>() {

        @Override
        public ClassUserDto[] newArray(int size) {
            return new ClassUserDto[size];
        }

        @Override
        public ClassUserDto createFromParcel(Parcel source) {
            return new ClassUserDto(source);
        }
    };

    /**
     * Must read in the order writeToParcel writes: classUser, classUserName, classId, checkStatus.
     */
    public ClassUserDto(Parcel in) {

        classUser = in.readString();
        classUserName = in.readString();
        classId = in.readString();
        checkStatus = in.readInt();
    }
    @Override
    public int compareTo(ClassUserDto another) {
        if (another != null) {
            int compareTo = getClassId().compareTo(another.getClassId());
            return compareTo;
        }
        return 0;
    }

}
