/*
 * Turns a string into pure ASCII by replacing each non-ASCII code point with a decimal character
 * reference; null stays null.
 */
package app.text;

/**
 * Escapes text sent to the server: every character outside ASCII becomes a numeric HTML entity.
 * Markup is kept, and the text reads the same through fromHtml or a WebView.
 */
public class TextEscaper {

    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        // The loop steps by code points, so a surrogate pair becomes one entity: U+00E9 gives
        // &#233; and U+1F600 gives &#128512;.
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            int c = text.codePointAt(i);
            if (c < 128) {
                escaped.append((char) c);
            } else {
                escaped.append("&#").append(c).append(';');
            }
        }
        return escaped.toString();
    }
}
