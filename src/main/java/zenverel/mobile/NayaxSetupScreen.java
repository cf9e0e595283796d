/*
 * Builds a full-screen overlay where the user enters a Nayax username, password and device serial
 * number, checks them, and hands them to the host program. initialize reads layout, colour and
 * font parameters, turns the percentage bounds into pixels, and attaches a hidden frame to the
 * program; it must run before show. Each call to show rebuilds the panel: a heading, an
 * OptionsView holding the three SettingsEditView fields, and a Continue or Save button. The button
 * runs validateUserName on the UI thread, then validatePassword and validateDeviceSerial on a
 * worker thread. On success it hides the screen and either extracts the Nayax configuration
 * (install mode) or stores the new auth values.
 */
package zenverel.mobile;

import QuasaLix.NayaxAuth;

import accuservermobile.R;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Hashtable;

/**
 * Keeps the layout values worked out in initialize as fields so that show and the inner view
 * classes, which read them directly, size themselves from the same numbers.
 */
public class NayaxSetupScreen {
	/**
	 * Host program that supplies the context, activity, translated literals, message dialogs and
	 * every Nayax call made here.
	 */
	ZenveRel program = null;
	LinearLayout mainView = null;
	LinearLayout headingView = null;
	LinearLayout buttonView = null;
	/**
	 * Outer frame that covers the whole program view with a dark grey backdrop; the white panel
	 * sits inside it at viewLeft/viewTop, and its visibility is what hide and isShowing work on.
	 */
	FrameLayout main = null;
	Button doneButton = null;
	/**
	 * These three fields are assigned only by the OptionsView constructor, so they stay null until
	 * show has run; the validators and the button handler read them.
	 */
	SettingsEditView nayaxUserEditView = null;
	SettingsEditView nayaxPswdEditView = null;
	SettingsEditView nayaxDeviceSerialNumberEditView = null;
	/**
	 * clearCheckBoxes unchecks these region boxes.
	 */
	SettingsCheckBox nayaxUSCheckBox = null;
	SettingsCheckBox nayaxUKCheckBox = null;
	SettingsCheckBox nayaxCACheckBox = null;
	SettingsCheckBox nayaxCFCheckBox = null;
	SettingsCheckBox nayaxILCheckBox = null;
	Hashtable parameters;
	// Layout defaults
	int top = 0;
	/**
	 * top, left, width and height are percentages of the screen, not pixels; the defaults 0, 0,
	 * 100, 100 make the panel fill it.
	 */
	int left = 0;
	int width = 100;
	int height = 100;
	/**
	 * OptionsView reads this to choose between stacking the fields directly and wrapping each one
	 * in a SettingsLineLayout, and to pick the column width.
	 */
	public boolean portrait = false;
	int fontSize = 18;
	int fontSmallSize = 18;
	int fontLargeSize = 22;
	int fontStyleNumber = Typeface.NORMAL;
	String fontStyle = "Plain";
	String fontName = "android:arial";
	Typeface typeface = null;
	Typeface bold = null;
	int background = Color.WHITE;
	int textColor = Color.BLACK;
	int borderColor = 0;
	/**
	 * Pixel sizes derived in initialize from the percentage fields and the screen size.
	 */
	int viewWide = 100;
	int viewHigh = 100;
	int viewTop = 0;
	int viewLeft = 0;
	int headingHigh = 0;
	/**
	 * row is a ninth of the panel height less the border, and the options area takes eight rows
	 * while the button bar takes one.
	 */
	int row = 0;
	int column = 0;
	int border = 0;
	/**
	 * Used only on platforms below API level 19, to correct the screen size for the title bar.
	 */
	int titleHeight = 20;
	/**
	 * Set by show before OptionsView is built, because both the OptionsView constructor and the
	 * button handler branch on it.
	 */
	boolean installMode = true;

	// ==============================================================================================
	/**
	 * constructor
	 */
	public NayaxSetupScreen(ZenveRel program) {
		// Only stores the host; no views exist until initialize is called.
		this.program = program;
	}

	// ==============================================================================================
	public void initialize(Hashtable parameters) {
		main = new FrameLayout(program.getContext());
		main.setFocusable(false);
		mainView = new LinearLayout(program.getContext());

		this.parameters = parameters;

		// Get the title bar height if necessary.
		DisplayMetrics metrics = new DisplayMetrics();
		// Picks a title bar height for the low, medium and high densities; any other density keeps
		// the current value, 20 by default.
		program.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		switch (metrics.densityDpi) {
		case 120: // ldpi
			titleHeight = 38;
			break;
		case 160: // mdpi
			titleHeight = 50;
			break;
		case 240: // hdpi
			titleHeight = 76;
			break;
		default:
			break;
		}

		// Establish parameters
		if (parameters != null) {
			// Top, Left, Width and Height are parsed without a catch, so a non-numeric value
			// throws NumberFormatException out of initialize, unlike FontSize, which falls back to
			// 18.
			String parameter = (String) parameters.get("Top");
			if (parameter != null && parameter.length() > 0) {
				top = Integer.parseInt(parameter);
			}
			parameter = (String) parameters.get("Left");
			if (parameter != null && parameter.length() > 0) {
				left = Integer.parseInt(parameter);
			}
			parameter = (String) parameters.get("Width");
			if (parameter != null && parameter.length() > 0) {
				width = Integer.parseInt(parameter);
			}
			parameter = (String) parameters.get("Height");
			if (parameter != null && parameter.length() > 0) {
				height = Integer.parseInt(parameter);
			}
			parameter = (String) parameters.get("Orientation");
			// Only the value "Landscape", in any case, is acted on here; any other value leaves
			// portrait as it is.
			if (parameter != null && parameter.compareToIgnoreCase("Landscape") == 0) {
				portrait = false;
			}
			parameter = (String) parameters.get("BackgroundColor");
			if (parameter != null && parameter.length() > 0) {
				try {
					// Color.parseColor throws on strings it cannot parse, such as "#12", so the
					// catch restores the default colour.
					background = Color.parseColor(parameter);
				} catch (Exception e) {
					background = Color.WHITE;
				}
			}
			parameter = (String) parameters.get("BorderColor");
			if (parameter != null && parameter.length() > 0) {
				try {
					borderColor = Color.parseColor(parameter);
				} catch (Exception e) {
					borderColor = 0;
				}
			}
			parameter = (String) parameters.get("TextColor");
			if (parameter != null && parameter.length() > 0) {
				try {
					textColor = Color.parseColor(parameter);
				} catch (Exception e) {
					textColor = Color.BLACK;
				}
			}
			fontName = (String) parameters.get("FontName");
			if (fontName != null && fontName.length() > 0) {
				// Underscores become spaces, so "Open_Sans" is looked up as "Open Sans".
				fontName = fontName.replaceAll("_", " ");
			} else {
				fontName = "android:arial";
			}
			fontStyle = (String) parameters.get("FontStyle");
			parameter = (String) parameters.get("FontSize");
			if (parameter != null && parameter.length() > 0) {
				try {
					fontSize = Integer.parseInt(parameter);
				} catch (NumberFormatException e) {
					fontSize = 18;
				}
			}
			// Seven tenths of the font size, so 18 gives 12 and 25 gives 17.
			// This runs only when parameters is non-null; otherwise fontSmallSize keeps its
			// default of 18.
			fontSmallSize = (fontSize * 7) / 10;
			parameter = (String) parameters.get("FontLargeSize");
			if (parameter != null && parameter.length() > 0) {
				try {
					fontLargeSize = Integer.parseInt(parameter);
				} catch (NumberFormatException e) {
					fontLargeSize = 22;
				}
			}
			if (fontStyle == null) {
				fontStyle = "Plain";
			}
			// These three checks are independent and case-insensitive; a style matching none of
			// them leaves fontStyleNumber at Typeface.NORMAL.
			if (fontStyle.compareToIgnoreCase("BOLD") == 0) {
				fontStyleNumber = Typeface.BOLD;
			}
			if (fontStyle.compareToIgnoreCase("ITALIC") == 0) {
				fontStyleNumber = Typeface.ITALIC;
			}
			if (fontStyle.compareToIgnoreCase("BOLDITALIC") == 0) {
				fontStyleNumber = Typeface.BOLD_ITALIC;
			}
		}

		// Get the font
		String nameTag = "android:";
		// A name containing "android:" is taken as a system family with the tag's eight characters
		// cut off, so "android:arial" creates "arial"; bold is set only in this branch.
		if (fontName.toLowerCase().contains(nameTag)) {
			String thisFontName = fontName.substring(nameTag.length());
			typeface = Typeface.create(thisFontName, fontStyleNumber);
			bold = Typeface.create(thisFontName, Typeface.BOLD);
		} else {
			// Any other name is loaded from the app assets as a lower-cased .ttf file, so "Open
			// Sans" becomes "open sans.ttf"; if it is missing, a toast is shown and typeface keeps
			// its previous value.
			String thisFontName = fontName + ".ttf";
			try {
				typeface = Typeface.createFromAsset(program.getAssets(), thisFontName.toLowerCase());
			} catch (Exception e) {
				Toast toast = Toast.makeText(program.getContext(), "Font " + thisFontName + " doesn't exist for this app", Toast.LENGTH_LONG);
				toast.show();
			}
		}
		// Get the screen size
		int screenWidth = program.getContext().getResources().getDisplayMetrics().widthPixels;
		int screenHeight = program.getContext().getResources().getDisplayMetrics().heightPixels;
		// Both branches take the width from heightPixels and the height from widthPixels; below
		// API level 19, titleHeight is also added to the width and taken off the height.
		Display display = program.getActivity().getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		if (Build.VERSION.SDK_INT >= 19) { // api level 19
			screenWidth = program.getContext().getResources().getDisplayMetrics().heightPixels;
			screenHeight = program.getContext().getResources().getDisplayMetrics().widthPixels;
		} else {
			screenWidth = program.getContext().getResources().getDisplayMetrics().heightPixels;
			screenHeight = program.getContext().getResources().getDisplayMetrics().widthPixels;
			screenWidth = screenWidth + titleHeight;
			screenHeight = screenHeight - titleHeight;
		}

		// adjust to the actual screen size
		viewWide = Math.round((width * screenWidth) / 100);
		viewHigh = Math.round((height * screenHeight) / 100);
		viewTop = Math.round((top * screenHeight) / 100);
		viewLeft = Math.round((left * screenWidth) / 100);

		// Calculate rows and columns
		border = viewWide / 40;
		headingHigh = viewHigh / 20;
		row = (viewHigh / 9) - border;
		column = viewWide / 4;

		// Assemble the layout
		FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(viewWide, viewHigh);
		mainParams.setMargins(viewLeft, viewTop, 0, 0);
		mainParams.gravity = Gravity.TOP;
		mainView.setBackgroundColor(Color.WHITE);
		main.setBackgroundColor(Color.rgb(75, 75, 75));
		main.addView(mainView, mainParams);
		// The frame is attached to the program at full size while still empty of content; show
		// later replaces its children, but this attachment is made only here.
		program.addView(main, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// The frame stays attached but hidden until show makes it visible.
		mainView.requestLayout();
		// Hide it.
		main.setVisibility(View.INVISIBLE);
	}

	// ==============================================================================================
	public void hide() {
		// Does nothing before initialize, since main is still null then.
		if (main != null) {
			main.setVisibility(View.INVISIBLE);
		}
	}

	// ==============================================================================================
	public boolean isShowing() {
		// Only View.VISIBLE counts, so INVISIBLE, GONE, or a call before initialize all give
		// false.
		boolean visible = false;
		if (main != null && main.getVisibility() == View.VISIBLE) {
			visible = true;
		}
		return visible;
	}

	// ==============================================================================================
	public void show(boolean installMode) {
		// This must be stored before the OptionsView is constructed on the next line, because its
		// constructor reads installMode to decide whether to prefill stored credentials.
		this.installMode = installMode;
		OptionsView optionsView = new OptionsView(program.getContext());
		// Everything is rebuilt on each show, so field contents from an earlier showing are
		// discarded and, in edit mode, reloaded from the stored auth values.
		main.removeAllViews();
		mainView = new LinearLayout(program.getContext());
		headingView = new LinearLayout(program.getContext());
		buttonView = new LinearLayout(program.getContext());
		mainView.setFocusable(false);
		headingView.setFocusable(false);
		buttonView.setFocusable(false);
		headingView.setBackgroundColor(Color.DKGRAY);
		buttonView.setBackgroundColor(Color.DKGRAY);
		mainView.setBackgroundColor(Color.WHITE);
		// Inside the already positioned frame, the panel is offset again by viewLeft and viewTop.
		FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mainParams.setMargins(viewLeft, viewTop, 0, 0);
		mainParams.gravity = Gravity.TOP;
		mainView.setOrientation(LinearLayout.VERTICAL);
		headingView.setOrientation(LinearLayout.VERTICAL);
		headingView.setGravity(Gravity.CENTER);
		TextView headingText = new TextView(program.getContext());
		headingText.setBackgroundColor(Color.DKGRAY);
		headingText.setGravity(Gravity.CENTER_HORIZONTAL);
		headingText.setTextColor(Color.WHITE);
		// Install mode gets the initial-setup heading and a Continue button; otherwise the heading
		// is plain and the button reads Save.
		if (installMode) {
			headingText.setText(program.getLiteral("ZenveRelMobile for Nayax Initial Setup"));
		} else {
			headingText.setText(program.getLiteral("ZenveRelMobile for Nayax"));
		}
		headingText.setTextSize(fontSize);
		doneButton = new Button(program.getContext());
		
		if (installMode) {
			doneButton.setText(program.getLiteral("Continue"));
		} else {
			doneButton.setText(program.getLiteral("Save"));
		}
		
		doneButton.setGravity(Gravity.CENTER);
		doneButton.setTextColor(Color.BLACK);
		doneButton.setTextSize(fontSize);
		doneButton.setTypeface(typeface);
		doneButton.setId(7009);
		// A StateListDrawable uses the first state spec that matches, so pressed is checked before
		// focused and enabled, and the empty spec last acts as the fallback.
		StateListDrawable states = new StateListDrawable();
		int selectUpId = program.getActivity().getResources().getIdentifier("number", "drawable", program.getActivity().getPackageName());
		if (selectUpId <= 0) {
			selectUpId = program.getActivity().getResources().getIdentifier("number", "drawable", program.getActivity().getPackageName());
		}
		int selectDownId = program.getActivity().getResources().getIdentifier("number", "drawable", program.getActivity().getPackageName());
		if (selectDownId <= 0) {
			selectDownId = program.getActivity().getResources().getIdentifier("number", "drawable", program.getActivity().getPackageName());
		}
		int selectDisabledId = program.getActivity().getResources().getIdentifier("number", "drawable", program.getActivity().getPackageName());
		if (selectDisabledId <= 0) {
			selectDisabledId = program.getActivity().getResources().getIdentifier("number", "drawable", program.getActivity().getPackageName());
		}
		states.addState(new int[] { android.R.attr.state_pressed }, program.getActivity().getResources().getDrawable(selectDownId));
		states.addState(new int[] { android.R.attr.state_focused }, program.getActivity().getResources().getDrawable(selectUpId));
		states.addState(new int[] { android.R.attr.state_enabled }, program.getActivity().getResources().getDrawable(selectUpId));
		states.addState(new int[] { -android.R.attr.state_checkable }, program.getActivity().getResources().getDrawable(selectDisabledId));
		states.addState(new int[] {}, program.getActivity().getResources().getDrawable(selectUpId));
		doneButton.setBackgroundDrawable(states);
		doneButton.setPadding(0, 0, 0, 0);
		doneButton.setEnabled(true);
		doneButton.setFocusable(false);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Each validator shows its own error, and the chain stops at the first failure.
				// The credential check therefore runs only with a non-empty user name, and the
				// serial check only after the credentials pass. Both ask Nayax, so they run on a
				// thread of their own, with the button disabled until they are done, and what
				// follows them comes back to the UI thread.
				boolean goodUser = validateUserName();
				if (goodUser) {
					// The username is read here on the UI thread, before the worker starts, and
					// passed in as a final copy.
					final String userName = nayaxUserEditView.getText().toString();
					v.setEnabled(false);
					new Thread(new Runnable() {
						@Override
						public void run() {
							boolean goodPassword = validatePassword(userName);
							if (goodPassword) {
								final String password = nayaxPswdEditView.getText().toString();
								// In edit mode the new username and password are stored, with an
								// empty serial, before the serial check runs, so they stay stored
								// even if that check then fails.
								if (!installMode){
									program.setNayaxAuthValues("", 0L, userName, password, "");							
								}
								boolean goodSerialNumber = validateDeviceSerial();
								if (goodSerialNumber) {
									final String deviceSerial = nayaxDeviceSerialNumberEditView.getText().toString();
									// An empty region is passed to extractNayaxConfigs.
									final String installRegion = "";

									program.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											hide();
											if (installMode) {
												program.extractNayaxConfigs(installRegion, userName, password, deviceSerial);
											} else {
												program.setNayaxAuthValues("", 0L, userName, password, deviceSerial);
											}
										}
									});
								}
							}
							// This is posted after the success runnable on the same UI thread, so
							// the button is re-enabled once hide and the save or extract have run,
							// and also after any failed check.
							program.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									v.setEnabled(true);
								}
							});
						}
					}, "ZenveRelNayaxSetup").start();
				}
			}
		});
		buttonView.setGravity(Gravity.CENTER);
		// The heading is headingHigh tall, while the options area asks for row * 8 with weight 1
		// so that it takes the space left over.
		LinearLayout.LayoutParams headingViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headingHigh);
		headingViewParams.gravity = Gravity.TOP;
		headingViewParams.setMargins(0, 0, 0, 0);
		LinearLayout.LayoutParams headingTextParams = new LinearLayout.LayoutParams(viewWide, LinearLayout.LayoutParams.WRAP_CONTENT);
		headingTextParams.gravity = Gravity.CENTER;
		headingTextParams.setMargins(0, 0, 0, 0);
		LinearLayout.LayoutParams optionsViewParams = new LinearLayout.LayoutParams(viewWide, row * 8, 1.0f);
		optionsViewParams.gravity = Gravity.CENTER;
		optionsViewParams.setMargins(0, 0, 0, 0);
		LinearLayout.LayoutParams buttonViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, row);
		buttonViewParams.gravity = Gravity.BOTTOM;
		buttonViewParams.setMargins(0, 0, 0, 0);
		// The button is a third of the panel width and half a row high; the top margin of row/4
		// centres it in the one-row bar, since row/4 + row/2 leaves row/4 below it.
		LinearLayout.LayoutParams doneButtonParams = new LinearLayout.LayoutParams(viewWide / 3, row / 2);
		doneButtonParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		doneButtonParams.setMargins(border, row / 4, border, 0);
		headingView.addView(headingText, headingTextParams);
		buttonView.addView(doneButton, doneButtonParams);
		mainView.addView(headingView, headingViewParams);
		mainView.addView(optionsView, optionsViewParams);
		mainView.addView(buttonView, buttonViewParams);
		main.addView(mainView, mainParams);
		mainView.requestLayout();
		main.setVisibility(View.VISIBLE);
		main.bringToFront();
		main.invalidate();
	}

	// ==============================================================================================
	public boolean validatePassword(String userName) {
		// return false if the password is not a valid value
		String password = nayaxPswdEditView.getText().toString();
		// Runs on the worker thread. An empty password skips the Nayax call entirely, so the two
		// dialogs below tell apart an empty entry and credentials that Nayax rejects.
		boolean goodPassword = false;
		boolean validCredentials = false;
		// check if the password value is not null or empty string
		if (password != null && !password.isEmpty()) {
			goodPassword = true;
		}
		// check if nayax credentials are valid
		if (goodPassword) {
			// Only the username and password are set for the check; the other fields are given as
			// empty or zero.
			NayaxAuth tempAuth = new NayaxAuth("", 0L, userName, password, "");
			validCredentials = program.checkNayaxCredentials(tempAuth);
		}
		// report errors if user name or password are not valid
		if (!goodPassword) {
			beep();
			// Before each error dialog the host's handler is sent an empty message with what = 3.
			program.getMessageHandler().sendEmptyMessage(3);
			program.showMessageDialog(program.getLiteral("Password Invalid"),
					program.getLiteral("\r\nPassword cannot be empty") + "\r\n" + program.getLiteral("Please try again") + "\r\n",
					program.getLiteral("OK"), 18, 0);
			goodPassword = false;
		} else if (!validCredentials) {
			beep();
			program.getMessageHandler().sendEmptyMessage(3);
			program.showMessageDialog(program.getLiteral("Nayax Credentials Invalid"),
					program.getLiteral("\r\nThe Userid/Password is not valid") + "\r\n" + program.getLiteral("Please verify and try again") + "\r\n",
					program.getLiteral("OK"), 18, 0);
			goodPassword = false;

		}
		return goodPassword;
	}

	// ==============================================================================================
	public boolean validateUserName() {
		// return false if the username is not a valid value
		String user = nayaxUserEditView.getText().toString();
		// Runs on the UI thread from the click handler, so it reports the error with a toast
		// rather than the dialog the other two validators use.
		boolean goodUser = false;
		// check if the username value is not null or empty string
		if (user != null && !user.isEmpty()) {
			goodUser = true;
		}
		// report errors if user name is not valid
		if (!goodUser) {
			beep();
			Toast toast = Toast.makeText(program.getContext(), program.getLiteral("Username is not valid"), Toast.LENGTH_LONG);
			toast.show();
		}
		return goodUser;
	}
	// ==============================================================================================
	public boolean validateDeviceSerial() {
		// return false if the device serial number is not a valid value
		String serial = nayaxDeviceSerialNumberEditView.getText().toString();
		// An empty serial never reaches validateNayaxVPOSSerialNumber; goodSerial stays false, so
		// the same invalid-serial dialog is shown.
		boolean goodSerial = false;
		// check if the device serial number value is not null or empty string
		if (serial != null && !serial.isEmpty()) {
			//check if the device serial number is valid
			goodSerial = program.validateNayaxVPOSSerialNumber(serial);
		}
		// report errors if serial number is not valid
		if (!goodSerial) {
			beep();
			program.getMessageHandler().sendEmptyMessage(3);
			program.showMessageDialog(program.getLiteral("Invalid Serial Number"),
					program.getLiteral("\r\nVPOS Serial Number is Invalid") + "\r\n" + program.getLiteral("Please try again") + "\r\n",
					program.getLiteral("OK"), 18, 0);
		}
		return goodSerial;
	}

	// ==============================================================================================
	/**
	 * beep -beep at the user
	 */
	public void beep() {
		// Plays tone 32 on the alarm stream at volume 100 for 200 ms; any exception is swallowed,
		// so a failed beep never stops the validation that called it.
		try {
			ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
			toneG.startTone(32, 200);
		} catch (Exception e) {
		}
		;
	}


	public void clearEditTexts(CheckBox checkedBox) {
		nayaxUserEditView.setText("");
		nayaxPswdEditView.setText("");
		nayaxDeviceSerialNumberEditView.setText("");
	}

	/**
	 * Unchecks every region box other than checkedBox, so passing null unchecks all five;
	 * SettingsCheckBox calls it on each click to keep at most one box checked.
	 */
	public void clearCheckBoxes(CheckBox checkedBox) {
		if (nayaxUSCheckBox != checkedBox) {
			nayaxUSCheckBox.setChecked(false);
		}
		if (nayaxUKCheckBox != checkedBox) {
			nayaxUKCheckBox.setChecked(false);
		}
		if (nayaxCACheckBox != checkedBox) {
			nayaxCACheckBox.setChecked(false);
		}
		if (nayaxCFCheckBox != checkedBox) {
			nayaxCFCheckBox.setChecked(false);
		}
		if (nayaxILCheckBox != checkedBox) {
			nayaxILCheckBox.setChecked(false);
		}
	}

	// ==============================================================================================
	public class OptionsView extends LinearLayout {
		/**
		 * mainLayout holds the rows, and main wraps it so that the whole block can be added to
		 * this view with centring parameters.
		 */
		LinearLayout mainLayout = null;
		LinearLayout main = null;
		ScrollView scrollLayout = null;
		/**
		 * This border of 20 pixels shadows the outer, computed border inside OptionsView.
		 */
		int border = 20;
		int column = 0;
		Context context;

		// ----------------------------------------------------------------------------------------------
		/**
		 * constructor
		 */
		public OptionsView(Context context) {
			super(context);
			this.context = context;
			// Portrait takes two borders off before halving, so with viewWide 640 column is 300 in
			// portrait and 320 otherwise.
			if (portrait) {
				column = (viewWide - (border * 2)) / 2;
			} else {
				column = viewWide / 2;
			}

			// Screen definition
			mainLayout = new LinearLayout(program.getContext());
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			mainLayout.setBackgroundColor(background);
			main = new LinearLayout(program.getContext());
			main.setOrientation(LinearLayout.VERTICAL);
			scrollLayout = new ScrollView(program.getContext());
			scrollLayout.setFocusable(false);
			scrollLayout.setSmoothScrollingEnabled(true);
			scrollLayout.setScrollbarFadingEnabled(false);
			LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			scrollParams.setMargins(0, 0, 0, 0);
			scrollParams.gravity = Gravity.TOP;
			FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mainParams.gravity = Gravity.CENTER_VERTICAL;
			main.setGravity(Gravity.CENTER_VERTICAL);
			main.setLayoutParams(mainParams);
			LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(viewWide, LayoutParams.WRAP_CONTENT);
			headerParams.setMargins(0, border, 0, 0);
			headerParams.gravity = Gravity.CENTER;
			// The width given in the constructor is replaced here, so section headers are column -
			// border wide.
			headerParams.width = column - border;
			// Each field row is two columns wide and indented by half a column; with column 320
			// that is 640 wide with a 160 left margin.
			LinearLayout.LayoutParams parmParams = new LinearLayout.LayoutParams(column * 2, LayoutParams.WRAP_CONTENT);
			parmParams.setMargins(column / 2, border / 2, 0, 0);
			parmParams.gravity = Gravity.CENTER;
			LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(viewWide / 5, LayoutParams.WRAP_CONTENT);
			checkBoxParams.setMargins((0), border / 2, 0, 0);
			checkBoxParams.gravity = Gravity.CENTER;
			LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lineParams.setMargins(0, 0, 0, 0);
			
			// ===========================================================================
			// Configuration Settings section
			SettingsSectionHeader section1TextView = new SettingsSectionHeader(program.getContext(), program.getLiteral("Enter Nayax Configuration Settings:"));
			SettingsSectionHeader blankLineView = new SettingsSectionHeader(program.getContext(), "");
			nayaxUserEditView = new SettingsEditView(program.getContext(), program.getLiteral("Nayax Username:"), column, false, Gravity.LEFT);
			nayaxPswdEditView = new SettingsEditView(program.getContext(), program.getLiteral("Nayax Password:"), column, true, Gravity.LEFT);
			nayaxDeviceSerialNumberEditView = new SettingsEditView(program.getContext(), program.getLiteral("Device Serial Number:"), column, false, Gravity.LEFT);
			// The same parmParams object is shared by all three fields; in landscape each field
			// goes into its own SettingsLineLayout row.
			if (portrait) {
				mainLayout.addView(section1TextView, headerParams);
				mainLayout.addView(nayaxUserEditView, parmParams);
				mainLayout.addView(nayaxPswdEditView, parmParams);
				mainLayout.addView(nayaxDeviceSerialNumberEditView, parmParams);
				mainLayout.addView(blankLineView, headerParams);
			} else {
				mainLayout.addView(section1TextView, headerParams);
				SettingsLineLayout line1 = new SettingsLineLayout(program.getContext());
				line1.addView(nayaxUserEditView, parmParams);
				mainLayout.addView(line1, lineParams);
				SettingsLineLayout line2 = new SettingsLineLayout(program.getContext());
				line2.addView(nayaxPswdEditView, parmParams);
				mainLayout.addView(line2, lineParams);
				SettingsLineLayout line3 = new SettingsLineLayout(program.getContext());
				line3.addView(nayaxDeviceSerialNumberEditView, parmParams);
				mainLayout.addView(line3, lineParams);
				mainLayout.addView(blankLineView, headerParams);
			}
			LinearLayout.LayoutParams mainlayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mainlayoutParams.setMargins(0, 0, 0, 0);
			mainlayoutParams.gravity = Gravity.LEFT;
			
			//fillup credential. Only update Nayax credentials, Skip this section when doing the initial install
			if(!installMode){
				// Stored values prefill the fields only in edit mode, and only when
				// readNayaxAuthValues returns an object; SettingsEditView.setText ignores null or
				// empty parts.
				NayaxAuth  nayaxAuth = program.readNayaxAuthValues();
				if( nayaxAuth != null){
					nayaxUserEditView.setText(nayaxAuth.getUserName());
					nayaxPswdEditView.setText(nayaxAuth.getPassword());
					nayaxDeviceSerialNumberEditView.setText(nayaxAuth.getMachineSerialNumber());
				}
			}
			
			
			// Although scrollLayout is configured above, main is added directly to this view.
			main.addView(mainLayout, mainlayoutParams);
			addView(main, mainParams);
			main.requestLayout();
		}
	}

	// ==============================================================================================
	/**
	 * SettingsEditView -EditText field with a label
	 */
	public class SettingsEditView extends LinearLayout {
		private TextView labelText = null;
		public EditText parmEditText = null;
		private int editWidth = 0;

		/**
		 * editWidth sets the size of the label and of the field; a zero width is stored as
		 * MATCH_PARENT in the field, but the layout parameters below use the argument itself.
		 */
		public SettingsEditView(Context context, String Name, int editWidth, boolean showPass, int textGravity) {
			super(context);
			// Set up the linear layout
			if(editWidth == 0) {
				this.editWidth = LayoutParams.MATCH_PARENT;
			}else {
				this.editWidth = editWidth;
			}
			this.setOrientation(LinearLayout.HORIZONTAL);
			// Set up the label with a label with the name of the setting
			labelText = new TextView(context);
			labelText.setBackgroundColor(Color.TRANSPARENT);
			labelText.setTextColor(Color.GRAY);
			labelText.setTextSize(fontSmallSize);
			labelText.setText(Name);
			labelText.setFocusable(false);
			labelText.setGravity(textGravity);
			// The label and the edit text each take half the given width; with column 320, each is
			// 160 pixels.
			LinearLayout.LayoutParams ba = new LinearLayout.LayoutParams(editWidth / 2, LayoutParams.WRAP_CONTENT);
			ba.setMargins(0, 0, 5, 0);
			this.addView(labelText, ba);
			// Set up the edittext field
			parmEditText = new EditText(context);
			parmEditText.setGravity(Gravity.LEFT);
			parmEditText.setTextColor(Color.DKGRAY);
			parmEditText.setTextSize(fontSmallSize);
			parmEditText.setFocusable(true);
			StateListDrawable editStates = new StateListDrawable();
			// The enabled state shows light grey; the second spec applies only when the first does
			// not match.
			editStates.addState(new int[] { android.R.attr.state_enabled }, new ColorDrawable(Color.LTGRAY));
			editStates.addState(new int[] { -android.R.attr.state_checkable }, new ColorDrawable(Color.parseColor("#80FFFFFF")));
			parmEditText.setBackgroundDrawable(editStates);
			// Password mode adds the password variation to plain text input so that the characters
			// are masked.
			if (showPass) {
				parmEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			} else {
				parmEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			// Reflection code to change the cursor color
			try {
				// Sets TextView's private mCursorDrawableRes field by reflection; if the field is
				// absent or inaccessible, the exception is ignored and the default cursor stays.
				Field f;
				f = TextView.class.getDeclaredField("mCursorDrawableRes");
				f.setAccessible(true);
				f.set(parmEditText, R.drawable.blackcursor);
			} catch (Exception e) {
			}
			// Done with reflection
			parmEditText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = false;
					// On finger-up the field takes focus and opens the keyboard, and the event is
					// consumed; other actions return false so the EditText still handles them
					// itself.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						InputMethodManager mgr = (InputMethodManager) program.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						parmEditText.requestFocus();
						mgr.showSoftInput(parmEditText, InputMethodManager.SHOW_IMPLICIT);
						result = true;
					}
					return result;
				}
			});
			parmEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					InputMethodManager mgr = (InputMethodManager) program.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Gaining focus forces the keyboard visible for the window; losing it hides
					// the keyboard using the outer frame's window token.
					if (hasFocus) {
						program.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						mgr.showSoftInput(parmEditText, InputMethodManager.SHOW_IMPLICIT);
					} else {
						mgr.hideSoftInputFromWindow(main.getApplicationWindowToken(), 0);
					}
				}
			});
			LinearLayout.LayoutParams bb = new LinearLayout.LayoutParams(editWidth / 2, LayoutParams.WRAP_CONTENT);
			bb.setMargins(0, 0, 0, 0);
			this.addView(parmEditText, bb);
		}

		/**
		 * Returns an empty string rather than null when there is no edit text, so the validators'
		 * isEmpty checks cover that case.
		 */
		public String getText() {
			String result = "";
			if (parmEditText != null) {
				result = parmEditText.getText().toString();
			}
			return result;
		}

		/**
		 * Null or empty text leaves the current contents unchanged.
		 */
		public void setText(String text) {
			if (text != null && !text.isEmpty()) {
				parmEditText.setText(text);
			}
		}

		/**
		 * Only the inner edit text is enabled or disabled; the label and this layout's own enabled
		 * state are left alone.
		 */
		@Override
		public void setEnabled(boolean enable) {
			if (enable) {
				if (parmEditText != null) {
					parmEditText.setEnabled(true);
				}
			} else {
				if (parmEditText != null) {
					parmEditText.setEnabled(false);
				}
			}
		}
	}

	// ==============================================================================================
	/**
	 * SettingsCheckBox -Check Box field with a label
	 */
	public class SettingsCheckBox extends CheckBox {
		/**
		 * Uses named drawables looked up at runtime for each state, with the text drawn at
		 * fontSize and the box kept out of focus.
		 */
		public SettingsCheckBox(Context context, String Name) {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			this.setTextColor(Color.GRAY);
			this.setTextSize(fontSize);
			StateListDrawable checkedStates = new StateListDrawable();
			int checkedId = program.getActivity().getResources().getIdentifier("checkboxonwhite", "drawable", program.getActivity().getPackageName());
			int pressedId = program.getActivity().getResources().getIdentifier("checkboxfocused", "drawable", program.getActivity().getPackageName());
			int uncheckedId = program.getActivity().getResources().getIdentifier("checkboxoffwhite", "drawable", program.getActivity().getPackageName());
			int disabledId = program.getActivity().getResources().getIdentifier("checkboxdisabled", "drawable", program.getActivity().getPackageName());
			// Set up the drawables
			checkedStates.addState(new int[] { android.R.attr.state_pressed }, program.getActivity().getResources().getDrawable(pressedId));
			checkedStates.addState(new int[] { android.R.attr.state_checked }, program.getActivity().getResources().getDrawable(checkedId));
			checkedStates.addState(new int[] { -android.R.attr.state_enabled }, program.getActivity().getResources().getDrawable(disabledId));
			checkedStates.addState(new int[] {}, program.getActivity().getResources().getDrawable(uncheckedId));
			Drawable d = program.getActivity().getResources().getDrawable(uncheckedId);
			// Get width of unchecked
			int width = d.getIntrinsicWidth();
			// The text is padded past the unchecked image's intrinsic width plus 5 pixels so that
			// it clears the box.
			int paddingLeft = width + 5;
			this.setButtonDrawable(checkedStates);
			this.setText(Name);
			this.setFocusable(false);
			this.setPadding(paddingLeft, 5, 0, 0);
			this.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = false;
					// Lifting a finger hides the keyboard, but the method returns false so the
					// normal click and check handling still run.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						InputMethodManager mgr = (InputMethodManager) program.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.hideSoftInputFromWindow(main.getApplicationWindowToken(), 0);
						result = false;
					}
					return result;
				}
			});
			this.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checking a box clears all the others, while unchecking one clears every box.
					if (((CheckBox) v).isChecked()) {
						clearCheckBoxes((CheckBox) v);
					} else {
						clearCheckBoxes(null);
					}
				}
			});
		}
	}

	// ==============================================================================================
	/**
	 * SettingsSectionHeader -Label
	 */
	public class SettingsSectionHeader extends TextView {
		/**
		 * Section headers use the large font and the bold typeface; bold is null when the font
		 * came from an asset.
		 */
		public SettingsSectionHeader(Context context, String Name) {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setGravity(Gravity.CENTER_HORIZONTAL);
			this.setTextColor(Color.GRAY);
			this.setTextSize(fontLargeSize);
			this.setTypeface(bold);
			this.setText(Name);
			this.setFocusable(false);
		}
	}

	// ==============================================================================================
	/**
	 * SettingsLineLayout - Line Layout
	 */
	public class SettingsLineLayout extends LinearLayout {
		/**
		 * A horizontal, transparent, unfocusable row that holds one field in landscape layout.
		 */
		public SettingsLineLayout(Context context) {
			super(context);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setGravity(Gravity.LEFT);
			this.setFocusable(false);
		}
	}
}
