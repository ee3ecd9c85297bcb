/*
 * Renders a read-only HTML summary of the server configuration for the admin area, as a JSP page
 * servlet. For each request, _jspService gets a PageContext from the shared JspFactory and writes
 * the header. It then writes five sections (general paths, charset, conversion options, background
 * running and SMTP), each a table followed by an Edit link to its own .do action, and then the
 * footer. Values come from the AppConfig singleton and from the request attributes
 * "defaultCharset", "ServerVo", "smtpVo" and "configDirToBeSetup", which must be set before the
 * request reaches this page. Any throwable other than SkipPageException goes to the page context's
 * error handling, and the page context is released on every path.
 */
package org.apache.jsp.admin;

import com.lv2000.rep2excel.core.model.AppSettings;
import com.lv2000.rep2excel.core.model.SmtpSettings;
import com.lv2000.rep2excel.core.model.types.OutputDirMode;
import com.lv2000.rep2excel.core.context.AppConfig;
import com.lv2000.rep2excel.core.JspHelper;

import java.text.SimpleDateFormat;

import javax.servlet.ServletException;

/**
 * Extends HttpJspBase, whose service entry point calls _jspService for each request.
 * JspSourceDependent exposes the included file map through getDependants.
 */
public final class serverConfig_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * One static factory shared by all instances and requests; it supplies the page context and the
   * JSP application context.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Maps each statically included page path to a long value; it is filled once in the static block
   * and returned as-is by getDependants.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * Both lazy fields are volatile so the double-checked locking in their getters publishes a fully
   * built object to other request threads.
   */
  private volatile javax.el.ExpressionFactory _el_expressionfactory;
  private volatile org.apache.tomcat.InstanceManager _jsp_instancemanager;

  static {
    _jspx_dependants = new java.util.HashMap<java.lang.String,java.lang.Long>(1);
    _jspx_dependants.put("/admin/../form/serverStartupConfigSummary.jsp", Long.valueOf(1749862209305L));
  }

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Fetches the EL expression factory on first use only; the second null check inside
   * synchronized(this) stops two racing threads from both assigning it.
   */
  public javax.el.ExpressionFactory _jsp_getExpressionFactory() {
    if (_el_expressionfactory == null) {
      synchronized (this) {
        if (_el_expressionfactory == null) {
          _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        }
      }
    }
    return _el_expressionfactory;
  }

  /**
   * Uses the same double-checked pattern as the expression factory getter; the instance manager is
   * resolved from this servlet's config once and then reused.
   */
  public org.apache.tomcat.InstanceManager _jsp_getInstanceManager() {
    if (_jsp_instancemanager == null) {
      synchronized (this) {
        if (_jsp_instancemanager == null) {
          _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
        }
      }
    }
    return _jsp_instancemanager;
  }

  /**
   * The init and destroy hooks are empty because the page keeps no per-instance resources besides
   * the two lazily filled fields.
   */
  public void _jspInit() {
  }

  public void _jspDestroy() {
  }

  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html; charset=UTF-8");
      // The arguments are: no error page URL, a session is needed, an 8192-byte buffer, and
      // autoflush on. The buffer is what lets the catch block discard partial output when the
      // response is not yet committed.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n");
 JspHelper.printHeader(out, request,0); 
      out.write("\r\n\r\n<h3>Rep2excel Manager</h3>\r\n\r\n");
      // Boolean.TRUE.equals treats a missing (null) attribute as false, so the note appears only
      // when the attribute is exactly TRUE.
      if (Boolean.TRUE.equals(request.getAttribute("configDirToBeSetup"))) {
      out.write("\r\n<p><b>Note</b>: You have not setup the configuration directory. So the settings will not be saved to file.</p>\r\n");
      }
      
    // This may be null when no charset is configured; the Charset section shows a placeholder in
    // that case.
    String defaultCharset = (String)request.getAttribute("defaultCharset");

    
      out.write("\r\n\r\n\r\n");
      out.write("\r\n\r\n\r\n\r\n\r\n");
      out.print(JspHelper.sectionTitle("General Configuration")); 
      out.write("\t\t\r\n<table border=\"1\"  class=\"contentTable\">\r\n  <tr> \r\n   <td class=\"fieldName\">configDir(Configuration Directory)</td>\r\n   <td  class=\"fieldContent\">");
      out.print(AppConfig.getInstance().getConfigDir());
      out.write("</td>\r\n  </tr>\r\n  <tr> \r\n   <td class=\"fieldName\">cacheDir(Cache Directory)</td>\r\n   <td  class=\"fieldContent\">");
      out.print(AppConfig.getInstance().getCacheDir());
      out.write("</td>\r\n  </tr>\r\n  <tr> \r\n   <td class=\"fieldName\">logFile</td>\r\n   <td  class=\"fieldContent\">");
      out.print(AppConfig.getInstance().getLogFile());
      out.write("</td>\r\n  </tr>\r\n  <tr> \r\n   <td class=\"fieldName\">App Home</td>\r\n   <td  class=\"fieldContent\">");
      out.print(AppConfig.getInstance().getAppHome());
      out.write("</td>\r\n  </tr>\r\n\r\n  ");
// The red "Not Found" row is added only when AppConfig reports that the configuration file is
// absent.
if (!AppConfig.getInstance().isConfigFileExists()) {
      out.write("\r\n  <tr> \r\n   <td class=\"fieldName\">Configuration File </td>\r\n   <td  class=\"fieldContent\"><font color=\"#FF0000\">Not Found</font></td>\r\n  </tr>\r\n  ");
} 

      out.write("\r\n </table>\r\n<table border=\"0\" class=\"contentTable\">\r\n<tr><td class=\"fieldContent\"><p align=\"right\">Tips: To change the folders above, please edit the file <b>");
// With a null app home the prefix is empty and only the file name is shown; with a home of
// "/opt/app" the tip reads "/opt/app/" followed by the name.
out.print(AppConfig.getInstance().getAppHome() == null ? "" :  AppConfig.getInstance().getAppHome() + "/");
      out.write("rep2excel.properities</b></p></td></tr>\r\n </table> ");
      out.write("\r\n<p></p>\r\n");
      out.print(JspHelper.sectionTitle("Charset")); 
      out.write("\t\t\r\n<table border=\"1\" class=\"contentTable\">\r\n  <tr>\r\n    <td class=\"fieldName\">Default Charset</td>\r\n    <td class=\"fieldContent\">");
      // The placeholder goes through escapeHtml as well, so its angle brackets show as text
      // instead of being parsed as a tag.
      out.print(JspHelper.escapeHtml(defaultCharset == null ? "<to be setup>" : defaultCharset));
      out.write(" </td>\r\n  </tr>\r\n  </table>\r\n<table border=\"0\" class=\"contentTable\">\r\n<tr><td class=\"fieldContent\"><p align=\"right\"><a href=\"charset.do\"><img src='img/edit.gif' border=\"0\">Edit</a></p></td></tr>\r\n </table> \r\n ");
      out.write("\r\n  <p></p>\r\n  ");

  	// This must be present. Every conversion and background section below dereferences it without
  	// a null check.
  	AppSettings serverVo=(AppSettings)request.getAttribute("ServerVo");

      out.write("\r\n  \r\n");
      out.print(JspHelper.sectionTitle("Conversion options")); 
      out.write("\t\t\r\n<table border=\"1\" class=\"contentTable\">\r\n  <tr>\r\n    <td class=\"fieldName\"> </td>\r\n    <td class=\"fieldContent\"><input type=\"checkbox\" name=\"bodyonly\" value=\"on\" disabled=\"disabled\" ");
      // getBodyOnly() must be non-null here, because it is unboxed directly.
      out.print(serverVo.getBodyOnly().booleanValue()?" checked ":"");
      out.write(">Detect &amp; Remove Report \r\n                Header &amp; Footer in Each Page\r\n\t </td>\r\n  </tr>\r\n  \r\n  <tr>\r\n    <td class=\"fieldName\">\r\nDefault Output File Format:</td>  \r\n    <td class=\"fieldContent\">\r\n");
 // Maps the stored format code to a label by exact, case-sensitive match. A null or unrecognised
 // code keeps the plain "Auto Select", while "auto" itself gets the longer text; for example,
 // "excel2007" becomes "Native Excel (XLSX)".
 String format=serverVo.getFileFormat();
					String formatDisplay="Auto Select";
					if ("auto".equals(format))
						formatDisplay="Auto Select (Output Excel for Office 2003)";
					else if ("delimited".equals(format))
						formatDisplay="Delimited ";
					else if ("excel".equals(format))
						formatDisplay="Native Excel (XLS)";
					else if ("excel2007".equals(format))
						formatDisplay="Native Excel (XLSX)";
					else if ("xml".equals(format))
						formatDisplay="XML ( Excel-compatible format, not support image)";
					
      out.write('\r');
      out.write('\n');
      out.print(formatDisplay);
      out.write("\r\n </td>    \r\n  </tr>\r\n \r\n \r\n  <tr>\r\n    <td class=\"fieldName\">\r\nOutput File To File System:</td>  \r\n    <td class=\"fieldContent\">\r\n");
	// The disabled mode gets a fixed sentence, and the auto-close line is never added to it. For
	// any other mode, the auto-close line is appended when getAutoCloseWindow() is non-null and
	// true. So a null or unlisted mode yields either an empty string or text starting with "<br>".
	OutputDirMode outMode = serverVo.getOutputDirMode();
									String outputModeText="";
									if (outMode == OutputDirMode.disabled) {
										outputModeText = "Do not allow output excel file to file system on the server";
									}else {
										if (outMode == OutputDirMode.tocachedir) {
											outputModeText = "Allow output excel file to cache directory only.";
										} else if (outMode == OutputDirMode.toanydir) {
											outputModeText = "Allow output excel file to any directory.";
										}
										
										if (serverVo.getAutoCloseWindow()!=null&&serverVo.getAutoCloseWindow())
											outputModeText += "<br>Enable <b>Close window after The file is saved</b>";
									}
								
      out.write("\r\n \r\n ");
      // This is printed without escaping because the text carries its own <br> and <b> markup.
      out.print(outputModeText);
      out.write("\r\n  </tr>\r\n  \r\n  ");
 	// These are parallel arrays. The key at index i names both the radio group and the request
 	// attribute, and the label at the same index is its row title, so the two orders must stay
 	// aligned.
 	String[] paramKeys=new String[]{"formatdetect","enablecolor","enablefont","showimg"};
  	String[] paramDispList=new String[]{"String Format Detection","Enable Colors","Enable Fonts","Show Images In Excel"};
  	// The four flags are routed through request attributes so the loop can look each one up by
  	// key. Each must be a non-null Boolean, because the loop unboxes it.
  	request.setAttribute("formatdetect",serverVo.getFormatDetect());
  	request.setAttribute("enablefont",serverVo.getEnableFont());
  	request.setAttribute("enablecolor",serverVo.getEnableColor());
  	request.setAttribute("showimg",serverVo.getShowImage());
  	// Each pass writes one row with two disabled radios. The two conditional prints are
  	// complements, so exactly one radio is checked: Yes for true, No for false.
  	for (int nIdx=0;nIdx<paramKeys.length;nIdx++){
  		Boolean enabled = (Boolean)request.getAttribute(paramKeys[nIdx]);
  	
      out.write("\r\n  \r\n  <tr>\r\n    <td class=\"fieldName\">");
      out.print(paramDispList[nIdx]);
      out.write(" </td>\r\n    <td class=\"fieldContent\">\r\n      <input type=\"radio\" name=\"");
      out.print(paramKeys[nIdx]);
      out.write("\" value=\"yes\" disabled=\"disabled\" ");
      out.print(enabled.booleanValue()?" checked=\"checked\" ":"");
      out.write(" >Yes\r\n      <input type=\"radio\" name=\"");
      out.print(paramKeys[nIdx]);
      out.write("\" value=\"no\" disabled=\"disabled\" ");
      out.print(enabled.booleanValue()?"":" checked=\"checked\" ");
      out.write(" >No \r\n     </td>\r\n  </tr>\r\n  ");
 }
 	
      out.write("\r\n  \r\n  <tr>\r\n    <td class=\"fieldName\" rowspan=\"2\">Separators </td>\r\n    <td class=\"fieldContent\"><input  disabled=\"disabled\" type=\"radio\" name=\"");
      out.print("spaishnumfmt");
      out.write("\" value=\"yes\" ");
      // The "yes" radio (comma decimal, dot thousands) is checked when getSpanishNumFormat() is
      // true, and the "no" radio when it is false. The value must be non-null because it is
      // unboxed for the negation.
      out.print(!serverVo.getSpanishNumFormat()?"":" checked=\"checked\" ");
      out.write(">Decimal separator: <b>,</b> Thousands separator: <b>.</b> (e.g. 1.234,56)\r\n\t  </td>\r\n  </tr>\r\n  <tr>\r\n    <td class=\"fieldContent\"><input disabled=\"disabled\" type=\"radio\" name=\"");
      out.print("spaishnumfmt");
      out.write("\" value=\"no\" ");
      out.print(serverVo.getSpanishNumFormat()?"":" checked=\"checked\" ");
      out.write(" >Decimal separator: <b>.</b> Thousands separator: <b>,</b> (e.g. 1,234.56)\r\n\t  </td>\r\n  </tr>\r\n  ");
 // A fixed instant is formatted with SimpleDateFormat's default pattern for the JVM's default
 // locale, so the sample reflects the server's locale rather than the browser's. A new formatter
 // is built per request because SimpleDateFormat is not thread-safe.
 java.util.Date sampleDate=new java.util.Date(1387987140000L); 
				SimpleDateFormat fmt=new SimpleDateFormat();
				String dateSample=fmt.format(sampleDate);
			
      out.write("\r\n  <tr>\r\n    <td class=\"fieldName\"></td>\r\n    <td class=\"fieldContent\">Locale Date Format Sample: ");
      out.print(dateSample);
      out.write(".\r\n     </td>\r\n  </tr>\r\n  <tr>\r\n    <td class=\"fieldName\"></td>\r\n    <td class=\"fieldContent\">The date specified by string '06/05/2013' is:<br>\r\n        <input type=\"radio\" name=\"dateformat\" value=\"mmdd\" ");
      // The comparison is by reference against Boolean.TRUE, so ddmm is checked only when
      // getDayFirst() returns that instance. A FALSE or null value checks mmdd.
      out.print(AppConfig.getInstance().getDayFirst() == Boolean.TRUE ? "" : " checked='checked' ");
      out.write(">05-JUN  \r\n        <input type=\"radio\" name=\"dateformat\" value=\"ddmm\"");
      out.print(AppConfig.getInstance().getDayFirst() == Boolean.TRUE ? " checked='checked' " : "");
      out.write(">06-MAY\r\n     </td>\r\n  </tr>\r\n  <tr>\r\n    <td class=\"fieldName\">Show page number</td>\r\n    <td class=\"fieldContent\">\r\n        <input type=\"radio\" name=\"");
      out.print("showpagenum");
      out.write("\" value=\"yes\" ");
      // isShowPageNum() is called once per radio; true checks Yes, and false checks No.
      out.print(AppConfig.getInstance().isShowPageNum() ? " checked='checked' " : "");
      out.write(">Yes  \r\n        <input type=\"radio\" name=\"");
      out.print("showpagenum");
      out.write("\" value=\"no\" ");
      out.print(AppConfig.getInstance().isShowPageNum() ? "" : " checked='checked' ");
      out.write(">No\r\n     </td>\r\n  </tr>\r\n  <tr>\r\n    <td class=\"fieldName\">Enable Column Adjustment</td>\r\n    <td class=\"fieldContent\">\r\n        <input type=\"radio\" name=\"");
      out.print("adjustcolumnwidth");
      out.write("\" value=\"auto\" ");
      // Each radio is checked only on an exact match with "auto", "yes" or "no". The literal sits
      // on the left so a null setting compares false, and any other value leaves all three
      // unchecked.
      out.print("auto".equals(AppConfig.getInstance().getAdjustColumnWidth()) ? " checked='checked' " : "");
      out.write(">Auto \r\n        <input type=\"radio\" name=\"");
      out.print("adjustcolumnwidth");
      out.write("\" value=\"yes\"   ");
      out.print("yes".equals(AppConfig.getInstance().getAdjustColumnWidth()) ? " checked='checked' " : "");
      out.write(">Yes  \r\n        <input type=\"radio\" name=\"");
      out.print("adjustcolumnwidth");
      out.write("\" value=\"no\"    ");
      out.print("no".equals(AppConfig.getInstance().getAdjustColumnWidth()) ? " checked='checked' " : "");
      out.write(">No \r\n     </td>\r\n  </tr>\r\n  \r\n  </table>\r\n<table border=\"0\" class=\"contentTable\">\r\n<tr><td class=\"fieldContent\"><p align=\"right\"><a href=\"conversionParam.do\"><img src='img/edit.gif' border=\"0\">Edit</a></p></td></tr>\r\n </table> \r\n ");
      out.write("\r\n  <p></p>\r\n\t");
      out.print(JspHelper.sectionTitle("Background Running Configuration")); 
      out.write("\t\t\r\n<table border=\"1\" class=\"contentTable\">\r\n");
// A wait time of 10000 or more is reported as background running disabled, and the policy rows are
// hidden. For example, 10000 shows the disabled message, while 30 shows the rows with "30
// seconds".
if (serverVo.getBackgroundWaitTime()>=10000) {
      out.write("\r\n  <tr>\r\n    <td class=\"fieldName\"> </td>\r\n    <td class=\"fieldContent\">Running in background is disabled. </td>\r\n  </tr>\r\n");
}else{
      out.write("\r\n  <tr>\r\n    <td class=\"fieldName\">Clear Cache Policy</td>\r\n    <td class=\"fieldContent\">Files will be reserved in the cache directory for at most <b> ");
      out.print(serverVo.getCacheMinutes());
      out.write("</b> minutes from last access  </td>\r\n  </tr>\r\n  <tr>\r\n    <td class=\"fieldName\">Switch to background policy</td>\r\n    <td class=\"fieldContent\">Switch to running in the background if html file size &gt; <b>");
      out.print(serverVo.getSwitchSizeMb());
      out.write("</b> MB and wait for over <b> ");
      out.print(serverVo.getBackgroundWaitTime());
      out.write("</b> seconds </td>\r\n  </tr>\r\n  <tr>\r\n    <td class=\"fieldName\">Maximize Concurrent Jobs</td>\r\n    <td class=\"fieldContent\"> ");
      out.print(serverVo.getMaxConcurrentJobs());
      out.write(" </td>\r\n  </tr>\r\n  <tr>\r\n    <td class=\"fieldName\">Maximize Queuing Jobs</td>\r\n    <td class=\"fieldContent\">");
      out.print(serverVo.getMaxQueuingJobs());
      out.write("</td>\r\n  </tr>\r\n ");
}
      out.write(" \r\n  </table>\r\n<table border=\"0\" class=\"contentTable\">\r\n<tr><td class=\"fieldContent\"><p align=\"right\"><a href=\"backgroundRunningConfig.do\"><img src='img/edit.gif' border=\"0\">Edit</a></p></td></tr>\r\n </table> \r\n  \r\n  <p></p>\r\n  \t");
      out.print(JspHelper.sectionTitle("SMTP")); 
      out.write("\t\t\r\n<table border=\"1\" class=\"contentTable\">\r\n");
   // A null attribute means no SMTP account is set up. In that case only the explanatory row is
   // shown, and no SmtpSettings getter is called.
   SmtpSettings smtpVo = (SmtpSettings) request.getAttribute("smtpVo");
      if (smtpVo == null) {
      out.write("\r\n   \r\n  <tr>\r\n    <td class=\"fieldName\">SMTP features disabled. To send report output by email, you should setup SMTP account first.<br><br>\r\n      <b>Tip:</b> Using SMTP function, you can email report output to a distribution list.<br><br>\r\n      To enable SMTP features, you should setup the e-mail account used to send out e-mail.\r\n      Click <b>Edit</b> to start\r\n      </td>\r\n  </tr>\r\n  \r\n   ");
  }else{ 
      out.write("\r\n   \r\n  <tr>\r\n    <td class=\"fieldName\">From Name</td>\r\n    <td class=\"fieldContent\"> ");
 // The placeholder is kept when the stored name is null or empty. A real name is HTML-escaped
 // before it is printed.
 String fromName="%Based on the current user%"; 
					if (smtpVo.getFromName()!=null&&smtpVo.getFromName().length()>0){
					 fromName=JspHelper.escapeHtml(smtpVo.getFromName()); }
					
      out.print(fromName);
      out.write(" </td>\r\n  </tr>\r\n  <tr>\r\n    <td class=\"fieldName\">From Email Address</td>\r\n    <td class=\"fieldContent\">  ");
      out.print(JspHelper.escapeHtml(smtpVo.getFromEmail()));
      out.write("  </td>\r\n  </tr>\r\n  <tr>\r\n    <td class=\"fieldName\">Outgoing SMTP Server</td>\r\n    <td class=\"fieldContent\">  ");
      out.print(smtpVo.getServer());
      out.write("  </td>\r\n  </tr>\r\n  <tr>\r\n    <td class=\"fieldName\">Port</td>\r\n    <td class=\"fieldContent\">  ");
      out.print(smtpVo.getPort());
      out.write("  </td>\r\n  </tr>\r\n  <tr>\r\n    <td class=\"fieldName\">The outgoing server requires authentication</td>\r\n    <td class=\"fieldContent\"> ");
      out.print(JspHelper.yesNo(smtpVo.isAuthRequired()));
      out.write(" </td>\r\n  </tr>\r\n  <tr>\r\n    <td class=\"fieldName\">Use the following encrypted connection</td>\r\n    <td class=\"fieldContent\"> ");
      out.print(smtpVo.getEncryption());
      // The Password row written here is a fixed mask; the stored password is never read from
      // smtpVo.
      out.write(" </td>\r\n  </tr>\r\n  <tr>\r\n    <td class=\"fieldName\">User Name</td>\r\n    <td class=\"fieldContent\">  ");
      out.print(JspHelper.escapeHtml(smtpVo.getUserName()));
      out.write("  </td>\r\n  </tr>\r\n  <tr>\r\n    <td class=\"fieldName\">Password</td>\r\n    <td class=\"fieldContent\">  ********  </td>\r\n  </tr>\r\n  \r\n   ");
}
      out.write("\r\n  </table>\r\n<table border=\"0\" class=\"contentTable\">\r\n<tr><td class=\"fieldContent\"><p align=\"right\"><a href=\"configSmtp.do\"><img src='img/edit.gif' border=\"0\">Edit</a></p></td></tr>\r\n </table> \r\n");
 JspHelper.printFooter(out,request); 
      out.write("\r\n  ");
    } catch (java.lang.Throwable t) {
      // A SkipPageException ends the page quietly, with only the finally block running. For any
      // other throwable, a committed response has its buffer flushed because the headers can no
      // longer change. Otherwise the buffer is cleared so the error output starts clean, and an
      // IOException from either step is ignored so the original throwable is still reported.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try {
            if (response.isCommitted()) {
              out.flush();
            } else {
              out.clearBuffer();
            }
          } catch (java.io.IOException e) {}
        // With a page context, the throwable goes to its page-exception handling. If the failure
        // happened before the context existed, the throwable is wrapped in a ServletException
        // instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // This runs on every path, including after exceptions, and returns the page context to the
      // shared factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
