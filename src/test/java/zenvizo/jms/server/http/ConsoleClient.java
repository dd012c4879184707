/*
 * Drives the console over HTTP the way a browser does. get and post remember the last address and
 * answer, and form parses one form of that answer into its fields. Tests change a few of those
 * fields, and Form.submit sends them back to the form's action, resolved against the last address.
 * follow goes on to the page named in a Refresh header. The CookieManager keeps the session
 * cookie, so a logon carries over to later calls. Every get or post replaces page, so a Form has
 * to be submitted before any other request, because submit looks for its button in client.page.
 */
package zenvizo.jms.server.http;

import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: a browser-like client of the console, keeping its cookies; it fills in and sends a
 * page's form the way a browser does (the page's values, a few of them changed) and follows the
 * Refresh answer of the commands.
 */
class ConsoleClient {

    /**
     * Scheme, host and port only; get, post and follow append their paths to it, so those paths
     * must start with a slash.
     */
    final String base;
    final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    /** The last page: its address and body. */
    String url;
    /**
     * Replaced by every get and post (getBytes leaves it alone); follow, form and Form.submit all
     * read it.
     */
    HttpResponse<String> page;

    /** A client of the console on this port, once the console listens (it starts in its own thread). */
    ConsoleClient(int port) throws Exception {
        base = "http://127.0.0.1:" + port;
        // Polls with plain TCP connects: up to 101 attempts 100 ms apart, about ten seconds, and
        // then it rethrows the last connect failure.
        for (int i = 0;; i++) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                if (i == 100)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
        // Headers alternate name and value; an odd last entry is ignored because i + 1 must still
        // be in range.
        for (int i = 0; i + 1 < headers.length; i += 2)
            b.header(headers[i], headers[i + 1]);
        // Set before sending so Form.submit can resolve relative form actions against it.
        url = base + path;
        return page = http.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /**
     * For answers that are not text; it changes neither url nor page.
     */
    HttpResponse<byte[]> getBytes(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    HttpResponse<String> post(String path, List<String[]> params) throws Exception {
        url = base + path;
        // The body is the form-urlencoded string built by encode.
        return page = http.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(encode(params))).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /** Follows the Refresh header of the last answer (the page a command sends the browser on to). */
    HttpResponse<String> follow() throws Exception {
        String refresh = page.headers().firstValue("Refresh").orElse(null);
        // Expects a value such as "0; URL=/x.jsp"; substring(7) drops the seven characters of "0;
        // URL=", leaving "/x.jsp", which get appends to base.
        assertTrue(page.body(), refresh != null && refresh.startsWith("0; URL="));
        return get(refresh.substring(7));
    }

    /** Signs on through the sign-on form as a browser does; the answer is the page it lands on. */
    HttpResponse<String> logon(String user, String pass) throws Exception {
        get("/jeefsSignon.jsp");
        // The first form on the sign-on page.
        Form f = form(null);
        f.set("USER", user).set("PASS", pass);
        // No button is named, so no button pair is sent.
        f.submit(null);
        // If the sign-on answers with a Refresh it is followed, so page ends up as the landing
        // page.
        if (page.headers().firstValue("Refresh").isPresent())
            follow();
        return page;
    }

    /** The form of the last page holding the submit button named button (the first form if null). */
    Form form(String button) {
        String html = page.body();
        // Group 1 holds the form tag's attributes and group 2 its body, up to </form> or the end
        // of the page; the lazy match keeps adjacent forms apart.
        Matcher m = Pattern.compile("(?is)<form([^>]*)>(.*?)(</form>|$)").matcher(html);
        while (m.find()) {
            // The button name goes into the pattern as it is; the character after it must be a
            // quote, space or '>', so SAVE does not match SAVE_AS.
            if (button == null || Pattern.compile("(?i)<input[^>]*type=\"?submit\"?[^>]*name=\"?" + button + "[\" >]")
                    .matcher(m.group(2)).find())
                return new Form(this, m.group(1), m.group(2));
        }
        // An AssertionError fails the test and carries the whole page in its message.
        throw new AssertionError("no form with " + button + " in " + html);
    }

    static String encode(List<String[]> params) {
        StringBuilder sb = new StringBuilder();
        for (String[] p : params) {
            if (sb.length() > 0)
                sb.append('&');
            // URLEncoder uses form encoding: a space becomes '+', and ';' becomes %3B.
            sb.append(URLEncoder.encode(p[0], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(p[1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    static String attr(String tag, String name) {
        // The value may be double-quoted, single-quoted or unquoted up to whitespace or '>'. The
        // leading \s keeps "name" from matching inside "data-name", which is why callers pad tags
        // with spaces.
        Matcher m = Pattern.compile("(?is)\\s" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]*))").matcher(tag);
        if (!m.find())
            return null;
        // Exactly one of the three groups matched; an unquoted empty value gives "".
        String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
        // &amp; is replaced last, so "&amp;lt;" decodes once to "&lt;" and not on to "<".
        return v.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** A form: the fields a browser sends, in page order. */
    static class Form {
        final ConsoleClient client;
        final String action;
        final String method;
        /**
         * Name and value pairs in page order; a name may repeat, as with a multiple select.
         */
        final List<String[]> fields = new ArrayList<>();

        Form(ConsoleClient client, String formTag, String body) {
            this.client = client;
            action = attr(formTag, "action");
            String m = attr(formTag, "method");
            // Without a method attribute the form is sent as a GET, as in HTML.
            method = m == null ? "get" : m.toLowerCase();
            // Group 1 is the field kind and group 2 its attributes. Group 3 is the text after the
            // tag up to the next field or the form end, which holds the content and end tag of a
            // textarea or select.
            Matcher t = Pattern.compile("(?is)<(input|select|textarea)\\b([^>]*)>(.*?)(?=<input|<select|<textarea|</form|$)").matcher(body);
            while (t.find()) {
                // The padding lets attr's leading \s match the first attribute, and lets the
                // checked test below match at the end.
                String tag = " " + t.group(2) + " ";
                String name = attr(tag, "name");
                if (name == null)
                    continue;
                String type = attr(tag, "type");
                type = type == null ? "text" : type.toLowerCase();
                if (t.group(1).equalsIgnoreCase("input")) {
                    // Submit buttons are skipped here; submit adds only the one that is pressed.
                    if (type.equals("submit"))
                        continue;
                    // Unchecked radios and checkboxes are not sent; "checked" must be a whole
                    // word, preceded by whitespace and followed by whitespace or '>'.
                    if ((type.equals("radio") || type.equals("checkbox")) && !tag.matches("(?is).*\\schecked[\\s>].*"))
                        continue;
                    String v = attr(tag, "value");
                    // A checkbox without a value sends "on", like a browser; other inputs without
                    // a value send "".
                    fields.add(new String[] { name, v == null ? (type.equals("checkbox") ? "on" : "") : v });
                } else if (t.group(1).equalsIgnoreCase("textarea")) {
                    String text = t.group(3);
                    // The text up to the end tag; if there is no end tag, indexOf gives -1,
                    // Math.max turns it into 0, and the value is empty.
                    fields.add(new String[] { name, text.substring(0, Math.max(0, text.toLowerCase().indexOf("</textarea"))) });
                } else {
                    String options = t.group(3);
                    // Cutting at </select keeps options of later text out; without that end tag
                    // the whole text is searched.
                    options = options.substring(0, options.toLowerCase().indexOf("</select") < 0 ? options.length() : options.toLowerCase().indexOf("</select"));
                    Matcher o = Pattern.compile("(?is)<option([^>]*)>").matcher(options);
                    String first = null;
                    boolean any = false;
                    while (o.find()) {
                        // v is null when an option has no value attribute.
                        String v = attr(" " + o.group(1) + " ", "value");
                        if (first == null)
                            first = v;
                        // Every selected option adds a pair, so a multiple select can yield
                        // several pairs with one name.
                        if (o.group(1).matches("(?is).*\\sselected(\\s.*|$)")) {
                            fields.add(new String[] { name, v });
                            any = true;
                        }
                    }
                    // A single select with nothing marked selected sends its first option, as a
                    // browser shows that one; a multiple select then sends nothing.
                    if (!any && first != null && !tag.toLowerCase().contains("multiple"))
                        fields.add(new String[] { name, first });
                }
            }
        }

        /** Sets a field: every field of this name gets the value, or one is added. */
        Form set(String name, String value) {
            // For fields A=1 and A=2, set("A", "3") makes both 3; setAll is the way to change how
            // many there are.
            boolean found = false;
            for (String[] f : fields)
                if (f[0].equals(name)) {
                    f[1] = value;
                    found = true;
                }
            if (!found)
                fields.add(new String[] { name, value });
            return this;
        }

        /** Sets a field to several values (a multiple select). */
        Form setAll(String name, String... values) {
            // All pairs of the name are removed first; no values leaves none, like a multiple
            // select with nothing chosen.
            fields.removeIf(f -> f[0].equals(name));
            for (String v : values)
                fields.add(new String[] { name, v });
            return this;
        }

        /**
         * Returns the first value under the name, or null if the form has no such field.
         */
        String value(String name) {
            for (String[] f : fields)
                if (f[0].equals(name))
                    return f[1];
            return null;
        }

        /** Sends the form with the submit button named button (none if null). */
        HttpResponse<String> submit(String button) throws Exception {
            // Works on a copy, so the button pair does not stay in fields if the form is sent
            // again.
            List<String[]> params = new ArrayList<>(fields);
            if (button != null) {
                // Searches the current page, not the form body, so the page must not have changed
                // since the form was taken.
                Matcher b = Pattern.compile("(?i)<input[^>]*type=\"?submit\"?[^>]*name=\"?" + button + "[\" >][^>]*>").matcher(client.page.body());
                assertTrue(button, b.find());
                // The button's value is sent as a browser sends it, or "" without one.
                String v = attr(" " + b.group() + " ", "value");
                params.add(new String[] { button, v == null ? "" : v });
            }
            // Resolves the action against the last address: "b.jsp" seen from "/a/x.jsp" becomes
            // "/a/b.jsp"; getPath drops any query in the action.
            String target = URI.create(client.url).resolve(action).getPath();
            if (method.equals("post"))
                return client.post(target, params);
            // A GET carries the fields in the query string; with no fields the address ends in
            // "?".
            return client.get(target + "?" + encode(params));
        }
    }
}
