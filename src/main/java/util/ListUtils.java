/*
 * Copies an array into an ArrayList, unlike Arrays.asList, whose list is fixed in size and backed
 * by the array.
 */
package util;

import java.util.ArrayList;
import java.util.Arrays;

public class ListUtils {

    /**
     * Returns a new, modifiable list holding the array's elements.
     */
    public static <T> ArrayList<T> toArrayList(T[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
