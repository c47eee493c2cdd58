/*
 * Checks the JSP tags by serving real pages from an embedded Tomcat and matching the HTML they
 * return. Tomcat is started once for the whole class, with the example folder at the root context
 * and the test pages under /test. It is stopped after all tests have run. Each test fetches a page
 * over HTTP as one string and uses plain string or regex checks on it.
 */
package com.cj.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs both tags on JSP pages in embedded Tomcat 9: the example page, and a test page for the
 * cases the example lacks.
 */
public class TagPagesTest {

    /**
     * Group 1 is the generated id, nine letters followed by digits; only its first match in a page
     * is used.
     */
    private static final Pattern GET_CLIENT_ID = Pattern.compile(
            "function getClientId\\(\\)\\{ var id='([A-Za-z]{9}\\d+)';"
            + "var ans= localStorage.getItem\\('clndtgcj2011'\\);");

    private static final String REMOVE = "localStorage.removeItem('clndtgcj2011');";

    private static Tomcat tomcat;

    @BeforeClass
    public static void start() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Port 0 lets the OS pick a free port; get() reads the bound port back through
        // getLocalPort().
        tomcat.setPort(0);
        // Creates the default connector, which must exist before start() or nothing listens.
        tomcat.getConnector();
        addPages("", "example");
        addPages("/test", "src/test/webapp");
        tomcat.start();
    }

    /** Serves a folder of pages; the TLD in target/classes/META-INF is found as in the jar. */
    private static void addPages(String path, String dir) {
        Context context = tomcat.addWebapp(path, new File(dir).getAbsolutePath());
        ((StandardJarScanner) context.getJarScanner()).setScanAllDirectories(true);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stop comes before destroy, the order Tomcat's lifecycle requires.
        tomcat.stop();
        tomcat.destroy();
    }

    private static String get(String path) throws Exception {
        URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + path);
        try (InputStream in = url.openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole stream one token; an empty body makes next() throw,
            // failing the test.
            return s.useDelimiter("\\A").next();
        }
    }

    private static String clientId(String page) {
        Matcher m = GET_CLIENT_ID.matcher(page);
        // Passing the page as the message shows the full HTML when the pattern is missing.
        assertTrue(page, m.find());
        return m.group(1);
    }

    @Test
    public void clientIdWritesFunctionWithFreshId() throws Exception {
        String first = clientId(get("/"));
        // Two requests must produce different ids, so the id is generated per request and not
        // cached.
        assertNotEquals(first, clientId(get("/")));
    }

    @Test
    public void resetIdRemovesStoredIdWhenCondTrue() throws Exception {
        String page = get("/?reset=yes");
        assertTrue(page, page.contains(REMOVE));
        // The removal must come before the first getClientId() call so the stored id is cleared
        // first.
        assertTrue(page, page.indexOf(REMOVE) < page.indexOf("getClientId());"));
    }

    @Test
    public void resetIdWritesNothingWhenCondFalse() throws Exception {
        String page = get("/");
        assertFalse(page, page.contains("removeItem"));
    }

    @Test
    public void scriptAttributeWrapsOutputAndBodyNeverShows() throws Exception {
        String wrap = "<script type=\"text/javascript\">\n";
        String example = get("/");
        String test = get("/test/tags.jsp");
        assertTrue(example, example.contains(wrap + "function getClientId()"));
        // The test page shows the script attribute wrapping the reset tag's output, and the next
        // check shows a plain script block around the client-id function.
        assertTrue(test, test.contains(wrap + REMOVE + "\n</script>"));
        assertTrue(test, test.contains("<script>\nfunction getClientId()"));
        assertEquals(example, -1, example.indexOf("never shown"));
        assertEquals(test, -1, test.indexOf("never shown"));
    }
}
