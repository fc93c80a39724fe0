/*
 * Static helpers for text, dates and the HTML shown in the app's WebViews. In buildStyledHtml,
 * card HTML has its media redirected: replaceRemoteImages and replaceRemoteSounds point img and
 * source tags at local files and keep each remote URL in the tag's id. A style block and bridge
 * script are then wrapped around it. loadHtmlWithStyle configures the WebView, registers
 * LegalisBridge as Android and loads the page. prepareHtmlForSaving copies id back into src, so
 * stored HTML keeps the remote URLs.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.belvifen.cards.core.BelvifenApplication;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.MultipleChoice;

import org.joda.time.DateTime;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import app.prefs.AppSettings;
import app.log.AppLog;

public abstract class TextHelper {

    /**
     * Splits on underscores: de_AT gives language de and country AT, en gives an empty country,
     * and an empty string gives both empty. Tokens after the second are ignored.
     */
    public static Locale parseLocale(String text) {
        StringTokenizer stringTokenizer = new StringTokenizer(text, "_");
        String country = "";
        String language = stringTokenizer.hasMoreTokens() ? stringTokenizer.nextElement().toString() : country;
        if (stringTokenizer.hasMoreTokens()) {
            country = stringTokenizer.nextElement().toString();
        }
        return new Locale(language, country);
    }

    public static String toPlainText(String text) {
        return fromHtml(text).toString();
    }

    @SuppressWarnings("deprecation")
    public static String toHtmlString(Spanned spannedHtml) {
        // Html.toHtml with an option argument exists only from API 24 (N); older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.toHtml(spannedHtml, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.toHtml(spannedHtml);
        }
    }

    public static String currentDate() {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(now).toString();
    }

    /**
     * Numbers answers from 1 in list order, each followed by a space: two choices give "1.: first
     * 2.: second ", with emphasis and audio markers removed by stripEmphasis.
     */
    public static String answersToText(Card card) {
        StringBuilder text = new StringBuilder();
        int num = 1;
        for (MultipleChoice choice : card.multipleChoiceAnswers) {
            text.append(String.valueOf(num));
            text.append(".: ");
            text.append(stripEmphasis(choice.text));
            text.append(" ");

            num++;
        }
        return text.toString();
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    public static Spanned fromHtml(String source) {
        // Null stays null instead of throwing. From N on, legacy mode is passed so newer devices
        // parse like the older one-argument call.
        if (source == null) {
            return null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtmlWithHandlers(String source, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler);
        } else {
            return Html.fromHtml(source, imageGetter, tagHandler);
        }
    }

    public static String currentDateTime() {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(now).toString();
    }

    /**
     * Whole seconds since the epoch, truncated by the int cast.
     */
    public static int currentUnixTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static String appName(Context context) {

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label was given as a literal string, so nonLocalizedLabel is
        // read instead of a resource.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public static String extractBodyText(String html) {
        Document doc = Jsoup.parse(html);
        // Jsoup always builds a body element, so first() is not null. The result is the inner HTML
        // of body without the tag itself.
        return doc.select("body").first().html();
    }

    public static String callerTrace() {
        StringBuffer sb = new StringBuffer();
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Skip getStackTrace() and this method itself
        for (int i = 2; i < stackTrace.length; i++) {
            StackTraceElement frame = stackTrace[i];
            // Frames are concatenated with no separator between them.
            sb.append(frame.getClassName() + "." + frame.getMethodName() + ":" + frame.getLineNumber());
        }
        return sb.toString();


    }

    public static int todayAsInt() {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // A yyyyMMdd value fits in an int as an eight-digit number, and such numbers sort in the
        // same order as the dates they encode.
        return Integer.parseInt(sdf.format(now).toString());
    }

    public static int dateToInt(DateTime calendarDate) {
        return Integer.parseInt(calendarDate.toString("yyyyMMdd"));
    }

    public static DateTime intToDate(int intDate) {
        String s = String.valueOf(intDate);
        // Only eight-digit values are read, split 4-2-2 into year, month and day at midnight; a
        // shorter value such as 1231 returns null.
        if (s.length() == 8) {
            String year = s.substring(0, 4);
            String month = s.substring(4, 6);
            String day = s.substring(6, 8);
            return new DateTime(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day), 0, 0, 0, 0);
        } else {
            return null;
        }
    }

    public static String mimeTypeFromUrl(String url) {

        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // Null when the map knows no MIME type for the extension.
            String type = mime.getMimeTypeFromExtension(extension);
            return type;
        }
        return null;
    }

    public static String stripEmphasis(String toStrip) {
        // Italic and emphasised spans are removed together with their text, not just their tags.
        // (?s) lets a span cross line breaks, and .*? stops at the first closing tag. #Audio#
        // markers are dropped, then the rest becomes plain text.
        return toPlainText(toStrip.replaceAll("(?s)<i>.*?</i>", "")
                .replaceAll("(?s)<em>.*?</em>", "")
                .replaceAll("#Audio#", ""));
    }

    public static String md5(String string) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsae) {
            try {
                FirebaseCrashlytics.getInstance().recordException(nsae);
            } catch (Exception e) {
                AppLog.error("Fabric was not yet initialized!");
            }
            AppLog.logException(nsae);
            return null;
        }

        md.reset();
        byte[] buffer = string.getBytes();
        md.update(buffer);
        byte[] digest = md.digest();

        // BigInteger drops leading zeros, so a digest whose first byte is below 0x10 prints fewer
        // than 32 hex digits; the loop pads it back to the fixed length.
        String hex = new BigInteger(1, digest).toString(16);
        while (hex.length() < 32) {
            hex = "0" + hex;
        }
        return hex;
    }

    public static String buildStyledHtml(String content, Context context) {
        // Media URLs are rewritten first, so images and sounds already point at local files when
        // the page loads.
        String cleanedContent = replaceRemoteSounds(replaceRemoteImages(content));
        // The hanging-indent pair is removed first. The backreferences match only when text-indent
        // is the negative of margin-left, as in margin-left: 1.25cm; text-indent: -1.25cm;.
        // Running the second pattern first would remove the margin and leave the text-indent
        // behind.
        cleanedContent = cleanedContent.replaceAll("margin-left: (\\d).(\\d\\d)cm; text-indent: -\\1.\\2cm;", "");
        cleanedContent = cleanedContent.replaceAll("margin-left: (\\d).(\\d\\d)cm;", "");
        // With font size enforced, !important lets the * rule override sizes set inline in the
        // content.
        String importantSuffix = AppSettings.isFontSizeEnforced(context) ? " !important" : "";
        String darkFileRule = "";
        if (AppSettings.isDarkMode()) {
            // In dark mode, images whose src contains latex- are inverted and hue-rotated so their
            // colours flip against the dark background.
            darkFileRule = " img[src*=\"latex-\"] { filter: invert(100%) hue-rotate(180deg); } ";
            AppLog.debug("*** Additional rule for GIF: %s", darkFileRule);
        }
        final String style = "<style type=\"text/css\"> body { color: #5d5d5d; font-family: 'Roboto', 'Helvetica Neue', Helvetica, Arial, sans-serif; }  iframe {max-width: 100%;}  img { max-width: 100% !important; height:auto !important; } " +
                darkFileRule +
                " table { max-width: 100% !important; }  audio { max-width: 100% !important; } " +
                " iframe { max-width: 100% !important; }  pre { white-space: pre; white-space: pre-wrap; word-wrap: break-word;} b, strong { font-weight: bold; }  i, em { font-style: italic; }  * { font-size: " + AppSettings.getFontSize(context) + importantSuffix + ";} .legalbasis-link { color: #990000;} .sectionopener { color: green;}</style>";

        // These page functions forward to the bridge object registered as Android in
        // loadHtmlWithStyle. Content links call loadLegalisDoc with their data-* attributes.
        String javaScriptToInject = "<script type=\"text/javascript\">\n" +
                "   function showAndroidToast(toast) {\n" +
                "       Android.showToast(toast);\n" +
                "   }\n" +
                "   function loadLegalisDoc(element) {" +
                "       Android.loadLegalisDoc(element.getAttribute('data-parprefix'), element.getAttribute('data-artref'), element.getAttribute('data-parref'), element.getAttribute('data-pktref'), element.getAttribute('data-abrev'));\n" +
                "    }\n" +
                "</script>";

        // Existing html and body tags and an empty head are stripped, so the content can be
        // re-wrapped in one document with the style in head and the script at the end of body.
        String cleanedUpForInjection = "<html><head>" + style + "</head><body>" + cleanedContent.replaceAll("<html>", "").replaceAll("</html>", "").replaceAll("<body>", "").replaceAll("</body>", "").replaceAll("<head></head>", "") + javaScriptToInject + "</body></html>";

        return cleanedUpForInjection;
    }

    public static String prepareHtmlForSaving(String contentAsHtml) {
        AppLog.debug("Preparing html for saving: %s", contentAsHtml);

        // Remote URLs are first copied back from id into src for img and source tags. Then only
        // the body's inner HTML is kept, so anything in head, such as a style block, is dropped.
        // Newlines are removed and the result is trimmed.
        String withReplacedSoundAndImages = extractBodyText(localizeSounds(localizeImages(contentAsHtml)));

        String result = withReplacedSoundAndImages.replace("\n", "").trim();

        AppLog.debug("Result: %s", result);
        return result;
    }

    public static void showToast(String message, Context context) {
        showToastWithDuration(message, context, Toast.LENGTH_SHORT);
    }

    public static void showToastWithDuration(String message, Context context, int duration) {
        // A null context shows nothing; failures while creating or showing the toast are logged,
        // not thrown.
        if (context != null) {
            try {
                Toast toast = Toast.makeText(context, message, duration);
                toast.show();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    // Puts the original source, kept in the id attribute, back into src
    public static String localizeImages(String html) {
        Document doc = Jsoup.parse(html);
        for (Element elem : doc.select("img")) {
            // An img that never went through replaceRemoteImages has no id, and jsoup returns an
            // empty string for a missing attribute, so its src becomes empty.
            elem.attr("src", elem.attr("id"));
        }
        return doc.outerHtml();
    }

    // Puts the original source, kept in the id attribute, back into src
    public static String localizeSounds(String html) {
        Document doc = Jsoup.parse(html);
        for (Element elem : doc.select("source")) {
            // As in localizeImages, a source tag without an id ends with an empty src.
            elem.attr("src", elem.attr("id"));
        }
        return doc.outerHtml();
    }

    public static String replaceRemoteImages(String html) {
        Context context = BelvifenApplication.getAppContext();

        try {
            if (html != null) {
                Document doc = Jsoup.parse(html);
                Elements imageElements = doc.select("img");
                String localImagePrefix = MediaSync.getImageDirectory(context);

                for (Element elem : imageElements) {
                    String remoteUrl = elem.attr("src");
                    // The remote URL is stored in id before src changes, so localizeImages can
                    // restore it; this happens even when no local file turns up.
                    elem.attr("id", remoteUrl);
                    String localFilename = MediaSync.getFileName(remoteUrl);
                    String localImage;
                    if (MediaSync.isDownloaded(localFilename)) {
                        localImage = "file://" + localImagePrefix + urlEncode(localFilename);
                    } else {
                        MediaSync.downloadFile(remoteUrl, MediaSync.getFileName(remoteUrl));
                        if (MediaSync.isDownloaded(localFilename)) {
                            String urlEncoded = urlEncode(localFilename);
                            localImage = "file://" + localImagePrefix + urlEncoded;
                        } else {

                            // If the file is still missing after the download attempt, src keeps
                            // the remote URL.
                            continue;
                        }
                    }
                    elem.attr("src", localImage);
                }
                return doc.outerHtml();
            }
            // Null input gives an empty string, and any exception returns the input unchanged, so
            // a media problem never loses the content.
            return "";
        } catch (Exception e) {
            AppLog.error("*** There was an exception while trying to replace remote images:");
            AppLog.logException(e);
            return html;
        }
    }

    public static String replaceRemoteSounds(String html) {
        Context context = BelvifenApplication.getAppContext();

        try {
            if (html != null) {
                Document doc = Jsoup.parse(html);
                Elements soundElements = doc.select("source");
                // Sound files are looked up in the same directory as images.
                String localSoundPrefix = MediaSync.getImageDirectory(context);

                for (Element elem : soundElements) {
                    String remoteUrl = elem.attr("src");
                    elem.attr("id", remoteUrl);
                    String localFilename = MediaSync.getFileName(remoteUrl);
                    String localSound;
                    if (MediaSync.isDownloaded(localFilename)) {
                        AppLog.debug("*** File exists locally: " + localFilename + ", so we set the attribute value: file://" + localSoundPrefix + localFilename);
                        String urlEncoded = urlEncode(localFilename);
                        localSound = "file://" + localSoundPrefix + urlEncoded;
                    } else {
                        AppLog.debug("*** File does not exist locally: " + localFilename);
                        MediaSync.downloadFile(remoteUrl, MediaSync.getFileName(remoteUrl));
                        if (MediaSync.isDownloaded(localFilename)) {
                            String urlEncoded = urlEncode(localFilename);
                            localSound = "file://" + localSoundPrefix + urlEncoded;
                        } else {

                            continue;
                        }
                    }
                    elem.attr("src", localSound);
                }
                return doc.outerHtml();
            }
            return "";
        } catch (Exception e) {
            AppLog.error("*** There was an exception while trying to replace remote sounds:");
            AppLog.logException(e);
            return html;
        }
    }

    public static void setTextOnView(View view, String text) {
        ((TextView) view).setText(text);
    }

    public static void loadHtml(String html, final WebView webView, Activity context) {
        loadHtmlWithStyle(html, webView, context, AppSettings.getServerRootUrl());
    }

    public static void loadHtmlWithStyle(String html, final WebView webView, final Activity context, final String serverRootUrl) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // Registered as Android, the name used by the injected script and by the handlers added in
        // onPageFinished.
        webView.addJavascriptInterface(new LegalisBridge(context, context), "Android");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                AppLog.debug("*** WebView message: " + cm.message());
                // Returning true marks console messages as handled once they are logged.
                return true;
            }
        });

        if (AppSettings.isDarkMode()) {
            // An almost transparent black background (alpha 1 of 255) lets the views behind the
            // WebView show through. Force dark is applied only where the WebView supports it.
            webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON);
            }
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                final String js = "var img = document.getElementsByTagName('img'); for (var i = 0; i < img.length; ++i) {img[i].addEventListener(\"click\", function() {Android.showImage(this.src);}, false);};";
                view.evaluateJavascript(js, null);
                // Elements with class sectionopener reveal the element whose id is in their
                // data-opensection attribute, making it visible and displaying it as a block.
                final String openSectionJs = "var sectionopeners = document.getElementsByClassName(\"sectionopener\");\n" +
                        "for (var i = 0; i < sectionopeners.length; i++) {\n" +
                        "  sectionopeners.item(i).addEventListener(\"click\", function() {\n" +
                        "    var idOfSectionToOpen = this.dataset.opensection;\n" +
                        "    var sectionToOpen = document.getElementById(idOfSectionToOpen);\n" +
                        "    sectionToOpen.style.visibility='visible';\n" +
                        "    sectionToOpen.style.display='block';\n" +
                        "  });\n" +
                        "}";
                view.evaluateJavascript(openSectionJs, null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                Activity hostingActivity = (Activity) view.getContext();
                try {
                    hostingActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app on the device opens this kind of link.
                }
                // Every navigation, including plain link taps, is handed to another app via
                // ACTION_VIEW, and returning true keeps the WebView on the current page. If no app
                // can open the link, nothing happens.
                return true;
            }
        });
        // The base URL lets relative references in the content resolve, and about:blank is
        // recorded as the history URL.
        webView.loadDataWithBaseURL("http://www.flashcards.example/", html, "text/html", "UTF-8", "about:blank");
    }

}
