package app.cardui;

/**
 * Common base of the rows of the shop grid (ShopItem and the TextHolder dividers).
 */
public class BaseItem {
}
