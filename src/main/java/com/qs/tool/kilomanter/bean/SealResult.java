package com.qs.tool.kilomanter.bean;

import java.io.Serializable;
import java.util.List;

/** One seal found by Baidu's seal OCR: its shape, place, main text and other texts. */
public class SealResult implements Serializable {
    public String type;
    public Location location;
    public Major major;
    /**
     * Stays null when the answer has no minor key; check before iterating.
     */
    public List<Minor> minor;

    public static class Location implements Serializable {
        public int left;
        public int top;
        public int width;
        public int height;
    }

    public static class Major implements Serializable {
        public String words;
    }
}
