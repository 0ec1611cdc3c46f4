/*
 * Holds one picture record as Strings: a full and a small image source, a time, a position and an
 * image id. It implements Serializable, and since every field is a String, Java serialization can
 * write an instance with no further work.
 */
package com.lordelin.identifiar.beans.SKBean;

import java.io.Serializable;

public class PictureBean implements Serializable {

    private String src;
    private String small_src;
    private String img_time;
    private String position;
    private String img_id;


    public String getImg_id() {
        return img_id;
    }

    public void setImg_id(String img_id) {
        this.img_id = img_id;
    }

    public String getSmall_src() {
        return small_src;
    }

    public void setSmall_src(String small_src) {
        this.small_src = small_src;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getImg_time() {
        return img_time;
    }

    public void setImg_time(String img_time) {
        this.img_time = img_time;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
