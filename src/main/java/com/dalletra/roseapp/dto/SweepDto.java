/*
 * Serializable public-field record of one sweep entry: time, receiver, code, status and student
 * name.
 */
package com.dalletra.roseapp.dto;

import java.io.Serializable;

public class SweepDto implements Serializable {
    public String sweepTime;
    public String receiver;
    public String code;
    public String status;
    public String studentName;

}
