package com.jalvolix.visualslamtool.MapManager;

import android.view.View;

/**
 * One saved map in the management grid. check is a View visibility for the item's check mark:
 * VISIBLE when checked, INVISIBLE when not.
 */
public class Item_3Dmap {
    private String title;
    private String date;
    private String size;
    private String imagePath;
    private String filePath;
    private int check = View.INVISIBLE;
    private boolean selectMode = false;
    private int itemNumber;

    public Item_3Dmap(String title, String date, String size, String imagePath, String filePath) {
        this.title = title;
        this.date = date;
        this.size = size;
        this.imagePath = imagePath;
        this.filePath = filePath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public String getSize() {
        return size;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getCheck() {
        return check;
    }

    public void setCheck(int check) {
        this.check = check;
    }

    public boolean getSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * The item's current position in the grid.
     */
    public void setItemNumber(int itemNumber) {
        this.itemNumber = itemNumber;
    }
}
