package com.qs.tool.kilomanter.bean;

import java.io.Serializable;

/** A text of a seal other than its main one. */
public class Minor implements Serializable {
    /**
     * Gson fills this by name, so the field must stay words.
     */
    public String words;
}
