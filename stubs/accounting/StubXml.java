/*
 * Shared by the accounting stand-ins (not a stand-in itself): walks the child elements of an XML
 * text the way the services' own parsers would, for records the stand-ins keep and answer from.
 */
package accounting;

import java.util.Vector;

public class StubXml {
    /**
     * The top-level elements of xml, each as String[] {name, attributes, content}; a
     * self-closing element has empty content. Text between elements is skipped.
     */
    public static Vector children(String xml) {
        Vector result = new Vector();
        int i = 0;
        while ((i = xml.indexOf('<', i)) >= 0) {
            if (xml.startsWith("<?", i) || xml.startsWith("<!", i) || xml.startsWith("</", i)) {
                i = xml.indexOf('>', i) + 1;
                continue;
            }
            int close = xml.indexOf('>', i);
            String tag = xml.substring(i + 1, close);
            boolean selfClosing = tag.endsWith("/");
            if (selfClosing)
                tag = tag.substring(0, tag.length() - 1);
            String name = tag.split("\\s", 2)[0];
            String attributes = tag.length() > name.length() ? tag.substring(name.length()).trim() : "";
            if (selfClosing) {
                result.add(new String[] {name, attributes, ""});
                i = close + 1;
                continue;
            }
            // the matching end tag, counting nested elements of the same name
            int depth = 1;
            int at = close + 1;
            while (depth > 0) {
                int open = indexOfTag(xml, "<" + name, at);
                int end = xml.indexOf("</" + name + ">", at);
                if (end < 0)
                    return result;
                if (open >= 0 && open < end) {
                    int openClose = xml.indexOf('>', open);
                    if (xml.charAt(openClose - 1) != '/')
                        depth++;
                    at = openClose + 1;
                } else {
                    depth--;
                    at = end + name.length() + 3;
                    if (depth == 0)
                        result.add(new String[] {name, attributes, xml.substring(close + 1, end)});
                }
            }
            i = at;
        }
        return result;
    }

    // "<name" followed by a space, '>' or '/', so that <Item does not match <ItemRef
    private static int indexOfTag(String xml, String open, int from) {
        int i = from;
        while ((i = xml.indexOf(open, i)) >= 0) {
            char next = i + open.length() < xml.length() ? xml.charAt(i + open.length()) : ' ';
            if (next == '>' || next == '/' || Character.isWhitespace(next))
                return i;
            i += open.length();
        }
        return -1;
    }

    /** The content of the first top-level child named name, or "". */
    public static String child(String xml, String name) {
        Vector list = children(xml);
        for (int i = 0; i < list.size(); i++)
            if (((String[]) list.get(i))[0].equals(name))
                return ((String[]) list.get(i))[2];
        return "";
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
