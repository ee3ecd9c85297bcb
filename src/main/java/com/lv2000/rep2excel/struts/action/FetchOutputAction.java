/*
 * Serves the result of a background conversion looked up by the request's ticket. A missing result
 * shows the error page, a queued one the wait page, and a failed one the error page with its
 * exception or message. A finished result is placed in request attributes for the matching
 * forward: a workbook, an opened file stream for a file or zip, or a parameter form. The job
 * behind the ticket supplies the file format and the download name.
 */
package com.lv2000.rep2excel.struts.action;

import com.lv2000.rep2excel.common.MyLoggerFactory;
import com.lv2000.rep2excel.core.ReportRequestKeys;
import com.lv2000.rep2excel.core.context.AppConfig;
import com.lv2000.rep2excel.core.model.result.ConversionResult;
import com.lv2000.rep2excel.core.model.result.ResultContent;
import com.lv2000.rep2excel.html.ConversionJob;
import com.lv2000.rep2excel.html.ConversionServer;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Hands out the output of a job that ran in background, by its ticket; while the job runs, the
 * wait page comes back.
 */
public class FetchOutputAction extends BaseAction {
    private static Log log = MyLoggerFactory.getLogger();

    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) {
        String ticket = request.getParameter(ReportRequestKeys.ParamKeys.TICKET);
        ConversionServer server = AppConfig.getInstance().getConversionServer();
        // Without a ticket parameter no lookup is made, and the request ends on the error page
        // below.
        ConversionResult result = ticket == null ? null : server.fetch(ticket);
        if (result == null) {
            return showError(mapping, request, "No output is kept under the ticket " + ticket
                    + ". It may have expired.");
        }

        if (result.isQueued()) {
            request.setAttribute(ReportRequestKeys.ParamKeys.TICKET, ticket);
            String userAgent = request.getHeader("User-Agent");
            // Agents containing "rv:11.0" or "Chrome" get the "wait" page; every other agent, and
            // a request without a User-Agent header, gets "wait_old".
            if (userAgent != null && (userAgent.indexOf("rv:11.0") > 0 || userAgent.indexOf("Chrome") >= 0)) {
                return mapping.findForward("wait");
            }
            return mapping.findForward("wait_old");
        }

        // An exception is checked before a plain error message, so a result carrying both shows
        // the exception.
        if (result.getException() != null) {
            return showException(mapping, form, request, response, "Failed to get excel output. More info: "
                    + result.getException().getMessage(), result.getException());
        }
        if (result.getErrorMessage() != null) {
            return showError(mapping, request, result.getErrorMessage());
        }

        ResultContent content = result.getContent();
        // The job is fetched again by the same ticket only to read its options and report path for
        // the attributes below.
        ConversionJob job = server.getJob(ticket);
        request.setAttribute("OutputFileFormat", job.getOptions().getFileFormat());
        // Passing null as outputfile makes the prefix come from the report path alone.
        request.setAttribute("file-name-prefix", getFileNamePrefix(job.getFilepath().toLowerCase(), null));
        log.info("Hand out the output of ticket " + ticket);
        if (content.isWorkbook()) {
            request.setAttribute("Workbook", content.getWorkbook());
            return mapping.findForward("exceloutput");
        }
        // A zip file takes precedence over a single output file when both flags are set.
        if (content.isFileOutput() || content.isZip()) {
            String file = content.isZip() ? content.getZipFile() : content.getOutputFile();
            try {
                // The stream is not closed here; it is handed to the download forward through the
                // "InputStream" attribute.
                request.setAttribute("InputStream", new BufferedInputStream(new FileInputStream(file)));
            } catch (Exception ex) {
                return showException(mapping, form, request, response, "Failed to open file:" + file
                        + ", More info:" + ex.getMessage(), ex);
            }
            return mapping.findForward(content.isZip() ? "download_zip" : "download_xls");
        }
        // Any content that is neither a workbook nor a file is handed on as a parameter form.
        request.setAttribute("parameterform", content.getParameterForm());
        return mapping.findForward("parameterformoutput");
    }
}
