/*
 * Drives ConversionJob.convert end to end, against reports written to a temp directory or served
 * by an in-process HTTP server, and also tests its CSV, parameter form and charset helpers
 * directly. Before every test a fresh application home with a free SMTP port is started, so the
 * shared AppConfig and its ConversionServer are rebuilt each time; some tests start a second home
 * of their own on top. A static latch lets a test hold the slow.htm response half written, which
 * makes the queueing and background paths deterministic. The EmbeddedApp tests go through the web
 * layer instead of calling the job.
 */
package com.lv2000.rep2excel.html;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lv2000.rep2excel.EmbeddedApp;
import com.lv2000.rep2excel.core.context.AppConfig;
import com.lv2000.rep2excel.core.context.JobTestHome;
import com.lv2000.rep2excel.core.model.ConversionOptions;
import com.lv2000.rep2excel.core.model.RowData;
import com.lv2000.rep2excel.core.model.result.ConversionResult;
import com.lv2000.rep2excel.core.model.result.ResultContent;
import com.lv2000.rep2excel.core.model.types.FileFormat;
import com.lv2000.rep2excel.engine.model.ReportCell;
import com.lv2000.rep2excel.util.exception.ConversionException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The conversion jobs as GetexcelAction hands them to ConversionJob, against reports made here
 * and served by a local http server, and the job's rules.
 */
class ConversionJobTest {
    /**
     * A minimal two-row table report; most tests look for its North|120| row in the output.
     */
    static final String TABLE = "<html><body><table><tr><td>Region</td><td>Sales</td></tr>"
            + "<tr><td>North</td><td>120</td></tr></table></body></html>";
    static HttpServer http;
    static String base;
    /**
     * Starts at zero so slow.htm never blocks unless a test installs a fresh one-count latch;
     * volatile because the server's handler threads read it.
     */
    static volatile CountDownLatch gate = new CountDownLatch(0);

    @TempDir
    Path dir;
    /**
     * Cache directory of the home started in home(); some tests replace it with their own.
     */
    Path cache;
    /**
     * Free port chosen per test; the home's smtp.port points here and GreenMail listens on it.
     */
    int smtpPort;

    @BeforeAll
    static void startHttp() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back into base.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/r/", ConversionJobTest::serve);
        // A cached pool means a request held on the gate in slow.htm does not stop other requests
        // from being answered.
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/r/";
    }

    @AfterAll
    static void stopHttp() {
        http.stop(0);
    }

    /**
     * report.htm echoes the query, or the POST body when there is no query, and the Cookie header
     * into table cells. It encodes the page as ISO-8859-1 and declares that charset in a meta tag,
     * so tests can check parameters, cookies and decoding in the cells.
     */
    static void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        if (path.endsWith("report.htm")) {
            body = ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">"
                    + "</head><body><table><tr><td>" + (ex.getRequestURI().getQuery() != null ? ex.getRequestURI().getQuery()
                    : new String(ex.getRequestBody().readAllBytes())) + "</td><td>Caf\u00e9</td></tr><tr><td>"
                    + ex.getRequestHeaders().getFirst("Cookie") + "</td></tr></table></body></html>")
                    .getBytes(StandardCharsets.ISO_8859_1);
        } else if (path.endsWith("form.htm")) {
            // A page whose only table sits inside a form with one input, which the job treats as a
            // parameter form.
            body = ("<html><body><form action=\"report.htm\" method=\"get\"><table><tr><td>Year</td><td>"
                    + "<input name=\"year\"></td></tr></table><input type=\"submit\"></form></body></html>").getBytes();
        } else if (path.endsWith("slow.htm")) {
            body = TABLE.getBytes();
            // The headers promise the full length but only the first 10 bytes follow, so the job
            // sees a download that has started and not finished until the gate opens.
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body, 0, 10);
            out.flush();
            try {
                // The wait is timed so that a test which never counts down cannot hold the handler
                // thread forever.
                gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(body, 10, body.length - 10);
            out.close();
            return;
        } else {
            // Any other path gets a 404 with no body, which the job must turn into the result's
            // exception.
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @BeforeEach
    void home() throws Exception {
        // Opens and closes a socket on port 0 only to learn a free port number for the SMTP
        // settings.
        try (ServerSocket s = new ServerSocket(0)) {
            smtpPort = s.getLocalPort();
        }
        // defaultCharset is what resolveCharset falls back to when neither the options nor the
        // page name a charset; the smtp lines are read when a job mails its output.
        cache = JobTestHome.start(dir.resolve("home"), "defaultCharset=ISO-8859-15", "smtp.server=127.0.0.1",
                "smtp.port=" + smtpPort, "smtp.fromEmail=rep2excel@example.test", "smtp.fromName=Reports");
    }

    /**
     * Calls convert the way the web action would, with a fixed client address and action URL.
     * mailto is a comma-separated recipient list, and zip asks for the output to be packed.
     */
    static ConversionResult run(String path, String cookie, ConversionOptions options, String mailto, boolean zip) {
        return new ConversionJob().convert(AppConfig.getInstance().getConversionServer(), "127.0.0.1", path, cookie,
                options, "http://127.0.0.1:8080/rep2excel/getexcel.do", null, mailto, null, zip);
    }

    /**
     * Flattens every formatted cell of every sheet into one string with '|' after each cell, so
     * the row North,120 reads North|120|.
     */
    static String text(Workbook wb) {
        StringBuilder sb = new StringBuilder();
        DataFormatter f = new DataFormatter();
        for (Sheet s : wb) {
            for (Row r : s) {
                for (Cell c : r) {
                    sb.append(f.formatCellValue(c)).append('|');
                }
            }
        }
        return sb.toString();
    }

    /**
     * Fails unless the job finished in the foreground without an error. The supplier builds the
     * exception text only when the assertion fails.
     */
    static ResultContent content(ConversionResult r) {
        assertNull(r.getException(), () -> String.valueOf(r.getException()));
        assertNull(r.getErrorMessage());
        assertFalse(r.isQueued());
        return r.getContent();
    }

    /**
     * Writes the report into the temp directory and returns its path, which run passes to the job
     * as a local file.
     */
    String report(String name, String text) throws Exception {
        Path f = dir.resolve(name);
        Files.writeString(f, text);
        return f.toString();
    }

    @Test
    void localHtmlFileBecomesWorkbook() throws Exception {
        ResultContent c = content(run(report("report.htm", TABLE), null, new ConversionOptions(), null, false));
        assertTrue(c.isWorkbook());
        String t = text(c.getWorkbook());
        assertTrue(t.contains("Region|Sales|") && t.contains("North|120|"), t);
    }

    @Test
    void urlWithItsOwnQueryIsFetchedWithCookieAndDeclaredCharset() throws Exception {
        // The URL keeps its own query, so the server echoes year=2024&region=north. The test also
        // checks that é survives decoding the page's ISO-8859-1 bytes and that the cookie sid=abc
        // is forwarded.
        ResultContent c = content(run(base + "report.htm?year=2024&region=north", "sid=abc",
                new ConversionOptions(), null, false));
        String t = text(c.getWorkbook());
        assertTrue(t.contains("year=2024&region=north|Caf\u00e9|sid=abc|"), t);
    }

    @Test
    void positionedHtmlGoesToTheCssConverter() throws Exception {
        // Absolutely positioned divs and no table must go to the CSS converter, which places the
        // two boxes side by side in one row.
        ResultContent c = content(run(report("layer.htm", "<html><body>"
                + "<div style=\"position:absolute;left:20px;top:20px;width:80px;height:16px\">Alpha</div>"
                + "<div style=\"position:absolute;left:200px;top:20px;width:80px;height:16px\">Beta</div>"
                + "</body></html>"), null, new ConversionOptions(), null, false));
        String t = text(c.getWorkbook());
        assertTrue(t.contains("Alpha|Beta|"), t);
    }

    @Test
    void csvReportWithQuotedFields() throws Exception {
        // A comma inside quotes, doubled quotes and a line break inside a quoted field must each
        // stay within one cell.
        ResultContent c = content(run(report("data.csv", "Name,Note\n\"Smith, John\",\"said \"\"hi\"\"\nthen left\"\n"),
                null, new ConversionOptions(), null, false));
        String t = text(c.getWorkbook());
        assertTrue(t.contains("Name|Note|Smith, John|said \"hi\"\nthen left|"), t);
    }

    @Test
    void csvRowsAndColumns() {
        // Row 0 is a,,c: its empty middle field makes no cell but still counts as column 1. Row 1
        // is x" from "x""" followed by an empty quoted field, which also makes no cell. Row 2 is
        // last, with no final newline. That gives three rows, three columns and four cells, and
        // \r\n ends a line like \n.
        RowData page = ConversionJob.readCsv("a,,c\r\n\"x\"\"\",\"\"\nlast");
        assertEquals(3, page.rowCount);
        assertEquals(3, page.columnCount);
        StringBuilder sb = new StringBuilder();
        for (ReportCell cell : page.cells) {
            sb.append(cell.rowIndex).append(',').append(cell.colIndex).append('=').append(cell.getText()).append(' ');
        }
        assertEquals("0,0=a 0,2=c 1,0=x\" 2,0=last ", sb.toString());
    }

    @Test
    void fileFormatsPickTheirWriter() throws Exception {
        String path = report("report.htm", TABLE);
        ConversionOptions o = new ConversionOptions();
        // excel2007 yields an in-memory XSSF workbook; the same options object is then switched to
        // xml.
        o.setFileFormat(FileFormat.excel2007);
        assertTrue(content(run(path, null, o, null, false)).getWorkbook() instanceof XSSFWorkbook);
        // The xml format writes a file instead of returning a workbook, and the test reads the
        // file back from the path in the result.
        o.setFileFormat(FileFormat.xml);
        ResultContent c = content(run(path, null, o, null, false));
        assertTrue(c.isFileOutput() && c.getOutputFile().endsWith(".xml"));
        assertTrue(Files.readString(Path.of(c.getOutputFile())).contains("North"));
    }

    @Test
    void zipHtmlPacksTheOutput() throws Exception {
        // With zip set, the result holds only the zip path: no workbook and no separate output
        // file.
        ResultContent c = content(run(report("report.htm", TABLE), null, new ConversionOptions(), null, true));
        assertTrue(c.isZip() && !c.isWorkbook() && !c.isFileOutput());
        try (ZipFile zip = new ZipFile(c.getZipFile())) {
            assertEquals(1, zip.size());
            // The single entry is named after the source file, with report.htm becoming
            // report.xls.
            assertNotNull(zip.getEntry("report.xls"));
            try (Workbook wb = WorkbookFactory.create(zip.getInputStream(zip.getEntry("report.xls")))) {
                assertTrue(text(wb).contains("North|120|"));
            }
        }
    }

    @Test
    void mailDeliversTheAttachmentToEachRecipient() throws Exception {
        // Listens on the port the home's smtp.port names, so the job's mail reaches this server.
        GreenMail mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", "smtp"));
        mail.start();
        try {
            ResultContent c = content(run(report("report.htm", TABLE), null, new ConversionOptions(),
                    "anna@example.test,bob@example.test", false));
            assertTrue(c.isWorkbook());
            // Mailing comes on top of the normal workbook result; this waits up to five seconds
            // for one message per recipient.
            assertTrue(mail.waitForIncomingEmail(5000, 2));
            MimeMessage[] received = mail.getReceivedMessages();
            assertEquals(2, received.length);
            for (MimeMessage m : received) {
                // The sender is built from the smtp.fromName and smtp.fromEmail settings.
                assertEquals("Reports <rep2excel@example.test>", m.getFrom()[0].toString());
                Multipart parts = (Multipart) m.getContent();
                // The attachment is the second body part and is named like the zip entry.
                assertEquals("report.xls", parts.getBodyPart(1).getFileName());
                try (Workbook wb = WorkbookFactory.create(parts.getBodyPart(1).getInputStream())) {
                    assertTrue(text(wb).contains("North|120|"));
                }
            }
        } finally {
            mail.stop();
        }
    }

    @Test
    void formPageComesBackAsParameterFormWhoseSubmitIsConverted() throws Exception {
        try (EmbeddedApp app = EmbeddedApp.start("defaultCharset=UTF-8\n")) {
            // Converting a page that is only a parameter form returns the form itself, rewritten
            // to post back to the application.
            String form = app.get("/rep2excel/getexcel.do?filepath=" + base + "form.htm").text();
            // The rewritten form posts to the absolute getexcel.do URL. It carries the original
            // action, resolved against the page URL, and the charset in which to read the
            // submitted fields.
            Matcher m = Pattern.compile("<form action=\"http://127.0.0.1:" + app.port + "/rep2excel/getexcel.do\" "
                    + "method=\"post\"><input type=\"hidden\" name=\"originaction\" value=\"([^\"]*)\">"
                    + "<input type=\"hidden\" name=\"paramformcharset\" value=\"([^\"]*)\">").matcher(form);
            assertTrue(m.find() && form.contains("<input name=\"year\">"), form);
            // form.htm's relative action report.htm is resolved against the served page's URL.
            assertEquals(base + "report.htm", m.group(1));
            assertEquals("UTF-8", m.group(2));
            EmbeddedApp.Response r = app.post("/rep2excel/getexcel.do", "originaction=" + m.group(1)
                    + "&paramformcharset=" + m.group(2) + "&year=2024");
            try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(r.body))) {
                // The echoed query in the first cell is exactly year=2024&, so only the user's
                // fields reach the report, not originaction or paramformcharset.
                assertTrue(text(wb).startsWith("year=2024&|"), text(wb));
            }
            // Here originaction is the form page itself rather than an action this server wrote
            // into a form, so the post is refused.
            String refused = app.post("/rep2excel/getexcel.do", "originaction=" + base + "form.htm&year=1").text();
            assertTrue(refused.contains("not one of a parameter form of this server"), refused);
        }
    }

    @Test
    void formRewritingRules() throws Exception {
        // The first form's ../cgi/run is resolved against /app/rep/ to /app/cgi/run, and the &amp;
        // is kept as written. The second form has no action, so it falls back to the page URL with
        // its query. Both forms get the new action and post first, keep their other attributes
        // after, and gain the two hidden inputs right after the opening tag, whose case is kept.
        String page = "<FORM name=f action='../cgi/run?a=1&amp;b=2' method=get>x</FORM><form>y</form>";
        assertEquals("<FORM action=\"getexcel.do\" method=\"post\" name=f>"
                + "<input type=\"hidden\" name=\"originaction\" value=\"http://h/app/cgi/run?a=1&amp;b=2\">"
                + "<input type=\"hidden\" name=\"paramformcharset\" value=\"UTF-8\">x</FORM>"
                + "<form action=\"getexcel.do\" method=\"post\">"
                + "<input type=\"hidden\" name=\"originaction\" value=\"http://h/app/rep/page.htm?id=1\">"
                + "<input type=\"hidden\" name=\"paramformcharset\" value=\"UTF-8\">y</form>",
                ConversionJob.rewriteParameterForm(page, "http://h/app/rep/page.htm?id=1", "getexcel.do", "UTF-8"));
        // A page counts as a parameter form only when its table sits inside the form; a table
        // after the form, or no form at all, means a report.
        assertTrue(ConversionJob.isParameterForm("<form><table><tr><td><input></td></tr></table></form>"));
        assertFalse(ConversionJob.isParameterForm("<form><input></form><table><tr><td>1</td></tr></table>"));
        assertFalse(ConversionJob.isParameterForm(TABLE));
    }

    @Test
    void charsetRequestedElseDeclaredElseDefault() {
        ConversionJob job = new ConversionJob();
        // Set by hand because resolveCharset reads the options and convert, which would normally
        // set them, is not called.
        job.options = new ConversionOptions();
        byte[] declared = "<meta charset=\"windows-1252\"><p>x".getBytes();
        // The order is: a requested charset first, then one declared in the page, then the home's
        // defaultCharset (ISO-8859-15 here).
        assertEquals("windows-1252", job.resolveCharset(declared, false));
        assertEquals("ISO-8859-15", job.resolveCharset("<p>x".getBytes(), false));
        job.options.setCharset("UTF-16");
        assertEquals("UTF-16", job.resolveCharset(declared, false));
    }

    @Test
    void missingSourcesBecomeTheResultsException() throws Exception {
        // Failures come back inside the result rather than being thrown: a missing file's message
        // names the file, and an HTTP error's message carries the status.
        ConversionResult r = run(dir.resolve("none.htm").toString(), null, new ConversionOptions(), null, false);
        assertTrue(r.getException() instanceof ConversionException);
        assertTrue(r.getException().getMessage().contains("none.htm"));
        r = run(base + "gone.htm", null, new ConversionOptions(), null, false);
        assertTrue(r.getException() instanceof ConversionException);
        assertTrue(r.getException().getMessage().contains("404"));
    }

    @Test
    void largeSlowJobGoesToBackgroundAndFullQueueIsRefused() throws Exception {
        // A second home with one worker, one queue slot, the shortest background wait and a zero
        // size threshold, so even this small report is sent to the background once the wait runs
        // out.
        JobTestHome.start(dir.resolve("busy"), "maxConcurrentJobs=1", "maxQueuingJobs=1", "backgroundWaitTime=1",
                "switchSizeMb=0");
        // Closing the gate makes every slow.htm download hang after its first 10 bytes.
        gate = new CountDownLatch(1);
        try {
            // The first job takes the only worker and comes back queued with a ticket.
            ConversionResult first = run(base + "slow.htm", null, new ConversionOptions(), null, false);
            assertTrue(first.isQueued());
            ConversionServer server = AppConfig.getInstance().getConversionServer();
            assertTrue(server.fetch(first.getTicket()).isQueued());
            // Run on another thread so the test can go on while this job waits; the loop below
            // holds until it occupies the single queue slot.
            CompletableFuture<ConversionResult> second = CompletableFuture.supplyAsync(
                    () -> run(base + "slow.htm", null, new ConversionOptions(), null, false));
            while (server.executor.getQueue().isEmpty()) {
                Thread.sleep(20);
            }
            // With the worker busy and the queue full, a third job is refused with an error
            // message rather than an exception.
            ConversionResult third = run(base + "slow.htm", null, new ConversionOptions(), null, false);
            assertTrue(third.getErrorMessage().contains("busy"), third.getErrorMessage());
            gate.countDown();
            second.get(20, TimeUnit.SECONDS);
            ConversionResult done = server.fetch(first.getTicket());
            // Polls for up to about ten seconds until the background result of the first job is no
            // longer queued.
            for (int i = 0; i < 100 && done.isQueued(); i++) {
                Thread.sleep(100);
                done = server.fetch(first.getTicket());
            }
            assertTrue(text(content(done).getWorkbook()).contains("North|120|"));
            assertNull(server.fetch("unknown"));
        } finally {
            // Opening the gate again here means a failed assertion never leaves server threads
            // blocked until the 20-second timeout.
            gate.countDown();
        }
    }

    @Test
    void waitPageLeadsToTheBackgroundOutput() throws Exception {
        // Closed before the app starts, so the request below cannot finish within the background
        // wait.
        gate = new CountDownLatch(1);
        try (EmbeddedApp app = EmbeddedApp.start("backgroundWaitTime=1\nswitchSizeMb=0\n")) {
            // The answer is a wait page, not the workbook, and it refreshes to fetchoutput.do with
            // the job's ticket.
            EmbeddedApp.Response r = app.get("/rep2excel/getexcel.do?filepath=" + base + "slow.htm");
            Matcher m = Pattern.compile("fetchoutput\\.do\\?ticket=(\\w+)").matcher(r.text());
            assertTrue(m.find() && r.text().contains("http-equiv=\"refresh\""), r.text());
            String fetch = "/rep2excel/fetchoutput.do?ticket=" + m.group(1);
            // With a Chrome user agent, fetchoutput.do answers with a page that names the ticket
            // and polls by script.
            HttpURLConnection chrome = (HttpURLConnection) new URL("http://127.0.0.1:" + app.port + fetch).openConnection();
            chrome.setRequestProperty("User-Agent", "Mozilla/5.0 Chrome/120.0");
            String page = new String(chrome.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page.contains(m.group(1)) && page.contains("setTimeout"), page);
            gate.countDown();
            // Polls for up to about ten seconds until fetchoutput.do returns the finished file as
            // an attachment.
            for (int i = 0; i < 100 && r.header("Content-Disposition") == null; i++) {
                Thread.sleep(100);
                r = app.get(fetch);
            }
            // The download is named after the source, with slow.htm becoming slow.xls.
            assertEquals("attachment; filename=\"slow.xls\"", r.header("Content-Disposition"));
            try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(r.body))) {
                assertTrue(text(wb).contains("North|120|"));
            }
            // An unknown ticket gives a page that names it.
            assertTrue(app.get("/rep2excel/fetchoutput.do?ticket=none").text().contains("none"));
        } finally {
            gate.countDown();
        }
    }

    @Test
    void smallReportOrWaitTime10000StaysInForeground() throws Exception {
        // The first policy's long wait keeps the job in the foreground even though the size
        // threshold is zero. The second policy's 1 MB threshold keeps this small report in the
        // foreground despite the shortest wait.
        for (String[] policy : new String[][]{{"backgroundWaitTime=10000", "switchSizeMb=0"},
                {"backgroundWaitTime=1", "switchSizeMb=1"}}) {
            // The directory name uses the length of the first setting, so the two homes are fg24
            // and fg20.
            JobTestHome.start(dir.resolve("fg" + policy[0].length()), policy);
            gate = new CountDownLatch(1);
            // Opens the gate after 1.5 seconds, so the job can only return a workbook if it waited
            // in the foreground instead of being queued.
            CompletableFuture.runAsync(() -> {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                gate.countDown();
            });
            assertTrue(content(run(base + "slow.htm", null, new ConversionOptions(), null, false)).isWorkbook());
        }
    }

    @Test
    void cacheFilesAndBackgroundOutputExpireAfterCacheMinutes() throws Exception {
        // A home whose cache files and tickets expire after one minute.
        cache = JobTestHome.start(dir.resolve("cachehome"), "cacheMinutes=1");
        ConversionServer server = AppConfig.getInstance().getConversionServer();
        // Two minutes back, which is past the one-minute limit.
        long old = System.currentTimeMillis() - 2 * 60000L;
        File stale = Files.writeString(cache.resolve("stale.xml"), "x").toFile();
        stale.setLastModified(old);
        File fresh = Files.writeString(cache.resolve("fresh.xml"), "x").toFile();
        // Lies outside the cache directory, so only the expiry of its ticket can remove it.
        File zip = Files.writeString(dir.resolve("kept.zip"), "x").toFile();
        ConversionResult result = new ConversionResult();
        result.setContent(new ResultContent());
        result.getContent().setZipFile(zip.getPath());
        // A ticket with an already completed result, put into the server's map by hand.
        ConversionServer.Ticket ticket = new ConversionServer.Ticket(new ConversionJob(),
                CompletableFuture.completedFuture(result));
        server.tickets.put("t1", ticket);
        // The first clear removes only the stale cache file: the fresh file stays, and the ticket
        // was just made, so its zip stays too.
        server.clearCache();
        assertTrue(fresh.exists() && zip.exists() && !stale.exists());
        // Back-dating the ticket's last access makes the next clear drop the ticket and delete its
        // zip.
        ticket.lastAccess = old;
        server.clearCache();
        assertFalse(zip.exists());
        assertNull(server.fetch("t1"));
    }
}
