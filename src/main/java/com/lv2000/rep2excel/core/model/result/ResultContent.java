/*
 * Holds the output of a finished conversion, and each isX method only tests its own field for
 * null. Nothing stops several outputs being set on one object, so a reader choosing among them
 * decides the order in which they are checked.
 */
package com.lv2000.rep2excel.core.model.result;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * The output of a finished conversion: a workbook, an output file, a zip archive, or the
 * rewritten parameter form of a report that asks for parameters first.
 */
public class ResultContent {
    private Workbook workbook;
    private String outputFile;
    private String zipFile;
    private String parameterForm;

    public boolean isWorkbook() {
        return workbook != null;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(Workbook workbook) {
        this.workbook = workbook;
    }

    /**
     * An empty path still counts as file output, since only null is tested.
     */
    public boolean isFileOutput() {
        return outputFile != null;
    }

    public String getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public boolean isZip() {
        return zipFile != null;
    }

    public String getZipFile() {
        return zipFile;
    }

    public void setZipFile(String zipFile) {
        this.zipFile = zipFile;
    }

    /**
     * The parameter form has no isX test, so a caller checks this getter for null.
     */
    public String getParameterForm() {
        return parameterForm;
    }

    public void setParameterForm(String parameterForm) {
        this.parameterForm = parameterForm;
    }
}
