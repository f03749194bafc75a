/*
 * Plain data holder for a title bar response: an int code, a string msg and a nested data object
 * carrying bar height, icon display values, colors, a title and a list of entries. Each member is
 * a private field with a public getter and setter that pass the value through unchanged, with no
 * validation, copying or link between fields. Ints default to 0 and object fields to null until
 * their setters run.
 */
package com.telnono.potato.bean;

import java.util.List;

public class TitleBarBean {

    private int code;
    /**
     * Null until setData runs, so callers of getData must check it before reading nested values.
     */
    private DataBean data;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public static class DataBean {

        /**
         * Stored as given with no unit conversion or range check, so 0 or negative values pass
         * through.
         */
        private int height;
        private int isStart;
        /**
         * The five icon display values are separate ints; setting one never changes another.
         */
        private int leftIconSecondShow;
        private int leftIconShow;
        private int rightIconSecondShow;
        private int rightIconShow;
        private int rightIconThirdShow;
        /**
         * Kept as an unparsed string, unlike stateTextColor below.
         */
        private String stateBackColor;
        /**
         * Held as an int rather than a string, so an unset value reads as 0 and callers must read
         * it differently from the other color fields.
         */
        private int stateTextColor;
        /**
         * Null until set; no default title is supplied here.
         */
        private String title;
        private String titleBackColor;
        private String titleTextColor;
        /**
         * Assigned by reference, so the list passed to setDownList is the same one getDownList
         * returns; it may be null or empty.
         */
        private List<DownListBean> downList;

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getIsStart() {
            return isStart;
        }

        public void setIsStart(int isStart) {
            this.isStart = isStart;
        }

        public int getLeftIconSecondShow() {
            return leftIconSecondShow;
        }

        public void setLeftIconSecondShow(int leftIconSecondShow) {
            this.leftIconSecondShow = leftIconSecondShow;
        }

        public int getLeftIconShow() {
            return leftIconShow;
        }

        public void setLeftIconShow(int leftIconShow) {
            this.leftIconShow = leftIconShow;
        }

        public int getRightIconSecondShow() {
            return rightIconSecondShow;
        }

        public void setRightIconSecondShow(int rightIconSecondShow) {
            this.rightIconSecondShow = rightIconSecondShow;
        }

        public int getRightIconShow() {
            return rightIconShow;
        }

        public void setRightIconShow(int rightIconShow) {
            this.rightIconShow = rightIconShow;
        }

        public int getRightIconThirdShow() {
            return rightIconThirdShow;
        }

        public void setRightIconThirdShow(int rightIconThirdShow) {
            this.rightIconThirdShow = rightIconThirdShow;
        }

        public String getStateBackColor() {
            return stateBackColor;
        }

        public void setStateBackColor(String stateBackColor) {
            this.stateBackColor = stateBackColor;
        }

        public int getStateTextColor() {
            return stateTextColor;
        }

        public void setStateTextColor(int stateTextColor) {
            this.stateTextColor = stateTextColor;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitleBackColor() {
            return titleBackColor;
        }

        public void setTitleBackColor(String titleBackColor) {
            this.titleBackColor = titleBackColor;
        }

        public String getTitleTextColor() {
            return titleTextColor;
        }

        public void setTitleTextColor(String titleTextColor) {
            this.titleTextColor = titleTextColor;
        }

        public List<DownListBean> getDownList() {
            return downList;
        }

        public void setDownList(List<DownListBean> downList) {
            this.downList = downList;
        }

        /**
         * One entry of the list above: a name, a separate nameTitle and two URL strings, all null
         * until set.
         */
        public static class DownListBean {

            private String locnUrl;
            private String name;
            private String webUrl;
            private String nameTitle;

            public String getLocnUrl() {
                return locnUrl;
            }

            public void setLocnUrl(String locnUrl) {
                this.locnUrl = locnUrl;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getWebUrl() {
                return webUrl;
            }

            public void setWebUrl(String webUrl) {
                this.webUrl = webUrl;
            }

            public String getNameTitle() {
                return nameTitle;
            }

            public void setNameTitle(String nameTitle) {
                this.nameTitle = nameTitle;
            }
        }
    }
}
