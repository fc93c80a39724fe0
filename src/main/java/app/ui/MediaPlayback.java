/*
 * Silences the audio of a page shown in a WebView by running script in that page.
 */
package app.ui;

import android.webkit.WebView;

/**
 * Stops the HTML5 audio of a card page.
 */
public class MediaPlayback {

    /**
     * Pauses every audio element of the page; a view that does not exist yet is skipped.
     */
    public static void stopPlayback(WebView webView) {
        if (webView != null) {
            // An HTMLCollection has no forEach, so the array method is borrowed for it. The null
            // callback ignores the script's result.
            webView.evaluateJavascript(
                    "Array.prototype.forEach.call(document.getElementsByTagName('audio'), function(a) { a.pause(); });",
                    null);
        }
    }
}
