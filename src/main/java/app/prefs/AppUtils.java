/*
 * Answers the build's feature questions. Every feature flag is fixed to true, while the pro and
 * full-version checks read the user's stored pro state on each call.
 */
package app.prefs;

import com.belvifen.cards.core.BelvifenApplication;

/**
 * The build's feature flags. The paid edition follows the user's pro state, so no flag grants
 * what a purchase grants.
 */
public class AppUtils {

    public static boolean isFriendsEnabled() {
        return true;
    }

    public static boolean isInviteSupported() {
        return true;
    }

    public static boolean isSharingSupported() {
        return true;
    }

    public static boolean canShareCardboxes() {
        return true;
    }

    public static boolean isStudyModeFiveEnabled() {
        return true;
    }

    public static boolean isStudyModeSixEnabled() {
        return true;
    }

    public static boolean isCustomScheduleAvailable() {
        return true;
    }

    public static boolean isStudyTargetAvailable() {
        return true;
    }

    public static boolean isProVersion() {
        // Uses the application context, so it can be called with no screen at hand; isFullVersion
        // returns the same answer.
        return AppSettings.isProActive(BelvifenApplication.getAppContext());
    }

    public static boolean isFullVersion() {
        return isProVersion();
    }
}
