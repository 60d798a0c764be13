/*
 * Holds R.color ids as constants, one for each tab state.
 */
package unnamed;

import com.dormetix.doodlejump.R;

/** Colours of the tournaments list tabs. */
public final class ColorIds {
    public static final int tabSelected = R.color.tabSelected;
    public static final int tabUnselected = R.color.tabUnselected;
}
