/*
 * Runs one report conversion from start to end. convert stores the request in fields, and then
 * call, run directly or through the server, runs convertReport. convertReport reads the bytes,
 * picks a charset, and sends CSV to readCsv. HTML goes either to the parameter-form rewrite or to
 * one of two layout converters whose rows a ReportWriter writes. The fields are shared state:
 * readSource fills contentType, headerCharset and sourceSize, which isCsv and resolveCharset read
 * afterwards, so readSource has to run first. Every exception is caught in call and returned
 * inside the ConversionResult instead of being thrown.
 */
package com.lv2000.rep2excel.html;

import com.lv2000.rep2excel.common.MyLoggerFactory;
import com.lv2000.rep2excel.core.context.AppConfig;
import com.lv2000.rep2excel.core.context.AppContext;
import com.lv2000.rep2excel.core.model.ConversionOptions;
import com.lv2000.rep2excel.core.model.RowData;
import com.lv2000.rep2excel.core.model.SmtpSettings;
import com.lv2000.rep2excel.core.model.result.ConversionResult;
import com.lv2000.rep2excel.core.model.result.ResultContent;
import com.lv2000.rep2excel.core.model.types.FileFormat;
import com.lv2000.rep2excel.engine.model.ReportCell;
import com.lv2000.rep2excel.engine.model.enums.ReportConstants;
import com.lv2000.rep2excel.util.exception.ConversionException;
import com.lv2000.rep2excel.xmlexport.DelimitedTextWriter;
import com.lv2000.rep2excel.xmlexport.PoiWorkbookWriter;
import com.lv2000.rep2excel.xmlexport.ReportWriter;
import com.lv2000.rep2excel.xmlexport.XmlWorkbookWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * One conversion: reads the report (a local file or an http(s) URL), turns it into rows with the
 * converter its content asks for, writes them with the writer of the chosen file format, and
 * packs, mails or hands back the output. A report that is a parameter form comes back rewritten
 * so that it posts to getexcel.do.
 */
public class ConversionJob implements Callable<ConversionResult> {
    private static Log log = MyLoggerFactory.getLogger();

    /**
     * Finds charset= inside a meta tag. The capture stops at the first character that cannot be
     * part of a charset name, such as a quote, a space or a semicolon.
     */
    private static final Pattern DECLARED_CHARSET = Pattern.compile(
            "<meta\\s[^>]*charset\\s*=\\s*[\"']?\\s*([A-Za-z0-9_.:\\-]+)", Pattern.CASE_INSENSITIVE);
    /**
     * The same name rule applied to a Content-Type value, e.g. text/html; charset=utf-8 gives
     * utf-8.
     */
    private static final Pattern HEADER_CHARSET = Pattern.compile(
            "charset\\s*=\\s*[\"']?([A-Za-z0-9_.:\\-]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Absolute positioning anywhere in the text is enough to treat the report as positioned text.
     */
    private static final Pattern POSITIONED = Pattern.compile(
            "position\\s*:\\s*absolute", Pattern.CASE_INSENSITIVE);
    /**
     * The \b keeps out tags such as <formx. The match is the whole opening tag up to its first >.
     */
    private static final Pattern FORM_START = Pattern.compile("<form\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Matches lazily up to the nearest closing tag, or to the end of the text when a form is never
     * closed. DOTALL lets the match cross line breaks.
     */
    private static final Pattern FORM_ELEMENT = Pattern.compile(
            "<form\\b.*?(</form\\s*>|\\z)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TABLE = Pattern.compile("<table\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the attribute name and group 2 its double-quoted, single-quoted or bare value.
     * The leading whitespace keeps names such as data-action from matching.
     */
    private static final Pattern FORM_ATTRIBUTE = Pattern.compile(
            "\\s(action|method)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE);

    String remoteAddress;
    String filepath;
    String cookie;
    ConversionOptions options;
    String requestURL;
    String uploadedCssPath;
    String mailto;
    String outputBasePath;
    /**
     * When true, the output is replaced by a zip that holds it.
     */
    boolean zipHtml;

    // bytes of the report known so far; the server compares it with its switch size
    volatile long sourceSize;
    // charset declared by the http response
    String headerCharset;
    /**
     * The Content-Type of the http response. It stays null for a local file, and isCsv reads it.
     */
    String contentType;

    /**
     * Runs the conversion on the server (in background when it takes too long), or right here
     * when no server is given.
     *
     * @param uploadedCssPath a stylesheet file used in place of the report's linked one, or null
     * @param mailto comma-separated recipients of the output, or null
     * @param outputBasePath path without extension for a writer's output file, or null for a
     *        temporary file
     */
    public ConversionResult convert(ConversionServer server, String remoteAddress, String filepath,
                                    String cookie, ConversionOptions options, String requestURL,
                                    String uploadedCssPath, String mailto, String outputBasePath,
                                    boolean zipHtml) {
        this.remoteAddress = remoteAddress;
        this.filepath = filepath;
        this.cookie = cookie;
        this.options = options;
        this.requestURL = requestURL;
        this.uploadedCssPath = uploadedCssPath;
        this.mailto = mailto;
        this.outputBasePath = outputBasePath;
        this.zipHtml = zipHtml;
        log.info("Conversion requested by " + remoteAddress + ": " + filepath);
        // The size of a local file is known before the conversion starts. For a URL it stays 0
        // until readSource sees the response.
        if (!isUrl()) {
            sourceSize = new File(filepath).length();
        }
        if (server == null) {
            // Without a server the conversion runs on the calling thread, and its result comes
            // back directly.
            return call();
        }
        return server.run(this);
    }

    public String getFilepath() {
        return filepath;
    }

    public ConversionOptions getOptions() {
        return options;
    }

    @Override
    public ConversionResult call() {
        ConversionResult result = new ConversionResult();
        try {
            result.setContent(convertReport());
        } catch (Exception ex) {
            log.error("Conversion failed: " + filepath, ex);
            // Failures are not rethrown. The exception travels in the result, so callers have to
            // check it there.
            result.setException(ex);
        }
        return result;
    }

    ResultContent convertReport() throws Exception {
        // This has to come first, because it sets contentType and headerCharset, which isCsv and
        // resolveCharset read next.
        byte[] data = readSource();
        boolean csv = isCsv();
        String charset = resolveCharset(data, csv);
        // An unknown charset name throws here, and call turns the exception into a failed result.
        String text = new String(data, charset);
        // Drops a leading byte order mark, which survives decoding as U+FEFF and would otherwise
        // start the first field or tag.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }

        ReportWriter writer = createWriter(options.getFileFormat());
        // The writer's own output path is overridden only when one was given.
        if (outputBasePath != null) {
            writer.outputBasePath = outputBasePath;
        }

        ResultContent content = new ResultContent();
        ArrayList<RowData> rows;
        if (csv) {
            // CSV is written as the plain HTML document kind.
            writer.desFormat = ReportConstants.REPORT_DESFORMAT_HTML;
            writer.setOptions(options);
            rows = new ArrayList<RowData>();
            // The whole CSV becomes a single page.
            rows.add(readCsv(text));
        } else {
            // Checked before any layout. A parameter form returns at once, so nothing is written,
            // zipped or mailed for it.
            if (isParameterForm(text)) {
                content.setParameterForm(rewriteParameterForm(text, documentUrl(),
                        requestURL == null ? "getexcel.do" : requestURL, charset));
                return content;
            }
            HtmlTableLayout document;
            // Absolutely positioned text goes to the CSS converter; any other report is read as
            // HTML tables.
            if (POSITIONED.matcher(text).find()) {
                HtmlTableConverter converter = new CssReportConverter(text, charset, basePath(), options, writer);
                converter.uploadedCssPath = uploadedCssPath;
                document = converter;
            } else {
                document = new HtmlReportParser(text, charset, basePath(), options, writer);
            }
            // The document kind is taken from the converter once it is built, and it is set on the
            // writer before any rows are written.
            writer.desFormat = document.desFormat;
            writer.setOptions(options);
            rows = document.convert();
        }

        writer.writeSheets(0, rows);
        Object output = writer.writeXmlFile();
        // The writer hands back either an in-memory Workbook or the path of a written file.
        // Anything else, including null, fails the job.
        if (output instanceof Workbook) {
            content.setWorkbook((Workbook) output);
        } else if (output instanceof String) {
            content.setOutputFile((String) output);
        } else {
            throw new ConversionException("The excel file is not created.");
        }

        // Zipping comes before mailing, so when both are requested the mail carries the zip.
        if (zipHtml) {
            content = zipOutput(content);
        }
        if (mailto != null) {
            mailOutput(content);
        }
        return content;
    }

    /**
     * Reads the report's bytes from the local file or the URL (with the request's cookie).
     */
    byte[] readSource() throws IOException, ConversionException {
        if (!isUrl()) {
            File f = new File(filepath);
            // isFile is false both for a missing path and for a directory, and both are reported
            // the same way.
            if (!f.isFile()) {
                throw new ConversionException("The report file is not found: " + filepath);
            }
            sourceSize = f.length();
            return Files.readAllBytes(f.toPath());
        }
        URLConnection connection = new URL(filepath).openConnection();
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (connection instanceof HttpURLConnection) {
            // getResponseCode sends the request, so any 4xx or 5xx status stops the job before the
            // body is read.
            int status = ((HttpURLConnection) connection).getResponseCode();
            if (status >= 400) {
                throw new ConversionException("Failed to get the report from " + filepath + ". HTTP status: " + status);
            }
        }
        contentType = connection.getContentType();
        if (contentType != null) {
            Matcher m = HEADER_CHARSET.matcher(contentType);
            if (m.find()) {
                headerCharset = m.group(1);
            }
        }
        // An unknown length comes back as -1 and is clamped to 0.
        sourceSize = Math.max(0, connection.getContentLengthLong());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int len;
            long total = 0;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
                total += len;
                // sourceSize only grows. The header length stands until more bytes than that have
                // arrived, e.g. a 10000-byte header with 12000 bytes read leaves 12000.
                if (total > sourceSize) {
                    sourceSize = total;
                }
            }
        }
        return bytes.toByteArray();
    }

    boolean isUrl() {
        // Only the http and https schemes count, in any letter case. Anything else is taken as a
        // local path.
        String lc = filepath.toLowerCase();
        return lc.startsWith("http://") || lc.startsWith("https://");
    }

    /**
     * The report path without a query string or fragment.
     */
    String pathPart() {
        String path = filepath;
        if (isUrl()) {
            int end = path.length();
            int q = path.indexOf('?');
            if (q >= 0) {
                end = q;
            }
            int h = path.indexOf('#');
            if (h >= 0 && h < end) {
                end = h;
            }
            path = path.substring(0, end);
        }
        return path;
    }

    boolean isCsv() {
        // The extension decides first. Failing that, a text/csv content type counts, which a local
        // file cannot have because contentType stays null.
        if (pathPart().toLowerCase().endsWith(".csv")) {
            return true;
        }
        return contentType != null && contentType.toLowerCase().startsWith("text/csv");
    }

    /**
     * The requested charset, else the one the report declares (its meta tag, then the http
     * header), else the default charset of the settings.
     */
    String resolveCharset(byte[] data, boolean csv) {
        String charset = options.getCharset();
        // A blank option counts as not set.
        if (charset != null && charset.trim().length() > 0) {
            return charset.trim();
        }
        // CSV has no meta tags, so only the header and the default apply to it.
        if (!csv) {
            // ISO-8859-1 maps each byte to one char, so the meta tag can be found before the real
            // charset is known.
            Matcher m = DECLARED_CHARSET.matcher(new String(data, StandardCharsets.ISO_8859_1));
            if (m.find()) {
                return m.group(1);
            }
        }
        if (headerCharset != null) {
            return headerCharset;
        }
        charset = AppContext.getInstance().getSettings().getDefaultCharset();
        // Falls back to UTF-8 when the settings have no default either.
        return charset == null ? "UTF-8" : charset;
    }

    /**
     * The folder of the report, ending with a separator, against which its links resolve.
     */
    String basePath() {
        String path = pathPart();
        if (isUrl()) {
            int slash = path.lastIndexOf('/');
            return slash < path.indexOf("://") + 3 ? path + "/" : path.substring(0, slash + 1);
        }
        // The path is made absolute first, so a bare file name resolves against the working
        // directory.
        return new File(path).getAbsoluteFile().getParent() + File.separator;
    }

    /**
     * The report's address as a URL, against which the actions of its forms resolve.
     */
    String documentUrl() throws IOException {
        if (isUrl()) {
            return filepath;
        }
        // A local file becomes a file: URL, so relative form actions can be resolved with
        // java.net.URL.
        return new File(filepath).getAbsoluteFile().toURI().toURL().toString();
    }

    static ReportWriter createWriter(FileFormat format) {
        // A missing format is treated as auto. Like every format not listed below, auto gets
        // PoiWorkbookWriter(false).
        if (format == null) {
            format = FileFormat.auto;
        }
        switch (format) {
            case excel2007:
                return new PoiWorkbookWriter(true);
            case xml:
                return new XmlWorkbookWriter();
            case delimited:
                return new DelimitedTextWriter();
            default:
                return new PoiWorkbookWriter(false);
        }
    }

    /**
     * Reads comma-separated text into one page of text cells. A field in double quotes may hold
     * commas, line breaks and doubled quotes.
     */
    static RowData readCsv(String text) {
        RowData page = new RowData();
        int row = 0;
        int col = 0;
        int columns = 0;
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        // Set once the current row has any character, quote or comma. A last line without a line
        // break is then still kept, while text that ends in a line break adds no empty row.
        boolean rowStarted = false;
        int i = 0;
        int n = text.length();
        // Example: a,"b,c" then a line break then 1 gives a in row 0 column 0, b,c in row 0 column
        // 1 and 1 in row 1 column 0, with rowCount 2 and columnCount 2.
        while (i < n) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"') {
                    // A doubled quote inside quotes stands for one literal quote, and the second
                    // quote is skipped.
                    if (i + 1 < n && text.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        // A lone quote closes quoting. Any text after it, up to the next comma, is
                        // appended to the same field.
                        quoted = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                // A quote outside quotes opens quoting wherever it stands in the field, not only
                // at its start.
                quoted = true;
                rowStarted = true;
            } else if (c == ',') {
                addCsvCell(page, row, col, field);
                col++;
                rowStarted = true;
            } else if (c == '\r' || c == '\n') {
                // CRLF counts as one line break, so text with Windows line ends gives no blank
                // rows.
                if (c == '\r' && i + 1 < n && text.charAt(i + 1) == '\n') {
                    i++;
                }
                addCsvCell(page, row, col, field);
                // columns is the widest row seen, e.g. rows a,b and a,b,c give 3.
                columns = Math.max(columns, col + 1);
                // An empty line still counts as a row, just one with no cells.
                row++;
                col = 0;
                rowStarted = false;
            } else {
                field.append(c);
                rowStarted = true;
            }
            i++;
        }
        if (rowStarted || field.length() > 0) {
            addCsvCell(page, row, col, field);
            columns = Math.max(columns, col + 1);
            row++;
        }
        page.rowCount = row;
        page.columnCount = columns;
        return page;
    }

    private static void addCsvCell(RowData page, int row, int col, StringBuilder field) {
        // Empty fields add no cell but still advance the column, so a,,c puts c in column 2.
        if (field.length() > 0) {
            ReportCell cell = new ReportCell();
            cell.rowIndex = row;
            cell.colIndex = col;
            cell.setText(field.toString());
            page.cells.add(cell);
        }
        // The buffer is cleared in every case, so the next field starts empty.
        field.setLength(0);
    }

    /**
     * A report is a parameter form when it holds a form and, outside its forms, neither a table
     * nor positioned text.
     */
    static boolean isParameterForm(String html) {
        // Without an opening form tag the answer is false at once.
        if (!FORM_START.matcher(html).find()) {
            return false;
        }
        // Every form element is removed together with its content, so tables inside forms do not
        // count.
        String rest = FORM_ELEMENT.matcher(html).replaceAll("");
        return !TABLE.matcher(rest).find() && !POSITIONED.matcher(rest).find();
    }

    /**
     * Points every form of the page at getexcel.do: the form's own action, resolved against the
     * report's address, and the page's charset go along as the hidden fields originaction and
     * paramformcharset. The origin is registered as one that getexcel.do may post to.
     */
    static String rewriteParameterForm(String html, String documentUrl, String actionUrl, String charset)
            throws IOException {
        StringBuilder out = new StringBuilder();
        Matcher form = FORM_START.matcher(html);
        // End of the text already copied. Text between forms is copied unchanged.
        int last = 0;
        while (form.find()) {
            String tag = form.group();
            String action = "";
            Matcher attr = FORM_ATTRIBUTE.matcher(tag);
            // If action appears more than once, the last one wins. A form without an action keeps
            // the empty string, which is resolved against documentUrl like any relative action.
            while (attr.find()) {
                if ("action".equalsIgnoreCase(attr.group(1))) {
                    action = unquote(attr.group(2));
                }
            }
            int hash = action.indexOf('#');
            String origin = new URL(new URL(documentUrl), hash >= 0 ? action.substring(0, hash) : action).toString();
            // Runs once per form, so the origin of every form is registered.
            AppConfig.getInstance().addOriginAction(origin);
            // All action and method attributes are stripped before the new ones go in, so no
            // duplicate attribute remains.
            tag = FORM_ATTRIBUTE.matcher(tag).replaceAll("");
            // A FORM_START match always starts with the five characters <form, so the new
            // attributes land right after the tag name. For example, <form id="p"> becomes <form
            // action="getexcel.do" method="post" id="p">.
            tag = tag.substring(0, 5) + " action=\"" + escape(actionUrl) + "\" method=\"post\"" + tag.substring(5);
            out.append(html, last, form.start());
            out.append(tag);
            // The hidden fields follow the opening tag, so they are the first fields inside the
            // form.
            out.append("<input type=\"hidden\" name=\"originaction\" value=\"").append(escape(origin)).append("\">");
            out.append("<input type=\"hidden\" name=\"paramformcharset\" value=\"").append(escape(charset)).append("\">");
            last = form.end();
        }
        // Copies what follows the last form, or the whole text when there is no form.
        out.append(html, last, html.length());
        return out.toString();
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && (value.charAt(0) == '"' || value.charAt(0) == '\'')) {
            value = value.substring(1, value.length() - 1);
        }
        // Decodes the five basic entities with &amp; last, so &amp;lt; becomes &lt; rather than <.
        return value.trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    private static String escape(String value) {
        // & is replaced first, so the & of the entities added next is not escaped a second time.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The folder the job's own files go to: the cache directory, else the system's temporary one.
     */
    static File outputDirectory() {
        // Without a cache directory, the files go to the JVM's temporary directory.
        String dir = AppConfig.getInstance().getCacheDir();
        return new File(dir != null ? dir : System.getProperty("java.io.tmpdir"));
    }

    /**
     * The name the output has inside a zip or as an attachment: the report's name with the
     * output's extension.
     */
    String outputName(ResultContent content) {
        String name = pathPart();
        // Cuts after the last / or \, so a URL, a Windows path and a Unix path all give a bare
        // file name. With neither separator, lastIndexOf gives -1 and the name is kept whole.
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            name = name.substring(0, dot);
        }
        // A path that ends in a separator, or a name such as .csv, leaves an empty name, so the
        // fallback applies.
        if (name.length() == 0) {
            name = "report";
        }
        if (content.isWorkbook()) {
            return name + (content.getWorkbook().getSpreadsheetVersion() == SpreadsheetVersion.EXCEL2007 ? ".xlsx" : ".xls");
        }
        String file = content.isZip() ? content.getZipFile() : content.getOutputFile();
        int ext = file.lastIndexOf('.');
        // The dot must come after the last separator, so a dot in a folder name is not taken as an
        // extension, e.g. /tmp/a.b/out gives just the name.
        return ext > Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) ? name + file.substring(ext) : name;
    }

    /**
     * Writes a workbook output to a file of the output directory; a file output stays as it is.
     */
    File outputFile(ResultContent content) throws IOException {
        if (!content.isWorkbook()) {
            return new File(content.getOutputFile());
        }
        String name = outputName(content);
        // The temp file gets the extension of the output name, e.g. .xlsx. For a workbook that
        // name always ends in one, so lastIndexOf('.') always finds a dot.
        File f = File.createTempFile("r2e", name.substring(name.lastIndexOf('.')), outputDirectory());
        try (OutputStream out = new FileOutputStream(f)) {
            content.getWorkbook().write(out);
        }
        return f;
    }

    ResultContent zipOutput(ResultContent content) throws IOException {
        // The entry is named after the report rather than the temp file, e.g. sales.htm becomes
        // sales.xlsx inside the zip.
        String entryName = outputName(content);
        File source = outputFile(content);
        File zip = File.createTempFile("r2e", ".zip", outputDirectory());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             InputStream in = new FileInputStream(source)) {
            out.putNextEntry(new ZipEntry(entryName));
            in.transferTo(out);
            out.closeEntry();
        }
        // The unzipped output is deleted once copied. Only the zip is returned, so the new result
        // holds neither a workbook nor an output file.
        source.delete();
        ResultContent zipped = new ResultContent();
        zipped.setZipFile(zip.getPath());
        return zipped;
    }

    /**
     * Sends the output as an attachment to the recipients through the SMTP server of the settings.
     */
    void mailOutput(ResultContent content) throws IOException, MessagingException, ConversionException {
        SmtpSettings smtp = AppContext.getInstance().getSettings().getSmtp();
        if (smtp == null) {
            // At this point the output has already been written, so the job fails only on the
            // mailing step.
            throw new ConversionException("Unable to send e-mail. To send e-mail, please setup the outgoing SMTP first.");
        }
        Properties props = new Properties();
        props.put("mail.smtp.host", smtp.getServer());
        props.put("mail.smtp.port", String.valueOf(smtp.getPort()));
        if (smtp.isAuthRequired()) {
            props.put("mail.smtp.auth", "true");
        }
        // ssl encrypts the connection from the start. tls starts plain and requires a STARTTLS
        // upgrade. Any other value sets neither property.
        if ("ssl".equalsIgnoreCase(smtp.getEncryption())) {
            props.put("mail.smtp.ssl.enable", "true");
        } else if ("tls".equalsIgnoreCase(smtp.getEncryption())) {
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.starttls.required", "true");
        }
        Session session = Session.getInstance(props);

        String name = outputName(content);
        // A zip is sent as it is. Otherwise outputFile supplies the file, first writing a workbook
        // to a temporary file.
        File attachment = content.isZip() ? new File(content.getZipFile()) : outputFile(content);
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(smtp.getFromEmail(), smtp.getFromName(), "UTF-8"));
            // InternetAddress.parse accepts the comma-separated list. A malformed address throws
            // AddressException, a MessagingException, which fails the job.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailto));
            message.setSubject("Excel output: " + name, "UTF-8");

            MimeBodyPart body = new MimeBodyPart();
            body.setText("The Excel output of the report " + filepath + " is attached.", "UTF-8");
            MimeBodyPart file = new MimeBodyPart();
            file.setDataHandler(new DataHandler(new FileDataSource(attachment)));
            file.setFileName(name);
            Multipart parts = new MimeMultipart();
            parts.addBodyPart(body);
            parts.addBodyPart(file);
            message.setContent(parts);

            if (smtp.isAuthRequired()) {
                // The credentials are passed to Transport.send here, and mail.smtp.auth set above
                // makes the transport use them.
                Transport.send(message, smtp.getUserName(), smtp.getPassword());
            } else {
                Transport.send(message);
            }
            log.info("Mailed the output of " + filepath + " to " + mailto);
        } finally {
            // Only the temporary file made here for a workbook is removed. A zip or a writer's
            // output file stays in place.
            if (content.isWorkbook()) {
                attachment.delete();
            }
        }
    }
}
