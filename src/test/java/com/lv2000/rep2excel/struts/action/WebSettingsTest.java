/*
 * Each test starts its own EmbeddedApp with a single setting in try-with-resources, so no setting
 * leaks into another test and the app is closed even when an assertion fails. They cover saving to
 * any directory, refusing untrusted hosts, the blocked switch, and running with no configuration
 * directory.
 */
package com.lv2000.rep2excel.struts.action;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.lv2000.rep2excel.EmbeddedApp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Settings that change what getexcel.do and the admin page do, each on its own start.
 */
class WebSettingsTest {

    @Test
    void anyDirModeSavesAnywhereAndUntrustedHostsAreRefused() throws Exception {
        // toanydir allows an absolute output path. No trustedHosts is set, so the non-loopback
        // request later in the test is refused.
        try (EmbeddedApp app = EmbeddedApp.start("outputDirMode=toanydir\nbackgroundWaitTime=10000\n")) {
            Path report = app.home.resolve("r.htm");
            Files.write(report, "<table><tr><td>A</td></tr></table>".getBytes(StandardCharsets.UTF_8));
            // A temp directory outside the app home shows the output path is not limited to the
            // cache directory.
            Path target = Files.createTempDirectory("r2e-any").resolve("any.xls");
            String page = app.get("/rep2excel/getexcel.do?filepath=" + URLEncoder.encode(report.toString(), "UTF-8")
                    + "&outputfile=" + URLEncoder.encode(target.toString(), "UTF-8")).text();
            assertTrue(page.contains(target.toString()), page);
            assertTrue(Files.size(target) > 0);

            String other = EmbeddedApp.otherLocalAddress();
            // Skips only the trusted-host part; the save checks above have already passed.
            assumeTrue(other != null, "no non-loopback address");
            page = app.request(other, "/rep2excel/getexcel.do", null, null).text();
            assertTrue(page.contains("The request does not come from a trusted host."), page);
        }
    }

    @Test
    void blockedRefusesConversions() throws Exception {
        try (EmbeddedApp app = EmbeddedApp.start("blocked=true\n")) {
            String page = app.get("/rep2excel/getexcel.do").text();
            assertTrue(page.contains("The service is blocked by the administrator."), page);
        }
    }

    @Test
    void withoutConfigDirThereIsNoSmtp() throws Exception {
        // null starts the app without a configuration directory, so no SMTP settings exist.
        try (EmbeddedApp app = EmbeddedApp.start(null)) {
            String page = app.get("/rep2excel/admin/serverConfig.do").text();
            assertTrue(page.contains("You have not setup the configuration directory"));
            assertTrue(page.contains("<font color=\"#FF0000\">Not Found</font>"));
            assertTrue(page.contains("SMTP features disabled."));

            page = app.get("/rep2excel/getexcel.do?filepath=r.htm&mailto=on&recipients=a@example.com").text();
            assertTrue(page.contains("please setup the outgoing SMTP first."), page);
        }
    }
}
