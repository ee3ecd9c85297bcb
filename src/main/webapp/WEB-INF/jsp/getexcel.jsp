<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="java.util.Iterator,org.apache.struts.Globals,org.apache.struts.action.ActionMessage,org.apache.struts.action.ActionMessages,com.lv2000.rep2excel.core.JspHelper,com.lv2000.rep2excel.core.context.AppContext,com.lv2000.rep2excel.struts.form.GetexcelForm" %>
<%
    GetexcelForm f = (GetexcelForm) request.getAttribute("getexcelForm");
    String charset = (String) request.getAttribute("favorCharset");
    if (charset == null) charset = AppContext.getInstance().getSettings().getDefaultCharset();
    if (charset == null) charset = "UTF-8";
    Object format = request.getAttribute("OutputFileFormat");
    String[] formats = { "auto", "excel", "excel2007", "xml", "delimited" };
    java.util.Set<String> charsets = new java.util.LinkedHashSet<String>(java.util.Arrays.asList(
            charset, "UTF-8", "ISO-8859-1", "windows-1252", "GBK", "Big5", "Shift_JIS", "EUC-KR"));
%>
<% JspHelper.printHeader(out, request, 0); %>
<h3>Convert a report to Excel</h3>
<%
    ActionMessages errors = (ActionMessages) request.getAttribute(Globals.ERROR_KEY);
    if (errors != null) {
        for (Iterator<?> it = errors.get(); it.hasNext(); ) {
            ActionMessage m = (ActionMessage) it.next();
%><p class="error"><font color="#FF0000"><%= JspHelper.escapeHtml(m.getKey()) %></font></p>
<%      }
    }
    if (Boolean.TRUE.equals(request.getAttribute("CacheDirToBeSetup"))) { %>
<p><b>Note</b>: the cache directory is not set up.</p>
<%  } %>
<form method="post" action="getexcel.do">
<table class="contentTable" border="1">
<tr><td class="fieldName">Report (.htm, .html, .csv or URL)</td>
  <td class="fieldContent"><input type="text" name="filepath" size="60" value="<%= JspHelper.escapeHtml(f == null ? null : f.getFilepath()) %>"></td></tr>
<tr><td class="fieldName">File format</td><td class="fieldContent"><select name="fileformat">
<% for (String s : formats) { %><option value="<%= s %>"<%= s.equals(String.valueOf(format)) ? " selected" : "" %>><%= s %></option><% } %>
</select></td></tr>
<tr><td class="fieldName">Remove page header and footer</td><td class="fieldContent">
  <input type="radio" name="bodyonly" value="yes"<%= f != null && Boolean.TRUE.equals(f.isBodyonly()) ? " checked" : "" %>>Yes
  <input type="radio" name="bodyonly" value="no"<%= f != null && Boolean.TRUE.equals(f.isBodyonly()) ? "" : " checked" %>>No
  <input type="checkbox" name="keepfooter" value="on">Keep the footer</td></tr>
<tr><td class="fieldName">Charset</td><td class="fieldContent"><select name="charset">
<% for (String s : charsets) { %><option<%= charset.equals(s) ? " selected" : "" %>><%= JspHelper.escapeHtml(s) %></option><% } %>
</select></td></tr>
<% if (request.getAttribute("outputfile") != null) { %>
<tr><td class="fieldName">Save as file on the server</td>
  <td class="fieldContent"><input type="text" name="outputfile" size="60" value="<%= JspHelper.escapeHtml((String) request.getAttribute("outputfile")) %>"></td></tr>
<% } %>
<tr><td class="fieldName">E-mail to</td><td class="fieldContent"><input type="checkbox" name="mailto" value="on">
  <input type="text" name="recipients" size="50"></td></tr>
<tr><td class="fieldName">Zip</td><td class="fieldContent"><input type="checkbox" name="ziphtml" value="on">Zip the output</td></tr>
<%
    String[][] options = { { "formatdetect", "Detect numbers and dates" }, { "enablefont", "Enable fonts" },
            { "enablecolor", "Enable colors" }, { "showimg", "Show images" } };
    for (String[] o : options) {
        boolean on = Boolean.TRUE.equals(request.getAttribute(o[0]));
%><tr><td class="fieldName"><%= o[1] %></td><td class="fieldContent">
  <input type="radio" name="<%= o[0] %>" value="yes"<%= on ? " checked" : "" %>>Yes
  <input type="radio" name="<%= o[0] %>" value="no"<%= on ? "" : " checked" %>>No</td></tr>
<%  } %>
<tr><td class="fieldName">More options</td><td class="fieldContent">
  <input type="checkbox" name="showpagenum" value="yes">Page numbers
  <input type="checkbox" name="spaishnumfmt" value="yes">Decimal comma (1.234,56)
  <input type="checkbox" name="nolinetbl" value="yes">No line tables
  <input type="checkbox" name="detectlinewrap" value="no">Do not detect line wrap</td></tr>
</table>
<p><input type="submit" value="Get Excel"></p>
</form>
<% JspHelper.printFooter(out, request); %>
