/*
 * Holds the R.style id of the dialogs' theme as a constant.
 */
package unnamed;

import com.dormetix.doodlejump.R;

/** Theme of the alert dialogs. */
public final class DialogThemes {
    public static final int alertDialogTheme = R.style.alertDialogTheme;
}
