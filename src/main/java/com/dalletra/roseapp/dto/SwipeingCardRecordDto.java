/*
 * Bean for one student's card-swipe summary, holding class name, first, last and all swipe values
 * plus time and date, all as strings.
 */
package com.dalletra.roseapp.dto;

public class SwipeingCardRecordDto {
    private String studentName;
    private String className;
    private String firstSwipe;
    private String lastSwipe;
    /**
     * A separate string, not derived from firstSwipe or lastSwipe; the setters store values
     * unchanged.
     */
    private String allSwipe;
    private String swipeTime;
    /**
     * swipeTime and swipeDate are stored separately; no method here combines or checks them.
     */
    private String swipeDate;
    public String getStudentName() {
        return studentName;
    }
    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }
    public String getClassName() {
        return className;
    }
    public void setClassName(String className) {
        this.className = className;
    }
    public String getFirstSwipe() {
        return firstSwipe;
    }
    public void setFirstSwipe(String firstSwipe) {
        this.firstSwipe = firstSwipe;
    }
    public String getLastSwipe() {
        return lastSwipe;
    }
    public void setLastSwipe(String lastSwipe) {
        this.lastSwipe = lastSwipe;
    }
    public String getAllSwipe() {
        return allSwipe;
    }
    public void setAllSwipe(String allSwipe) {
        this.allSwipe = allSwipe;
    }
    public String getSwipeTime() {
        return swipeTime;
    }
    public void setSwipeTime(String swipeTime) {
        this.swipeTime = swipeTime;
    }
    public String getSwipeDate() {
        return swipeDate;
    }
    public void setSwipeDate(String swipeDate) {
        this.swipeDate = swipeDate;
    }
}
