/*
 * Keeps a single process-wide UserProfile that loadProfile and saveProfile overwrite with each
 * newly parsed profile.
 */
package app.prefs;

import com.belvifen.cards.model.UserProfile;

public class ProfileHolder {
	private static ProfileHolder instance;

	private UserProfile profile;

	public static ProfileHolder getInstance() {
		if (instance == null) {
			instance = new ProfileHolder();
		}
		return instance;
	}

	public void setProfile(UserProfile profile) {
		this.profile = profile;
	}

}
