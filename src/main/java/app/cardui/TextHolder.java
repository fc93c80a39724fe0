/*
 * A BaseItem subclass that carries one mutable text string.
 */
package app.cardui;

public class TextHolder extends BaseItem {

	private String text;
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}	
	
}
