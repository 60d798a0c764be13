/*
 * Each constant is the generated id of the string resource of the same name. The int is fixed at
 * build time, and it resolves to text in the device's language only when it is looked up through
 * Resources.
 */
package unnamed;

import com.dormetix.doodlejump.R;

/** Strings: reminders, permission, restore, support form and video dialogs. */
public final class ReminderTextIds {
    /**
     * ADIBODOT_MESSAGE and its phone and tablet button labels form one set.
     */
    public static final int ADIBODOT_MESSAGE = R.string.ADIBODOT_MESSAGE;
    public static final int BTN_ADIBODOT_PHONE = R.string.BTN_ADIBODOT_PHONE;
    public static final int BTN_ADIBODOT_TABLET = R.string.BTN_ADIBODOT_TABLET;
    /**
     * Reminder texts: the two holiday strings here, and the reminders named by day count further
     * down.
     */
    public static final int holidays0302Reminder = R.string.holidays0302Reminder;
    public static final int holidays1702Reminder = R.string.holidays1702Reminder;
    /**
     * Validation messages of the support form: three invalid-field texts and noCategory.
     */
    public static final int invalidEmail = R.string.invalidEmail;
    public static final int invalidMessage = R.string.invalidMessage;
    public static final int invalidName = R.string.invalidName;
    public static final int noCategory = R.string.noCategory;
    public static final int oneDayReminder = R.string.oneDayReminder;
    /**
     * Permission dialog texts: explanation, never-ask and rationale messages, each with its
     * button, plus a decline button.
     */
    public static final int permissionDeclineButton = R.string.permissionDeclineButton;
    public static final int permissionExplanationButton = R.string.permissionExplanationButton;
    public static final int permissionExplanationMessage = R.string.permissionExplanationMessage;
    public static final int permissionNeverAskButton = R.string.permissionNeverAskButton;
    public static final int permissionNeverAskMessage = R.string.permissionNeverAskMessage;
    public static final int permissionRationaleButton = R.string.permissionRationaleButton;
    public static final int permissionRationaleMessage = R.string.permissionRationaleMessage;
    /**
     * Restore confirmation: a message with its negative and positive buttons.
     */
    public static final int restore_confirmation_message = R.string.restore_confirmation_message;
    public static final int restore_confirmation_negative = R.string.restore_confirmation_negative;
    public static final int restore_confirmation_positive = R.string.restore_confirmation_positive;
    public static final int sevenDaysReminder = R.string.sevenDaysReminder;
    public static final int twentyFiveDaysReminder = R.string.twentyFiveDaysReminder;
    /**
     * Video permission: a request dialog and a settings dialog, each with a message and two
     * buttons.
     */
    public static final int videoPermissionRequestMessage = R.string.videoPermissionRequestMessage;
    public static final int videoPermissionRequestNegative = R.string.videoPermissionRequestNegative;
    public static final int videoPermissionRequestPositive = R.string.videoPermissionRequestPositive;
    public static final int videoPermissionSettingsMessage = R.string.videoPermissionSettingsMessage;
    public static final int videoPermissionSettingsNegative = R.string.videoPermissionSettingsNegative;
    public static final int videoPermissionSettingsPositive = R.string.videoPermissionSettingsPositive;
}
