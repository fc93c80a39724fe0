/*
 * Lets a list report a category tap together with the row view that was tapped.
 */
package app.ui;

import android.view.View;

import com.belvifen.cards.model.Category;

/**
 * Told when a category row is tapped; the category's preselected flag already holds the new state.
 */
public interface CategoryToggleCallback {

    void onCategoryToggled(Category category, View row);
}
