/*
 * Stores the rel, type and href of a link element, fixed when it is built. There are no setters,
 * so a LinkTag never changes afterwards.
 */
package com.lv2000.rep2excel.engine.model.tag;

/**
 * The attributes of a link element that matter for style sheets.
 */
public class LinkTag {
    String rel;
    String type;
    String href;

    public LinkTag(String rel, String type, String href) {
        this.rel = rel;
        this.type = type;
        this.href = href;
    }

    public String getRel() {
        return rel;
    }

    public String getType() {
        return type;
    }

    public String getHref() {
        return href;
    }
}
