<%@ page trimDirectiveWhitespaces="true" import="org.apache.poi.ss.usermodel.Workbook,org.apache.poi.hssf.usermodel.HSSFWorkbook,com.lv2000.rep2excel.core.JspHelper" %><%
    Workbook wb = (Workbook) request.getAttribute("Workbook");
    String prefix = (String) request.getAttribute("file-name-prefix");
    if (wb instanceof HSSFWorkbook) {
        JspHelper.download(response, prefix, ".xls", "application/vnd.ms-excel");
    } else {
        JspHelper.download(response, prefix, ".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    }
    wb.write(response.getOutputStream());
    wb.close();
%>
