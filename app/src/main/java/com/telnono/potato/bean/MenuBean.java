/*
 * Plain data holder for a menu response: an outer object with an int code, a string msg and a
 * nested data object, which in turn carries display settings and a list of menu entries. Every
 * member is a private field with a public getter and setter that store and return the value as is,
 * with no checks, copying or defaults beyond Java's own. Nothing in the class fills it; values
 * come from whatever code or deserializer calls the setters.
 */
package com.telnono.potato.bean;

import java.util.List;

public class MenuBean {

    /**
     * Unset int fields read as 0, so a caller cannot tell an absent code from a zero code.
     */
    private int code;
    /**
     * Null until setData is called, so callers of getData must handle null before reading any
     * nested field.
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

    /**
     * Nested settings block; it is static, so it can be built without an outer MenuBean instance.
     */
    public static class DataBean {

        private int headShow;
        /**
         * Color values here are kept as raw strings; nothing in this class parses or checks their
         * format.
         */
        private String headTextColor;
        private int isStart;
        private String menuBackColor;
        private String menuIconColor;
        private String menuTextColor;
        /**
         * The four systemMenu values are independent ints with no range check, so any int is
         * stored as given.
         */
        private int systemMenu1;
        private int systemMenu2;
        private int systemMenu3;
        private int systemMenu4;
        private String useColor;
        private String usePic;
        /**
         * The setter keeps the caller's list reference rather than a copy, so later changes to
         * that list show through getMenuList; it may also be null or empty.
         */
        private List<MenuListBean> menuList;

        public int getHeadShow() {
            return headShow;
        }

        public void setHeadShow(int headShow) {
            this.headShow = headShow;
        }

        public String getHeadTextColor() {
            return headTextColor;
        }

        public void setHeadTextColor(String headTextColor) {
            this.headTextColor = headTextColor;
        }

        public int getIsStart() {
            return isStart;
        }

        public void setIsStart(int isStart) {
            this.isStart = isStart;
        }

        public String getMenuBackColor() {
            return menuBackColor;
        }

        public void setMenuBackColor(String menuBackColor) {
            this.menuBackColor = menuBackColor;
        }

        public String getMenuIconColor() {
            return menuIconColor;
        }

        public void setMenuIconColor(String menuIconColor) {
            this.menuIconColor = menuIconColor;
        }

        public String getMenuTextColor() {
            return menuTextColor;
        }

        public void setMenuTextColor(String menuTextColor) {
            this.menuTextColor = menuTextColor;
        }

        public int getSystemMenu1() {
            return systemMenu1;
        }

        public void setSystemMenu1(int systemMenu1) {
            this.systemMenu1 = systemMenu1;
        }

        public int getSystemMenu2() {
            return systemMenu2;
        }

        public void setSystemMenu2(int systemMenu2) {
            this.systemMenu2 = systemMenu2;
        }

        public int getSystemMenu3() {
            return systemMenu3;
        }

        public void setSystemMenu3(int systemMenu3) {
            this.systemMenu3 = systemMenu3;
        }

        public int getSystemMenu4() {
            return systemMenu4;
        }

        public void setSystemMenu4(int systemMenu4) {
            this.systemMenu4 = systemMenu4;
        }

        public String getUseColor() {
            return useColor;
        }

        public void setUseColor(String useColor) {
            this.useColor = useColor;
        }

        public String getUsePic() {
            return usePic;
        }

        public void setUsePic(String usePic) {
            this.usePic = usePic;
        }

        public List<MenuListBean> getMenuList() {
            return menuList;
        }

        public void setMenuList(List<MenuListBean> menuList) {
            this.menuList = menuList;
        }

        /**
         * One menu entry with a name and two URL strings, each null unless its setter has run.
         */
        public static class MenuListBean {

            private String locnUrl;
            private String name;
            private String webUrl;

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
        }
    }
}
