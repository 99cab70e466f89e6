/*
 * Starts one embedded Jetty server for the whole class, serving a temporary folder of two jnlp
 * files and three jars through the project's own web.xml, then checks the served documents,
 * headers and jars over HTTP. The files written in start are shared by every test, and the tests
 * only read them with GET requests. get builds a URL on the port the server bound, and body
 * decodes a response as UTF-8. tag extracts the numeric suffix the server adds to the 1.2-SNAPSHOT
 * version, so other tests can request the tagged jar.
 */
package se.tortevio.esl.jws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deploys src/main/webapp/WEB-INF/web.xml over a folder of jnlp files and jars, and asks over HTTP. */
class WebStartTest {
    /**
     * The $main-class-arguments placeholder is replaced by one argument element per query
     * parameter, and by nothing when there are none, as parametersBecomeEscapedArguments checks.
     */
    private static final String DESC = "<application-desc main-class=\"Main\">$main-class-arguments</application-desc>";
    /**
     * Each jar holds one distinct byte, so assertArrayEquals on a body shows exactly which file on
     * disk was served.
     */
    private static final byte[] APP = {1}, APP_1_1 = {2}, LIB = {3};

    @TempDir
    static Path webapp;
    private static Server server;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // app.jar is named through a version attribute and lib through a file name that carries
        // the snapshot version, so both forms of reference are exercised.
        Files.writeString(webapp.resolve("app.jnlp"), "<jnlp><resources><jar href=\"app.jar\" version=\"1.2-SNAPSHOT\"/>"
                + "<jar href=\"lib-1.2-SNAPSHOT.jar\"/></resources>" + DESC + "</jnlp>");
        Files.writeString(webapp.resolve("plain.jnlp"), "<jnlp><jar href=\"app.jar\" version=\"1.1\"/>" + DESC + "</jnlp>");
        // The name__Vversion.jar files are what version-id requests for app.jar resolve to:
        // 1.2-SNAPSHOT gives APP and 1.1 gives APP_1_1.
        Files.write(webapp.resolve("app__V1.2-SNAPSHOT.jar"), APP);
        Files.write(webapp.resolve("app__V1.1.jar"), APP_1_1);
        Files.write(webapp.resolve("lib-1.2-SNAPSHOT.jar"), LIB);
        server = new Server();
        // No port is set, so the connector binds a free one, which get later reads back from
        // server.getURI().
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        server.addConnector(connector);
        WebAppContext context = new WebAppContext(webapp.toString(), "/");
        // The descriptor path is relative to the working directory, so the tests must run from the
        // project root.
        context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        server.setHandler(context);
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<byte[]> get(String path) throws Exception {
        URI uri = URI.create("http://localhost:" + server.getURI().getPort() + path);
        return client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String body(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    /** The tag that a served app.jnlp gives "1.2-SNAPSHOT", checked to be the same on both jars. */
    private static String tag(HttpResponse<byte[]> jnlp) {
        // The backreference \1 makes the match fail unless app.jar's version and lib's file name
        // carry the same number, e.g. version 1.2-SNAPSHOT-42 with lib-1.2-SNAPSHOT-42.jar, in the
        // order written in app.jnlp.
        Matcher m = Pattern.compile("version=\"1\\.2-SNAPSHOT-([0-9]+)\"/><jar href=\"lib-1\\.2-SNAPSHOT-\\1\\.jar\"")
                .matcher(body(jnlp));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void snapshotVersionsAreTaggedAndNotCached() throws Exception {
        HttpResponse<byte[]> response = get("/app.jnlp");
        // The returned tag is discarded; the call only asserts that a consistent tag is present.
        tag(response);
        assertEquals("no-cache", response.headers().firstValue("Cache-Control").get());
        assertEquals("No-cache", response.headers().firstValue("Pragma").get());
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", response.headers().firstValue("Expires").get());
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", response.headers().firstValue("Last-Modified").get());

        HttpResponse<byte[]> plain = get("/plain.jnlp");
        assertTrue(body(plain).contains("<jar href=\"app.jar\" version=\"1.1\"/>"));
        // plain.jnlp has no snapshot version, so it must get neither the tag nor the no-cache
        // headers.
        assertFalse(plain.headers().firstValue("Cache-Control").isPresent());
        assertFalse(plain.headers().firstValue("Pragma").isPresent());

        // JnlpDownloadServlet prints a jnlp error through the writer and does not flush it.
        assertTrue(body(get("/plain.jnlp?version-id=9")).startsWith("10 "));
    }

    @Test
    void parametersBecomeEscapedArguments() throws Exception {
        // The query decodes to <&$\"'>, so each XML-special character must become an entity while
        // $ and the backslash pass through, and the arguments keep query order.
        assertTrue(body(get("/plain.jnlp?user=bob&x=%3C%26%24%5C%22%27%3E")).contains("<application-desc main-class=\"Main\">"
                + "<argument>bob</argument><argument>&lt;&amp;$\\&quot;&apos;&gt;</argument></application-desc>"));
        assertTrue(body(get("/plain.jnlp")).contains("<application-desc main-class=\"Main\"></application-desc>"));
    }

    @Test
    void taggedJarPathServesTheSnapshotJar() throws Exception {
        // The suffix comes from a fresh app.jnlp fetch, so the jar path uses whatever tag the
        // server issues at that moment.
        HttpResponse<byte[]> response = get("/lib-1.2-SNAPSHOT-" + tag(get("/app.jnlp")) + ".jar");
        assertEquals(200, response.statusCode());
        assertArrayEquals(LIB, response.body());
    }

    @Test
    void taggedVersionIdServesTheSnapshotJarAndIsSentBack() throws Exception {
        String version = "1.2-SNAPSHOT-" + tag(get("/app.jnlp"));
        HttpResponse<byte[]> response = get("/app.jar?version-id=" + version);
        assertArrayEquals(APP, response.body());
        // The header echoes the full tagged version-id, not the bare 1.2-SNAPSHOT that names the
        // file.
        assertEquals(version, response.headers().firstValue("x-java-jnlp-version-id").get());

        HttpResponse<byte[]> plain = get("/app.jar?version-id=1.1");
        assertArrayEquals(APP_1_1, plain.body());
        assertEquals("1.1", plain.headers().firstValue("x-java-jnlp-version-id").get());

        // Another request's suffix does not reach this one.
        get("/app.jar?version-id=1.2-SNAPSHOT-111");
        // Only inequality is asserted, so the untagged request may answer with any version other
        // than the earlier request's.
        assertNotEquals("1.2-SNAPSHOT-111",
                get("/app.jar?version-id=1.2-SNAPSHOT").headers().firstValue("x-java-jnlp-version-id").get());
    }
}
