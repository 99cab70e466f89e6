/*
 * Lets downstream code see snapshot versions without their numeric suffix, while the client still
 * gets the suffixed version back. For each request, the version-id parameter and the jar URI are
 * rewritten when read, and the suffix is captured in a per-request slot. The response wrapper
 * appends that suffix to the jnlp version header when downstream code sets it. The suffix is
 * captured only when downstream code reads the parameter or the URI, so the header can carry it
 * only if one of those reads happens before setHeader.
 */
package se.tortevio.esl.jws;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Hides a numeric suffix after "-SNAPSHOT" from downstream code, then puts the suffix that the
 * request carried back into the jnlp version header on the way out.
 */
public class JarSnapshotSubstitutionFilter implements Filter {
    /**
     * Group 1 is the version up to -SNAPSHOT and group 2 the digits after it; e.g.
     * "1.2-SNAPSHOT-20" gives "1.2-SNAPSHOT" and "20".
     */
    private Pattern snapshotVersionPattern = Pattern.compile("([0-9\\.]+-SNAPSHOT)-([0-9]+)");
    /**
     * Must match the whole jar path; "/lib/app-1.2-SNAPSHOT-20.jar" gives group 1
     * "/lib/app-1.2-SNAPSHOT" and group 2 "20".
     */
    private Pattern snapshotJarPattern = Pattern.compile("(.+-[0-9\\.]+-SNAPSHOT)-([0-9]+)\\.jar");

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void destroy() {
    }

    public void doFilter(final ServletRequest request, final ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Kept per request, as the filter serves requests at the same time.
        final String[] timeStamp = {""};

        chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
            @Override
            public String getParameter(String name) {
                if ("version-id".equals(name)) {
                    String param = super.getParameter(name);
                    // Returning early keeps a missing parameter from reaching the matcher.
                    if (param == null) {
                        return param;
                    }
                    Matcher m = snapshotVersionPattern.matcher(param);
                    if (m.matches()) {
                        // The suffix is only stored on a match. Otherwise it keeps its previous
                        // value.
                        timeStamp[0] = m.group(2);
                        return m.group(1);
                    }
                    return param;
                } else {
                    return super.getParameter(name);
                }
            }

            @Override
            public String getRequestURI() {
                String path = super.getRequestURI();
                Matcher m = snapshotJarPattern.matcher(path);
                // As with the parameter, a match overwrites the stored suffix, so whichever of the
                // two is read last decides the header.
                if (m.matches()) {
                    timeStamp[0] = m.group(2);
                    return m.group(1) + ".jar";
                }
                return path;
            }
        }, new HttpServletResponseWrapper((HttpServletResponse) response) {

            @Override
            public void setHeader(String name, String value) {
                // Only a bare snapshot version gets the suffix; "1.2-SNAPSHOT" with a stored "20"
                // goes out as "1.2-SNAPSHOT-20", while other headers and values pass through
                // unchanged.
                if ("x-java-jnlp-version-id".equals(name) && value != null && value.matches("[0-9\\.]+-SNAPSHOT")) {
                    value += "-" + timeStamp[0];
                    super.setHeader(name, value);
                } else {
                    super.setHeader(name, value);
                }
            }
        });
    }
}
