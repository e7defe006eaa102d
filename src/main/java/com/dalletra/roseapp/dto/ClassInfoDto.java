/*
 * Plain serializable holder of a class's id, name and user value in public fields.
 */
package com.dalletra.roseapp.dto;

import java.io.Serializable;

public class ClassInfoDto implements Serializable {
    public String classUser;
    public String classId;
    public String className;
}
