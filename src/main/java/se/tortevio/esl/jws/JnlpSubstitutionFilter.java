/*
 * Post-processes a JNLP document produced further down the chain before it is sent. The body that
 * downstream code writes is captured in memory. Every snapshot version in it then gets the
 * filter's startup time appended, and the $main-class-arguments placeholder is replaced by one
 * XML-escaped argument element per request parameter. No-cache headers are set when a snapshot is
 * present. The rewritten text is then written to the real response with a matching byte length,
 * and init must run first, since the startup time and the config check depend on it.
 */
package se.tortevio.esl.jws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JnlpSubstitutionFilter implements Filter {
    private static final Logger log = LogManager.getLogger(JnlpSubstitutionFilter.class);

    /**
     * In the document the placeholder is written as "$" followed by this name.
     */
    private static final String ARGUMENT_PLACEHOLDER_VARIABLE_NAME = "main-class-arguments";
    private FilterConfig filterConfig;

    /**
     * Gives downstream code a writer and a stream that both feed one byte buffer, so output
     * through either path is captured.
     */
    private static class ByteArrayPrintWriter {
        private ByteArrayOutputStream baos = new ByteArrayOutputStream();
        private PrintWriter pw = new PrintWriter(baos);
        private ServletOutputStream sos = new ByteArrayServletStream(baos);

        public PrintWriter getWriter() {
            return pw;
        }

        public ServletOutputStream getStream() {
            return sos;
        }
    }

    /**
     * Sends each byte into the shared buffer; toString decodes the buffer with the platform
     * default charset, the same one the PrintWriter encodes with.
     */
    private static class ByteArrayServletStream extends ServletOutputStream {
        ByteArrayOutputStream baos;

        ByteArrayServletStream(ByteArrayOutputStream baos) {
            this.baos = baos;
        }

        public void write(int b) throws IOException {
            baos.write(b);
        }

        public String toString() {
            return baos.toString();
        }
    }

    /**
     * Milliseconds since the epoch at init, appended to snapshot versions so that a restart
     * changes every snapshot version in served documents.
     */
    private long startupTime = 0;

    private Pattern snapshotPattern = Pattern.compile("[0-9\\.]+-SNAPSHOT");

    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        startupTime = new Date().getTime();
    }

    public void destroy() {
        this.filterConfig = null;
        startupTime = 0;
    }

    public void doFilter(ServletRequest request,
            ServletResponse response, FilterChain chain) throws IOException, ServletException {

        log.trace("L44992 : entered");
        // Before init or after destroy, the chain is not called and the response gets no body.
        if (filterConfig == null) {
            log.trace("L44993 : filterConfig is null");
            return;
        }

        final ByteArrayPrintWriter baWriter = new ByteArrayPrintWriter();
        final HttpServletResponse httpResponse = (HttpServletResponse)response;


        // Body output is held in baWriter, while the content type still goes straight to the real
        // response.
        chain.doFilter(request, new HttpServletResponseWrapper(httpResponse) {

            public PrintWriter getWriter() {
                return baWriter.getWriter();
            }

            public ServletOutputStream getOutputStream() {
                return baWriter.getStream();
            }

            public void setContentType(String type) {
                httpResponse.setContentType(type);
            }
        });

        StringBuilder sb = new StringBuilder();
        // Each parameter value becomes one escaped argument element, in the order the names are
        // enumerated; with no parameters the placeholder becomes empty.
        Enumeration<String> e = request.getParameterNames();
        while (e.hasMoreElements()) {
            sb.append("<argument>");
            sb.append(escapeXml(String.valueOf(request.getParameter(e.nextElement()))));
            sb.append("</argument>");
        }
        log.debug("L44994 : arguments='" + sb.toString() + "'");

        // Text written through the writer stays in its buffer until flushed.
        baWriter.getWriter().flush();
        String jnlpString =  baWriter.getStream().toString();
        Matcher m = snapshotPattern.matcher(jnlpString);

        if (m.find()) { //if document contains snapshot version add cache headers to force refresh of jnlp file

            httpResponse.setHeader("Cache-Control", "no-cache");
            httpResponse.setDateHeader("Expires", 0L);
            httpResponse.setHeader("Pragma", "No-cache");
            httpResponse.setDateHeader("Last-Modified", 0L);
        }

        // replaceAll resets the matcher, so every snapshot version is rewritten, not only the one
        // find located; e.g. "1.0-SNAPSHOT" with startup time 1000 becomes "1.0-SNAPSHOT-1000".
        jnlpString = m.replaceAll("$0-" + startupTime);
        // quoteReplacement keeps any "$" and "\" in parameter values literal in the replacement.
        jnlpString = jnlpString.replaceAll("(?:\\$" + ARGUMENT_PLACEHOLDER_VARIABLE_NAME + ")",
                Matcher.quoteReplacement(sb.toString()));

        log.debug("L44995 : Substituted jnlp='" + jnlpString + "'");

        // The length is counted in bytes of the response's encoding, because characters and bytes
        // differ for non-ASCII text.
        response.setContentLength(jnlpString.getBytes(response.getCharacterEncoding()).length);
        PrintWriter out = response.getWriter();
        out.write(jnlpString);
        out.close();
    }

    // Escapes request values so they stay plain text inside the jnlp XML
    private static String escapeXml(String value) {
        // "&" is replaced first so that the ampersands added by the later entities are not escaped
        // again.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
