/*
 * Groups one folder's photos: folder name, count, first photo path and the full path list, which
 * starts empty.
 */
package com.dalletra.roseapp.dto;

import java.io.Serializable;
import java.util.ArrayList;

public class PhotoCategoryDto implements Serializable {
    public String photoFolderName;

    public int photoCount;
    public String firstPhotoPath;
    public ArrayList<String> photoPaths = new ArrayList<String>();

}
