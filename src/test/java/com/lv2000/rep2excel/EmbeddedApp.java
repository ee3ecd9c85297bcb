/*
 * Runs the web application in an embedded Tomcat for tests. The constructor writes a temporary
 * home with a properties file and an optional config/settings.properties, then points the
 * rep2excel.home system property at it. It mounts the webapp and a /reports context whose servlet
 * answers from the reports map, then starts Tomcat on a port the system picks. Tests send requests
 * with get, post or request and read the status, headers and body from a Response. close stops and
 * destroys the server.
 */
package com.lv2000.rep2excel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Test harness: an embedded Tomcat 9 serving src/main/webapp at /rep2excel on a free port, with
 * rep2excel.home set to a home made in a temp folder. A second context, /reports, serves the
 * texts put in {@link #reports} by name; "{query}" in a text is replaced by the request's query string.
 */
public class EmbeddedApp implements AutoCloseable {
    public final Path home;
    /**
     * Concurrent because test threads fill it while Tomcat's request threads read it.
     */
    public final Map<String, String> reports = new ConcurrentHashMap<String, String>();
    public final int port;
    private final Tomcat tomcat;

    /**
     * Starts the application. settings is the text of the config dir's settings.properties;
     * null makes a home without config dir.
     */
    public static EmbeddedApp start(String settings) throws Exception {
        return new EmbeddedApp(settings);
    }

    private EmbeddedApp(String settings) throws Exception {
        home = Files.createTempDirectory("r2e-home");
        // Relative paths, so the cache and the log live under the home; cacheDir relies on
        // "cache".
        String homeFile = "cacheDir=cache\nlogFile=logs/rep2excel.log\n";
        if (settings != null) {
            homeFile += "configDir=config\n";
            Files.createDirectories(home.resolve("config"));
            // ISO-8859-1 is the encoding Properties.load uses for a byte stream.
            Files.write(home.resolve("config/settings.properties"), settings.getBytes(StandardCharsets.ISO_8859_1));
        }
        Files.write(home.resolve("rep2excel.properities"), homeFile.getBytes(StandardCharsets.ISO_8859_1));
        // This is a JVM-wide setting, so with several instances the most recent start wins.
        System.setProperty("rep2excel.home", home.toString());

        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("r2e-tomcat").toString());
        // Port 0 lets the system choose a free port; the port actually used is read back after
        // start.
        tomcat.setPort(0);
        // Creates the default connector, which must exist before start.
        tomcat.getConnector();
        Context app = tomcat.addWebapp("/rep2excel", new File("src/main/webapp").getAbsolutePath());
        ((StandardJarScanner) app.getJarScanner()).setScanClassPath(false);
        // No document base, so this context serves only the servlet below.
        Context pages = tomcat.addContext("/reports", null);
        Tomcat.addServlet(pages, "reports", new HttpServlet() {
            private static final long serialVersionUID = 1L;

            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // The key is the path after /reports/. With reports.put("a", "q={query}"), GET
                // /reports/a?x=1 answers "q=x=1".
                String text = reports.get(req.getPathInfo().substring(1));
                if (text == null) {
                    resp.sendError(404);
                    return;
                }
                resp.setContentType("text/html; charset=UTF-8");
                // Without a query string, String.valueOf inserts the text "null".
                resp.getWriter().write(text.replace("{query}", String.valueOf(req.getQueryString())));
            }
        });
        pages.addServletMappingDecoded("/*", "reports");
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    /** The cache dir of the home. */
    public Path cacheDir() {
        return home.resolve("cache");
    }

    /** GET from 127.0.0.1; path is relative to the server root, e.g. "/rep2excel/getexcel.do?...". */
    public Response get(String path) throws IOException {
        return request("127.0.0.1", path, null, null);
    }

    /** POST of a urlencoded form from 127.0.0.1. */
    public Response post(String path, String form) throws IOException {
        return request("127.0.0.1", path, form, null);
    }

    /**
     * A request to the given host address (GET when form is null), with an optional Cookie header.
     */
    public Response request(String host, String path, String form, String cookie) throws IOException {
        // IPv6 literals need brackets in a URL.
        String h = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + h + ":" + port + path).openConnection();
        // Redirects are not followed, so a test sees the 3xx status and its Location header.
        c.setInstanceFollowRedirects(false);
        c.setReadTimeout(60000);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response r = new Response();
        r.status = c.getResponseCode();
        r.headers = c.getHeaderFields();
        // Error statuses have their body in the error stream, which can be null; the body is then
        // empty.
        InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream i = in) {
                i.transferTo(body);
            }
        }
        r.body = body.toByteArray();
        return r;
    }

    /** An IPv4 address of this machine that is not loopback, or null when there is none. */
    public static String otherLocalAddress() throws IOException {
        // Returns the first match in the order the system lists interfaces and addresses.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isUp() && !ni.isLoopback()) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        return a.getHostAddress();
                    }
                }
            }
        }
        return null;
    }

    public void close() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    public static class Response {
        public int status;
        public Map<String, java.util.List<String>> headers;
        public byte[] body;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The first value of a header, or null. */
        public String header(String name) {
            // Matched without regard to case because header keys keep the server's case. The
            // status line sits under a null key, which equalsIgnoreCase skips.
            for (Map.Entry<String, java.util.List<String>> e : headers.entrySet()) {
                if (name.equalsIgnoreCase(e.getKey())) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }
}
