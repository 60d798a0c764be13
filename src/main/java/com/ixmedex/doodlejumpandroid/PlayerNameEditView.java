/*
 * Single-line text field for the player's name that limits what can be typed, blocks the selection
 * menu and suggestions, and masks listed words once editing ends. The masking in
 * checkStringForCurseWords runs on a Done, Search or Enter action, when a layout check finds the
 * soft keyboard closed, and in setEditText. The first two paths also reapply immersive full-screen
 * flags to the window's decor view. isInFocus tracks whether the field is being edited. The
 * Context must be an Activity, since init casts it to reach the window.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class PlayerNameEditView extends AppCompatEditText {
	private PlayerNameEditView instance = null;
	/**
	 * True while the field has focus or the keyboard is judged open; cleared when editing ends or
	 * focus is lost.
	 */
	public boolean isInFocus = false;

	public PlayerNameEditView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public PlayerNameEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public PlayerNameEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	private String storedPLayerName = "doodler";
	/**
	 * Returns the text with listed words replaced by dots, matched case-insensitively anywhere in
	 * the string, even inside longer words; an empty input or result becomes "doodler".
	 */
	private String checkStringForCurseWords(String checkString)
	{
		String[] curseWords = {"fuck", "f.u.c.k", "f u c k", "f*ck", "penis", "vagina", "wtf", "shit", "cunt", "bitch", "whore", "dumb", "crap",
				"cock", "suck", "lick", "tits", "faggot", "hitler", "nazi", "dildo", "pussy", "kkk", "nigga", "nigger"};
		String result = checkString;
		// This short word is masked only where it starts a word, ends a word or is followed by a
		// period, so a word holding it in the middle, such as "classic", is left alone; each hit
		// becomes three dots.
		String obsernomCaseString = "ass";
		String res = "...";
		result = result.replaceAll("(?i)\\b" + Pattern.quote(obsernomCaseString), res);
		result = result.replaceAll("(?i)" + Pattern.quote(obsernomCaseString) + "\\b", res);
		result = result.replaceAll("(?i)" + Pattern.quote(obsernomCaseString + "."), res + ".");
		for (int i = 0; i < curseWords.length; i++)
		{
			String s = curseWords[i];
			// Builds a mask as long as the word: for "crap", "%04d" formats 0 as "0000", which the
			// next line turns into "....".
			res = String.format("%0" + s.length() + "d", 0);
			res = res.replace('0', '.');
			// Pattern.quote makes dots, spaces and asterisks in entries match literally rather
			// than as regex syntax.
			result = result.replaceAll("(?i)" + Pattern.quote(s), res);
		}
		if (result.length() == 0)
			result = "doodler";
		return result;
	}

	/**
	 * Keeps an inserted chunk only if every character is a letter, digit, space, underscore or
	 * period; otherwise the whole chunk is dropped, so inserting "ab!c" adds nothing.
	 */
	public static class AlphaNumericInputFilter implements InputFilter
	{
		private AlphaNumericInputFilter()
		{
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// On a deletion the source is empty and fails the "+" pattern; returning "" then
			// leaves the deletion unchanged.
			String pat = "[ a-zA-Z0-9_.]+";
			String checkString = source.toString();
			if(checkString.matches(pat))
			{
				return source;
			}
			else
			{
				return "";
			}
		}
	}

	private void init()
	{
		instance = this;
		// The cast throws ClassCastException unless the view was created with an Activity context.
		decorView = ((Activity)context).getWindow().getDecorView();
		// The interceptor returns false from onCreateActionMode, which cancels the cut, copy and
		// paste action mode; with long clicks off too, no selection menu appears.
		this.setCustomSelectionActionModeCallback(new ActionModeCallbackInterceptor());
		setLongClickable(false);
		setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Since && binds tighter than ||, the event is dereferenced only in the Enter
				// test; IME Done and Search actions may arrive with a null event.
				if (actionId == EditorInfo.IME_ACTION_SEARCH ||
						actionId == EditorInfo.IME_ACTION_DONE ||
						event != null &&
								event.getAction() == KeyEvent.ACTION_DOWN &&
								event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					if (event == null || !event.isShiftPressed()) {
						instance.setText(checkStringForCurseWords(instance.getText().toString()));
						updateDecorSettings();
						hideKeyboard((Activity)context);
						v.clearFocus();
						isInFocus = false;
					}
				}
				return false;
			}
		});
		setSingleLine(true);
		synchronized (this)
		{
			int inpType = getInputType();
			inpType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			setInputType(inpType);
			setFocusableInTouchMode(true);
		}
		// add the custom filter to the filters list
		ArrayList<InputFilter> filters = new ArrayList<InputFilter>(Arrays.asList(getFilters()));
		// Inserting at index 0 keeps any filters already set, such as a length limit from the
		// layout, and places this one first in the array.
		filters.add(0, new AlphaNumericInputFilter());
		setFilters(filters.toArray(new InputFilter[filters.size()]));
	}

	@Override
	public boolean isSuggestionsEnabled()
	{
		return false;
	}

	public boolean canPaste()
	{
		return false;
	}

	public class ActionModeCallbackInterceptor implements ActionMode.Callback
	{
		private final String TAG = PlayerNameEditView.class.getSimpleName();

		private ActionModeCallbackInterceptor()
		{
		}

		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			return false;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			return false;
		}

		public void onDestroyActionMode(ActionMode mode)
		{
		}
	}

	private void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		//Find the currently focused view, so we can grab the correct window token from it.
		View view = activity.getCurrentFocus();
		//If no view currently has focus, create a new one, just so we can grab a window token from it
		if (view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	//**************************************************** Hide system UI implementation .Begin
	private OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener=null;
	private View decorView = null;
	/**
	 * Hides the status and navigation bars and lets the layout extend under them; with the sticky
	 * immersive flag, bars swiped into view hide again on their own.
	 */
	private void updateDecorSettings() {
		int visibility = 0;
		visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		visibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(visibility);
	}

	/*Keyboard visibility check*/
	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = null;
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// The listener is built and registered on each attach, on the decor view's observer rather
		// than this view's; detaching removes it.
		if (mGlobalLayoutListener == null)
		{
			mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout() {
					Rect r = new Rect();
					decorView.getWindowVisibleDisplayFrame(r);
					// Example: a root height of 2000 px and a visible-frame bottom of 1200 px give
					// keypadHeight 800, above the 300 px threshold, so the keyboard counts as
					// open; a bottom of 1900 gives 100 and counts as closed.
					int height = decorView.getRootView().getHeight();

					// r.bottom is the position above soft keypad or device button.
					// if keypad is shown, the r.bottom is smaller than that before.
					int keypadHeight = height - r.bottom;
					if (keypadHeight > height * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
						// keyboard is opened
						isInFocus = true;
					}
					else {
						// keyboard is closed
						instance.setText(checkStringForCurseWords(instance.getText().toString()));
						updateDecorSettings();
						isInFocus = false;
					}
				}
			};
			decorView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
		}
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (mGlobalLayoutListener != null)
		{
			// A listener left on the decor view's observer would keep changing this field's text
			// after it is detached.
			decorView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
			mGlobalLayoutListener = null;
		}
	}

	private final Context context;
	@Override
	public void onFocusChanged(boolean focused, int direction,
								  Rect previouslyFocusedRect)
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		isInFocus = focused;
	}

	@Override
	public void onTextChanged(CharSequence text, int start,
								 int lengthBefore, int lengthAfter)
	{
		// Only delegates, so no masking happens per keystroke.
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	public void setEditText(String s) {
		s = checkStringForCurseWords(s); // Validate
		storedPLayerName = s;
		instance.setText(storedPLayerName);
	}
}
