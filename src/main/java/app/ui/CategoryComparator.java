/*
 * Sorts categories in the order Category.compareTo defines; a null first argument throws
 * NullPointerException.
 */
package app.ui;

import com.belvifen.cards.model.Category;

import java.util.Comparator;

/**
 * Orders categories by their natural order (Category.compareTo).
 */
public class CategoryComparator implements Comparator<Category> {

    @Override
    public int compare(Category first, Category second) {
        return first.compareTo(second);
    }
}
