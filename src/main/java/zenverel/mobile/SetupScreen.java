/*
 * Builds a setup panel where the user picks one country from five check boxes and then continues.
 * initialize must run first: it reads size, color and font parameters, turns the percentage sizes
 * into pixel fields, and adds a hidden grey FrameLayout to the program. show uses those fields to
 * rebuild the heading, the country options and a Continue button inside that frame on every call.
 * The check boxes live in outer fields shared by the click handlers, so checking one clears the
 * rest. Continue hides the panel and passes the chosen code, or an empty string when none is
 * checked, to program.extractConfigs.
 */
package zenverel.mobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Hashtable;

public class SetupScreen
{
	/**
	 * Replaced by a new LinearLayout on each show; the one built in initialize is only a first
	 * placeholder.
	 */
	LinearLayout mainView=null;
	LinearLayout headingView=null;
	LinearLayout buttonView=null;
	/**
	 * Outer frame, created once in initialize and reused by show, which clears its children before
	 * adding the new panel.
	 */
	FrameLayout main=null;
	/**
	 * Values are read as Strings under keys such as "Top", "Width" and "FontSize"; any key may be
	 * missing.
	 */
	Hashtable parameters; 
	Button doneButton=null;
	ZenveRel program;
	/**
	 * These five fields are assigned only when show builds an OptionsView, so clearCheckBoxes and
	 * the Continue handler need show to have run first.
	 */
	SettingsCheckBox zenveRelUSCheckBox=null;
	SettingsCheckBox zenveRelUKCheckBox=null;
	SettingsCheckBox zenveRelCACheckBox=null;
	SettingsCheckBox zenveRelCFCheckBox=null;
	SettingsCheckBox zenveRelILCheckBox=null;

	/**
	 * top, left, width and height are percentages of the display, so the defaults 0, 0, 100, 100
	 * cover the whole screen.
	 */
	int top=0;
	int left=0;
	int width=100;
	int	height=100;		
	public boolean portrait = true;
	int fontSize=18;
	int fontSmallSize=18;
	int fontLargeSize=22;
	/**
	 * Typeface style passed to Typeface.create: 0 is plain, and 3 equals Typeface.BOLD_ITALIC
	 * (BOLD 1 plus ITALIC 2).
	 */
	int fontStyleNumber=0;
	String fontStyle="Plain";
	/**
	 * A value containing "android:" names a system font family; any other value names a .ttf
	 * asset.
	 */
	String fontName="android:arial";
	Typeface typeface=null;
	Typeface bold=null;
	int background=Color.WHITE;
	int textColor=Color.BLACK;
	int borderColor=Color.TRANSPARENT;
    /**
     * Pixel sizes derived in initialize from the percentages above and the display size.
     */
    int viewWide=100;
    int viewHigh=100;
    int viewTop=0;
    int viewLeft=0;
    int headingHigh=0;	
    int row=0;
    int column=0;
    int border=0;
	int titleHeight = 20;


    /**
     * Only stores the program; no views exist until initialize is called.
     */
    public SetupScreen(ZenveRel program)
    {
    	super();
    	this.program = program;
    }

    /**
     * Must run before show: show reads the pixel fields set here and adds its views to the frame
     * created here.
     */
    public void initialize(Hashtable parameters)
    {
    	main=new FrameLayout(program.getContext());
		main.setFocusable(false);
    	mainView=new LinearLayout(program.getContext());
    	this.parameters = parameters;
    	   	
    	DisplayMetrics displaymetrics = new DisplayMetrics();
        program.getActivity().getWindowManager().getDefaultDisplay()
            .getMetrics(displaymetrics);
        int densityDpi = displaymetrics.densityDpi;
        // Densities other than low, medium and high fall to the empty default and keep titleHeight
        // at 20; high density, for example, gives 76.
        switch(densityDpi)
        {
	        case DisplayMetrics.DENSITY_LOW:
	        	titleHeight=38;
	        	break;
	        case DisplayMetrics.DENSITY_MEDIUM:
	        	titleHeight=50;
	        	break;
	        case DisplayMetrics.DENSITY_HIGH:
	        	titleHeight=76;
	        	break;
	        default:
        }   	

    	// With null parameters every field keeps its default, and fontSmallSize stays 18 because
    	// it is only derived inside this block.
    	if(parameters!=null)
    	{
    		// parseInt has no catch around these four keys, so a non-numeric value throws
    		// NumberFormatException out of initialize.
    		String parameter=(String)parameters.get("Top");
    		if(parameter!=null && parameter.length() > 0)
    			this.top = Integer.parseInt(parameter);
    		parameter=(String)parameters.get("Left");
    		if(parameter!=null && parameter.length() > 0)
    			this.left = Integer.parseInt(parameter);
    		parameter=(String)parameters.get("Width");
    		if(parameter!=null && parameter.length() > 0)
    			this.width = Integer.parseInt(parameter);
    		parameter=(String)parameters.get("Height");
    		if(parameter!=null && parameter.length() > 0)
    			this.height = Integer.parseInt(parameter);
    		// Only "Landscape", in any letter case, turns portrait off; any other value or a
    		// missing key keeps portrait.
    		parameter = (String)parameters.get("Orientation");
    		if(parameter!=null && parameter.compareToIgnoreCase("Landscape")==0)
    			portrait=false;
    		// A color Color.parseColor rejects falls back to the default; an empty or missing
    		// value leaves the default untouched.
    		parameter=(String)parameters.get("BackgroundColor");
    		if(parameter!=null && parameter.length() > 0)
    		{
    			try
    			{
    				background=Color.parseColor(parameter);
    			}
    			catch(Exception e)
    			{
    				background=Color.WHITE;
    			}
    		}
    		parameter=(String)parameters.get("BorderColor");
    		if(parameter!=null && parameter.length() > 0)
    		{
    			try
    			{
    				borderColor=Color.parseColor(parameter);
    			}
    			catch(Exception e)
    			{
    				borderColor=Color.TRANSPARENT;
    			}
    		}   	
    		parameter=(String)parameters.get("TextColor");
    		if(parameter!=null && parameter.length() > 0)
    		{
    			try
    			{
    				textColor=Color.parseColor(parameter);
    			}
    			catch(Exception e)
    			{
    				textColor=Color.BLACK;
    			}
    		}  
    		// Underscores become spaces, so "My_Font" loads the asset "my font.ttf" below.
    		fontName=(String)parameters.get("FontName");
    		if(fontName!=null && fontName.length() > 0)
    		{
    			fontName=fontName.replaceAll("_", " "); 
    		}
    		else
    		{
    			fontName="android:arial";
    		}
    		fontStyle=(String)parameters.get("FontStyle");
    		// A non-numeric FontSize falls back to 18 rather than failing.
    		parameter=(String)parameters.get("FontSize"); 
    		if(parameter!= null && parameter.length() > 0)
    		{
    			try
    			{
    				fontSize = Integer.parseInt(parameter);
    			}
    			catch (NumberFormatException e)
    			{
    				fontSize = 18;
    			}
    		}
    		// Only computed when parameters are given: seven tenths of the font size, so
    		// FontSize 18 gives 12.
    		fontSmallSize=(fontSize*7)/10;
    		parameter=(String)parameters.get("FontLargeSize"); 
    		if(parameter!= null && parameter.length() > 0)
    		{
    			try
    			{
    				fontLargeSize = Integer.parseInt(parameter);
    			}
    			catch (NumberFormatException e)
    			{
    				fontLargeSize = 22;
    			}
    		}    		
    		// A style that matches none of the three names leaves fontStyleNumber unchanged, which
    		// is 0 (plain) on a first call.
    		if(fontStyle==null)
    			fontStyle="Plain";
    		if(fontStyle.compareToIgnoreCase("BOLD")==0)
    			fontStyleNumber=Typeface.BOLD;
    		if(fontStyle.compareToIgnoreCase("ITALIC")==0)
    			fontStyleNumber=Typeface.ITALIC;    
    		if(fontStyle.compareToIgnoreCase("BOLDITALIC")==0)
    			fontStyleNumber=3;
    	}
    	
    	
    	// substring(8) drops the eight characters of "android:", assuming the prefix comes first:
    	// "android:arial" gives family "arial". bold is made from the same family for the section
    	// headers.
    	if(fontName.toLowerCase().contains("android:"))
    	{
    		String familyName=fontName.substring(8);
    		typeface=Typeface.create(familyName, fontStyleNumber);  
    		bold=Typeface.create(familyName, Typeface.BOLD);  
       	}
    	else
    	{
    		// The asset name is lowercased before loading; if loading fails, typeface stays null
    		// and a toast names the file.
    		String fontFile=fontName+".ttf";
    		try
    		{
    			typeface = Typeface.createFromAsset(program.getAssets(), fontFile.toLowerCase());
    		}
    		catch (Exception e)
    		{
    			Toast.makeText(program.getContext(),"Font "+fontFile+" doesn't exist for this app",Toast.LENGTH_LONG).show();
    		}
    	}   	
    	
    	// These locals shadow the percentage fields width and height; the this. qualifier below
    	// tells them apart.
    	int width = program.getContext().getResources().getDisplayMetrics().widthPixels;
		int height = program.getContext().getResources().getDisplayMetrics().heightPixels;
		// The display counts as portrait only when it is taller than wide and unrotated. If
		// portrait is wanted but not shown, the two sides are swapped: a 1920x1080 landscape
		// display is treated as 1080 wide and 1920 high.
		int orientation = program.getActivity().getWindowManager().getDefaultDisplay().getRotation();
		boolean displayingPortrait = (height>width && orientation==0); 
		if (portrait && displayingPortrait==false)
		{
			width = program.getContext().getResources().getDisplayMetrics().heightPixels;
			height = program.getContext().getResources().getDisplayMetrics().widthPixels;
		}
    	
    	// Integer arithmetic truncates before Math.round sees the value, so 80 percent of 1080
    	// gives 864, and 33 percent of 1081 gives 356 (from 356.73).
    	this.viewWide=Math.round(this.width*width/100);
    	this.viewHigh=Math.round(this.height*height/100);		
		
		// With Top 10 and a height of 1920 the panel starts 192 pixels down.
		this.viewTop=Math.round(height*this.top/100);
		this.viewLeft=Math.round(width*this.left/100);
    	// Example with viewWide 864 and viewHigh 1920: border 21, headingHigh 96, row 213 minus 21
    	// giving 192, column 432.
    	this.border=viewWide/40;
    	this.headingHigh=viewHigh/20;
    	this.row=viewHigh/9-border;
    	this.column=viewWide/2;			
		
		FrameLayout.LayoutParams mainParam=new FrameLayout.LayoutParams(this.viewWide,this.viewHigh);
        mainParam.setMargins(viewLeft, viewTop, 0, 0);
        mainParam.gravity = Gravity.TOP;
		mainView.setBackgroundColor(Color.WHITE);
		// The grey frame fills the program area behind the white panel, which is placed at
		// viewLeft, viewTop.
		main.setBackgroundColor(Color.rgb(75, 75, 75));
        main.addView(mainView,mainParam);    
        
        FrameLayout.LayoutParams mainContainerParams=new FrameLayout.LayoutParams(
        		ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        program.addView(main,mainContainerParams);   
    	mainView.requestLayout();
    	// Stays hidden until show is called.
    	main.setVisibility(View.INVISIBLE);
    }    
        
    /**
     * Does nothing when initialize has not yet created the frame.
     */
    public void hide()
    {
    	if(main != null)
    		main.setVisibility(View.INVISIBLE);
    }    
    
    /**
     * Rebuilds the whole panel on every call, so the new check boxes start unchecked and earlier
     * choices are not kept.
     */
    public void show()
    {   	
    	// Building the OptionsView first assigns the five check box fields that the Continue
    	// handler reads.
    	OptionsView theView = new OptionsView(program.getContext());
    	// Drops the previous panel so repeated calls do not stack copies in the frame.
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
		// Unlike in initialize, the panel here fills the frame from the viewLeft, viewTop offset
		// to its far edges instead of being viewWide by viewHigh.
		FrameLayout.LayoutParams mainParams=new FrameLayout.LayoutParams(
	            ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);  
		mainParams.setMargins(viewLeft, viewTop, 0, 0);
		mainParams.gravity = Gravity.TOP;
		mainView.setOrientation(LinearLayout.VERTICAL);
		headingView.setOrientation(LinearLayout.VERTICAL);
		headingView.setGravity(Gravity.CENTER);
		TextView heading=new TextView(program.getContext());
		heading.setBackgroundColor(Color.DKGRAY);
		heading.setGravity(Gravity.CENTER_HORIZONTAL);
		heading.setTextColor(Color.WHITE);
		heading.setText(program.getLiteral("ZenveRelMobile Initial Setup"));
		heading.setTextSize(fontSize);
		doneButton=new Button(program.getContext());
		doneButton.setText(program.getLiteral("Continue"));
		doneButton.setGravity(Gravity.CENTER); 	
		doneButton.setTextColor(Color.BLACK);
		doneButton.setTextSize(fontSize);		
		doneButton.setTypeface(typeface);
	    doneButton.setId(7009);
	    StateListDrawable background=new StateListDrawable();
	    // Drawable ids are looked up by name in the app package at run time; getIdentifier returns
	    // 0 when no drawable has that name.
	    int id =program.getActivity().getResources().getIdentifier("number", "drawable", program.getActivity().getPackageName());    		    	
	    if(id <= 0 )
	    	id =program.getActivity().getResources().getIdentifier("number", "drawable", program.getActivity().getPackageName());	
	    int selectedLook =program.getActivity().getResources().getIdentifier("number", "drawable", program.getActivity().getPackageName());
	    if(selectedLook <= 0)
	    	selectedLook =program.getActivity().getResources().getIdentifier("number", "drawable", program.getActivity().getPackageName());
	    int notSelectedLook =program.getActivity().getResources().getIdentifier("number", "drawable", program.getActivity().getPackageName());
	    if(notSelectedLook <= 0)
	    	notSelectedLook =program.getActivity().getResources().getIdentifier("number", "drawable", program.getActivity().getPackageName());
	    // A StateListDrawable uses the first state set that matches, so pressed is checked before
	    // focused and enabled, and the empty set added last matches any state.
	    background.addState(new int[] {android.R.attr.state_pressed},program.getActivity().getResources().getDrawable(selectedLook));
	    background.addState(new int[] {android.R.attr.state_focused},program.getActivity().getResources().getDrawable(id));
	    background.addState(new int[] {android.R.attr.state_enabled},program.getActivity().getResources().getDrawable(id));
	    background.addState(new int[] {-android.R.attr.state_checkable},program.getActivity().getResources().getDrawable(notSelectedLook));
	    background.addState(new int[] { },program.getActivity().getResources().getDrawable(id));   		
	    doneButton.setBackgroundDrawable(background); 
	    doneButton.setPadding(0, 0, 0, 0);
	    doneButton.setEnabled(true);
	    doneButton.setFocusable(false);
	    // The first checked box in the order US, UK, CA, CF, IL decides the code; with none
	    // checked an empty string is passed on. The panel is hidden before the configuration step
	    // runs.
	    doneButton.setOnClickListener(new View.OnClickListener() 
	  		{
	  			@Override
	  			public void onClick(View view)
	  			{
	  				String country="";
	  				if(zenveRelUSCheckBox.isChecked())
	  					country="US";
	  				else if(zenveRelUKCheckBox.isChecked())
	  					country="UK";
	  				else if(zenveRelCACheckBox.isChecked())
	  					country="CA";
	  				else if(zenveRelCFCheckBox.isChecked())
	  					country="CF";
	  				else if(zenveRelILCheckBox.isChecked())
	  					country="IL";
	  				hide();
	  				program.extractConfigs(country);
				}
	  		});	
		buttonView.setGravity(Gravity.CENTER);
		// Vertical split: a heading headingHigh tall, the options view row*8 tall with weight 1 so
		// it takes any spare height, and a button bar row tall.
		LinearLayout.LayoutParams headerParams=new LinearLayout.LayoutParams(
	            ViewGroup.LayoutParams.MATCH_PARENT,headingHigh);
		headerParams.gravity = Gravity.TOP;
		headerParams.setMargins(0, 0, 0, 0);
		LinearLayout.LayoutParams titleParams=new LinearLayout.LayoutParams(
	            viewWide,ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.gravity = Gravity.CENTER;
		titleParams.setMargins(0, 0, 0, 0);
        LinearLayout.LayoutParams scrollParams=new LinearLayout.LayoutParams(
        		viewWide,row*8,1);
        scrollParams.gravity = Gravity.CENTER;
        scrollParams.setMargins(0, 0, 0, 0);
        LinearLayout.LayoutParams buttonParams=new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.MATCH_PARENT,row);
        buttonParams.gravity = Gravity.BOTTOM;
        buttonParams.setMargins(0, 0, 0, 0);
        // The button is a third of the panel wide and half a row high. Its top margin of row/4
        // centres it in the bar: with row 192, 48 + 96 leaves 48 below.
        LinearLayout.LayoutParams doneButtonParams=new LinearLayout.LayoutParams(
        		viewWide/3,row/2);
        doneButtonParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
        doneButtonParams.setMargins(border, row/4, border, 0);
		// The order of these adds sets the top-to-bottom order: heading, options, buttons.
		headingView.addView(heading, titleParams);
		buttonView.addView(doneButton,doneButtonParams);
	    mainView.addView(headingView, headerParams);
		mainView.addView(theView, scrollParams);
	    mainView.addView(buttonView, buttonParams);
        main.addView(mainView,mainParams); 
        mainView.requestLayout();
    	main.setVisibility(View.VISIBLE);	
    	// Draws the frame above any other child views of the program.
    	main.bringToFront();
    	main.invalidate(); 	
    }  
    
    /**
     * Lays out the country header and the five check boxes, and assigns them to the outer fields
     * while it is being built.
     */
    public class OptionsView extends LinearLayout
    {
    	LinearLayout mainLayout=null;
    	LinearLayout main=null;
    	ScrollView scrollLayout=null;
    	/**
    	 * These border and column fields shadow the outer ones; border is fixed at 20 pixels here.
    	 */
    	int border=20;
    	int column=0;
    	Context context;

        public OptionsView(Context context)
        {
            super(context);
            this.context = context;
            // In portrait each box spans the width minus both borders; in landscape it gets a
            // fifth so all five fit on one line. With viewWide 864 that is 824 or 172.
            if (portrait)
        		this.column = viewWide-(border*2);
        	else
        		this.column = viewWide/5;

            mainLayout = new LinearLayout(program.getContext());
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setBackgroundColor(background);
            main=new LinearLayout(program.getContext());
            main.setOrientation(LinearLayout.VERTICAL);
            scrollLayout=new ScrollView(program.getContext());
            scrollLayout.setFocusable(false);
            scrollLayout.setSmoothScrollingEnabled(true);
            scrollLayout.setScrollbarFadingEnabled(false);
     	    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
    	        	ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
     	    linearParams.setMargins(0, 0, 0, 0);
     	    linearParams.gravity = Gravity.TOP;          
     	    FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(
    	        	ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
     	    mainParams.gravity = Gravity.CENTER_VERTICAL;
     	    main.setGravity(Gravity.CENTER_VERTICAL);
            main.setLayoutParams(mainParams);
    	    // Header width is half the panel minus the border, or column minus border in portrait,
    	    // which is 804 when column is 824.
    	    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
    	        	viewWide/2-border,ViewGroup.LayoutParams.WRAP_CONTENT);
    	    textParams.setMargins(border, border, 0, 0);
    	    if (portrait)
    	    	textParams.width = column-border;        	    	
    	    // One params object is shared by all five boxes, so each gets width column+border and
    	    // the same margins.
    	    LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(
    	        	column+border,ViewGroup.LayoutParams.WRAP_CONTENT);
    	    checkboxParams.setMargins(border, border/2, 0, 0);
    	    LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
    	        	ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    	    lineParams.setMargins(0, 0, 0, 0);
            SettingsSectionHeader Country = new SettingsSectionHeader(program.getContext(),program.getLiteral("Select Country:"));
            // An empty header added after the boxes to leave blank space below them.
            SettingsSectionHeader CountryAfter = new SettingsSectionHeader(program.getContext(),"");
            zenveRelUSCheckBox = new SettingsCheckBox(program.getContext(),program.getLiteral("United States"));
            zenveRelUKCheckBox = new SettingsCheckBox(program.getContext(),program.getLiteral("United Kingdom"));
            zenveRelCACheckBox = new SettingsCheckBox(program.getContext(),program.getLiteral("Canada"));
            zenveRelCFCheckBox = new SettingsCheckBox(program.getContext(),program.getLiteral("Canada (French)"));
            zenveRelILCheckBox = new SettingsCheckBox(program.getContext(),program.getLiteral("Israel"));
			// Portrait stacks the boxes vertically; landscape puts them in one horizontal
			// SettingsLineLayout.
			if (portrait)
			{
				mainLayout.addView(Country,textParams);
				mainLayout.addView(zenveRelUSCheckBox,checkboxParams);
				mainLayout.addView(zenveRelUKCheckBox,checkboxParams);
				mainLayout.addView(zenveRelCACheckBox,checkboxParams);
				mainLayout.addView(zenveRelCFCheckBox,checkboxParams);
				mainLayout.addView(zenveRelILCheckBox,checkboxParams);
				mainLayout.addView(CountryAfter,textParams);
			}
			else
			{
				mainLayout.addView(Country,textParams);
				SettingsLineLayout line = new SettingsLineLayout(program.getContext());
				line.addView(zenveRelUSCheckBox,checkboxParams);
				line.addView(zenveRelUKCheckBox,checkboxParams);
				line.addView(zenveRelCACheckBox,checkboxParams);
				line.addView(zenveRelCFCheckBox,checkboxParams);
				line.addView(zenveRelILCheckBox,checkboxParams);
				mainLayout.addView(line,lineParams);
				mainLayout.addView(CountryAfter,textParams);
			}			
        	LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
    	        	ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        	mainLayoutParams.setMargins(0, 0, 0, 0);
        	mainLayoutParams.gravity = Gravity.LEFT;   	
    	    if (portrait)
    	    {
    	    	main.addView(mainLayout, mainLayoutParams);
    	    }
    	    else
    	    {
    	    	main.addView(mainLayout, mainLayoutParams); 
    	    }
    	    addView(main, mainParams);	
    	    main.requestLayout();	
        }        
    }
    
	/**
	 * A transparent horizontal row used to put the check boxes side by side in landscape.
	 */
	public class SettingsLineLayout extends LinearLayout
	{
		public SettingsLineLayout(Context context)
		{
			super(context);	
			this.setOrientation(LinearLayout.HORIZONTAL);	
    	    this.setBackgroundColor(Color.TRANSPARENT);
    	    this.setGravity(Gravity.LEFT);
    	    this.setFocusable(false);	    	    
		}
	}      
    
	/**
	 * Styled country check box; its click handler keeps at most one of the five boxes checked.
	 */
	public class SettingsCheckBox extends CheckBox
	{
		public SettingsCheckBox(Context context,String value)
		{
			super(context);		
    	    this.setBackgroundColor(Color.TRANSPARENT);
    	    this.setGravity(Gravity.LEFT);
    	    this.setTextColor(Color.GRAY);
    	    this.setTextSize(fontSize);
    	    int checkedLook =program.getActivity().getResources().getIdentifier("checkboxonwhite", "drawable", program.getActivity().getPackageName());
    		int pressedLook =program.getActivity().getResources().getIdentifier("checkboxfocused", "drawable", program.getActivity().getPackageName());
    		int notSelectedLook =program.getActivity().getResources().getIdentifier("checkboxoffwhite", "drawable", program.getActivity().getPackageName());
    		int disabledLook =program.getActivity().getResources().getIdentifier("checkboxdisabled", "drawable", program.getActivity().getPackageName());
    		StateListDrawable buttonLook=new StateListDrawable();
    		// Order decides the image: pressed wins over checked, checked over disabled, and the
    		// empty set is the unchecked fallback.
    		buttonLook.addState(new int[] {android.R.attr.state_pressed},program.getActivity().getResources().getDrawable(pressedLook));
    		buttonLook.addState(new int[] {android.R.attr.state_checked},program.getActivity().getResources().getDrawable(checkedLook));
    		buttonLook.addState(new int[] {-android.R.attr.state_enabled},program.getActivity().getResources().getDrawable(disabledLook));
    		buttonLook.addState(new int[] { },program.getActivity().getResources().getDrawable(notSelectedLook));
    		// Left padding is the unchecked image width plus 5, so the label starts clear of the
    		// box image.
    		int horizontalPadding=program.getActivity().getResources().getDrawable(notSelectedLook).getIntrinsicWidth()+5;
    		this.setButtonDrawable(buttonLook);
    		this.setText(value);
     	    this.setFocusable(false);	
     	    this.setPadding(horizontalPadding, 5, 0, 0);
     	    // On finger lift the soft keyboard is hidden. Returning false lets the normal click
     	    // handling toggle the box.
     	    this.setOnTouchListener(new View.OnTouchListener() 
    	    {
    	    	@Override
    	        public boolean onTouch(View view, MotionEvent event) 
    	        {
    	    		if(event.getAction()== MotionEvent.ACTION_UP)
    	    		{
    	    			InputMethodManager imm = (InputMethodManager)program.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	    			// main here is the outer SetupScreen frame, because this class is an inner
    	    			// class of SetupScreen and not of OptionsView.
    	    			imm.hideSoftInputFromWindow(main.getApplicationWindowToken(), 0);    	
    	    		}
    	    		return(false);    	    		
    	        }
    	    });
     	    this.setOnClickListener(new View.OnClickListener() 
    		  {
    			@Override
    			public void onClick(View view) 
    			{
    				CheckBox cb = (CheckBox)view;
    				// Checking a box clears the other four; unchecking one clears all, so none may
    				// be checked and Continue then passes an empty code.
    				if (cb.isChecked())
    				{
    					clearCheckBoxes(cb);
    				}
    				else
    				{
    					clearCheckBoxes(null);
    				}
    			}	  
    		  });		    	    
		}
	}    
	
	
	/**
	 * Bold section header drawn at the large font size.
	 */
	public class SettingsSectionHeader extends TextView
	{
		public SettingsSectionHeader(Context context,String value)
		{
			super(context);	
    	    this.setBackgroundColor(Color.TRANSPARENT);
    	    this.setGravity(Gravity.LEFT);
    	    this.setTextColor(Color.GRAY);
    	    this.setTextSize(fontLargeSize);
    	    this.setTypeface(bold);
    	    this.setText(value);
     	    this.setFocusable(false);	    	    
		}
	}	

	/**
	 * Compares by reference and unchecks every box except exception; passing null unchecks all
	 * five. The fields must have been set by show.
	 */
	public void clearCheckBoxes(CheckBox exception)
	{
		if(zenveRelUSCheckBox != exception)
			zenveRelUSCheckBox .setChecked(false);
		if(zenveRelUKCheckBox != exception)
			zenveRelUKCheckBox .setChecked(false);
		if(zenveRelCACheckBox != exception)
			zenveRelCACheckBox .setChecked(false);
		if(zenveRelCFCheckBox != exception)
			zenveRelCFCheckBox .setChecked(false);
		if(zenveRelILCheckBox != exception)
			zenveRelILCheckBox .setChecked(false);
	}
}
