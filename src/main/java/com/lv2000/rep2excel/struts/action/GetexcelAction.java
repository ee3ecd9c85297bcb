/*
 * Handles a request to turn an HTML or CSV report, given as a local path or an http(s) URL, into
 * an Excel, file or zip output. It first checks that the application is ready, not blocked and
 * reached from a trusted host. It then copies display options, charset and the output target into
 * request attributes for the views. Next it either re-extracts the file path from the raw GET
 * query or, for a POST naming an origin action, re-posts the form to that origin and converts the
 * downloaded page. ConversionJob.convert does the work, and its ConversionResult chooses the
 * forward: a wait page, the input form with errors, an inline workbook, a file or zip download, a
 * copy to the file system, or a parameter form. The steps share state only through request
 * attributes and the AppContext and AppConfig singletons.
 */
package com.lv2000.rep2excel.struts.action;

import com.lv2000.rep2excel.core.net.RequestAddress;
import com.lv2000.rep2excel.core.model.result.ConversionResult;
import com.lv2000.rep2excel.core.model.types.FileFormat;
import com.lv2000.rep2excel.core.model.types.OutputDirMode;
import com.lv2000.rep2excel.core.model.AppSettings;
import com.lv2000.rep2excel.core.model.ConversionOptions;
import com.lv2000.rep2excel.core.model.MessageKeys;
import com.lv2000.rep2excel.core.context.AppContext;
import com.lv2000.rep2excel.core.context.AppConfig;
import com.lv2000.rep2excel.core.context.TempFileManager;
import com.lv2000.rep2excel.core.ReportRequestKeys;
import com.lv2000.rep2excel.html.ConversionJob;
import com.lv2000.rep2excel.common.MyLoggerFactory;
import com.lv2000.rep2excel.struts.form.GetexcelForm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Struts action that converts an HTML or CSV report to an Excel output.
 */
public class GetexcelAction extends BaseAction {
    /**
     * One static logger is shared by every instance and every request thread.
     */
    private static Log log = MyLoggerFactory.getLogger();
    /**
     * The guards run in a fixed order: readiness, blocked, host trust. Option resolution and
     * output-target resolution follow, then file path recovery or the remote form flow, then
     * validation and conversion. Each early return skips everything after it, so no conversion
     * starts for a rejected request.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) {
        // The cast relies on the action mapping binding this action to a GetexcelForm; any other
        // form type fails here with a ClassCastException.
        GetexcelForm inputform = (GetexcelForm) form;

        // Both state checks come before any request attribute is set, so the error view sees none
        // of the option attributes.
        if(!AppContext.getInstance().isReady())
            return showError(mapping, request, MessageKeys.getMessage(MessageKeys.NOT_READY));
        
        if(AppConfig.getInstance().isBlocked())
            return showError(mapping, request, MessageKeys.getMessage(MessageKeys.BLOCKED));
        
        // Accept the request if it comes from the loopback address, or if the local address and server name
        // are accepted by the configuration.
        if(!"127.0.0.1".equals(RequestAddress.getRemoteAddress(request)) && !"0:0:0:0:0:0:0:1".equals(RequestAddress.getRemoteAddress(request))) {
            if(!AppConfig.getInstance().isTrustedHost(request.getLocalAddr(), request.getServerName())) {
                // The rejected local address and server name are logged so the values the
                // configuration would need to match can be seen.
                log.info("Local Address:" + request.getLocalAddr());
                log.info("Local Server Name:" + request.getServerName());
                return showError(mapping, request, MessageKeys.getMessage(MessageKeys.UNTRUSTED_HOST));
            }
        }
        
        // Runs only after every guard has passed, and before any option handling.
        backupSidInCookie(request, response);
        
        // The flag only informs the view; processing goes on even when no cache directory is
        // configured.
        if(AppConfig.getInstance().getCacheDir() == null) {
            request.setAttribute("CacheDirToBeSetup", Boolean.TRUE);
        }
        
        // The request parameter "fileformat" wins over the saved setting, as resolveFileFormat
        // shows.
        request.setAttribute("OutputFileFormat", resolveFileFormat(request));
        
        // Get the bodyonly setting from request
        inputform.setBodyonly(resolveBodyOnly(request));
        
        // A charset submitted in the request overrides the saved one.
        String charset;
        
        // An empty "charset" parameter counts as present. Only a charset submitted in this request
        // is passed to the conversion and later saved; the remembered one from getFavorCharset
        // only reaches the view attribute.
        charset = request.getParameter("charset");
        
        if(charset != null) {
            request.setAttribute("favorCharset", charset);
        } else {
            String favorCharset = getFavorCharset(request);
            if(favorCharset != null)
                request.setAttribute("favorCharset", favorCharset);
        }
        
        // Must run after the settings are loaded and before the views read formatdetect,
        // enablefont, enablecolor and showimg.
        setDisplayOptions(request);
        
        // Allow client to specify where to save the output file ... with filename 
        String outputfile = request.getParameter("outputfile");
        
        // The parameter saveasfile is accepted as an alias of outputfile.
        if(outputfile == null) {
            // When both parameters are sent, "outputfile" is used and "saveasfile" is ignored.
            outputfile = request.getParameter("saveasfile");
        }

        // The same settings object decides the output directory mode for both branches below.
        AppSettings settings = AppContext.getInstance().getSettings();
        
        // A value that is only whitespace is treated as absent and falls to the else-if branch.
        if(outputfile != null && outputfile.trim().length() > 0) {
            outputfile = outputfile.trim();
            // put this into a request attribute for GetExcelOutput.jsp
            request.setAttribute("outputfile", outputfile.trim());
            // put auto close window into request attribute
            request.setAttribute("autoclosewin", settings.getAutoCloseWindow() );
            String cacheDir = AppConfig.getInstance().getCacheDir();
            // In tocachedir mode a bare name is joined to the cache directory, so "r.xls" becomes
            // cacheDir + "/r.xls". Any value containing a slash or backslash must resolve, after
            // canonicalisation, under the cache directory; "../r.xls" contains "/" and is rejected
            // when it resolves outside.
            if(settings.getOutputDirMode() == OutputDirMode.tocachedir) {
                // Either separator counts, so both Unix and Windows style paths are sent to the
                // directory check.
                if(outputfile.indexOf("/")<0 && outputfile.indexOf("\\")<0) {
                    outputfile = cacheDir + "/" + outputfile;
                } else {
                	// check the target file under cache directory
                    if(!isInsideDirectory(cacheDir, outputfile)) {
                        ActionMessages errors = new ActionMessages();
                        errors.add("outputfile", new ActionMessage("Allow output excel file to cache directory only .", false));
                        saveErrors(request, errors);
                        return mapping.getInputForward();
                    }
                }
            } else if(settings.getOutputDirMode() == OutputDirMode.toanydir) {
                // In toanydir mode only a bare name is redirected to the cache directory; a value
                // with any separator is used as the client gave it.
                if(outputfile.indexOf("/")<0 && outputfile.indexOf("\\")<0) {
                    // a bare file name is placed in the cache directory
                    outputfile = cacheDir + "/" + outputfile;
                }
            } else {
                // In any other mode the requested target is dropped, so the result is returned to
                // the browser instead of being written to disk.
                outputfile = null;
            }
            // Replaces the trimmed value stored just above with the resolved path, or with null
            // when the mode drops it.
            request.setAttribute("outputfile", outputfile);

        } else if( settings.getOutputDirMode() == OutputDirMode.toanydir ||
        		   settings.getOutputDirMode() == OutputDirMode.tocachedir) {
            // Output to the file system is configured but no output file is given.
            request.setAttribute("outputfile", "");
        }

        // If this is a HTTP GET method , the url can include more options and the filepath.
        if("get".equalsIgnoreCase(request.getMethod())) {
            // On GET the file path can be a URL with its own query string, which parameter parsing
            // splits apart; resolveFilepathFromQuery rebuilds it from the raw query.
            log.info("Retrive file path");
            resolveFilepathFromQuery(request, inputform, request.getQueryString());
        } else {
        	// On POST a present "originaction" sends the request to the remote parameter-form flow
        	// instead of the local conversion below.
        	log.info("originaction: " + request.getParameter("originaction"));
        	// The remote host is generating parameter form ... rep2excel will connect to the remote server ... and reproduce the 
        	// remote server's reporting request, and get the actual report to get the excel output.
        	if(request.getParameter("originaction") != null) {
        		// The remote flow builds its own response, so nothing after this point runs for
        		// such a request.
        		return handleRemoteParameterForm(mapping, inputform, request, response, outputfile);
        	}
        }
        
        // The check is switched on or off by configuration and comes before the file path is
        // validated.
        if (AppConfig.getInstance().isConnectionCheckEnabled()) {
            checkConnection(request);
        }
        
        log.info("Starting conversion. filepath=" + inputform.getFilepath());

        // A missing or empty path, for example on a first visit, shows the input form again with
        // no error.
        if (inputform.getFilepath() == null
                || inputform.getFilepath().length() <= 0)
            return mapping.getInputForward();
        else {
            String filepath;
            String filepathLC;
            filepath = inputform.getFilepath();
            // The lower-cased copy is used only for the type test and for naming; the original
            // path is what gets converted.
            filepathLC = filepath.toLowerCase();

            if(filepathLC.endsWith(".html") || filepathLC.endsWith(".htm") || filepathLC.endsWith(".csv")
                    || filepathLC.startsWith("http:") || filepathLC.startsWith("https:")) {
                // it is ok .. nothing to do
            } else {
                ActionMessages errors = new ActionMessages();
                errors.add("filepath", new ActionMessage("The file path should end with .htm , .html or .csv", false));
                saveErrors(request, errors);
                return mapping.getInputForward();
            }

            try {
                ConversionResult returnedResult;
                String cookie;
                
                // The caller's raw Cookie header is passed to the conversion as is.
                cookie = request.getHeader("cookie");
                // The URL always uses the http scheme, whatever scheme the request arrived on, and
                // getRequestURI does not include the query string.
                String requestURL;

                // The url of this request, passed along with the conversion job.
                requestURL = "http://" + request.getServerName() + ":" + request.getServerPort() + request.getRequestURI();

                // Mail is sent only when the form's mailto field is non-empty. The addresses
                // themselves come from the recipients parameter, not from that field.
                String mailto = null;
                if(inputform.getMailto() != null && inputform.getMailto().length()>0) {
                    // The user requested email the excel file.
                    if(AppContext.getInstance().getSettings().getSmtpServer() != null) {
                        // collect recipient information
                        mailto = collectMailRecipients(request);
                        // Null means that no token in the recipients parameter contained an '@'.
                        if(mailto == null) {
                            ActionMessages errors = new ActionMessages();
                            errors.add("mailto", new ActionMessage("No valid recipients.", false));
                            saveErrors(request, errors);
                            return mapping.getInputForward();
                        }
                    } else {
                        // Without a configured SMTP server a mail request is refused before any
                        // conversion starts.
                        ActionMessages errors = new ActionMessages();
                        errors.add("mailto", new ActionMessage("Unable to send e-mail. To send e-mail, please setup the outgoing SMTP first.", false));
                        saveErrors(request, errors);
                        return mapping.getInputForward();
                    }
                }
                
                
                // The convert arguments are positional; the nulls fill slots this flow does not
                // use, and the last one passes the form's zip-HTML flag.
                ConversionJob invoker;
                // Request the server to do the conversion, get the returned Excel Workbook
                invoker = new ConversionJob();
                
                // The conversion options combine the user request and the application settings.
                returnedResult = invoker.convert(AppConfig.getInstance().getConversionServer(), 
                        RequestAddress.getRemoteAddress(request), 
                        inputform.getFilepath(),
                        cookie, 
                        buildConversionOptions(request, inputform, charset), requestURL, 
                        null,
                        mailto,
                        null,
                        inputform.isZiphtml()
                ); 

                // Queued status is tested before the exception and error fields, so a queued job
                // always goes to a wait page.
                if (returnedResult.isQueued()) {
                    // The report/mail job is running in background or queued.
                    request.setAttribute(ReportRequestKeys.ParamKeys.TICKET,
                            returnedResult.getTicket());
                    // Register the waiting ticket
                    AppConfig.getInstance().addTicket(returnedResult.getTicket());

                    // The page choice rests on the User-Agent: an "rv:11.0" found after position
                    // 0, or a "Chrome" token anywhere, selects "wait"; every other agent, or a
                    // missing header, gets "wait_old".
                    String userAgent = request.getHeader("User-Agent");

                    if(userAgent != null && (userAgent.indexOf("rv:11.0") > 0 ||
                       userAgent.indexOf("Chrome") >= 0 )) {
                        log.info("Switch to waiting page (new). Ticket: " + returnedResult.getTicket() + ", FilePath: " + inputform.getFilepath());
                        return mapping.findForward("wait");
                    } else {
                        log.info("Switch to waiting page (old). Ticket: " + returnedResult.getTicket());
                        return mapping.findForward("wait_old");
                    }                    
                }
                
                // A RuntimeException from the job is rethrown and caught by the outer handler,
                // which reports it through showException. A checked one becomes a form error that
                // includes its class name.
                if(returnedResult.getException() != null) {
                    if(returnedResult.getException() instanceof RuntimeException) 
                        throw returnedResult.getException();

                    log.error("Failed to get excel output", returnedResult.getException());                        
                    ActionMessages errors = new ActionMessages();
                    errors.add("error", new ActionMessage(returnedResult.getException().getMessage()+ "[Info for vendor:" + returnedResult.getException().getClass().getName() + "]" , false));
                    saveErrors(request, errors);
                    return mapping.getInputForward();
                }

                // Checked only when there is no exception, so a result carrying both reports the
                // exception.
                if(returnedResult.getErrorMessage()!=null) {
                    log.error("Failed to get excel output. More info: " + returnedResult.getErrorMessage());
                    ActionMessages errors = new ActionMessages();
                    errors.add("error", new ActionMessage(returnedResult.getErrorMessage(), false));
                    saveErrors(request, errors);
                    return mapping.getInputForward();
                }


                // The raw "outputfile" parameter is used here, not the resolved path and not the
                // "saveasfile" alias.
                String fileNamePrefix = request.getParameter("outputfile");

                // The charset is remembered only after a conversion that was neither queued nor
                // failed.
                if(charset != null) {
                    saveFavorCharset(request, response, charset);
                }

                // The content kinds are tested in order: workbook, file output, zip, and anything
                // else is treated as a parameter form.
                if(returnedResult.getContent().isWorkbook()) {
                    if(returnedResult.getContent().getWorkbook() != null) {
                        // A resolved output path makes the workbook go to disk instead of being
                        // returned to the browser.
                        if(outputfile != null && outputfile.length() > 0) {
                            return saveWorkbookToFile(mapping, inputform, request, response, returnedResult.getContent().getWorkbook(), outputfile);                            
                        }

                        // The "exceloutput" view reads this workbook and the name prefix from the
                        // request.
                        request.setAttribute("Workbook", returnedResult.getContent().getWorkbook());
                        request.setAttribute("file-name-prefix", getFileNamePrefix(filepathLC, fileNamePrefix));   // the excel file name
                        log.info("Got excel output successfully. filepath=" + inputform.getFilepath());
                        return mapping.findForward("exceloutput");
                    } else { // Return a flag of error .. let actions.xml to handle it
                        String msg = "Failed to get excel output. The excel file is not created. Please contact the vendor.";
                        log.error(msg);
                        ActionMessages errors = new ActionMessages();
                        errors.add("error", new ActionMessage(msg, false));
                        saveErrors(request, errors);
                        return mapping.getInputForward();                            
                    }
                } else if(returnedResult.getContent().isFileOutput()) {

                    // Same rule as for a workbook: with an output path the produced file is copied
                    // there, otherwise it is streamed.
                    String excelFile = returnedResult.getContent().getOutputFile();
                    if(outputfile != null && outputfile.length() > 0) {
                        return copyFileToPath(mapping, inputform, request, response, excelFile, outputfile);
                    }

                    // The stream is opened here and handed to the view through a request
                    // attribute; this method does not close it.
                    BufferedInputStream bInputStream=null;

                    try {
                        bInputStream = new BufferedInputStream(new FileInputStream(excelFile));
                    } catch (Exception ex) {
                        return showException(mapping, form, request, response, "Failed to open file:" + excelFile + "], More info:" + ex.getMessage(), ex);
                    }

                    request.setAttribute("InputStream", bInputStream);    // the source data stream
                    request.setAttribute("file-name-prefix", getFileNamePrefix(filepathLC, fileNamePrefix));   // the excel file name
                    log.info("Got excel output successfully. filepath=" + inputform.getFilepath());

                    // The produced file is registered with TempFileManager only on the download
                    // path; the copy branch returns before this line.
                    TempFileManager.getInstance().addFile(excelFile);

                    return mapping.findForward("download_xls");
                } else if(returnedResult.getContent().isZip()) {


                    // Zip output follows the same copy-or-stream rules as file output but forwards
                    // to "download_zip".
                    String zipFile = returnedResult.getContent().getZipFile();
                    if(outputfile != null && outputfile.length() > 0) {
                        return copyFileToPath(mapping, inputform, request, response, zipFile, outputfile);
                    }

                    BufferedInputStream bInputStream=null;

                    try {
                        bInputStream = new BufferedInputStream(new FileInputStream(zipFile));
                    } catch (Exception ex) {
                        return showException(mapping, form, request, response, "Failed to open file:" + zipFile + "], More info:" + ex.getMessage(), ex);
                    }

                    request.setAttribute("InputStream", bInputStream);    // the source data stream
                    request.setAttribute("file-name-prefix", getFileNamePrefix(filepathLC, fileNamePrefix));   // the excel file name
                    log.info("Got zip file successfully. filepath=" + inputform.getFilepath());

                    TempFileManager.getInstance().addFile(zipFile);

                    return mapping.findForward("download_zip");
                } else {
                    // Generated parameter form
                    request.setAttribute("parameterform", returnedResult.getContent().getParameterForm());
                    // Reached when the content is none of workbook, file or zip.
                    log.info("Got excel parameter form successfully. filepath=" + inputform.getFilepath());
                    return mapping.findForward("parameterformoutput");
                }

            } catch(RuntimeException ex) {
                // Catches RuntimeExceptions thrown anywhere in the block, including the one
                // rethrown from the result above.
                String msg;
                msg =  "Failed to get excel output";
                log.error(msg, ex);
                return showException(mapping, form, request, response, msg, ex);
            } catch (Throwable e) {
                log.error("Failed to get excel output", e);                        
                ActionMessages errors = new ActionMessages();
                errors.add("error", new ActionMessage(e.getMessage() + "[Info for vendor:" + e.getClass().getName() + "]", false));
                saveErrors(request, errors);
                return mapping.getInputForward();
            }
        }
    }
    
    /**
     * Re-posts the submitted form to the origin action it came from and downloads the response to
     * a temporary .htm file in the cache directory. That file is then converted with only the file
     * format option and routed much like the main flow. Each stage returns its own error forward
     * on failure, so later stages run only after earlier ones succeed.
     */
    @SuppressWarnings("deprecation")
	private ActionForward handleRemoteParameterForm(ActionMapping mapping, 
    		ActionForm form, 
    		HttpServletRequest request, 
    		HttpServletResponse response, String outputfile) {
    	// Same cast rule as in execute.
    	GetexcelForm inputform = (GetexcelForm) form;
    	
    	HttpURLConnection connection;
    	String filepath;
    	String originAction;
    	String paramformCharset;
    	String requestCookie;
    	
    	// Both control values are read before the origin check, so they appear in the log even
    	// when the check rejects the request.
    	originAction = request.getParameter("originaction");
    	paramformCharset = request.getParameter("paramformcharset");
    	requestCookie = request.getHeader("cookie");
    	
        log.info("Handle parameter form. originaction=" + originAction);
        log.info("Handle parameter form. paramformcharset=" + paramformCharset);
        // Only the origin of a parameter form that this server handed out is reached.
        if(!AppConfig.getInstance().isOriginAction(originAction))
            return showError(mapping, request, "The origin action is not one of a parameter form of this server: " + originAction);
		// The connection and path start as null so the error handlers can tell what was opened.
		connection = null;
    	filepath = null;
    	
    	
    	FileOutputStream fsw = null;
    	BufferedInputStream cis = null;
    	OutputStreamWriter ow = null;
    	
    	// A 1 KB buffer copies the remote response to disk.
    	byte[] buffer = new byte[1024];
    	int len;
    	
    	// Connect to the remote server, post the request parameters and download the report
    	// to a temporary file, which is then converted like a local file.
    	try {
    	    
    	    // The URL comes straight from the request. A scheme whose connection is not an
    	    // HttpURLConnection fails the cast, and the catch below reports it.
    	    connection = (HttpURLConnection) (new URL(originAction)).openConnection();
    	    
    	    // The caller's cookies are forwarded so the origin sees the same session.
    	    if(requestCookie != null)
    	        connection.setRequestProperty("cookie", requestCookie);
    	    
	    	// Enabling output makes the request a POST once the body is written.
	    	connection.setDoOutput(true);
	    	String charset;
	    		
	    	// Parameters are encoded as ISO-8859-1 unless the form sent "paramformcharset".
	    	charset = "ISO-8859-1";
	    	
	    	if(paramformCharset != null) {
	    		charset = paramformCharset;
	    	}
	    	
	    	// Asking for the output stream opens the connection; the writer encodes characters in
	    	// the chosen charset.
	    	ow = new java.io.OutputStreamWriter(connection.getOutputStream(), charset);
	    	
	    	// copy the request parameters in this request to remote Http servlet.
	    	String paramName;
	    	String[] paramValues;
	    	Map.Entry<String, String[]> entry;
	    	Set<Map.Entry> entries;
	    	
	    	// The double cast adapts the raw parameter map of the servlet API to a typed entry
	    	// set.
	    	entries = (Set<Map.Entry>) (Set) request.getParameterMap().entrySet();
	    	Iterator<Map.Entry> iter = entries.iterator();
	    	while(iter.hasNext()) {
	    	    entry = iter.next();
	    	    paramName = entry.getKey();
	    	    paramValues = entry.getValue();
	    	    // Each value is written separately, so a repeated name is repeated in the body:
	    	    // a=1 and a=2 give "a=1&a=2&". The trailing '&' is left in place.
	    	    for(int t=0; t<paramValues.length; t++ ) {
                    log.info("Parameter:"+ paramName + "="+paramValues[t]);
	    	        // The two control parameters are skipped for every value, after being logged,
	    	        // so they never reach the origin.
	    	        if(paramName.equals("originaction") || paramName.equals("paramformcharset"))
	    	            continue;	    	        
	    	        ow.write(URLEncoder.encode(paramName, charset));
	    	        ow.write("=");
	    	        ow.write(URLEncoder.encode(paramValues[t], charset));
	    	        ow.write("&");
	    	    }
	    	}

	    	// Closing the writer finishes the request body; connect() after it has no further
	    	// effect because the connection is already open.
	    	ow.flush();
	    	ow.close();
	    	
	    	connection.connect();


    	} catch(Exception ex) {
    		// Any failure while connecting or writing is reported through showException with the
    		// URL and the exception class.
    		String msg;
    		msg =  "Failed to open the connection. URL:" + originAction
                    + " More info:" + ex.getClass().getName() + ": " + ex.getMessage();
    		log.error(msg, ex);
    		closeQuietly(ow);
    		if(connection != null)
    			connection.disconnect();
    		return showException(mapping, form, request, response , msg, ex);

    	}
   
    	try {

    		// Reading the response sends the request. An HTTP error status makes getInputStream
    		// throw, and the catch below reports it.
    		cis = new BufferedInputStream(connection.getInputStream());
    		File tmpFile;

    		// The "r2e" temp file is created in the cache directory so the converter can read it
    		// as a local .htm path.
    		tmpFile = File.createTempFile("r2e", ".htm", new File(AppConfig.getInstance().getCacheDir()));

    		// set the temporary file to be deleted on exit.
    		tmpFile.deleteOnExit();
    		// Copies the whole response body byte for byte.
    		fsw = new FileOutputStream(tmpFile);

    		while ((len = cis.read(buffer)) != -1) {	    			
    			fsw.write(buffer, 0, len);	
    		}

    		// The output is closed first so the file is complete before its path is used.
    		fsw.close();
    		cis.close();
    		filepath =  tmpFile.getPath();


    	} catch (Exception ex) {
    		String msg;
    		msg = "Failed to download the file. URL:" + originAction
                    + " More info:" + ex.getClass().getName() + ": " + ex.getMessage();
    		log.error(msg, ex);
    		closeQuietly(fsw);
    		closeQuietly(cis);
    		// The connection cannot be null here, since a failure in the first block has already
    		// returned.
    		connection.disconnect();
    		return showException(mapping, form, request, response ,msg, ex);
    	}


    	// Disconnecting releases the connection once the body has been read.
    	if(connection != null)   // should have disconnect , so that we will not cause accumating many connections.
    		connection.disconnect();


    	// Process downloaded file
    	if(filepath != null) {

    		log.info("process downloaded file:" + filepath);

    		try {

    			ConversionResult returnedResult;
    			ConversionOptions convOptions;
    			
    			// Only the file format is taken from the request here; display options, charset
    			// and body-only settings are not applied in this flow.
    			convOptions = new ConversionOptions();
    			convOptions.setFileFormat(this.resolveFileFormat(request));
                // The path is the downloaded local file, so no cookie, request URL or mail
                // recipients are passed.
                ConversionJob invoker;
                // Request the server to do the conversion, get the returned Excel Workbook
                invoker = new ConversionJob();
                
                // The filepath is a local file already downloaded to this machine.
    			returnedResult = invoker.convert(AppConfig.getInstance().getConversionServer(), 
    			        RequestAddress.getRemoteAddress(request), 
    			        filepath, 
    			        null, 
    			        convOptions, 
    			        null, null, null,
    			        null,
    			        false);

                // Queued handling is the same as in execute, with different log text.
                if (returnedResult.isQueued()) {
                    // The report/mail job is running in background or queued.
                    request.setAttribute(ReportRequestKeys.ParamKeys.TICKET,
                            returnedResult.getTicket());
                    // Register the waiting ticket
                    AppConfig.getInstance().addTicket(returnedResult.getTicket());
                    
                    String userAgent = request.getHeader("User-Agent");
                    
                    if(userAgent != null && (userAgent.indexOf("rv:11.0") > 0 ||
                            userAgent.indexOf("Chrome") >= 0 )) {

                        log.info("Switch to waiting page#2/new. Ticket: " + returnedResult.getTicket());
                        return mapping.findForward("wait");
                    } else {
                        log.info("Switch to waiting page#2/old. Ticket: " + returnedResult.getTicket());
                        return mapping.findForward("wait_old");
                    }                            

                }
                
                // Every returned exception, runtime or not, becomes a form error here. The form's
                // file path is included in the message, not the temp path.
                if(returnedResult.getException() != null) {
        			log.error("Failed to get excel output. File path: " + inputform.getFilepath(), returnedResult.getException());                        
        			ActionMessages errors = new ActionMessages();
        			errors.add("error", new ActionMessage("Failed to get excel output. File path: " + inputform.getFilepath() + " More info: " + returnedResult.getException().getMessage(), false));
        			saveErrors(request, errors);
                    return mapping.getInputForward();
                }

                if(returnedResult.getErrorMessage()!=null) {
                    log.error("Failed to get excel output. More info: " + returnedResult.getErrorMessage());
                    ActionMessages errors = new ActionMessages();
                    errors.add("error", new ActionMessage(returnedResult.getErrorMessage(), false));
                    saveErrors(request, errors);
                    return mapping.getInputForward();
                }


                // The order here is workbook, then parameter form, then file output; zip content
                // is not handled separately.
                if(returnedResult.getContent().getWorkbook() != null) {                    
                    request.setAttribute("Workbook", returnedResult.getContent().getWorkbook());
                    request.setAttribute("file-name-prefix", getFileNamePrefix(filepath, request.getParameter("outputfile")));   // the excel file name
                    log.info("Got excel output successfully. filepath=" + filepath);
                    File tmpFileToBeDeleted;
                    // The temp download is deleted right away only on the workbook path; on the
                    // other paths it stays until the JVM exits, through deleteOnExit.
                    tmpFileToBeDeleted = new File(filepath);
                    tmpFileToBeDeleted.delete();
                    log.info("deleted " + filepath);
                    return mapping.findForward("exceloutput");
                } else {

                	if(returnedResult.getContent().getParameterForm() != null && returnedResult.getContent().getParameterForm().length()>0) {
                        // Set the parameter form to request attribute
                        request.setAttribute("parameterform", returnedResult.getContent().getParameterForm());
                        log.info("Got excel parameter form successfully. filepath=" + inputform.getFilepath());
                        return mapping.findForward("parameterformoutput");
                    }

                    if(returnedResult.getContent().isFileOutput()) {
                        String excelFile = returnedResult.getContent().getOutputFile();
                        // outputfile is the path resolved in execute, so the same directory mode
                        // rules apply.
                        if(outputfile != null && outputfile.length() > 0) {
                            return copyFileToPath(mapping, inputform, request, response, excelFile, outputfile);
                        }

                        BufferedInputStream bInputStream=null;
                        
                        try {
                            bInputStream = new BufferedInputStream(new FileInputStream(excelFile));
                        } catch (Exception ex) {
                            return showException(mapping, form, request, response, "Failed to open file:" + excelFile + "], More info:" + ex.getMessage(), ex);
                        }

                        request.setAttribute("InputStream", bInputStream);    // the source data stream
                        // Downloads from this flow always use this fixed name prefix rather than
                        // one derived from the path.
                        request.setAttribute("file-name-prefix", "rep2excel-param-form");   // the excel file name
                        log.info("Got excel output successfully. filepath=" + inputform.getFilepath());
                        TempFileManager.getInstance().addFile(excelFile);

                        return mapping.findForward("download_xls");
                    } else {
                    	String msg;                    	
                    	msg = "Failed to get excel output. More info: returned workbook is null. Plese contact the vendor.";
                        log.error(msg);
                        ActionMessages errors = new ActionMessages();
                        errors.add("error", new ActionMessage(msg, false));
                        saveErrors(request, errors);
                        return mapping.getInputForward();
                    }
                }

            } catch(RuntimeException ex) {
                String msg;
                msg =  "Failed to get excel output";
                log.error(msg, ex);                        
                return showException(mapping, form, request, response, msg, ex);
            } catch (Exception e) {
                log.error("Failed to get excel output", e);                        
                ActionMessages errors = new ActionMessages();
                errors.add("error", new ActionMessage(e.getMessage(), false));
                saveErrors(request, errors);
                return mapping.getInputForward();
            }
    	}

		// Returning null tells Struts the response needs no forward; the two blocks above always
		// set filepath or return, so this is reached only if filepath is somehow null.
		return null;
    }
    
    /**
     * Writes the workbook to the resolved output path and forwards to "outputtofilesystem". A null
     * workbook writes nothing yet still forwards to success. Any failure closes the stream and
     * shows the input form with the target path.
     */
    private ActionForward saveWorkbookToFile(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response, Workbook theWorkbook,
            String outputfile) {
        
    	FileOutputStream fs = null;
    	try {
    	    
        	if(theWorkbook != null) {
        	    
            	// FileOutputStream creates the file, or truncates it if it already exists.
            	fs = new FileOutputStream(outputfile);
            	theWorkbook.write(fs);
            	fs.close();
            	
            }

        } catch (Exception ex) {
            String msg;
            msg = "Failed to save excel output to " + outputfile;
            log.error(msg, ex);
            closeQuietly(fs);

            ActionMessages errors = new ActionMessages();
            errors.add("error", new ActionMessage(msg, false));
            saveErrors(request, errors);
            return mapping.getInputForward();
        }

        return mapping.findForward("outputtofilesystem");

    }
    
    /**
     * Copies a produced file to the resolved output path in 4 KB chunks and forwards to
     * "outputtofilesystem". The source file is left in place and is not registered with
     * TempFileManager.
     */
    private ActionForward copyFileToPath(ActionMapping mapping, ActionForm form, 
    		HttpServletRequest request, HttpServletResponse response, String sourceFile,
    		String outputfile) {
    	
    	InputStream in = null;
    	RandomAccessFile fwriter = null;
    	try {
            in = new BufferedInputStream(new java.io.FileInputStream(sourceFile));
            java.io.File fp = new java.io.File(outputfile);
            
            fwriter = new RandomAccessFile(fp, "rw");
            // Truncates an existing target so that a shorter source leaves none of the old bytes
            // at the end.
            fwriter.setLength(0);            
            
            int len;
            byte[] buffer = new byte[4096];
            
            while ((len = in.read(buffer)) != -1) {
                fwriter.write(buffer, 0, len);
            }

            in.close();
            
            fwriter.close();
            
        } catch (Exception ex) {
            String msg;
            msg = "Failed to save excel output to " + outputfile;
            log.error(msg, ex);
            closeQuietly(in);
            closeQuietly(fwriter);

            ActionMessages errors = new ActionMessages();
            errors.add("error", new ActionMessage(msg, false));
            saveErrors(request, errors);
            return mapping.getInputForward();
        }

        return mapping.findForward("outputtofilesystem");

    }

    /**
     * Used only on failure paths, so a close error never hides the exception already being
     * reported; a null argument is ignored.
     */
    private static void closeQuietly(java.io.Closeable c) {
        try {
            if(c != null)
                c.close();
        } catch (IOException ex) {
            // the failure that led here is the one reported
        }
    }

    private void resolveFilepathFromQuery(HttpServletRequest request, GetexcelForm inputform, String queryString) {

        // With no path there is nothing to resolve.
        if(inputform.getFilepath() == null) return;

        // A server-relative path that is not found locally is rewritten to an absolute url
        // using the server name and port of this request.
        boolean urlrewrote = false;
        // A leading '/' marks either a local absolute path or a path relative to this server.
        if(inputform.getFilepath().startsWith("/")) {
            log.info("Filepath in query string: " + inputform.getFilepath());
            // On a non-Windows server, check whether the path is a local file first.
            String osname = System.getProperty("os.name");

            boolean fileNotExists = true;

            // On Windows the existence check is skipped, so any path starting with '/' counts as
            // missing.
            if(!osname.toLowerCase().startsWith("win")) {
                // check if the file exists ... Most likely the local file is found
                String filepath;
                filepath = inputform.getFilepath();
                File f = new File(filepath);
                if(f.exists() ) {
                    fileNotExists = false;
                } else {
                    log.info("File not found: " + filepath);
                }
            }

            // Only a missing path from a request that RequestAddress.isRemoteRequest accepts is
            // rewritten; local callers keep the plain path.
            if(fileNotExists && RequestAddress.isRemoteRequest(request)) {
                String originalurl = "http://" + request.getServerName() + ":" + request.getServerPort() + inputform.getFilepath();
                log.info("Set original file path: " + originalurl);
                inputform.setFilepath(originalurl);
                log.info("Current file path: " + inputform.getFilepath());
                urlrewrote = true;
            }
        }

        if(inputform.getFilepath().toLowerCase().startsWith("http://") 
                || inputform.getFilepath().toLowerCase().startsWith("https://")) {
            // A URL without '?' was not split by parameter parsing, so the form value is kept.
            if(inputform.getFilepath().indexOf("?") >= 0) {
                // This filepath is a http request and it is in the query string
                // (Only allow http:// and https:// prefix)

                String queryFilepath;
                String requestedQuery;
                int filePathPos;
                int filePathEnd;
                int eqPos;
                int endPos;
                String paramName;

                paramName="filepath=";
                requestedQuery = queryString;
                // The position just after the first "filepath=" in the raw query, where the path
                // value starts.
                filePathPos = requestedQuery.indexOf("filepath=") + paramName.length(); // include the parameter filepath
                // The last index of the query; the loop stops before it.
                filePathEnd = requestedQuery.length() - 1;

                // find the first following parameter that ends the file path
                endPos = -1;
                int numParm;

                numParm=0;
                // Each pass finds the next '&' and its '=', checks the name between them, then
                // resumes after that '='.
                for (int i=filePathPos; i<filePathEnd;  ) {

                    int ampPos = requestedQuery.indexOf("&", i);
                    // No further '&' means the path runs to the end of the query.
                    if (ampPos < 0) break;
                    numParm++;
                    eqPos = requestedQuery.indexOf("=", ampPos+1);
                    if(eqPos < 0) break;
                    if (isFilepathParam(requestedQuery.substring(ampPos+1, eqPos))) {
                        endPos = ampPos;
                        break;
                    }

                    // Skips past this parameter's '=' before looking for the next '&'.
                    i = eqPos + 1;
                }

                // A count of zero means no '&' followed the path, so the parsed form value is
                // already whole and is kept.
                if(numParm > 0) {
                    if(endPos>=0) {
                        queryFilepath = requestedQuery.substring(filePathPos, endPos);
                    } else {
                        queryFilepath = requestedQuery.substring(filePathPos);
                    }

                    if(urlrewrote && queryFilepath.startsWith("/")) {
                        queryFilepath = "http://" + request.getServerName() + ":" + request.getServerPort() + queryFilepath;
                    }

                    inputform.setFilepath(queryFilepath);
                }
            }
        }
    }
    
    /**
     * Test if a file path, once resolved, lies inside the given directory.
     */
    private static boolean isInsideDirectory(String dir, String path) {
        // Null inputs and failed canonicalisation both count as outside.
        if(dir == null || path == null) {
            return false;
        }
        try {
            // Canonical forms resolve "..", "." and symbolic links, and resolve relative paths
            // against the working directory. Path.startsWith compares whole name elements, so
            // "/cache2/x.xls" is not inside "/cache".
            File base = new File(dir).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            return target.toPath().startsWith(base.toPath());
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Test if a query parameter name is one of the request keys that end
     * the file path in the query string.
     */
    private boolean isFilepathParam(String paramName) {
        // Three request keys end the file path: the two end keys and the recipients key.
        if(ReportRequestKeys.ParamKeys.FILEPATH_END_KEY.equals(paramName)) {
            return true;
        }

        if(ReportRequestKeys.ParamKeys.FILEPATH_END_ALIAS.equals(paramName)) {
            return true;
        }
        
        if(ReportRequestKeys.ParamKeys.RECIPIENTS.equals(paramName)) {
            return true;
        }

        return false;
    }
    
    /**
     * Resolve the file format from HTTP parameter and application settings.
     */

    private FileFormat resolveFileFormat(HttpServletRequest request) {
    	// A present "fileformat" parameter, even an empty one, wins; only an absent one falls back
    	// to the saved setting.
    	String formatName;
    	formatName = request.getParameter("fileformat");
    	if(formatName == null)
    		formatName = AppContext.getInstance().getSettings().getFileFormat();
    	return FileFormat.fromName(formatName);
    }
    
    /**
     * Copies the saved display settings into request attributes for the views, then overrides each
     * from its request parameter. Only "yes" in any case gives TRUE; any other present value gives
     * FALSE, and an absent parameter keeps the setting.
     */
    private void setDisplayOptions(HttpServletRequest request) {
    	
    	AppSettings settings;
    	
    	settings = AppContext.getInstance().getSettings();
    	
    	request.setAttribute("formatdetect",    settings.getFormatDetect());
    	
    	request.setAttribute("enablefont",      settings.getEnableFont());
    	request.setAttribute("enablecolor",     settings.getEnableColor());
    	
    	request.setAttribute("showimg",         settings.getShowImage());
    	
    	String[] paramNames;
    	paramNames = new String[]{"formatdetect", "enablecolor", 
    			"enablefont", "showimg"};
    	
    	for(int i=0; i<paramNames.length; i++) {
    		String paramValue = request.getParameter(paramNames[i]);
            if(paramValue!=null) {
            	if("yes".equalsIgnoreCase(paramValue)) {
            		request.setAttribute(paramNames[i], Boolean.TRUE);
            	} else {
            		request.setAttribute(paramNames[i], Boolean.FALSE);
            	}
            }
    	}
    }
    
    /**
     * Get the bodyonly option from the request parameter, or from the application settings
     * if the parameter is missing.
     */
    private Boolean resolveBodyOnly(HttpServletRequest request) {
        // "on", "yes" or "true" in any case gives true; any other present value gives false; an
        // absent parameter returns the saved setting, which may be null.
        String bodyonly;
        Boolean bodyOnlyOption;
        bodyonly = request.getParameter("bodyonly");

        bodyOnlyOption = Boolean.FALSE; 

        if(bodyonly == null) {
            bodyOnlyOption = AppContext.getInstance().getSettings().getBodyOnly();
        } else {
            if("on".equalsIgnoreCase(bodyonly) ||
               "yes".equalsIgnoreCase(bodyonly) ||
               "true".equalsIgnoreCase(bodyonly)) {
                bodyOnlyOption = true;
            }
        }
        return bodyOnlyOption;
    }
    
    /**
     * Combine user's request and application settings and produces a ConversionOptions object for conversion
     */
    private ConversionOptions buildConversionOptions(HttpServletRequest request, GetexcelForm inputform, String charset) {
        // Builds the options in three layers: form fields first, then the saved settings, then
        // request parameters that override them. For keepfooter, the saved value replaces the form
        // value only when it is non-null and no "keepfooter" parameter was sent; a sent parameter
        // leaves the form's own value.
        ConversionOptions convOptions;
        convOptions = new ConversionOptions();

        // The body-only value set in execute from resolveBodyOnly reaches the conversion through
        // the form.
        convOptions.setBodyOnly(inputform.isBodyonly());;
        convOptions.setKeepFooter(inputform.isKeepfooter());
        
        convOptions.setCharset(charset);

        convOptions.setFileFormat(this.resolveFileFormat(request));
        
        // Start from the application settings; request parameters override them below.
        AppSettings settings = AppContext.getInstance().getSettings();
        
        // Settings come after the form fields, so these four options always start from the saved
        // values.
        convOptions.setFormatDetect(settings.getFormatDetect());
        convOptions.setEnableFont(settings.getEnableFont());
        convOptions.setEnableColor(settings.getEnableColor());
        convOptions.setShowImage(settings.getShowImage());

        convOptions.setSpanishNumFormat(settings.getSpanishNumFormat());
        
        convOptions.setShowPageNumber(settings.getShowPageNumber());
        
        if(settings.getKeepFooter() != null && request.getParameter("keepfooter") == null) {
            convOptions.setKeepFooter(settings.getKeepFooter());
        }
        
        String formatdetect = request.getParameter("formatdetect");
        
        // For these switches "yes" or "on" in any case gives true, and any other present value
        // gives false.
        if(formatdetect!=null) 
            convOptions.setFormatDetect("yes".equalsIgnoreCase(formatdetect) ||
                          "on".equalsIgnoreCase(formatdetect) );        

        String enablefont = request.getParameter("enablefont");
        if(enablefont != null) 
            convOptions.setEnableFont("yes".equalsIgnoreCase(enablefont) ||
                          "on".equalsIgnoreCase(enablefont));

        String enablecolor = request.getParameter("enablecolor");
        if(enablecolor != null) 
            convOptions.setEnableColor("yes".equalsIgnoreCase(enablecolor) ||
                          "on".equalsIgnoreCase(enablecolor));

        String showimg = request.getParameter("showimg");
        if(showimg != null) 
            convOptions.setShowImage("yes".equalsIgnoreCase(showimg) ||
                          "on".equalsIgnoreCase(showimg));

        String showpagenum = request.getParameter("showpagenum");
        if(showpagenum != null) 
            convOptions.setShowPageNumber("yes".equalsIgnoreCase(showpagenum) ||
                          "on".equalsIgnoreCase(showpagenum) );

        // The parameter name is spelled "spaishnumfmt". Only "yes" and "no" change the option; any
        // other value keeps the saved setting.
        String spanishNumFmt = request.getParameter("spaishnumfmt");
        if(spanishNumFmt != null) {
            if("yes".equalsIgnoreCase(spanishNumFmt)) {
                convOptions.setSpanishNumFormat(true);
            }
            if("no".equalsIgnoreCase(spanishNumFmt)) {
                convOptions.setSpanishNumFormat(false);
            }
        }

        // This parameter can only turn line tables off; without it the option keeps its default.
        String noLineTbl = request.getParameter("nolinetbl");
        if(noLineTbl != null && "yes".equalsIgnoreCase(noLineTbl) ) {
            convOptions.setLineTable(false);
        }

        // "no" or "off" disables line-wrap detection; any other value leaves the default.
        String detectLineWrap = request.getParameter("detectlinewrap");
        if(detectLineWrap != null && ("no".equalsIgnoreCase(detectLineWrap) ||
        		"off".equalsIgnoreCase(detectLineWrap) )) {
            convOptions.setDetectLineWrap(false);
        }
        return convOptions;
    }

    /*
     * Get the e-mail information from HTTP request and output a string containing a list of
     * valid/correct recipients.
     */
    private String collectMailRecipients(HttpServletRequest request) {
        String[] recParams;
        // The set is created lazily, so null means no valid address has been found.
        HashSet<String> recipients = null;
        String[] names;
            
        recParams = request.getParameterValues(ReportRequestKeys.ParamKeys.RECIPIENTS);
        if(recParams != null) {
            for(int i=0; i<recParams.length; i++) {
                if(recParams[i] != null) {
                    names = recParams[i].split("[ ,+;]");
                    for(int j=0; names!=null && j<names.length; j++) {
                        names[j] = names[j].trim(); 
                        if(names[j].length() > 0) {
                            // The user must have at least one @ to be a valid e-mail address - this is
                            // not a strict check, but it is enough for our application.
                            if(names[j].indexOf('@')>=0) {
                                if(recipients==null) recipients = new LinkedHashSet<String>();
                                recipients.add(names[j]);
                            }
                        }
                    }
                }
            }
        }
        
        if(recipients!=null) {
            // Each address is followed by a comma, and the last comma is removed below.
            String txtRecList="";
            Iterator<String> i = recipients.iterator();
            while(i.hasNext()) {
                txtRecList += i.next() + ",";
            }
            // remove the tailing comma
            txtRecList = txtRecList.substring(0, txtRecList.length() - 1);
            // At least one address was added, so the list is non-empty and the trim removes
            // exactly one comma.
            return txtRecList;
        }
        return null;
    }
}
