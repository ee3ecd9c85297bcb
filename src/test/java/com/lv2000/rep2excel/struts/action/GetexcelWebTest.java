/*
 * Starts the application once for the whole class through EmbeddedApp. Its config text keeps
 * output files in the cache directory, turns on format detection, points SMTP at a GreenMail
 * server on a free port, and trusts one other local address. The tests call getexcel.do and the
 * admin page over HTTP and check the workbook bytes, HTML messages, Set-Cookie headers and the
 * mails GreenMail receives. Every test shares the app, the report file and the echo report, so
 * none may change them.
 */
package com.lv2000.rep2excel.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lv2000.rep2excel.EmbeddedApp;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * getexcel.do and the admin page through the running application (cache-dir output mode, SMTP set up).
 */
class GetexcelWebTest {
    /**
     * Started before the app because its port goes into the app's config.
     */
    static GreenMail mail;
    static EmbeddedApp app;
    /**
     * Absolute path of a one-row report on disk: a text cell and a cell holding 12.5.
     */
    static String report;
    /**
     * A non-loopback address of this machine, or null when there is none; the test that needs it
     * is then skipped.
     */
    static String other;

    @BeforeAll
    static void start() throws Exception {
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        other = EmbeddedApp.otherLocalAddress();
        // The config is one key=value per line. The from name holds markup, so the admin page can
        // be checked for escaping it.
        app = EmbeddedApp.start("outputDirMode=tocachedir\nformatDetect=true\nbackgroundWaitTime=10000\n"
                + "defaultCharset=UTF-8\nsmtp.server=127.0.0.1\nsmtp.port=" + mail.getSmtp().getPort()
                + "\nsmtp.fromEmail=r2e@example.com\nsmtp.fromName=<b>Reports</b>\nsmtp.userName=mailer\n"
                + "trustedHosts=" + other + "\n");
        Path file = app.home.resolve("report.htm");
        Files.write(file, "<html><body><table><tr><td>Name</td><td>12.5</td></tr></table></body></html>"
                .getBytes(StandardCharsets.UTF_8));
        report = file.toString();
        // echo.htm is served under /reports/. The URL tests expect its {query} placeholder to come
        // back as the query string of the fetch.
        app.reports.put("echo.htm", "<html><body><table><tr><td>{query}</td></tr></table></body></html>");
    }

    @AfterAll
    static void stop() throws Exception {
        // Closed in reverse order of starting: the app first, then the mail server.
        app.close();
        mail.stop();
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    static Sheet sheet(EmbeddedApp.Response r) throws Exception {
        // The response text is the failure message, so a non-200 status shows the error page.
        assertEquals(200, r.status, r.text());
        // WorkbookFactory recognises xls or xlsx from the bytes, so one helper serves both
        // formats.
        Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(r.body));
        return wb.getSheetAt(0);
    }

    static Cell cell(Sheet s, int row, int col) {
        return s.getRow(row).getCell(col);
    }

    @Test
    void getDownloadsTheReportWithTheSettingsOptions() throws Exception {
        // Format detection is on in the config, so 12.5 becomes a numeric cell.
        EmbeddedApp.Response r = app.get("/rep2excel/getexcel.do?filepath=" + enc(report) + "&fileformat=excel");
        assertTrue(r.header("Content-Disposition").contains("report.xls"), r.header("Content-Disposition"));
        Sheet s = sheet(r);
        assertEquals("Name", cell(s, 0, 0).getStringCellValue());
        assertEquals(CellType.NUMERIC, cell(s, 0, 1).getCellType());
    }

    @Test
    void postOfTheFormDownloadsOverridesSettingsAndRemembersTheCharset() throws Exception {
        // formatdetect=no in the form overrides the config, so 12.5 stays a string. An empty
        // outputfile still means a download.
        EmbeddedApp.Response r = app.post("/rep2excel/getexcel.do", "filepath=" + enc(report)
                + "&fileformat=excel2007&formatdetect=no&charset=ISO-8859-1&outputfile=");
        Sheet s = sheet(r);
        assertTrue(s.getWorkbook() instanceof XSSFWorkbook);
        assertTrue(r.header("Content-Disposition").contains("report.xlsx"));
        assertEquals("12.5", cell(s, 0, 1).getStringCellValue());

        // Keeps only the name=value part of the favorcharset cookie, dropping attributes that
        // follow the semicolon.
        String cookie = r.headers.get("Set-Cookie").stream().filter(c -> c.startsWith("favorcharset="))
                .findFirst().get().split(";")[0];
        // Sending that cookie back makes the form page preselect the charset used last.
        String page = app.request("127.0.0.1", "/rep2excel/getexcel.do", null, cookie).text();
        assertTrue(page.contains("<option selected>ISO-8859-1</option>"), page);
    }

    @Test
    void otherFileTypesAreRefused() throws Exception {
        // notes.txt is never created; the refusal comes from the extension alone.
        String page = app.get("/rep2excel/getexcel.do?filepath=" + enc(app.home.resolve("notes.txt").toString())).text();
        assertTrue(page.contains("The file path should end with .htm , .html or .csv"));
        // The refusal page shows the form again.
        assertTrue(page.contains("<form method=\"post\" action=\"getexcel.do\">"));
    }

    @Test
    void outputFileGoesToTheCacheDirOnly() throws Exception {
        // A bare file name is saved in the cache directory, and the page reports the full path.
        String page = app.get("/rep2excel/getexcel.do?filepath=" + enc(report) + "&outputfile=saved.xls").text();
        Path saved = app.cacheDir().resolve("saved.xls");
        assertTrue(page.contains(saved.toString()), page);
        assertEquals("Name", cell(WorkbookFactory.create(saved.toFile()).getSheetAt(0), 0, 0).getStringCellValue());

        Path outside = app.home.resolve("outside.xls");
        // In tocachedir mode an absolute path outside the cache directory is refused, and no file
        // is written.
        page = app.get("/rep2excel/getexcel.do?filepath=" + enc(report) + "&outputfile=" + enc(outside.toString())).text();
        assertTrue(page.contains("Allow output excel file to cache directory only ."), page);
        assertFalse(Files.exists(outside));
    }

    @Test
    void mailGoesToTheValidRecipientsOnly() throws Exception {
        // A recipient without @ leaves no valid address, so nothing is sent.
        String page = app.get("/rep2excel/getexcel.do?filepath=" + enc(report) + "&mailto=on&recipients=nobody").text();
        assertTrue(page.contains("No valid recipients."), page);

        // The recipients are split on commas, semicolons and spaces. The duplicate and the word
        // without @ are dropped, leaving two distinct addresses.
        app.get("/rep2excel/getexcel.do?filepath=" + enc(report) + "&mailto=on&recipients="
                + enc("a@example.com, a@example.com;b@example.com junk"));
        // GreenMail counts one message per recipient, so waiting for two means both were
        // delivered. The TO header lists each address once, in order.
        assertTrue(mail.waitForIncomingEmail(20000, 2));
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("[a@example.com, b@example.com]", Arrays.toString(m.getRecipients(Message.RecipientType.TO)));
    }

    @Test
    void urlFilepathKeepsItsQueryUpToTheEndKey() throws Exception {
        String url = "http://127.0.0.1:" + app.port + "/reports/echo.htm?a=1&b=2";
        // The filepath is not encoded, so its & would split it into parameters. filepathend marks
        // where the path ends, and b=2 stays part of the fetched URL.
        Sheet s = sheet(app.get("/rep2excel/getexcel.do?filepath=" + url + "&filepathend=&fileformat=excel"));
        assertEquals("a=1&b=2", cell(s, 0, 0).getStringCellValue());
    }

    @Test
    void serverRelativePathFromAnotherHostIsFetchedFromThisServer() throws Exception {
        assumeTrue(other != null, "no non-loopback address");
        // From a trusted non-loopback host, a path starting with / is fetched from this same
        // server with its query kept.
        Sheet s = sheet(app.request(other, "/rep2excel/getexcel.do?filepath=/reports/echo.htm?x=1&y=2", null, null));
        assertEquals("x=1&y=2", cell(s, 0, 0).getStringCellValue());
    }

    @Test
    void adminPagePrintsTheSettings() throws Exception {
        String page = app.get("/rep2excel/admin/serverConfig.do").text();
        // The admin page shows the config directory under the app home and each setting in words.
        // Plain values are padded with two spaces on each side.
        assertTrue(page.contains(app.home.resolve("config").toString()));
        assertTrue(page.contains("Allow output excel file to cache directory only."));
        assertTrue(page.contains("Running in background is disabled."));
        assertTrue(page.contains("<td class=\"fieldContent\">UTF-8 </td>"));
        assertTrue(page.contains("  127.0.0.1  ") && page.contains("  " + mail.getSmtp().getPort() + "  "));
        assertTrue(page.contains("  mailer  "));
        // The from name's markup appears HTML-escaped.
        assertTrue(page.contains("&lt;b&gt;Reports&lt;/b&gt;"));
        // The admin page's static images are served as well.
        assertEquals(200, app.get("/rep2excel/admin/img/edit.gif").status);
    }
}
