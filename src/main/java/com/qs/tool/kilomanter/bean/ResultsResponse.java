/*
 * Gson matches each private field to the JSON key of the same name, since none carries
 * @SerializedName; the getters hand out each field's Item.
 */
package com.qs.tool.kilomanter.bean;

import java.io.Serializable;

/** The fields of a business licence, as Baidu names them. */
public class ResultsResponse implements Serializable {
    /**
     * Field names must equal Baidu's keys character for character; a key absent from the answer
     * leaves its field, and so its getter, null.
     */
    private Item 社会信用代码;
    private Item 组成形式;
    private Item 经营范围;
    private Item 成立日期;
    private Item 法人;
    private Item 注册资本;
    private Item 证件编号;
    private Item 地址;
    private Item 单位名称;
    private Item 有效期;
    private Item 核准日期;
    private Item 类型;

    public Item get社会信用代码() { return 社会信用代码; }

    public Item get组成形式() { return 组成形式; }

    public Item get经营范围() { return 经营范围; }

    public Item get成立日期() { return 成立日期; }

    public Item get法人() { return 法人; }

    public Item get注册资本() { return 注册资本; }

    public Item get证件编号() { return 证件编号; }

    public Item get地址() { return 地址; }

    public Item get单位名称() { return 单位名称; }

    public Item get有效期() { return 有效期; }

    public Item get核准日期() { return 核准日期; }

    public Item get类型() { return 类型; }

    /**
     * Each licence field is an object whose words holds the recognised text.
     */
    public static class Item implements Serializable {
        public String words;
    }
}
