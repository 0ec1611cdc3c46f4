/*
 * Models a detail response by extending BaseBean with a single DataBean rather than a list.
 * DataBean holds a type name, a category with name, pinyin, English name and audio, an
 * encyclopedia title and text, a poem, a list of PictureBean and guess_like suggestions.
 * Everything is stored as given, and no member parses or checks a value.
 */
package com.lordelin.identifiar.beans.SKBean;

import java.util.List;

public class DetailBean extends BaseBean {

    /**
     * One object, not a list as in CollectBean, and null until setData runs.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Its fields match CollectBean.DataBean.ListBean plus type_name, but its nested classes are
     * distinct types, so values cannot be passed between the two without copying fields.
     */
    public static class DataBean {

        private String type_name;
        private CategoryBean category;
        private EncyBean ency;
        private PoetryBean poetry;
        /**
         * Pictures use the shared PictureBean type, so these entries are the same class as the
         * pictures in CollectBean.
         */
        private List<PictureBean> picture;
        private List<GuessLikeBean> guess_like;

        public String getType_name() {
            return type_name;
        }

        public void setType_name(String type_name) {
            this.type_name = type_name;
        }

        public CategoryBean getCategory() {
            return category;
        }

        public void setCategory(CategoryBean category) {
            this.category = category;
        }

        public EncyBean getEncy() {
            return ency;
        }

        public void setEncy(EncyBean ency) {
            this.ency = ency;
        }

        public PoetryBean getPoetry() {
            return poetry;
        }

        public void setPoetry(PoetryBean poetry) {
            this.poetry = poetry;
        }

        public List<PictureBean> getPicture() {
            return picture;
        }

        public void setPicture(List<PictureBean> picture) {
            this.picture = picture;
        }

        public List<GuessLikeBean> getGuess_like() {
            return guess_like;
        }

        public void setGuess_like(List<GuessLikeBean> guess_like) {
            this.guess_like = guess_like;
        }

        /**
         * Category names and an audio string, all kept as text with no checks.
         */
        public static class CategoryBean {

            private String type_name;
            private String type_pinyin;
            private String type_english;
            private String type_audio;

            public String getType_name() {
                return type_name;
            }

            public void setType_name(String type_name) {
                this.type_name = type_name;
            }

            public String getType_pinyin() {
                return type_pinyin;
            }

            public void setType_pinyin(String type_pinyin) {
                this.type_pinyin = type_pinyin;
            }

            public String getType_english() {
                return type_english;
            }

            public void setType_english(String type_english) {
                this.type_english = type_english;
            }

            public String getType_audio() {
                return type_audio;
            }

            public void setType_audio(String type_audio) {
                this.type_audio = type_audio;
            }
        }

        /**
         * An encyclopedia entry as a title string and a body string.
         */
        public static class EncyBean {

            private String ency_title;
            private String ency_content;

            public String getEncy_title() {
                return ency_title;
            }

            public void setEncy_title(String ency_title) {
                this.ency_title = ency_title;
            }

            public String getEncy_content() {
                return ency_content;
            }

            public void setEncy_content(String ency_content) {
                this.ency_content = ency_content;
            }
        }

        /**
         * A poem record; poe_years stays a String, so no date parsing is done.
         */
        public static class PoetryBean {

            private String poe_title;
            private String poe_years;
            private String poe_author;
            private String poe_content;

            public String getPoe_title() {
                return poe_title;
            }

            public void setPoe_title(String poe_title) {
                this.poe_title = poe_title;
            }

            public String getPoe_years() {
                return poe_years;
            }

            public void setPoe_years(String poe_years) {
                this.poe_years = poe_years;
            }

            public String getPoe_author() {
                return poe_author;
            }

            public void setPoe_author(String poe_author) {
                this.poe_author = poe_author;
            }

            public String getPoe_content() {
                return poe_content;
            }

            public void setPoe_content(String poe_content) {
                this.poe_content = poe_content;
            }
        }

        /**
         * A suggested item with image, price, name and url strings; the price is text and must be
         * parsed before any arithmetic.
         */
        public static class GuessLikeBean {

            private String guess_img;
            private String guess_price;
            private String guess_name;
            private String guess_url;

            public String getGuess_img() {
                return guess_img;
            }

            public void setGuess_img(String guess_img) {
                this.guess_img = guess_img;
            }

            public String getGuess_price() {
                return guess_price;
            }

            public void setGuess_price(String guess_price) {
                this.guess_price = guess_price;
            }

            public String getGuess_name() {
                return guess_name;
            }

            public void setGuess_name(String guess_name) {
                this.guess_name = guess_name;
            }

            public String getGuess_url() {
                return guess_url;
            }

            public void setGuess_url(String guess_url) {
                this.guess_url = guess_url;
            }
        }
    }
}
