/*
 * Holds the signed-in user's profile and school details. getInstance always returns one
 * process-wide object, while getNewInstance builds separate objects. The static type-to-push map
 * is class-level state: putTypePush, getPushByType and clearTypePushCache all act on one HashMap
 * whatever instance exists, and clearUserToken leaves it alone. Fields start as null and become
 * empty strings after clearUserToken, so a check for a cleared user should test for both.
 */
package com.dalletra.roseapp.dto;

import java.util.HashMap;
import java.util.Map;

public class LoginUserToken {

    private String loginName;
    private String loginStatus;
    private String schoolCode;
    private String userType;
    private String realName;
    private String userIcon;
    private String classId;
    private String userId;
    private String attentionClass;
    private String attentionGroup;
    private String studentRelationship;
    private String phone;
    private String personId;
    private String isPublicPhone;
    private String schoolUrl;
    private String shipName;
    private String schoolLogoPath;
    private String uuid;
    /**
     * Shared by all instances; as a HashMap it returns null for a missing key and keeps only the
     * last value put under a key.
     */
    private static Map<String, String> typePushCache = new HashMap<String, String>();


    /**
     * Created when the class loads, through the private constructor, so getInstance never returns
     * null.
     */
    private static LoginUserToken instance = new LoginUserToken();

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getSchoolUrl() {
        return schoolUrl;
    }

    public void setSchoolUrl(String schoolUrl) {
        this.schoolUrl = schoolUrl;
    }

    public String getShipName() {
        return shipName;
    }

    public void setShipName(String shipName) {
        this.shipName = shipName;
    }

    public static void clearTypePushCache() {
        typePushCache.clear();
    }

    /**
     * Replaces any earlier value for the same key; HashMap accepts null keys and values.
     */
    public static void putTypePush(String key, String value) {
        typePushCache.put(key, value);
    }

    public static String getPushByType(String key) {
        return typePushCache.get(key);
    }


    private LoginUserToken() {

    }

    public static LoginUserToken getInstance() {
        return instance;
    }

    /**
     * Each call builds a new empty token and leaves the shared instance unchanged.
     */
    public static LoginUserToken getNewInstance(){
        return new LoginUserToken();
    }

    /**
     * Resets profile fields to "" rather than null; uuid keeps its value, and the static push map
     * is emptied only by clearTypePushCache.
     */
    public void clearUserToken() {
        loginName = "";
        loginStatus = "";
        schoolCode = "";
        userType = "";
        realName = "";
        userIcon = "";
        attentionClass = "";
        attentionGroup = "";
        classId = "";
        isPublicPhone = "";
        personId = "";
        phone = "";
        schoolLogoPath = "";
        schoolUrl = "";
        shipName = "";
        studentRelationship = "";
        userId = "";
    }

    public String getLoginName() {
        return loginName;
    }

    public String getStudentRelationship() {
        return studentRelationship;
    }

    public void setStudentRelationship(String relationship) {
        this.studentRelationship = relationship;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getIsPublicPhone() {
        return isPublicPhone;
    }

    public void setIsPublicPhone(String isPublicPhone) {
        this.isPublicPhone = isPublicPhone;
    }

    public String getAttentionClass() {
        return attentionClass;
    }

    public void setAttentionClass(String attentionClass) {
        this.attentionClass = attentionClass;
    }

    public String getAttentionGroup() {
        return attentionGroup;
    }

    public void setAttentionGroup(String attentionGroup) {
        this.attentionGroup = attentionGroup;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(String loginStatus) {
        this.loginStatus = loginStatus;
    }

    public String getSchoolCode() {
        return schoolCode;
    }

    public void setSchoolCode(String schoolCode) {
        this.schoolCode = schoolCode;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSchoolLogoPath() {
        return schoolLogoPath;
    }

    public void setSchoolLogoPath(String schoolLogoPath) {
        this.schoolLogoPath = schoolLogoPath;
    }
}
