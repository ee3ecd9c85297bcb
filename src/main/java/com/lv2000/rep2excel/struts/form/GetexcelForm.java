/*
 * Holds the fields of the getexcel.do request as a Struts form bean: the report path, the
 * body-only and footer flags, a mail address and the zip-HTML flag, each with a getter and a
 * setter.
 */
package com.lv2000.rep2excel.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * The fields of the getexcel.do request.
 */
public class GetexcelForm extends ActionForm {
    private static final long serialVersionUID = 1L;

    String filepath;
    /**
     * A Boolean rather than a boolean, so it can stay null, unlike the primitive flags, which
     * default to false.
     */
    Boolean bodyonly;
    boolean keepfooter;
    String mailto;
    boolean ziphtml;

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public Boolean isBodyonly() {
        return bodyonly;
    }

    public void setBodyonly(Boolean bodyonly) {
        this.bodyonly = bodyonly;
    }

    public boolean isKeepfooter() {
        return keepfooter;
    }

    public void setKeepfooter(boolean keepfooter) {
        this.keepfooter = keepfooter;
    }

    public String getMailto() {
        return mailto;
    }

    public void setMailto(String mailto) {
        this.mailto = mailto;
    }

    public boolean isZiphtml() {
        return ziphtml;
    }

    public void setZiphtml(boolean ziphtml) {
        this.ziphtml = ziphtml;
    }
}
