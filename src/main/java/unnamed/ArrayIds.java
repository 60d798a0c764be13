/*
 * Copies one R.array id into a constant of this package.
 */
package unnamed;

import com.dormetix.doodlejump.R;

/** String arrays. */
public final class ArrayIds {
    public static final int feedbackCategories = R.array.feedbackCategories;
}
