/*
 * Builds a full-screen setup overlay inside the host program's view, then drives an initial-setup
 * download from it. `initialize` must run first: it reads sizing, colour and font parameters,
 * computes pixel sizes, and creates the hidden root `main`, which every later panel reuses. `show`
 * displays a demo-version confirmation panel. `showLogin` displays a serial-number and password
 * panel whose Accept button calls `loadSetupData`, which encodes both values, registers
 * `ProgressMonitor` and starts `LoadSetupData`. The receiver writes `progessPercent` and the
 * background task polls it, so the two share that field. The task's result ends in an error
 * dialog, a failure dialog or a restart prompt.
 */
package zenverel.mobile;

import accuservermobile.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SetupDataReceiverScreen
{
	/**
	 * Host object that supplies the context, activity, translated literals, view container,
	 * setup-data calls and the `inSetup` flag this screen clears on hide.
	 */
	ZenveRel 			program;
	/**
	 * Raw string parameters kept from `initialize`; each value is cast to String when read, so
	 * non-string values would fail the cast.
	 */
	Hashtable parameters = null;

	LinearLayout mainView = null;
	LinearLayout headingView = null;
	LinearLayout buttonView = null;

	FrameLayout main = null;

	Button cancelButton = null;
	Button acceptButton = null;
	
	/**
	 * Created only by the `LoginView` constructor, so these stay null until `showLogin` has run;
	 * `loadSetupData`, `validateDeviceSerial` and `clearEditTexts` depend on them.
	 */
	SettingsEditView pswdEditView = null;
	SettingsEditView serialNumberEditView = null;
	
	/**
	 * Position and size of the panel as percentages of the screen; `initialize` turns them into
	 * the pixel values `viewTop`, `viewLeft`, `viewWide` and `viewHigh`.
	 */
	int top = 0;
	int left = 0;
	int width = 100;
	int height = 100;
	
	/**
	 * Chooses between the two layout branches in the inner views; `initialize` only assigns false,
	 * when the Orientation parameter is "Landscape".
	 */
	public boolean portrait = false;
	
	/**
	 * Sizes passed to `setTextSize`; `fontSmallSize` is recomputed as 70% of `fontSize` whenever
	 * parameters are supplied, and `fontMediumSize` has no parameter.
	 */
	int fontSize = 18;
	int fontSmallSize = 18;
	int fontMediumSize = 20;
	int fontLargeSize = 22;
	
	int fontStyleNumber = 0;
	String fontStyle = "Plain";
	String fontName = "android:arial";
	
	Typeface typeface = null;
	Typeface bold = null;
	
	int background = android.graphics.Color.WHITE;
	int textColor = android.graphics.Color.BLACK;
	int borderColor = 0;
	
	/**
	 * Pixel geometry derived in `initialize` and read when each panel and inner view is built, so
	 * panels built before `initialize` would use these defaults.
	 */
	int viewWide = 100;
	int viewHigh = 100;
	
	int viewTop = 0;
	int viewLeft = 0;

	/**
	 * `headingHigh` is the title strip height, `row` is the unit for the body and button bar
	 * heights, and `border` is the horizontal gap around buttons.
	 */
	int headingHigh = 0;
	int row = 0;
	
	int column = 0;
	
	int border = 0;
	
	/**
	 * Set from the display density in `initialize`; densities other than low, medium and high keep
	 * 20.
	 */
	int titleHeight = 20;
	
	ProgressDialog progress = null;

	/**
	 * Last completion percentage received by `ProgressMonitor`; `LoadSetupData` polls it to decide
	 * when the download is finished.
	 */
	public int progessPercent = 0;

	public SetupDataReceiverScreen(ZenveRel program)
	{
		this.program = program;
	}
	
	//! create the dialog components
	public void initialize(Hashtable parameters)
	{
		// Holds each parameter value as it is read; missing or empty values leave the field
		// defaults in place.
		String parameter = "";
		
		main = new FrameLayout(program.getContext());
		main.setFocusable(false);
		
		mainView = new LinearLayout(program.getContext());
		
		this.parameters = parameters;
		
		// Reads the default display's density bucket to choose the title height below.
		DisplayMetrics dm = new DisplayMetrics();
		program.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int density  = dm.densityDpi;
		
		switch(density)
		{
			case DisplayMetrics.DENSITY_LOW:
				 titleHeight = 38;
				 break;
				 
			case DisplayMetrics.DENSITY_HIGH:
				titleHeight = 76;
				break;

			case DisplayMetrics.DENSITY_MEDIUM:
				titleHeight = 50;
				break;				
		}
		
		// With null parameters every field keeps its declared default. Top, Left, Width and Height
		// use an unguarded `parseInt`, so a non-numeric value throws out of `initialize`.
		if(parameters != null)
		{
			parameter = (String)parameters.get("Top");
			if(parameter != null && parameter.length() > 0)
				top = Integer.parseInt(parameter);

			parameter = (String)parameters.get("Left");
			if(parameter != null && parameter.length() > 0)
				left = Integer.parseInt(parameter);
			
			parameter = (String)parameters.get("Width");
			if(parameter != null && parameter.length() > 0)
				width = Integer.parseInt(parameter);
			
			parameter = (String)parameters.get("Height");
			if(parameter != null && parameter.length() > 0)
				height = Integer.parseInt(parameter);
			
			// Only "Landscape" is recognised, case-insensitively; any other value leaves
			// `portrait` unchanged.
			parameter = (String)parameters.get("Orientation");
			if(parameter != null && parameter.compareToIgnoreCase("Landscape") == 0)
				portrait = false;
			
			// `Color.parseColor` throws on names or formats it doesn't know, so each colour falls
			// back to its default: white background, transparent border, black text.
			parameter = (String)parameters.get("BackgroundColor");
			if(parameter != null && parameter.length() > 0)
				try
				{
					background = android.graphics.Color.parseColor(parameter);
				}
				catch(Exception e)
				{
					background = android.graphics.Color.WHITE;
				}
			
			parameter = (String)parameters.get("BorderColor");
			if(parameter != null && parameter.length() > 0)
				try
				{
					borderColor = android.graphics.Color.parseColor(parameter);
				}
				catch(Exception e)
				{
					borderColor = android.graphics.Color.TRANSPARENT;
				}
			
			parameter = (String)parameters.get("TextColor"); 
			if(parameter != null && parameter.length() > 0)
				try
				{
					textColor = android.graphics.Color.parseColor(parameter);
				}
				catch(Exception e)
				{
					textColor = android.graphics.Color.BLACK;
				}
			
			// Underscores become spaces, for example "Open_Sans" becomes "Open Sans". A missing or
			// empty name selects the system "android:arial" path below.
			fontName = (String)parameters.get("FontName");
			if(fontName != null && fontName.length() > 0)
			{
				fontName = fontName.replaceAll("_", " ");
			}
			else
				fontName = "android:arial";
			
			// May be null here; it is normalised to "Plain" further down, before any comparisons.
			fontStyle = (String)parameters.get("FontStyle");
			
			parameter = (String)parameters.get("FontSize");
			if(parameter != null && parameter.length() > 0)
				try
				{
					fontSize = Integer.parseInt(parameter); 
				}
				catch(NumberFormatException nfe)
				{
					fontSize = 18;
				}
			
			// Derived even when FontSize is absent, for example 18 * 7 / 10 = 126 / 10 = 12 with
			// integer division; it drives the edit-view labels and fields.
			fontSmallSize = (fontSize * 7) / 10;
						
			parameter = (String)parameters.get("FontLargeSize");
			if(parameter != null && parameter.length() > 0)
				try
				{
					fontLargeSize = Integer.parseInt(parameter);
				}
				catch(NumberFormatException nfe)
				{
					fontLargeSize = 22;
				}
          
			
			// Exactly one of the three comparisons can match; "Plain" or any unknown style leaves
			// `fontStyleNumber` at 0, which is the normal style.
			if(fontStyle == null)
				fontStyle = "Plain";
			
			if(fontStyle.compareToIgnoreCase("BOLD") == 0)
				fontStyleNumber = Typeface.BOLD;
			
			if(fontStyle.compareToIgnoreCase("ITALIC") == 0)
				fontStyleNumber = Typeface.ITALIC;
			
			if(fontStyle.compareToIgnoreCase("BOLDITALIC") == 0)
				fontStyleNumber = Typeface.BOLD_ITALIC;  
		}

		// A name containing "android:" selects a system font family, for example "android:arial"
		// gives family "arial". Any other name is loaded from a lowercased asset file.
		if(fontName.toLowerCase().contains("android:"))
		{
			// Drops the first eight characters, the length of "android:", so the rest is the
			// family name when the prefix leads the string. `bold` is only created on this branch.
			String tempFontName = fontName.substring(8);
			typeface = Typeface.create(tempFontName, fontStyleNumber);
			bold = Typeface.create(tempFontName, Typeface.BOLD);		
		}
		else
		{
			// For example "Open Sans" becomes the asset path "open sans.ttf". If loading fails, a
			// toast is shown and `typeface` and `bold` stay null, so the views keep their default
			// face.
			String tempFontName = fontName + ".ttf";

			try
			{
    			typeface = Typeface.createFromAsset(program.getAssets(), tempFontName.toLowerCase());
    		}
    		catch(Exception e)
    		{
    			Toast.makeText(program.getContext(), "Font " + tempFontName + " doesn't exist for this app", Toast.LENGTH_LONG).show();
    		}
		}
		
		
		int screenWidth = program.getContext().getResources().getDisplayMetrics().widthPixels;
		int screenHeight = program.getContext().getResources().getDisplayMetrics().heightPixels;

		program.getActivity().getWindowManager().getDefaultDisplay().getRotation();
		
		// The width is taken from the display height and the height from the display width, so the
		// percentages below apply to those swapped dimensions.
		screenWidth = program.getContext().getResources().getDisplayMetrics().heightPixels;
		screenHeight = program.getContext().getResources().getDisplayMetrics().widthPixels;

		// Percent to pixels with integer division, for example a 1600 px base and Width 80 give
		// 1600 * 80 / 100 = 1280 px.
		viewWide = ((screenWidth * width) / 100);
		viewHigh = ((screenHeight * height) / 100);
		
		viewTop = (screenHeight * top) / 100;
		viewLeft = (screenWidth * left) / 100;
		
		// With `viewWide` 1600 the border is 40 px. With `viewHigh` 1000, `headingHigh` is 50,
		// `row` is 1000 / 9 - 40 = 71 and `column` is 400.
		border = viewWide / 40;
		
		headingHigh = viewHigh / 20;
		
		row = (viewHigh / 9) - border;
		column = viewWide / 4;
		
		// Places `mainView` at the computed offset and size inside `main`; the panel methods later
		// replace this child with their own layout.
		final FrameLayout.LayoutParams mainLayout = new FrameLayout.LayoutParams(viewWide, viewHigh);
		mainLayout.setMargins(viewLeft, viewTop, 0, 0);
		mainLayout.gravity = Gravity.TOP;

		mainView.setBackgroundColor(android.graphics.Color.WHITE);
	
		// `main` fills the host container, so this dark grey shows around the panel and covers
		// whatever lies beneath it.
		main.setBackgroundColor(android.graphics.Color.rgb(75, 75, 75));
		main.addView(mainView, mainLayout);
	
		// Adds the overlay to the host once. Later panels only swap the children of `main`, so
		// calling `initialize` again would add a second overlay.
		program.addView(main, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		mainView.requestLayout();

		// Stays hidden until a panel method makes it visible.
		main.setVisibility(View.INVISIBLE);
	}

	public void hide()
	{
		// Clears the host's setup flag and hides the overlay without removing it, so a later show
		// can reuse `main`.
		program.inSetup = false;
		
		if(main != null) main.setVisibility(View.INVISIBLE);
	}

	public boolean isShowing()
	{
	    // Also false before `initialize` has created `main`.
	    if(main == null || main.getVisibility() != View.VISIBLE)
	        return false;
	    
	    return true;
	}
	
	public void show()
	{
	    // Showing always starts at the demo confirmation panel; the login panel is reached only
	    // through `showLogin`.
	    showDemoConfirmation();
	}
	
	/**
	 * Receives setup progress broadcasts, registered in `loadSetupData`, and publishes the
	 * percentage through the outer `progessPercent` field.
	 */
	class ProgressMonitor extends BroadcastReceiver
	{
		ZenveRel program;
		
		public ProgressMonitor(ZenveRel program)
		{
			this.program = program;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		    int percentage = 0;
		    // The percentage arrives as a string extra named "Complete", for example "45", which
		    // sets `progessPercent` to 45.
		    String percentString = intent.getExtras().getString("Complete");
		       
		    try
		    {
		        // A missing or non-numeric extra makes `parseInt` throw, and the catch then resets
		        // progress to 0.
		        percentage = Integer.parseInt(percentString);
		        progessPercent = percentage;
		    }
		    catch(Exception e)
		    {
		        progessPercent = 0; 
		    }
		}
	}
	
	public void showDemoConfirmation()
	{
	    // Each call rebuilds the panel from scratch: the old children of `main` are removed and
	    // new heading, body and button layouts are created.
	    DemoConfirmationView loginView = new DemoConfirmationView(program.getContext());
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

	    // The panel fills `main`, offset by the computed left and top margins.
	    FrameLayout.LayoutParams mainLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    mainLP.setMargins(viewLeft, viewTop, 0, 0);
	    mainLP.gravity = Gravity.TOP;

	    mainView.setOrientation(LinearLayout.VERTICAL);
	    buttonView.setOrientation(LinearLayout.HORIZONTAL);
	    headingView.setOrientation(LinearLayout.VERTICAL);

	    headingView.setGravity(Gravity.CENTER);

	    TextView titleView = new TextView(program.getContext());
	    titleView.setBackgroundColor(Color.DKGRAY);
	    titleView.setGravity(Gravity.CENTER_HORIZONTAL);	
	    titleView.setTextColor(Color.WHITE);		
	    titleView.setText(program.getLiteral("ZenveRelMobile Initial Setup"));
	    titleView.setTextSize(fontSize);

	    cancelButton = new Button(program.getContext());
	    cancelButton.setText(program.getLiteral("No"));
	    cancelButton.setGravity(Gravity.CENTER);
	    cancelButton.setTextColor(Color.BLACK);
	    cancelButton.setTextSize(fontSize);
	    cancelButton.setTypeface(typeface);
	    cancelButton.setId(7008);

	    StateListDrawable cancelDrawable = new StateListDrawable();

	    // Looks up a drawable named "number" in the app's own package; `getIdentifier` returns 0
	    // when no such resource exists. The same drawable serves every button state.
	    int checkboxEnabledFocusedOffResourceId = program.getActivity().getResources().getIdentifier("number","drawable",  program.getActivity().getPackageName());

	    if (checkboxEnabledFocusedOffResourceId <= 0)
	        checkboxEnabledFocusedOffResourceId = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());

	    int checkboxPressedOnResourceId = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());

	    if (checkboxPressedOnResourceId <= 0)
	        checkboxPressedOnResourceId = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());

	    int checkboxDisabledOffResourceId = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());
	    if (checkboxDisabledOffResourceId <= 0)
	        checkboxDisabledOffResourceId = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());

	    // `StateListDrawable` uses the first entry whose states match, so pressed is checked
	    // before focused and enabled, and the empty-array default has to be added last.
	    cancelDrawable.addState(new int[] { +android.R.attr.state_pressed},  program.getActivity().getResources().getDrawable(checkboxPressedOnResourceId));   // Pressed
	    cancelDrawable.addState(new int[] { +android.R.attr.state_focused}, program.getActivity().getResources().getDrawable(checkboxEnabledFocusedOffResourceId));  // Focused
	    cancelDrawable.addState(new int[] { +android.R.attr.state_enabled}, program.getActivity().getResources().getDrawable(checkboxEnabledFocusedOffResourceId));   // Enabled
	    cancelDrawable.addState(new int[] { -android.R.attr.state_checkable},  program.getActivity().getResources().getDrawable(checkboxDisabledOffResourceId));   // Not checkable
	    cancelDrawable.addState(new int[] {}, program.getActivity().getResources().getDrawable(checkboxEnabledFocusedOffResourceId));   // Default	

	    cancelButton.setBackgroundDrawable(cancelDrawable);
	    cancelButton.setPadding(0, 0, 0, 0);
	    cancelButton.setEnabled(true);
	    cancelButton.setFocusable(false);

	    // "No" only hides the overlay and leaves the host's setup flag cleared.
	    cancelButton.setOnClickListener(new Button.OnClickListener()
	    {
	        @Override
	        public void onClick(View arg0)
	        {
	            hide();
	        }
	    });

	    acceptButton = new Button(program.getContext());
	    acceptButton.setText(program.getLiteral("Yes"));
	    acceptButton.setGravity(Gravity.CENTER);
	    acceptButton.setTextColor(Color.BLACK);
	    acceptButton.setTextSize(fontSize);
	    acceptButton.setTypeface(typeface);
	    acceptButton.setId(7009);

	    StateListDrawable acceptDrawable = new StateListDrawable();

	    int checkboxEnabledFocusedOffResourceIdA = program.getActivity().getResources().getIdentifier("number","drawable",  program.getActivity().getPackageName());

	    if (checkboxEnabledFocusedOffResourceIdA <= 0)
	        checkboxEnabledFocusedOffResourceIdA = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());

	    int checkboxPressedOnResourceIdA = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());

	    if (checkboxPressedOnResourceIdA <= 0)
	        checkboxPressedOnResourceIdA = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());

	    int checkboxDisabledOffResourceIdA = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());
	    if (checkboxDisabledOffResourceIdA <= 0)
	        checkboxDisabledOffResourceIdA = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());

	    acceptDrawable.addState(new int[] { +android.R.attr.state_pressed},  program.getActivity().getResources().getDrawable(checkboxPressedOnResourceIdA));   // Pressed
	    acceptDrawable.addState(new int[] { +android.R.attr.state_focused}, program.getActivity().getResources().getDrawable(checkboxEnabledFocusedOffResourceIdA));  // Focused
	    acceptDrawable.addState(new int[] { +android.R.attr.state_enabled}, program.getActivity().getResources().getDrawable(checkboxEnabledFocusedOffResourceIdA));   // Enabled
	    acceptDrawable.addState(new int[] { -android.R.attr.state_checkable},  program.getActivity().getResources().getDrawable(checkboxDisabledOffResourceIdA));   // Not checkable
	    acceptDrawable.addState(new int[] {}, program.getActivity().getResources().getDrawable(checkboxEnabledFocusedOffResourceIdA));   // Default	

	    acceptButton.setBackgroundDrawable(acceptDrawable);
	    acceptButton.setPadding(0, 0, 0, 0);
	    acceptButton.setEnabled(true);
	    acceptButton.setFocusable(false);

	    // "Yes" hands control to the host's restore confirmation dialog and leaves this overlay
	    // showing.
	    acceptButton.setOnClickListener(new Button.OnClickListener()
	    {
	        @Override
	        public void onClick(View arg0)
	        {
	            program.showRestoreConfirmationDialog();
	        }
	    });

	    buttonView.setGravity(Gravity.CENTER);

	    // Used for the heading strip (see below), so the title strip is `headingHigh` tall across
	    // the full width.
	    LinearLayout.LayoutParams buttonViewLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, headingHigh );
	    buttonViewLP.gravity = Gravity.TOP;
	    buttonViewLP.setMargins (0,0,0,0);

	    LinearLayout.LayoutParams headingViewLP = new LinearLayout.LayoutParams(viewWide, ViewGroup.LayoutParams.WRAP_CONTENT);
	    headingViewLP.gravity = Gravity.CENTER;
	    headingViewLP.setMargins (0,0,0,0);

	    // The body is `row * 8` tall with weight 1 and the button bar is one `row`, for example
	    // 568 + 71 px when `row` is 71; the weight lets the body take up any remaining space.
	    LinearLayout.LayoutParams loginViewLP = new LinearLayout.LayoutParams(viewWide, row * 8, 1);
	    loginViewLP.gravity = Gravity.CENTER;
	    loginViewLP.setMargins (0,0,0,0);

	    LinearLayout.LayoutParams loginButtonViewLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, row);
	    loginButtonViewLP.gravity = Gravity.BOTTOM;
	    loginButtonViewLP.setMargins (0,0,0,0);

	    // Each button is a third of the panel wide and half a row tall, pushed down by a quarter
	    // row, for example 533 by 35 px with a 17 px top margin.
	    LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(viewWide / 3, row / 2);
	    buttonLP.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
	    buttonLP.setMargins (border, row / 4, border, 0);

	    LinearLayout.LayoutParams buttonLPA = new LinearLayout.LayoutParams(viewWide / 3, row / 2);
	    buttonLPA.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
	    buttonLPA.setMargins (border, row / 4, border, 0);

	    headingView.addView(titleView, headingViewLP);
	    buttonView.addView(cancelButton, buttonLP);
	    buttonView.addView(acceptButton, buttonLPA);

	    // Children stack vertically in this order: title strip, body view, button bar.
	    mainView.addView(headingView, buttonViewLP);
	    mainView.addView(loginView, loginViewLP);
	    mainView.addView(buttonView, loginButtonViewLP);

	    main.addView(mainView, mainLP);

	    mainView.requestLayout();

	    // `bringToFront` raises the overlay above the host's other children after it becomes
	    // visible.
	    main.setVisibility(View.VISIBLE);
	    main.bringToFront();
	    main.invalidate();
	}
	
	public void showLogin()
	{
		// `LoginView` creates new password and serial edit views and stores them in the outer
		// fields, replacing any from an earlier call. The layout otherwise matches
		// `showDemoConfirmation`.
		LoginView loginView = new LoginView(program.getContext());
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

		FrameLayout.LayoutParams mainLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mainLP.setMargins(viewLeft, viewTop, 0, 0);
		mainLP.gravity = Gravity.TOP;

		mainView.setOrientation(LinearLayout.VERTICAL);
		buttonView.setOrientation(LinearLayout.HORIZONTAL);
		headingView.setOrientation(LinearLayout.VERTICAL);
		
		headingView.setGravity(Gravity.CENTER);

		TextView titleView = new TextView(program.getContext());
		titleView.setBackgroundColor(Color.DKGRAY);
		titleView.setGravity(Gravity.CENTER_HORIZONTAL);	
		titleView.setTextColor(Color.WHITE);		
		titleView.setText(program.getLiteral("ZenveRelMobile Initial Setup"));
		titleView.setTextSize(fontSize);
		
		cancelButton = new Button(program.getContext());
		// Cancel hides the overlay without clearing or reading the entered values.
		cancelButton.setText(program.getLiteral("Cancel"));
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setTextColor(Color.BLACK);
		cancelButton.setTextSize(fontSize);
		cancelButton.setTypeface(typeface);	
		cancelButton.setId(7008);
		
		StateListDrawable cancelDrawable = new StateListDrawable();

        int checkboxEnabledFocusedOffResourceId = program.getActivity().getResources().getIdentifier("number","drawable",  program.getActivity().getPackageName());
        
        if (checkboxEnabledFocusedOffResourceId <= 0)
        	checkboxEnabledFocusedOffResourceId = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());

        int checkboxPressedOnResourceId = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());
        
        if (checkboxPressedOnResourceId <= 0)
        	checkboxPressedOnResourceId = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());
        
        int checkboxDisabledOffResourceId = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());
        if (checkboxDisabledOffResourceId <= 0)
        	checkboxDisabledOffResourceId = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());
		
        cancelDrawable.addState(new int[] { +android.R.attr.state_pressed},  program.getActivity().getResources().getDrawable(checkboxPressedOnResourceId));   // Pressed
        cancelDrawable.addState(new int[] { +android.R.attr.state_focused}, program.getActivity().getResources().getDrawable(checkboxEnabledFocusedOffResourceId));  // Focused
        cancelDrawable.addState(new int[] { +android.R.attr.state_enabled}, program.getActivity().getResources().getDrawable(checkboxEnabledFocusedOffResourceId));   // Enabled
        cancelDrawable.addState(new int[] { -android.R.attr.state_checkable},  program.getActivity().getResources().getDrawable(checkboxDisabledOffResourceId));   // Not checkable
        cancelDrawable.addState(new int[] {}, program.getActivity().getResources().getDrawable(checkboxEnabledFocusedOffResourceId));   // Default	
		
		cancelButton.setBackgroundDrawable(cancelDrawable);		
		cancelButton.setPadding(0, 0, 0, 0);
		cancelButton.setEnabled(true);
		cancelButton.setFocusable(false);
		
		cancelButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{			
				hide();
			}
		});

		acceptButton = new Button(program.getContext());
		acceptButton.setText(program.getLiteral("Accept"));
		acceptButton.setGravity(Gravity.CENTER);
		acceptButton.setTextColor(Color.BLACK);
		acceptButton.setTextSize(fontSize);
		acceptButton.setTypeface(typeface);	
		acceptButton.setId(7009);
		
		StateListDrawable acceptDrawable = new StateListDrawable();

        int checkboxEnabledFocusedOffResourceIdA = program.getActivity().getResources().getIdentifier("number","drawable",  program.getActivity().getPackageName());
        
        if (checkboxEnabledFocusedOffResourceIdA <= 0)
        	checkboxEnabledFocusedOffResourceIdA = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());

        int checkboxPressedOnResourceIdA = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());
        
        if (checkboxPressedOnResourceIdA <= 0)
        	checkboxPressedOnResourceIdA = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());
        
        int checkboxDisabledOffResourceIdA = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());
        if (checkboxDisabledOffResourceIdA <= 0)
        	checkboxDisabledOffResourceIdA = program.getActivity().getResources().getIdentifier("number","drawable", program.getActivity().getPackageName());
		
        acceptDrawable.addState(new int[] { +android.R.attr.state_pressed},  program.getActivity().getResources().getDrawable(checkboxPressedOnResourceIdA));   // Pressed
        acceptDrawable.addState(new int[] { +android.R.attr.state_focused}, program.getActivity().getResources().getDrawable(checkboxEnabledFocusedOffResourceIdA));  // Focused
        acceptDrawable.addState(new int[] { +android.R.attr.state_enabled}, program.getActivity().getResources().getDrawable(checkboxEnabledFocusedOffResourceIdA));   // Enabled
        acceptDrawable.addState(new int[] { -android.R.attr.state_checkable},  program.getActivity().getResources().getDrawable(checkboxDisabledOffResourceIdA));   // Not checkable
        acceptDrawable.addState(new int[] {}, program.getActivity().getResources().getDrawable(checkboxEnabledFocusedOffResourceIdA));   // Default	
		
		acceptButton.setBackgroundDrawable(acceptDrawable);		
		acceptButton.setPadding(0, 0, 0, 0);
		acceptButton.setEnabled(true);
		acceptButton.setFocusable(false);

		
		// Accept starts the encode, register and download sequence in `loadSetupData` on each tap,
		// so repeated taps start more downloads.
		acceptButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{			
				loadSetupData();
			}
		});

		buttonView.setGravity(Gravity.CENTER);
		
		LinearLayout.LayoutParams buttonViewLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, headingHigh );
		buttonViewLP.gravity = Gravity.TOP;
		buttonViewLP.setMargins (0,0,0,0);
		
		LinearLayout.LayoutParams headingViewLP = new LinearLayout.LayoutParams(viewWide, ViewGroup.LayoutParams.WRAP_CONTENT);
		headingViewLP.gravity = Gravity.CENTER;
		headingViewLP.setMargins (0,0,0,0);

		// Same geometry as the demo panel: body `row * 8` with weight 1 above a one-row button
		// bar.
		LinearLayout.LayoutParams loginViewLP = new LinearLayout.LayoutParams(viewWide, row * 8, 1);
		loginViewLP.gravity = Gravity.CENTER;
		loginViewLP.setMargins (0,0,0,0);

		LinearLayout.LayoutParams loginButtonViewLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, row);
		loginButtonViewLP.gravity = Gravity.BOTTOM;
		loginButtonViewLP.setMargins (0,0,0,0);
		
		LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(viewWide / 3, row / 2);
		buttonLP.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		buttonLP.setMargins (border, row / 4, border, 0);
		
		LinearLayout.LayoutParams buttonLPA = new LinearLayout.LayoutParams(viewWide / 3, row / 2);
		buttonLPA.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		buttonLPA.setMargins (border, row / 4, border, 0);
		
		headingView.addView(titleView, headingViewLP);
		buttonView.addView(cancelButton, buttonLP);
		buttonView.addView(acceptButton, buttonLPA);

		mainView.addView(headingView, buttonViewLP);
		mainView.addView(loginView, loginViewLP);
		mainView.addView(buttonView, loginButtonViewLP);
		
		main.addView(mainView, mainLP);
		
		mainView.requestLayout();

		main.setVisibility(View.VISIBLE);
		main.bringToFront();
		main.invalidate();	
	}
		
	private void showRestartMessage()
	{
		// Built on success only. The message is two translated literals separated by a blank line.
		String title = program.getLiteral("Import Successful!!!");
		String message = program.getLiteral("All Setup configuration data was downloaded successfully.") + "\r\n\r\n";
		message = message + program.getLiteral("Would you like to restart ZenveRel?");
		
		LayoutInflater inflater = (LayoutInflater) program.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the shared exception dialog layout and reuses its description text view for
		// this message.
		View layout = inflater.inflate(R.layout.exception_dialog, (ViewGroup)program.getActivity().findViewById(R.id.exception_dialog)); 

		TextView tv = (TextView)layout.findViewById(R.id.exception_description);
		tv.setTextSize(18);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		
		tv.setText(message);
		
		// The cast relies on that text view's parent in the inflated layout being a
		// `LinearLayout`, so its params are `LinearLayout.LayoutParams`.
		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)tv.getLayoutParams();
		lp2.gravity = Gravity.CENTER_HORIZONTAL;
		tv.setLayoutParams(lp2);		
		tv.setPadding(0,0,0,0);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(program.getContext());
		alertDialogBuilder.setView(layout);
		alertDialogBuilder.setTitle(title);
			
		// "No" closes the dialog and the overlay and leaves the app running with the new data.
		alertDialogBuilder.setNegativeButton(program.getLiteral("No"), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,	int id)
			{
				dialog.cancel();
				hide();
			}
		});
			
		// "Yes" closes the dialog and the overlay before asking the host to restart its activity.
		alertDialogBuilder.setPositiveButton(program.getLiteral("Yes"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,	int id)
			{
				dialog.cancel();
				hide();
				program.restartActivity();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		// Not cancelable, so back or an outside tap cannot dismiss it; the user must pick Yes or
		// No.
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	public boolean validateDeviceSerial()
	{
		boolean result = true;
		// `SettingsEditView.getText` returns "" rather than null, so only an empty field fails.
		// Whitespace-only input passes.
		String value = serialNumberEditView.getText().toString();
		
		if(value == null || value.isEmpty())
			result = false;
		
		if(!result)
		{
			beep();
			Toast.makeText(program.getContext(), program.getLiteral("Device Serial Number is not valid"), Toast.LENGTH_LONG).show();
		}
			
		return result;
	}
	
	public void beep()
    {
    	try
        {
    	    // A 100-volume tone on the alarm stream for 200 ms. Any failure to create the
    	    // generator or start the tone is swallowed, so validation still shows its toast.
    	    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
    	    toneGenerator.startTone(32, 200);
    	} catch(Exception e){}
    }
	
	// Clear the input "String" fields
	public void clearEditTexts(CheckBox childCheckBox)
	{
		pswdEditView.setText("");
		serialNumberEditView.setText("");
	}

	/**
	 * Body of the demo confirmation panel: a large grey headline stating that the product is a
	 * demo version and a medium grey question line, on the configured background colour.
	 */
	public class DemoConfirmationView extends LinearLayout
	{
        LinearLayout mainLayout = null;
        LinearLayout main = null;

        ScrollView scrollLayout = null;

        int border =20;
        int column = 0;

        Context context = null;

        public DemoConfirmationView(Context context)
        {
            super(context);

            this.context = context;

            // In portrait the column is half the width left after two borders, for example (1600 -
            // 40) / 2 = 780; otherwise it is half the panel width, 800.
            if(portrait)
                column = ((viewWide - (border * 2)) / 2);
            else
                column = viewWide / 2 ;

            mainLayout = new LinearLayout(program.getContext());
            mainLayout.setOrientation(VERTICAL);
            mainLayout.setBackgroundColor(background);

            main = new LinearLayout(program.getContext());
            main.setOrientation(VERTICAL);

            FrameLayout.LayoutParams mainLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mainLP.gravity = Gravity.CENTER_VERTICAL;
            main.setGravity(Gravity.CENTER_VERTICAL);
            main.setLayoutParams(mainLP);

            // The headline spans `viewWide - border` with `border` space above and below, for
            // example 1580 px wide with 20 px margins.
            LinearLayout.LayoutParams mainLayoutLP = new LinearLayout.LayoutParams(viewWide, ViewGroup.LayoutParams.WRAP_CONTENT);
            mainLayoutLP.setMargins (0, border, 0, border);
            mainLayoutLP.gravity = Gravity.CENTER;
            mainLayoutLP.width = viewWide - border;

            LinearLayout.LayoutParams headerLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerLP.gravity = Gravity.CENTER;
            headerLP.setMargins(0, 0, 0, border / 2);
            headerLP.width = viewWide - border;


            String productName = program.getLiteral("ZenveRelMobile");
            program.getLiteral("AccuPOS");

            SettingsSectionHeader header = new SettingsSectionHeader(program.getContext(), program.getLiteral("Your current ") + productName + program.getLiteral(" is a Demo version"));
            SettingsSectionLine line = new SettingsSectionLine(program.getContext(), program.getLiteral("Would you like to restore a database backup?"));


            if(portrait)
            {
                mainLayout.addView(header, mainLayoutLP);
                mainLayout.addView(line, headerLP);
            }
            else
            {
                mainLayout.addView(header, mainLayoutLP);
                mainLayout.addView(line, headerLP);
            }

            LinearLayout.LayoutParams layoutLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            layoutLP.setMargins (0, 0, 0, 0);
            layoutLP.gravity = Gravity.LEFT;

            main.addView(mainLayout, layoutLP);

            addView(main, mainLP);

            main.requestLayout();
        }
    }
	
	/**
	 * Body of the login panel. It creates the serial number and password edit views, assigns them
	 * to the outer fields read by `loadSetupData`, and stacks them under a headline and above an
	 * empty spacer header.
	 */
	public class LoginView extends LinearLayout
	{
		LinearLayout mainLayout = null;
		LinearLayout main = null;
		
		ScrollView scrollLayout = null;
		
		int border =20;
		int column = 0;

		Context context = null;
		
		public LoginView(Context context)
		{
			super(context);

			this.context = context;
			
			// Uses the inner `border` of 20, not the outer field, so with `viewWide` 1600 the
			// column is 780 in portrait and 800 otherwise.
			if(portrait)
				column = ((viewWide - (border * 2)) / 2);
			else
				column = viewWide / 2 ;
			
			mainLayout = new LinearLayout(program.getContext());
			mainLayout.setOrientation(VERTICAL);
			mainLayout.setBackgroundColor(background);

			main = new LinearLayout(program.getContext());
			main.setOrientation(VERTICAL);

			scrollLayout = new ScrollView(program.getContext());
			scrollLayout.setFocusable(false);
			scrollLayout.setSmoothScrollingEnabled(true);
			scrollLayout.setScrollbarFadingEnabled(false);

			LinearLayout.LayoutParams scrollLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			scrollLP.setMargins(0, 0, 0, 0);
			scrollLP.gravity = Gravity.TOP;
			
			FrameLayout.LayoutParams mainLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mainLP.gravity = Gravity.CENTER_VERTICAL;
			main.setGravity(Gravity.CENTER_VERTICAL);
			main.setLayoutParams(mainLP);

			LinearLayout.LayoutParams mainLayoutLP = new LinearLayout.LayoutParams(viewWide, ViewGroup.LayoutParams.WRAP_CONTENT);
			mainLayoutLP.setMargins (0,border,0,0);
			mainLayoutLP.gravity = Gravity.CENTER;
			// The headline's width is overridden to `column - border`, for example 780 px.
			mainLayoutLP.width = column - border;
			
			// Each edit row is `column * 2` wide and indented by half a column, for example 1600
			// px starting 400 px in, with 10 px of space above.
			LinearLayout.LayoutParams headerLP = new LinearLayout.LayoutParams(column * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
			headerLP.setMargins(column / 2, border / 2,0, 0);
			headerLP.gravity = Gravity.CENTER;

			LinearLayout.LayoutParams headerLP2 = new LinearLayout.LayoutParams(viewWide / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
			headerLP2.setMargins(0, border / 2,0, 0);
			headerLP2.gravity = Gravity.CENTER;

			LinearLayout.LayoutParams lineLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lineLP.setMargins(0, 0, 0, 0);
			
			SettingsSectionHeader header = new SettingsSectionHeader(program.getContext(), program.getLiteral("Enter your Setup Wizard login info:"));
			SettingsSectionHeader header2 = new SettingsSectionHeader(program.getContext(), "");
			
			// Both edit views get the column as their width, so label and field are each `column /
			// 2` wide. Only the password view masks its input.
			pswdEditView = new SettingsEditView(program.getContext(), program.getLiteral("Password:"), column, true, Gravity.LEFT);
			serialNumberEditView = new SettingsEditView(program.getContext(), program.getLiteral("Serial Number:"), column, false, Gravity.LEFT);
		
			// Portrait adds the edit views directly. Landscape wraps each one in a horizontal
			// `SettingsLineLayout` row, which then gets wrap-content params.
			if(portrait)
			{
				mainLayout.addView(header, mainLayoutLP);

				mainLayout.addView(serialNumberEditView, headerLP);

				mainLayout.addView(pswdEditView, headerLP);
				
				mainLayout.addView(header2, mainLayoutLP);
			}
			else
			{
				mainLayout.addView(header, mainLayoutLP);

				
				// Serial number comes before password in both branches, matching the order in
				// which `loadSetupData` uses them.
				SettingsLineLayout serialNumberLayout = new SettingsLineLayout(program.getContext());
				serialNumberLayout.addView(serialNumberEditView, headerLP);
				mainLayout.addView(serialNumberLayout, lineLP);
				
				SettingsLineLayout pswdLayout = new SettingsLineLayout(program.getContext());
				pswdLayout.addView(pswdEditView, headerLP);
				mainLayout.addView(pswdLayout, lineLP);
				
				mainLayout.addView(header2, mainLayoutLP);
			}
			
			LinearLayout.LayoutParams layoutLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			layoutLP.setMargins (0, 0, 0, 0);
			layoutLP.gravity = Gravity.LEFT;
			
			main.addView(mainLayout, layoutLP);
			
			addView(main, mainLP);
			
			main.requestLayout();
		}
	}
	
	/**
	 * Transparent horizontal row that holds one edit view in the landscape login layout and takes
	 * no focus.
	 */
	public class SettingsLineLayout extends LinearLayout
	{
		public SettingsLineLayout(Context context)
		{
			super(context);
			setOrientation(HORIZONTAL);
			setBackgroundColor(Color.TRANSPARENT);
			setGravity(Gravity.LEFT);
			setFocusable(false);
		}
	}

	/**
	 * Medium-size grey bold centred line, used for the demo panel's question.
	 */
	public class SettingsSectionLine extends TextView
	{
		public SettingsSectionLine(Context context, String title)
		{
			super(context);
			
			setBackgroundColor(Color.TRANSPARENT);
			setGravity(Gravity.CENTER_HORIZONTAL);
			setTextColor(Color.GRAY);
			setTextSize(fontMediumSize);
			// `bold` is null when an asset font was chosen, in which case the text uses the
			// default face.
			setTypeface(bold);
			setText(title);
			setFocusable(false);
		}
	}
	
	public class SettingsSectionHeader extends TextView
	{
	
		public SettingsSectionHeader(Context context, String title)
		{
			super(context);

			setBackgroundColor(Color.TRANSPARENT);
			setGravity(Gravity.CENTER_HORIZONTAL);
			setTextColor(Color.GRAY);
			setTextSize(fontLargeSize);
			setTypeface(bold);
			setText(title);
			setFocusable(false);
		}
	}

	/**
	 * Labelled text input: a grey label on the left and an editable field on the right, each half
	 * of the given width, with keyboard handling tied to touch and focus.
	 */
	public class SettingsEditView extends LinearLayout
	{
		private TextView labelText = null;
		public EditText parmEditText = null;
		private int editWidth = 0;
		
		public SettingsEditView(Context context, String label, int width, boolean password, int justify)
		{
			super(context);
			
			// A width of 0 is stored as MATCH_PARENT in `editWidth`. The child layout params below
			// use `width / 2` directly.
			if(width == 0)
				editWidth = LinearLayout.LayoutParams.MATCH_PARENT;
			else
				editWidth = width;
			
			setOrientation(LinearLayout.HORIZONTAL);
		
			labelText = new TextView(context);
			labelText.setBackgroundColor(Color.TRANSPARENT);
			labelText.setTextColor(Color.GRAY); 
			labelText.setTextSize(fontSmallSize);
			labelText.setText(label);
			labelText.setFocusable(false);
			labelText.setGravity(justify);

			// For example a width of 800 gives a 400 px label with a 5 px gap on its right,
			// followed by a 400 px field.
			LinearLayout.LayoutParams labelTextLP = new LinearLayout.LayoutParams(width / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
			labelTextLP.setMargins (0, 0, 5, 0);
			addView(labelText, labelTextLP);

			parmEditText = new EditText(context);
			parmEditText.setGravity(Gravity.LEFT);
			parmEditText.setTextColor(Color.DKGRAY);
			parmEditText.setTextSize(fontSmallSize);
			parmEditText.setFocusable(true);
			
			// Enabled fields draw light grey. The second entry matches states that aren't
			// checkable, such as a disabled field, and draws translucent white.
			StateListDrawable hostFieldDrawable = new StateListDrawable();

			hostFieldDrawable.addState(new int[] { +android.R.attr.state_enabled}, new ColorDrawable(Color.LTGRAY));   // Enabled
			hostFieldDrawable.addState(new int[] { -android.R.attr.state_checkable}, new ColorDrawable(Color.parseColor("#80FFFFFF")));   // Not checkable

			parmEditText.setBackgroundDrawable(hostFieldDrawable);
			
			if(password)
			{
				// The password variation masks the characters; other fields accept plain text.
				parmEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			else
				parmEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			
			try
			{
			     // Sets the private cursor drawable field by reflection to give a black cursor. If
			     // the field is missing or access is refused, the exception is ignored and the
			     // platform cursor is kept.
			     Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			     f.setAccessible(true);
			     f.set(parmEditText, R.drawable.blackcursor);
			}
			catch(Exception e)
			{
			}

			// On finger-up the field takes focus and requests the soft keyboard. Returning true
			// consumes the up event, so the default handling of that event doesn't run; other
			// events return false.
			parmEditText.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						InputMethodManager imm = (InputMethodManager)program.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						
						parmEditText.requestFocus();
                		imm.showSoftInput(parmEditText, InputMethodManager.SHOW_IMPLICIT);
						
						return true;
					}
					
					return false;
				}
			});

			// Gaining focus forces the window's soft input to stay visible and shows the keyboard.
			// Losing focus hides the keyboard using the overlay's window token.
			parmEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					InputMethodManager imm = (InputMethodManager)program.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

					if (hasFocus)
					{
						program.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						imm.showSoftInput(parmEditText, InputMethodManager.SHOW_IMPLICIT);
					}
					else
						imm.hideSoftInputFromWindow(main.getApplicationWindowToken(), 0);	
				}
			});

			// Same half-width share as the label, so the label and field together take up the full
			// given width.
			LinearLayout.LayoutParams parmEditTextLP = new LinearLayout.LayoutParams(width / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
			parmEditTextLP.setMargins (0,0, 0, 0);
			addView(parmEditText, parmEditTextLP);
		}

		/**
		 * Never returns null, which lets callers call `isEmpty` or `trim` without a null check.
		 */
		public String getText()
		{
			if(parmEditText != null)
				return parmEditText.getText().toString();
			
			return "";
		}
		
		/**
		 * Null or empty text is ignored and the field keeps its current content.
		 */
		public void setText(String text)
		{
			if(text != null && !text.isEmpty())
				parmEditText.setText(text);
		}

		/**
		 * Only the inner edit field is enabled or disabled; the label and this layout's own
		 * enabled state are left unchanged.
		 */
		@Override
		public void setEnabled(boolean enabled) 
		{
			if(enabled)
			{
				if(parmEditText != null)
					parmEditText.setEnabled(true);
			}
			else
			{
				if(parmEditText != null)
					parmEditText.setEnabled(false);
			}
		}
	}
	
	/**
	 * Reads both fields, so the login panel must have been built. Encrypts the password,
	 * Base64-encodes both values, registers a progress receiver, then starts the background load.
	 */
	private void loadSetupData()
	{
	    String serial = "";
	    String pswrd = "";
	    
	    byte[] encrypted = null;
	    
	    pswrd = pswdEditView.getText();
	    serial = serialNumberEditView.getText();
	    
	    // A blank password skips encryption, so `encrypted` stays null.
	    if(pswrd != null && !pswrd.trim().isEmpty())
	    {
            byte[] encodedKey = null;
            byte[] encodedIv = null;
                        
            // Key and IV are Base64 constants that are decoded on every call.
            String keyKey = "AES_KEY_BASE64_PLACEHOLDER";
            String ivKey = "5D9r9ZVzEYYgha93/aUK2w==";
            
            try
            {
                encodedKey = Base64.decode(keyKey, Base64.DEFAULT);
                encodedIv  = Base64.decode(ivKey, Base64.DEFAULT);

                SecretKeySpec aesKey = new SecretKeySpec(encodedKey, "UTF-8");
                IvParameterSpec iv = new IvParameterSpec(encodedIv);
    
                byte[] msg = pswrd.getBytes("UTF-8");
                // AES in CBC mode with PKCS7 padding. If any step throws, the exception goes to
                // the host's `raiseException` and `encrypted` stays null.
                Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
                c.init(Cipher.ENCRYPT_MODE, aesKey, iv);
                encrypted = c.doFinal(msg);
            }
            catch(Exception e)
            {
                program.raiseException(e);
            }
	    }
        
        // Reused to hold the Base64 text of the ciphertext. If `encrypted` is null the encode call
        // throws, the catch swallows it, and an empty password string is sent.
        pswrd = "";

        try
        {
            // NO_WRAP keeps the encoded ciphertext on a single line without a trailing newline.
            pswrd = new String(Base64.encode(encrypted, Base64.NO_WRAP),"UTF-8");
        }
        catch (Exception e)
        {
        }
        
        try
        {
            // DEFAULT encoding adds line breaks and a trailing newline, for example "AB" becomes
            // "QUI=" followed by a newline; the password uses NO_WRAP instead.
            serial = Base64.encodeToString(serial.getBytes(), Base64.DEFAULT);
        }
        catch (Exception e)
        {
        }

        // Only broadcasts with this action reach `ProgressMonitor`.
        IntentFilter filterN= new IntentFilter("ZenveRel.Mobile.SETUP_PROGRESS");

        ProgressMonitor progressMonitor = new  ProgressMonitor(program);

        // From API level 33 the export flag is passed explicitly, and RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app. Each call registers a new receiver.
        if (Build.VERSION.SDK_INT >= 33)
        {
            program.getContext();
            program.registerReceiver(progressMonitor, filterN, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            program.registerReceiver(progressMonitor, filterN);
        }

        // Starts the load with the encoded serial and password; progress comes back through the
        // receiver registered above.
        new LoadSetupData(serial, pswrd).execute();
	}
	
    /**
     * Runs `createSetupData` off the UI thread and polls `progessPercent` and the host's setup
     * message, mirroring progress into a modal dialog and choosing the closing dialog when done.
     */
    class LoadSetupData extends AsyncTask<Void, Integer, String>
    {
        private ProgressDialog progressDialog;
        String serialNumber = "";
        String password = "";

        public LoadSetupData(String serialNumber, String password)
        {
        	this.serialNumber = serialNumber;
        	this.password = password;
        }
        
        /**
         * Runs on the UI thread before the background work: a non-cancelable horizontal bar from 0
         * to 100 blocks the screen until `onPostExecute` dismisses it.
         */
        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(program.getContext());
            progressDialog.setTitle(program.getLiteral("Loading Setup Wizard Data"));
            progressDialog.setMessage(program.getLiteral("Please wait ..."));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void...arg0)
        {
            String result = "";
            
            try
            {
             	// Starts the setup data creation with the encoded values; the loop below treats
             	// completion as reported separately, through the percentage broadcast or the
             	// host's message.
             	program.createSetupData(serialNumber, password);
             	
                // Polls every 250 ms at most 300 times, about 75 seconds in all. It stops early
                // only on exactly 100 percent or a non-empty setup message; otherwise the loop
                // runs out and reports failure.
                for(int count = 0; count < 300; count++)
                {
                    Thread.sleep(250);
                    int percent = progessPercent;
                    
                    // `percent * 100 / 100` equals `percent`, so the bar shows the received value
                    // unchanged, for example 45.
                    publishProgress(percent * 100 / 100);
                    
                    // `getSetupDataMessage` is called with `isEmpty` directly, so the host must
                    // return a string rather than null.
                    if(percent==100 || !program.getSetupDataMessage().isEmpty())
                        break;
                }
            }
            catch (InterruptedException e)
            {
                program.raiseException(e);
            }
            
            return result;
        }

        /**
         * Runs on the UI thread. A non-empty host message takes priority over progress; otherwise
         * anything below 100 percent counts as an unfinished download.
         */
        @Override
        protected void onPostExecute(String result)
        {
            if(progressDialog.isShowing())
                progressDialog.dismiss();

            // The message is read again here because the loop may have ended on a timeout with no
            // message yet.
            String message = program.getSetupDataMessage();
            
            if(!message.isEmpty())
            {
            	String title = "";
            	String literalMessage = "";
            	
            	// The two known codes map to translated titles and text. Any other non-empty
            	// message leaves both empty, and the dialog shows no title or text.
            	if(message.compareToIgnoreCase("SerialNumberError") == 0)
            	{
            		literalMessage = program.getLiteral("The Serial Number Entered is Invalid");
            		title = program.getLiteral("Serial Number Error");
            	}
            	else if(message.compareToIgnoreCase("PasswordError") == 0)
            	{
            		literalMessage = program.getLiteral("The Password Entered is Invalid");
            		title = program.getLiteral("Password Error");
            	}
            	
            	// An error dialog is shown and the overlay stays open, so the user can correct the
            	// input and press Accept again.
            	program.showMessageDialog(title, literalMessage, program.getLiteral("OK"), 18, 0);
            }
            else if(progessPercent < 100)
            	program.showMessageDialog(program.getLiteral("Import Failed"), program.getLiteral("The Setup configuration data download did not finish."), program.getLiteral("OK"), 18, 0);
            else
            	showRestartMessage();
        }

        /**
         * Runs on the UI thread for each `publishProgress` call, replacing the initial "Please
         * wait" message and moving the bar.
         */
        @Override
        protected void onProgressUpdate(Integer... values)
        {
            progressDialog.setMessage("Downloading Wizard Data...");
            progressDialog.setProgress(values[0]);
        }
    }
}
