/*
 * Server response carrying user data. It inherits code and msg from BaseBean and adds a nested
 * DataBean holding the user's id, token, nickname and head image value. Both classes are plain
 * holders with getters and setters and no logic.
 */
package com.lordelin.identifiar.beans.SKBean;

/**
 * 登录（login）和修改头像（user_head）的返回
 */
public class UserBean extends BaseBean {

    /**
     * Stays null unless set, so a response without a data payload leaves getData returning null.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Static nested class, so it can be created without an enclosing UserBean instance.
     */
    public static class DataBean {

        private String uid;
        private String token;
        private String nickname;
        private String head_image;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getHead_image() {
            return head_image;
        }

        public void setHead_image(String head_image) {
            this.head_image = head_image;
        }
    }
}
