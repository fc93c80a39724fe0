/*
 * Applies text, fonts, visibility and colour to views found by id, with one cached icon typeface
 * shared by all calls. Text is set either through TextHelper.fromHtml or as it is. Icon styling
 * loads the FontAwesome font on first use and sets it as the typeface, while label and header
 * styling switch back to the default or bold font. Most methods only forward to setTextValue,
 * setIcon, styleAsIcon, styleAsLabel or styleHeader.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.joanzapata.iconify.fonts.FontAwesomeModule;

/**
 * Static helpers for the screens' views: text (rendered as HTML or plain), icon glyphs
 * (R.string.icon_*) in the FontAwesome font of the iconify library, the label, header and icon
 * styles, visibility and text colour. The view is the result of findViewById; the text setters
 * need a TextView. The other names are the callers' names for the same few behaviours.
 */
public abstract class ViewUtils {

    /**
     * Static, so the font file is read once per process and then reused by every screen.
     */
    private static Typeface iconFont;

    /** Loads the icon font once from the library's assets. */
    public static void initStyle(Context context) {
        if (iconFont == null) {
            // The asset file name comes from the iconify FontAwesome module, so the font matches
            // the glyph strings.
            iconFont = Typeface.createFromAsset(context.getAssets(), new FontAwesomeModule().ttfFileName());
        }
    }

    /** Text with HTML markup, e.g. "<b>3</b> cards". */
    public static void setText(View view, String text) {
        ((TextView) view).setText(TextHelper.fromHtml(text));
    }

    /** Text as it is, for counts, names and input fields. */
    public static void setTextValue(View view, String text) {
        ((TextView) view).setText(text);
    }

    public static void setLabelText(View view, String text) { setTextValue(view, text); }

    public static void setViewText(View view, String text) { setTextValue(view, text); }

    public static void setTextOnView(View view, String text) { setTextValue(view, text); }

    public static void setTitleText(View view, String text) { setTextValue(view, text); }

    public static void setPlainText(View view, String text) { setTextValue(view, text); }

    /** As setTextValue, but does nothing when the layout has no such view. */
    public static void setViewTextSafe(View view, String text) {
        // Only this variant tolerates a null view; the others throw on null or on a view that is
        // not a TextView.
        if (view != null) {
            setTextValue(view, text);
        }
    }

    /** An icon glyph (or a text starting with one) shown in the icon font. */
    public static void setIcon(View view, String icon) {
        setTextValue(view, icon);
        // The text is set before the font, so a glyph and any text after it both render in the
        // icon font.
        styleAsIcon(view);
    }

    public static void setIconText(View view, String icon) { setIcon(view, icon); }

    public static void setButtonText(View view, String text) { setIcon(view, text); }

    /**
     * Clears the glyph but keeps the icon typeface that was already applied.
     */
    public static void resetIcon(View view) { setTextValue(view, ""); }

    public static void styleAsIcon(View view) {
        // Initialising here means callers need not call initStyle first, because the view's
        // context is enough to reach the assets.
        initStyle(view.getContext());
        ((TextView) view).setTypeface(iconFont);
    }

    public static void styleIcon(View view) { styleAsIcon(view); }

    public static void applyIconFont(View view) { styleAsIcon(view); }

    public static void styleShopHeaderIcon(View view) { styleAsIcon(view); }

    /** Labels, buttons and fields use the normal text font. */
    public static void styleAsLabel(View view) {
        ((TextView) view).setTypeface(Typeface.DEFAULT);
    }

    public static void styleLabel(View view) { styleAsLabel(view); }

    public static void applyStyle(View view) { styleAsLabel(view); }

    /** A text field with its start text. */
    public static void styleTextField(View view, String text) {
        setTextValue(view, text);
        // The font is reset after the text is set, so a field that once showed an icon returns to
        // normal text.
        styleAsLabel(view);
    }

    /** Headers and titles are bold. */
    public static void styleHeader(View view) {
        ((TextView) view).setTypeface(Typeface.DEFAULT_BOLD);
    }

    public static void styleTitle(View view) { styleHeader(view); }

    public static void setTextColor(View view, int color) {
        ((TextView) view).setTextColor(color);
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        // GONE also frees the view's layout space, unlike INVISIBLE.
        view.setVisibility(View.GONE);
    }

    /** Hides the view and drops its click action; the caller sets both again. */
    public static void resetView(View view) {
        view.setVisibility(View.GONE);
        view.setOnClickListener(null);
    }
}
