/*
 * Lists the three levels of permission for writing an output file on the server.
 */
package com.lv2000.rep2excel.core.model.types;

/**
 * Where the server may write an output file asked for with outputfile/saveasfile.
 */
public enum OutputDirMode {
    disabled, tocachedir, toanydir
}
