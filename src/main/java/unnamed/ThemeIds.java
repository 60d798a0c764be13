/*
 * Exposes the support form's style resource id to other packages.
 */
package unnamed;

import com.dormetix.doodlejump.R;

/** Theme of the support form. */
public final class ThemeIds {
    public static final int formTheme = R.style.formTheme;
}
