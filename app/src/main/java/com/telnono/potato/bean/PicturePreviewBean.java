/*
 * Plain holder of five int settings for a picture preview, each with a getter and setter that
 * store the value unchanged. Nothing here ties fields together or checks ranges, so width, height
 * or direction may be zero or negative, and unset fields read as 0.
 */
package com.telnono.potato.bean;

public class PicturePreviewBean {

    private int direction;
    private int isShow;
    private int showSaveBtn;
    private int height;
    private int width;

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getIsShow() {
        return isShow;
    }

    public void setIsShow(int isShow) {
        this.isShow = isShow;
    }

    public int getShowSaveBtn() {
        return showSaveBtn;
    }

    public void setShowSaveBtn(int showSaveBtn) {
        this.showSaveBtn = showSaveBtn;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
