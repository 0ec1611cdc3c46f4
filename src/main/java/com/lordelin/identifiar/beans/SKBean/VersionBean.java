/*
 * Models a version response by extending BaseBean with one DataBean, which holds an integer
 * edition code, an edition name and content text. Only the code is numeric, so it is the field
 * that can be compared directly as a number; the rest are plain strings.
 */
package com.lordelin.identifiar.beans.SKBean;

public class VersionBean extends BaseBean{

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        private int edition_code;
        private String edition_name;
        private String edition_content;

        public int getEdition_code() {
            return edition_code;
        }

        public void setEdition_code(int edition_code) {
            this.edition_code = edition_code;
        }

        public String getEdition_name() {
            return edition_name;
        }

        public void setEdition_name(String edition_name) {
            this.edition_name = edition_name;
        }

        public String getEdition_content() {
            return edition_content;
        }

        public void setEdition_content(String edition_content) {
            this.edition_content = edition_content;
        }
    }
}
