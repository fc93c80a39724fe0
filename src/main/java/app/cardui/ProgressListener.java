/*
 * Reports the outcome of one answered study card as an int.
 */
package app.cardui;

/**
 * Told after a study card was answered: 1 known, 0 not known, 2 partially known.
 */
public interface ProgressListener {

    void onCardAnswered(int result);
}
