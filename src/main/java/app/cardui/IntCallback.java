/*
 * Single-method callback that hands one int result to a listener.
 */
package app.cardui;

public interface IntCallback {
	public void onSelected(int result);
}
