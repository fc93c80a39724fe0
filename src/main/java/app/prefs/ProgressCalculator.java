/*
 * Turns counts of cards grouped by how often they were known into one learning percentage.
 */
package app.prefs;

public class ProgressCalculator {

    /**
     * Learning progress in percent of total: a card known n times (n = 1 to 5) counts as n/5
     * learned. A total of 0 gives NaN.
     */
    public static double calculateProgress(int five, int four, int three, int two, int one, long total) {
        // Example: five=2, one=3 and total=10 give (10+3)/50*100 = 26.0.
        return (5.0 * five + 4 * four + 3 * three + 2 * two + one) / (5.0 * total) * 100;
    }
}
