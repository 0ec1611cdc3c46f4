/*
 * Holds an image tagging result: an error message and code, an image id, and a list of TagsEntity
 * entries, each pairing a tag string with an integer confidence. There is no logic beyond getters
 * and setters. TagsEntity is a non-static inner class, so each of its instances is tied to an
 * enclosing PicResultBean.
 */
package com.lordelin.identifiar.beans;

import java.util.List;

public class PicResultBean {
    private String error_msg;
    private int error_code;
    private List<TagsEntity> tags;
    private int image_id;

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public void setTags(List<TagsEntity> tags) {
        this.tags = tags;
    }

    public String getError_msg() {
        return error_msg;
    }

    public int getError_code() {
        return error_code;
    }

    public List<TagsEntity> getTags() {
        return tags;
    }

    public int getImage_id() {
        return image_id;
    }

    public void setImage_id(int image_id) {
        this.image_id = image_id;
    }

    public class TagsEntity {
        private int confidence;
        private String tag;

        public void setConfidence(int confidence) {
            this.confidence = confidence;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public int getConfidence() {
            return confidence;
        }

        public String getTag() {
            return tag;
        }
    }
}
