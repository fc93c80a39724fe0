/*
 * Tracks per UTC day whether a heartbeat is due and which user agent was active.
 * shouldSendHeartbeat allows one send per day through a global timestamp. addHeartbeat files the
 * day under the user agent's string set, and getAllRecords and clearRecords read and prune those
 * sets. Every preference that holds a Set counts as one user agent's dates. All methods are
 * synchronized and write with commit, so each change is on disk before the next call reads it.
 */
package heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.heartbeatinfo.HeartBeatResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Heartbeat records in SharedPreferences, kept as the library's (package-private) heartbeat storage
 * keeps them: one set of UTC dates per user agent, a record count (at most 30) and the last dates.
 */
class HeartbeatStore {
    private static final String GLOBAL = "fire-global";
    private static final String COUNT = "fire-count";
    private static final String LAST_DATE = "last-used-date";

    private final SharedPreferences prefs;

    HeartbeatStore(Context context, String persistenceKey) {
        prefs = context.getSharedPreferences("FirebaseHeartBeat" + persistenceKey, Context.MODE_PRIVATE);
    }

    synchronized boolean shouldSendHeartbeat(long now) {
        // Calendar days are compared, not 24-hour spans, so a send at 23:59 UTC and a call at
        // 00:01 the next day give true. Only a true answer stores now.
        if (prefs.contains(GLOBAL) && date(prefs.getLong(GLOBAL, -1)).equals(date(now))) return false;
        prefs.edit().putLong(GLOBAL, now).commit();
        return true;
    }

    synchronized void markSent() {
        String today = date(System.currentTimeMillis());
        prefs.edit().putString(LAST_DATE, today).commit();
        // Today's date is dropped from its user agent so it won't show in later records; LAST_DATE
        // being today keeps addHeartbeat from filing it again.
        removeDate(today);
    }

    synchronized List<HeartBeatResult> getAllRecords() {
        List<HeartBeatResult> records = new ArrayList<>();
        String today = date(System.currentTimeMillis());
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!(entry.getValue() instanceof Set)) continue;
            Set<String> dates = new HashSet<>((Set<String>) entry.getValue());
            // Today's date is left out of the result but stays in storage.
            dates.remove(today);
            if (!dates.isEmpty()) records.add(HeartBeatResult.create(entry.getKey(), new ArrayList<>(dates)));
        }
        // Reading the records counts as a send, so shouldSendHeartbeat answers false for the rest
        // of the UTC day.
        prefs.edit().putLong(GLOBAL, System.currentTimeMillis()).commit();
        return records;
    }

    // Keeps only today's date of each user agent.
    synchronized void clearRecords() {
        SharedPreferences.Editor editor = prefs.edit();
        String today = date(System.currentTimeMillis());
        int count = 0;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!(entry.getValue() instanceof Set)) continue;
            if (((Set<?>) entry.getValue()).contains(today)) {
                editor.putStringSet(entry.getKey(), new HashSet<>(Collections.singleton(today)));
                count++;
            } else {
                editor.remove(entry.getKey());
            }
        }
        // COUNT becomes the number of entries kept, for example 1 when one agent holds today, and
        // the key is removed when none does.
        if (count == 0) editor.remove(COUNT); else editor.putLong(COUNT, count);
        editor.commit();
    }

    synchronized void addHeartbeat(long millis, String userAgent) {
        String day = date(millis);
        // A second heartbeat on the same day adds no new date; if a different user agent reports,
        // the day moves over to it, so a day sits under one agent.
        if (prefs.getString(LAST_DATE, "").equals(day)) {
            String stored = userAgentOf(day);
            if (stored != null && !stored.equals(userAgent)) {
                removeDate(day);
                prefs.edit().putStringSet(userAgent, with(userAgent, day)).commit();
            }
            return;
        }
        long count = prefs.getLong(COUNT, 0);
        // The stored count never passes 29: at 29 the new day would be the 30th, so the oldest day
        // is removed first (29 → 28) and the count then rises back to 29.
        if (count + 1 == 30) {
            removeOldestDate();
            count = prefs.getLong(COUNT, 0);
        }
        prefs.edit().putStringSet(userAgent, with(userAgent, day)).putLong(COUNT, count + 1).putString(LAST_DATE, day).commit();
    }

    private Set<String> with(String userAgent, String day) {
        // The stored set is copied because the set returned by getStringSet must not be changed in
        // place; the copy is what gets written back.
        Set<String> dates = new HashSet<>(prefs.getStringSet(userAgent, new HashSet<>()));
        dates.add(day);
        return dates;
    }

    private String userAgentOf(String day) {
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Returns the first user agent whose set holds the day; if several do, which one wins
            // depends on the map's order.
            if (entry.getValue() instanceof Set && ((Set<?>) entry.getValue()).contains(day)) return entry.getKey();
        }
        return null;
    }

    private void removeDate(String day) {
        String userAgent = userAgentOf(day);
        if (userAgent == null) return;
        Set<String> dates = new HashSet<>(prefs.getStringSet(userAgent, new HashSet<>()));
        dates.remove(day);
        if (dates.isEmpty()) prefs.edit().remove(userAgent).commit();
        else prefs.edit().putStringSet(userAgent, dates).commit();
    }

    private void removeOldestDate() {
        String oldest = null;
        // Dates compare as strings; zero-padded year-month-day strings sort in the same order as
        // the days they name.
        String userAgent = "";
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!(entry.getValue() instanceof Set)) continue;
            for (String day : (Set<String>) entry.getValue()) {
                if (oldest == null || oldest.compareTo(day) > 0) {
                    oldest = day;
                    userAgent = entry.getKey();
                }
            }
        }
        Set<String> dates = new HashSet<>(prefs.getStringSet(userAgent, new HashSet<>()));
        dates.remove(oldest);
        // The agent keeps its set even if it is now empty, and COUNT drops by one.
        prefs.edit().putStringSet(userAgent, dates).putLong(COUNT, prefs.getLong(COUNT, 0) - 1).commit();
    }

    private static String date(long millis) {
        // Locale.UK gives plain Western digits, and UTC means the day changes at midnight UTC, not
        // at local midnight.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
