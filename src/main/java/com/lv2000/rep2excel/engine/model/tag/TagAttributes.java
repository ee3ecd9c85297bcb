/*
 * Records where a tag's id, style and class values sit in the document text, as pairs of start
 * offset and length rather than copied strings, plus a direction flag.
 */
package com.lv2000.rep2excel.engine.model.tag;

/**
 * Where the id, style and class values of a tag stand in the document text (-1 when absent), and
 * whether the tag sets a text direction.
 */
public class TagAttributes {
    /**
     * Each start stays -1 until it is set, and its length stays 0. For example, a style value at
     * offset 40 with length 12 covers characters 40 to 51 of the document text.
     */
    int idStart = -1;
    int idLength;
    int styleStart = -1;
    int styleLength;
    int classStart = -1;
    int classLength;
    boolean rtl;

    public int getIdStart() {
        return idStart;
    }

    public void setIdStart(int idStart) {
        this.idStart = idStart;
    }

    public int getIdLength() {
        return idLength;
    }

    public void setIdLength(int idLength) {
        this.idLength = idLength;
    }

    public int getStyleStart() {
        return styleStart;
    }

    public void setStyleStart(int styleStart) {
        this.styleStart = styleStart;
    }

    public int getStyleLength() {
        return styleLength;
    }

    public void setStyleLength(int styleLength) {
        this.styleLength = styleLength;
    }

    public int getClassStart() {
        return classStart;
    }

    public void setClassStart(int classStart) {
        this.classStart = classStart;
    }

    public int getClassLength() {
        return classLength;
    }

    public void setClassLength(int classLength) {
        this.classLength = classLength;
    }

    public boolean isRtl() {
        return rtl;
    }

    public void setRtl(boolean rtl) {
        this.rtl = rtl;
    }
}
