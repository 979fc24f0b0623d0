/*
 * Computes screen-dependent sizes, text sizes and theme colours once, from the display metrics and
 * saved preferences, then builds absolutely positioned views in a RelativeLayout from those
 * numbers. Buttons get no Android click listeners. Instead, each button's rectangle, listener,
 * view, travel and socket are appended at the same index of five parallel lists, and one touch
 * listener on the root layout hit-tests those rectangles, drives the pressed look and the
 * vibration, and fires the callbacks. The list helpers build a paged list with up, down and back
 * buttons, and store the current page under a preference key the caller supplies. Construct the
 * object before any views exist, because it may call setTheme; then register the root holding the
 * buttons with registerRootToHandleClicks, and forward the activity's onResume.
 */
package com.obletec.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obletec.messages.R;

import java.util.ArrayList;

/**
 * Exposes every computed size as a public field, so activities can lay out their own views with
 * the same grid, margins and text sizes. All values are fixed when the constructor runs and are
 * not recomputed later.
 */
public class Buttons
{
	/*
	 * SCREEN SPECIFICS
	 */
	// Dimensions
	public int height;
	public int width;
	public int statusBarHeight;
	/**
	 * Pixels per dp. Every dp constant below is multiplied by it, so 12 * density is 24 px at
	 * density 2.
	 */
	public float density;

	// Spacing
	public int margin;
	/**
	 * One percent of the width. It is the gap between grid cells, between the stacked list buttons
	 * and beside the list column.
	 */
	public int innerMargin;

	// Heights
	public int titleHeight;
	public int bottomHeight;
	public int inputsHeight;
	public int labelsHeight;
	/**
	 * Row pitch of the list: rows are placed itemHeight apart, and the page counts divide the list
	 * height by it.
	 */
	public int itemHeight;
	/**
	 * Three quarters of bottomHeight. Together with bottomHeight it is reserved above the grid
	 * when cellHeight is computed.
	 */
	public int clockHeight;

	// Width
	public int listWidth;
	public int bottomButtonsWidth;

	// Margin
	public int listItemPadding;

	/*
	 * GRID LAYOUT
	 */
	int numberOfColumns = 2;
	/**
	 * These are only defaults. The constructor replaces them with saved preferences, and onResume
	 * restarts the activity when they change.
	 */
	int numberOfRows = 3;

	// Width and height. We calculate both width and height so that we can choose the smaller of the two (makes for better visuals).
	public int cellWidth;
	public int cellHeight;
	/**
	 * Side of a square grid cell. The outer margin is recomputed from it so the grid is centred
	 * horizontally.
	 */
	public int cellDimension;

	/*
	 * TEXT
	 */
	public int textSize = 1;

	/**
	 * Derived in the constructor as 16 + 4 * textSize. The trailing sp values hold for the default
	 * textSize of 1.
	 */
	public int textViewTextSize; // 20sp
	public int textViewTextSizeSmall; // 16sp
	public int textViewTextSizeLarge; // 40sp

	/*
	 * COLORS AND THEME
	 */
	public int textColor;
	/**
	 * Used for addText labels and for the tint of addBackgroundImage; textColor is used on button
	 * labels.
	 */
	public int backgroundTextColor;
	public int inputTextColor;
	/**
	 * Assigned only for themes other than default, and read only under the same condition.
	 */
	public int iconsColor;
	public String theme;

	boolean pocketProtectionActive = false;

	// Vibration
	boolean vibrationEnabled = true;
	Vibrator vibrator;
	/**
	 * Created only on Android Q and later. vibrate reads it only under the same version check, so
	 * the null value is never passed on.
	 */
	VibrationEffect vibrationEffect = null;

	/*
	 * LISTS
	 */
	public View listBackground;

	public View listButtonUp;
	public View listButtonDown;
	public View listButtonBack;
	public TextView listPageNumber;

	/**
	 * Row containers in top-to-bottom order. They are created once per list and handed to the
	 * ListActivity each time a page is shown.
	 */
	public ArrayList<LinearLayout> listItems;

	/**
	 * itemsPerPage counts rows that fit at least partly, and that many rows are built.
	 * itemsFullyVisible counts whole rows and is the step between pages.
	 */
	public int itemsPerPage;
	public int itemsFullyVisible;

	public int numberOfItems;
	public int numberOfPages;
	/**
	 * Zero-based page index. It is written to the caller's preference key whenever it changes.
	 */
	public int currentPage;

	/*
	 * BUTTONS
	 */

	// Handling click events and buttons
	ArrayList<Rect> clickAreas;
	/**
	 * Parallel lists: index i in each one describes the same button. Entries must therefore be
	 * added and removed in all five together, as addButton and removeView do.
	 */
	ArrayList<OnClickListener> clickListeners;
	ArrayList<View> clickViews;
	/**
	 * Pixel paddings for the press effect. Released content sits socket plus travel in from the
	 * left and bottom; pressed content is moved by travel.
	 */
	ArrayList<Integer> buttonTravels;
	ArrayList<Integer> buttonSockets;

	// To save and load parameters
	public Preferences preferences;

	/**
	 * The order of steps matters. The grid sizes use bottomHeight and clockHeight, which use
	 * height, which needs statusBarHeight.
	 */
	public Buttons(Activity activity)
	{
		Resources resources = activity.getResources();

		density = resources.getDisplayMetrics().density;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			vibrationEffect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK);

		// Read preferences
		preferences = new Preferences(activity);

		// Each preference falls back to the field's initial value, so with nothing saved the
		// result is the default theme, vibration on, a 2 by 3 grid and textSize 1.
		theme = preferences.getString("current-theme", "default");

		vibrationEnabled = preferences.getBoolean("vibration-enabled", true);

		numberOfColumns = preferences.getInt("number-of-columns", numberOfColumns);
		numberOfRows = preferences.getInt("number-of-rows", numberOfRows);

		textSize = preferences.getInt("text-size", textSize);

		// textSize 1 gives 20, 40 and 16. textSize 2 gives 24, 48 and 19, because 24 * 0.8 is
		// truncated.
		textViewTextSize = 16 + (4 * textSize);
		textViewTextSizeLarge = textViewTextSize * 2;
		textViewTextSizeSmall = (int) (textViewTextSize * 0.8f);

		// Set theme colors based on preferences
		if (theme.equals("default"))
		{
			// The default theme calls no setTheme, so the activity keeps the theme it already has.
			textColor = resources.getColor(R.color.textColor);
			backgroundTextColor = resources.getColor(R.color.backgroundTextColor);
			inputTextColor = resources.getColor(R.color.inputTextColor);
		}
		else if (theme.equals("contrast"))
		{
			// setTheme affects only views created afterwards, which is why this object must be
			// built before the activity sets its content.
			activity.setTheme(R.style.AppTheme_Contrast);

			textColor = resources.getColor(R.color.contrast_textColor);
			backgroundTextColor = resources.getColor(R.color.contrast_backgroundTextColor);
			inputTextColor = resources.getColor(R.color.contrast_inputTextColor);
			iconsColor = resources.getColor(R.color.contrast_iconsColor);
		}
		else if (theme.equals("dark"))
		{
			activity.setTheme(R.style.AppTheme_Dark);

			textColor = resources.getColor(R.color.dark_textColor);
			backgroundTextColor = resources.getColor(R.color.dark_backgroundTextColor);
			inputTextColor = resources.getColor(R.color.dark_inputTextColor);
			iconsColor = resources.getColor(R.color.dark_iconsColor);
		}
		else
		{
			activity.setTheme(R.style.AppTheme_Light);

			textColor = resources.getColor(R.color.light_textColor);
			backgroundTextColor = resources.getColor(R.color.light_backgroundTextColor);
			inputTextColor = resources.getColor(R.color.light_inputTextColor);
			iconsColor = resources.getColor(R.color.light_iconsColor);
		}

		// Get height of status bar
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		statusBarHeight = resources.getDimensionPixelSize(resourceId);

		// Set up height and width
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		height = metrics.heightPixels - statusBarHeight;
		width = metrics.widthPixels;

		// On displays with a cutout use the full screen height
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			if (activity.getWindowManager().getDefaultDisplay().getCutout() != null)
				height = metrics.heightPixels;

		// Margins are 5% of screen size, inner margins between boxes are 1%
		margin = (int) (width * 0.05f);
		innerMargin = (int) (width * 0.01f);

		// The smallish heights will grow with each text size modifier increase
		bottomHeight = (int) (height * (0.12f + textSize * 0.02f));
		// With textSize 1 and a height of 2000 px these come to about 280 for the bottom bar, 120
		// for inputs, 80 for labels, 260 for list items and 200 for the title, each truncated to
		// an int.
		inputsHeight = (int) (height * (0.04f + textSize * 0.02f));
		labelsHeight = (int) (height * (0.03f + textSize * 0.01f));
		itemHeight = (int) (height * (0.1f + textSize * 0.03f));
		titleHeight = (int) (height * (0.08f + textSize * 0.02f));

		clockHeight = (int) (bottomHeight * 0.75f);

		// Set up grid button layout
		cellWidth = (int) ((width - margin * 2 - (numberOfColumns - 1) * innerMargin) * (1.0f / numberOfColumns));
		// Example at 1000 by 2000 px, two columns, three rows: margin 50, innerMargin 10,
		// cellWidth (1000 - 100 - 10) / 2 = 445, cellHeight about (2000 - 280 - 210 - 20) / 3 =
		// 496. cellDimension is therefore 445, and the recentred margin is (1000 - 890 - 10) / 2 =
		// 50.
		cellHeight = (int) ((height - bottomHeight - clockHeight - (numberOfRows - 1) * innerMargin) * (1.0f / numberOfRows));

		// Pick the narrower of the two as the cell dimension so that we get nicer looking buttons
		cellDimension = cellWidth < cellHeight ? cellWidth : cellHeight;

		// Adjust outer margins to fit the new dimension
		margin = (width - (numberOfColumns * cellDimension) - ((numberOfColumns - 1) * innerMargin)) / 2;

		// Sanity check
		if (margin * 2 > width / 4)
			margin = width / 8;

		// Uses the final margin, so the two bottom buttons and their gap exactly fill the space
		// between the margins. With five rows in the example above, cells shrink to 294, the
		// centring margin would be 201, and since 402 exceeds width / 4 = 250 the margin is capped
		// at 125.
		bottomButtonsWidth = (width - margin * 2 - innerMargin) / 2;

		// Leaves a column bottomHeight wide on the right for the up and down buttons. Those start
		// at margin + listWidth + innerMargin and therefore end at width - margin.
		listWidth = width - margin * 2 - innerMargin - bottomHeight;

		listItemPadding = (int) (12 * density);

		// Handling click events and buttons
		clickAreas = new ArrayList<Rect>();
		clickListeners = new ArrayList<OnClickListener>();
		clickViews = new ArrayList<View>();
		buttonTravels = new ArrayList<Integer>();
		buttonSockets = new ArrayList<Integer>();

		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Sizes and colours are fixed at construction. A changed theme, column count, row count or
	 * text size can only take effect by finishing the activity and relaunching it with its own
	 * intent. Vibration is checked on every touch, so it is simply reloaded.
	 */
	public void onResume(Activity activity)
	{
		// Restart activity
		if (!theme.equals(preferences.getString("current-theme", "default")) || numberOfColumns != preferences.getInt("number-of-columns", numberOfColumns) || numberOfRows != preferences.getInt("number-of-rows", numberOfRows) || textSize != preferences.getInt("text-size", textSize))
		{
			activity.finish();
			activity.startActivity(activity.getIntent());
		}

		// Update vibration
		vibrationEnabled = preferences.getBoolean("vibration-enabled", true);
	}

	/**
	 * Names other than button, button_green, list_button, background and input all fall through to
	 * the list background drawable. Themes other than contrast, dark and light use the default
	 * drawables.
	 */
	public int getThemeResource(String style)
	{
		if (theme.equals("contrast"))
		{
			if (style.equals("button"))
				return R.drawable.contrast_button;
			else if (style.equals("button_green"))
				return R.drawable.contrast_button_green;
			else if (style.equals("list_button"))
				return R.drawable.contrast_list_button;
			else if (style.equals("background"))
				return R.drawable.contrast_background;
			else if (style.equals("input"))
				return R.drawable.contrast_input;
			else
				return R.drawable.contrast_list_background;
		}
		else if (theme.equals("dark"))
		{
			if (style.equals("button"))
				return R.drawable.dark_button;
			else if (style.equals("button_green"))
				return R.drawable.dark_button_green;
			else if (style.equals("list_button"))
				return R.drawable.dark_list_button;
			else if (style.equals("background"))
				return R.drawable.dark_background;
			else if (style.equals("input"))
				return R.drawable.dark_input;
			else
				return R.drawable.dark_list_background;
		}
		else if (theme.equals("light"))
		{
			if (style.equals("button"))
				return R.drawable.light_button;
			else if (style.equals("button_green"))
				return R.drawable.light_button_green;
			else if (style.equals("list_button"))
				return R.drawable.light_list_button;
			else if (style.equals("background"))
				return R.drawable.light_background;
			else if (style.equals("input"))
				return R.drawable.light_input;
			else
				return R.drawable.light_list_background;
		}
		else
		{
			if (style.equals("button"))
				return R.drawable.default_button;
			else if (style.equals("button_green"))
				return R.drawable.default_button_green;
			else if (style.equals("list_button"))
				return R.drawable.default_list_button;
			else if (style.equals("background"))
				return R.drawable.default_background;
			else if (style.equals("input"))
				return R.drawable.default_input;
			else
				return R.drawable.default_list_background;
		}
	}

	/*
	 *  UTILS
	 */
	public int getHeight(Activity activity)
	{
		// Calculate remaining height so that we can calculate where to place buttons, will change when keyboard is displayed
		Rect rectangle = new Rect();
		// Unlike the height field, this is measured on each call from the window's visible frame,
		// whose bottom rises when the soft keyboard covers part of the screen.
		Window window = activity.getWindow();

		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

		return rectangle.bottom - statusBarHeight;
	}

	/**
	 * Keeps the registered click rectangle in step with the new height, so touches match the
	 * resized view. The cast expects the RelativeLayout parameters that setDimensions creates. A
	 * view that was never registered is only resized.
	 */
	public void setElementHeight(View element, int newHeight)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) element.getLayoutParams();
		params.height = newHeight;
		element.setLayoutParams(params);

		for (int i = 0; i < clickViews.size(); i++)
			if (clickViews.get(i) == element)
			{
				Rect clickArea = clickAreas.get(i);
				clickArea.bottom = clickArea.top + newHeight;
				break;
			}
	}

	/**
	 * Besides resizing, this moves the view. The rectangle's top and bottom are rewritten from the
	 * same values, while its left and right stay as registered.
	 */
	public void setElementTop(View element, int newTop, int newHeight)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) element.getLayoutParams();
		params.topMargin = newTop;
		params.height = newHeight;
		element.setLayoutParams(params);

		for (int i = 0; i < clickViews.size(); i++)
			if (clickViews.get(i) == element)
			{
				Rect clickArea = clickAreas.get(i);
				clickArea.top = newTop;
				clickArea.bottom = newTop + newHeight;
				break;
			}
	}

	/*
	 * BUTTON AND LABEL CREATION
	 */
	public void addButton(ViewGroup layout, View button, int left, int top, int width, int height, OnClickListener onClickListener)
	{
		addButton(layout, button, left, top, width, height, getThemeResource("button"), onClickListener);
	}

	/**
	 * Add a button to the given relative layout
	 */
	public void addButton(ViewGroup layout, View button, int left, int top, int width, int height, int background, OnClickListener onClickListener)
	{
		// Default socket and travel of 12 dp each, so released content is inset 24 dp from the
		// left and bottom.
		addButton(layout, button, left, top, width, height, background, (int) (12 * density), (int) (12 * density), onClickListener);
	}

	/**
	 * Add a button to the given relative layout
	 */
	public void addButton(ViewGroup layout, View button, int left, int top, int width, int height, int background, int socket, int travel, OnClickListener onClickListener)
	{
		// The rectangle is built from the same left, top, width and height used for placement, so
		// it only matches touches when layout is the registered root or shares its origin. A
		// background resource of 0 clears the background, which also turns off the padding shift
		// and the vibration for this button.
		button.setBackgroundResource(background);

		// Pressing is shown by shifting the content with padding, so start in the released position
		// (shifted by socket plus travel)
		if (!theme.equals("contrast"))
			button.setPadding(socket + travel, 0, 0, socket + travel);

		setDimensions(layout, button, left, top, width, height);

		clickAreas.add(new Rect(left, top, left + width, top + height));
		clickListeners.add(onClickListener);
		clickViews.add(button);
		buttonTravels.add(travel);
		buttonSockets.add(socket);
	}

	/**
	 * Add a button to the activity
	 */
	public LinearLayout addImageButton(Context activity, ViewGroup layout, int left, int top, int width, int height, int imageResource, String text, OnClickListener onClickListener)
	{
		// Reserves 24 dp plus one and a half text heights for the label, with sp treated as dp. At
		// density 2, height 400 and text size 20 the image gets 400 - 48 - 60 = 292 px, then 276
		// after the 16 px press allowance.
		int imageHeight = (int) (height - 24 * density - textViewTextSize * density * 1.5);

		// Without a label the image takes all but 16 dp: 368 px in the same example, or 352 after
		// the allowance.
		if (text == null)
			imageHeight = (int) (height - 16 * density);

		// Leave room for the press-in padding used by the non-contrast themes
		if (!theme.equals("contrast"))
			imageHeight -= 8 * density;

		LinearLayout button = new LinearLayout(activity);
		button.setOrientation(LinearLayout.VERTICAL);

		ImageView image = new ImageView(activity);
		// A resource of 0 leaves the image empty, but the ImageView still occupies imageHeight
		// above the label.
		if (imageResource != 0)
		{
			image.setImageResource(imageResource);

			if (!theme.equals("default"))
				image.setColorFilter(iconsColor);
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight);
		button.addView(image, params);

		if (text != null)
		{
			TextView textElement = new TextView(activity);
			textElement.setText(text);
			textElement.setTextSize(textViewTextSize);
			textElement.setTextColor(textColor);
			textElement.setTypeface(null, Typeface.BOLD);
			textElement.setMaxLines(1);
			textElement.setEllipsize(TextUtils.TruncateAt.END);
			textElement.setPadding((int) (10 * density), 0, (int) (10 * density), 0);
			textElement.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

			LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			button.addView(textElement, paramsText);
		}

		// Gets the theme's button background and the default 12 dp socket and travel.
		addButton(layout, button, left, top, width, height, onClickListener);

		return button;
	}

	public LinearLayout addImageHorizontalButton(Context activity, ViewGroup layout, int left, int top, int width, int height, boolean imageLeft, int imageResource, String text, OnClickListener onClickListener)
	{
		return addImageHorizontalButton(activity, layout, left, top, width, height, imageLeft, imageResource, text, getThemeResource("button"), onClickListener);
	}

	public LinearLayout addImageHorizontalButton(Context activity, ViewGroup layout, int left, int top, int width, int height, boolean imageLeft, int imageResource, String text, int background, OnClickListener onClickListener)
	{
		// Image and text share this height.
		int imageHeight = (int) (height - 16 * density);

		// Leave room for the press-in padding used by the non-contrast themes
		if (!theme.equals("contrast"))
			imageHeight -= 8 * density;

		LinearLayout button = new LinearLayout(activity);
		button.setOrientation(LinearLayout.HORIZONTAL);
		button.setPadding(0, 0, 0, 0);

		TextView textElement = new TextView(activity);
		textElement.setText(text);
		textElement.setTextSize(textViewTextSize);
		textElement.setTextColor(textColor);
		textElement.setTypeface(null, Typeface.BOLD);
		textElement.setMaxLines(1);
		textElement.setEllipsize(TextUtils.TruncateAt.END);
		textElement.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		int textPaddingLeft = (int) (12 * density);
		int textPaddingRight = (int) (12 * density);
		// Content width excludes the 12 dp socket and travel. Text gets 70 percent and the image
		// 30 percent, so at width 600 and density 2 the text is 386 px and the image 165 px.
		int textWidth = (int) (((width - textPaddingLeft - textPaddingRight) * 0.7f));

		LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(textWidth, imageHeight);

		ImageView image = new ImageView(activity);
		image.setImageResource(imageResource);

		if (!theme.equals("default"))
			image.setColorFilter(iconsColor);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) ((width - textPaddingLeft - textPaddingRight) * 0.3f), imageHeight);

		// When imageLeft is true the text view is added first and the image after it; otherwise
		// the image comes first. Either way, the extra 20 dp on the text and 10 dp on the image
		// sit on the outer edges of the row.
		if (imageLeft)
		{
			textElement.setPadding((int) (20 * density), 0, 0, 0);
			image.setPadding(0, 0, (int) (10 * density), 0);

			button.addView(textElement, paramsText);
			button.addView(image, params);
		}
		else
		{
			textElement.setPadding(0, 0, (int) (20 * density), 0);
			image.setPadding((int) (10 * density), 0, 0, 0);

			button.addView(image, params);
			button.addView(textElement, paramsText);
		}

		// The two 12 dp values are passed as socket and travel, matching the widths subtracted
		// above.
		addButton(layout, button, left, top, width, height, background, textPaddingLeft, textPaddingRight, onClickListener);

		return button;
	}

	/**
	 * Create a text button.
	 */
	public LinearLayout addTextButton(Context activity, ViewGroup layout, int left, int top, int width, int height, String text, OnClickListener onClickListener)
	{
		return addTextButton(activity, layout, left, top, width, height, 0, text, onClickListener);
	}

	/**
	 * Create a text button. A background of 0 uses the theme's default button background.
	 */
	public LinearLayout addTextButton(Context activity, ViewGroup layout, int left, int top, int width, int height, int background, String text, OnClickListener onClickListener)
	{
		// The label is sized to the button minus the 24 dp of default socket and travel across,
		// and minus 16 dp (24 dp outside contrast) down. No text colour is set here.
		LinearLayout button = new LinearLayout(activity);
		button.setOrientation(LinearLayout.VERTICAL);

		TextView textElement = new TextView(activity);
		textElement.setText(text);
		textElement.setTextSize(textViewTextSize);
		textElement.setTypeface(null, Typeface.BOLD);
		textElement.setMaxLines(1);
		textElement.setEllipsize(TextUtils.TruncateAt.END);
		textElement.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		int textHeight = (int) (height - 16 * density);

		// Leave room for the press-in padding used by the non-contrast themes
		if (!theme.equals("contrast"))
			textHeight -= 8 * density;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width - (int) (12 * density) - (int) (12 * density), textHeight);

		button.addView(textElement, params);

		if (background == 0)
			addButton(layout, button, left, top, width, height, onClickListener);
		else
			addButton(layout, button, left, top, width, height, background, onClickListener);

		return button;
	}

	public TextView addText(Context activity, ViewGroup layout, int left, int top, int width, int height, int alignment, String text)
	{
		return addText(activity, layout, left, top, width, height, alignment, textViewTextSize, text);
	}

	/**
	 * Not registered in the click lists, so root touches never target it.
	 */
	public TextView addText(Context activity, ViewGroup layout, int left, int top, int width, int height, int alignment, int textViewTextSizeLocal, String text)
	{
		TextView textElement = new TextView(activity);
		textElement.setTextSize(textViewTextSizeLocal);
		textElement.setGravity(alignment);
		textElement.setTextColor(backgroundTextColor);
		textElement.setText(text);

		// Position via parameters and add to the page
		setDimensions(layout, textElement, left, top, width, height);

		return textElement;
	}

	/**
	 * Not registered as a button. digitsOnly switches to numeric input, and because all text is
	 * selected on focus, typing replaces the prefilled value.
	 */
	public EditText addEditText(Context activity, ViewGroup layout, int left, int top, int width, int height, boolean digitsOnly, String input)
	{
		EditText editText = new EditText(activity);
		editText.setBackgroundResource(getThemeResource("input"));
		editText.setTextSize(textViewTextSize);
		editText.setTextColor(inputTextColor);
		editText.setText(input);

		if (digitsOnly)
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);

		// Select all text when focused
		editText.setSelectAllOnFocus(true);

		// Horizontal padding only
		editText.setPadding((int) (20 * density), 0, (int) (20 * density), 0);

		// Position via parameters and add to the page
		setDimensions(layout, editText, left, top, width, height);

		return editText;
	}

	public void addBackgroundImage(Context activity, ViewGroup layout, int left, int top, int width, int height, int imageResource)
	{
		ImageView image = addImage(activity, layout, left, top, width, height, imageResource);
		// Tinted in the same colour as addText labels, for every theme.
		image.setColorFilter(backgroundTextColor);
	}

	public ImageView addImage(Context activity, ViewGroup layout, int left, int top, int width, int height, int imageResource)
	{
		ImageView image = new ImageView(activity);
		image.setImageResource(imageResource);

		// Position image via parameters and add to the page
		setDimensions(layout, image, left, top, width, height);

		return image;
	}

	/**
	 * Set width and height as well as margins
	 */
	public static void setDimensions(ViewGroup layout, View view, int left, int top, int width, int height)
	{
		// No relative rules are used, so callers supply pixel coordinates from the layout origin.
		// addButton turns the same numbers into the click rectangle.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = left;
		params.topMargin = top;

		layout.addView(view, params);
	}
	/*-------------------------------------------------------------------------------------------------------------------------------*/

	/*
	 * CLICK HANDLING - We must have a root layout, and the onTouchListener must be set on that
	 */
	public void registerRootToHandleClicks(ViewGroup layout)
	{
		// Add the on click listener to the root view
		layout.setOnTouchListener(new View.OnTouchListener()
		{
			// Returning true at the end consumes every event, so the root keeps receiving the rest
			// of each gesture.
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				// Ignore all touches while pocket protection is active
				if (pocketProtectionActive)
					return true;

				// Comparing the whole action catches the first finger; the masked value catches
				// later fingers going down.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
				{
					// Coordinates come from the highest-index pointer in the event, relative to
					// the root view, which matches the layout coordinates stored in clickAreas.
					int x = (int) motionEvent.getX(motionEvent.getPointerCount() - 1);
					int y = (int) motionEvent.getY(motionEvent.getPointerCount() - 1);

					// Every rectangle containing the point is pressed, not only the first, so
					// overlapping buttons react together.
					for (int i = 0; i < clickAreas.size(); i++)
					{
						// Test the final point in coordinates (for multi-touch)
						if (clickAreas.get(i).contains(x, y))
						{
							vibrate(clickViews.get(i));

							// Button 3D press-in effect
							View viewHit = clickViews.get(i);

							// Pressed padding with 12 dp socket and travel at density 2: content
							// moves from left 48 and bottom 48 to 24 px on every side.
							if (shouldShowButtonTravel(clickViews.get(i)))
								viewHit.setPadding(buttonSockets.get(i), buttonTravels.get(i), buttonTravels.get(i), buttonSockets.get(i));

							// The pressed state is what the release branch uses to find buttons to
							// let go. Listeners that are also an OnTouchListener get onTouchDown
							// right after.
							viewHit.setPressed(true);

							// Call back
							if (clickListeners.get(i) instanceof OnTouchListener)
								((OnTouchListener) clickListeners.get(i)).onTouchDown(view.getContext());
						}
					}
				}
				else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
				{
					int x = (int) motionEvent.getX(motionEvent.getPointerCount() - 1);
					int y = (int) motionEvent.getY(motionEvent.getPointerCount() - 1);

					for (int i = 0; i < clickAreas.size(); i++)
					{
						// Every pressed view is released and its released padding restored, even
						// when the finger has moved away. onClick fires only if the release point
						// is still inside the rectangle, so sliding off cancels the click.
						if (clickViews.get(i).isPressed())
						{
							vibrate(clickViews.get(i));

							// Button 3D press-in effect
							View viewHit = clickViews.get(i);

							if (shouldShowButtonTravel(clickViews.get(i)))
								viewHit.setPadding(buttonSockets.get(i) + buttonTravels.get(i), 0, 0, buttonSockets.get(i) + buttonTravels.get(i));

							viewHit.setPressed(false);

							// Call back if we are released inside it
							if (clickAreas.get(i).contains(x, y))
								clickListeners.get(i).onClick(view.getContext());
						}
					}
				}

				return true;
			}
		});
	}

	private boolean shouldShowButtonTravel(View view)
	{
		// Contrast theme and views without a background get no padding shift.
		return !theme.equals("contrast") && view.getBackground() != null;
	}

	private boolean shouldVibrate(View view)
	{
		return vibrationEnabled && view.getBackground() != null;
	}

	private void vibrate(View view)
	{
		// Q and later play the predefined click; earlier versions vibrate for 10 ms.
		if (shouldVibrate(view))
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				vibrator.vibrate(vibrationEffect);
			else
				vibrator.vibrate(10);
	}
	/*-------------------------------------------------------------------------------------------------------------------------------*/

	/*
	 * COMPONENTS
	 */
	public void addTitle(Context activity, RelativeLayout layout, String title)
	{
		addTitle(activity, layout, width - margin * 2, title);
	}

	public void addTitle(Context activity, RelativeLayout layout, int width, String title)
	{
		// Placed at the top of the page, starting at margin, titleHeight tall and in the large
		// text size. It is a single ellipsized line, so long titles stay within that height.
		TextView titleView = addText(activity, layout, margin, 0, width, titleHeight, Gravity.CENTER_VERTICAL, textViewTextSizeLarge, title);
		titleView.setMaxLines(1);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
	}

	/*
	 * LISTS
	 */
	public void addListAndButtons(Activity activity, ListActivity listActivity, RelativeLayout layout, String title, String currentListKey, boolean icons, boolean secondText, boolean sliderBetweenTextAreas)
	{
		// Create layout and position everything so that we can see all elements
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		// h is the list area height. Example: height 2000, bottomHeight 280 and titleHeight 200
		// give h 1520; with itemHeight 260 that means 6 rows built, 5 fully visible, and 12 items
		// make 3 pages.
		int h = height - bottomHeight;

		if (title != null)
			h -= titleHeight;

		// Leave room for the slider between text areas
		if (sliderBetweenTextAreas)
			h -= bottomHeight;

		// The up and down buttons split the list height, with innerMargin between them.
		int buttonHeight = (h - innerMargin) / 2;

		itemsPerPage = (int) Math.ceil((float) h / itemHeight);
		itemsFullyVisible = (int) Math.floor((float) h / itemHeight);
		numberOfItems = listActivity.getListLength();
		// Pages step by whole rows, and clicks use the same step: row r of page p maps to item p *
		// itemsFullyVisible + r. So row 5 of page 0 and row 0 of page 1 both map to item 5.
		numberOfPages = (int) Math.ceil((float) numberOfItems / itemsFullyVisible);

		// Add title
		if (title != null)
			addTitle(activity, layout, title);

		int buttonsTop = title == null ? 0 : titleHeight;

		// Up button
		int buttonX = margin + listWidth + innerMargin;

		listButtonUp = addImageButton(activity, layout, buttonX, buttonsTop, bottomHeight, buttonHeight, R.drawable.ic_baseline_arrow_upward_24, activity.getString(R.string.lists_a), new OnClickListener()
		{
			@Override
			public void onClick(Context context)
			{
				// Moves only when a previous page exists. The page is then shown, renumbered and
				// saved so the list reopens on it.
				if (currentPage > 0)
				{
					currentPage--;

					updateListNumberText();
					listActivity.showListPage(currentPage, listItems);

					preferences.putInt(currentListKey, currentPage);
				}
			}
		});

		// Down button
		listButtonDown = addImageButton(activity, layout, buttonX, buttonsTop + buttonHeight + innerMargin, bottomHeight, buttonHeight, R.drawable.ic_baseline_arrow_downward_24, activity.getString(R.string.lists_z), new OnClickListener()
		{
			@Override
			public void onClick(Context context)
			{
				// For an empty list numberOfPages is 0, so this never moves.
				if (currentPage + 1 < numberOfPages)
				{
					currentPage++;

					updateListNumberText();
					listActivity.showListPage(currentPage, listItems);

					preferences.putInt(currentListKey, currentPage);
				}
			}
		});

		// Add back button
		listButtonBack = addImageHorizontalButton(activity, layout, margin, height - bottomHeight + innerMargin, bottomButtonsWidth, bottomHeight - innerMargin, false, R.drawable.ic_baseline_arrow_back_24, activity.getString(R.string.back), new OnClickListener()
		{
			@Override
			public void onClick(Context context)
			{
				activity.finish();
			}
		});

		// Read saved list page
		currentPage = preferences.getInt(currentListKey, 0);

		// A saved page can lie past the end of a list that now has fewer items. It is clamped to
		// the last page, and to 0 when there are no pages, because numberOfPages - 1 is then -1.
		if (currentPage >= numberOfPages)
		{
			currentPage = numberOfPages - 1;

			if (currentPage < 0)
				currentPage = 0;
		}

		// Fills the square under the up and down buttons, level with the back button.
		listPageNumber = addText(activity, layout, buttonX, height - bottomHeight, bottomHeight, bottomHeight, Gravity.CENTER, "");
		updateListNumberText();

		// Add background
		listBackground = new View(activity);
		listBackground.setBackgroundResource(getThemeResource("list_background"));
		// Added before the rows, so the rows are drawn on top of it.
		Buttons.setDimensions(layout, listBackground, margin, buttonsTop, listWidth, h);

		listItems = new ArrayList<LinearLayout>();

		addListRows(activity, listActivity, layout, title, icons, secondText, h);

		// The content view is set only after all children exist. The first page is requested last,
		// when listItems is already filled.
		activity.setContentView(layout, params);

		listActivity.showListPage(currentPage, listItems);
	}

	/**
	 * Builds itemsPerPage empty rows, each registered as a button at a fixed top, for the
	 * ListActivity to fill. height is the list area height h from addListAndButtons.
	 */
	public void addListRows(Activity activity, ListActivity listActivity, RelativeLayout layout, String title, boolean icons, boolean secondText, int height)
	{
		// Local copies that we change depending on theme
		int listWidthLocal = listWidth;
		int itemHeightLocal = itemHeight;
		int listMarginLocal = margin;

		int buttonsTop = title == null ? 0 : titleHeight;

		// Add padding around the contents of the buttons in the list (where we allow press-in effect)
		int buttonPadding = 0;

		// No padding for contrast theme
		if (!theme.equals("contrast"))
		{
			// Outside contrast, row content is inset 8 dp and made 16 dp narrower, and its height
			// loses 8 dp plus the padding, leaving room for the 4 dp socket and travel.
			buttonPadding = (int) (4 * density);

			// Shrink the row contents to leave room for the padding and the button shift
			listWidthLocal -= (int) (16 * density);
			itemHeightLocal -= (int) (8 * density) + buttonPadding;

			listMarginLocal += (int) (8 * density);
		}

		for (int currentRow = 0; currentRow < itemsPerPage; currentRow++)
		{
			LinearLayout row = new LinearLayout(activity);
			row.setBaselineAligned(false); // To avoid warnings when combining layouts with different weights, simpler to just disable it

			// Add icon
			if (icons)
			{
				ImageView imageView = new ImageView(activity);
				imageView.setAdjustViewBounds(true);

				int padding = (int) (4 * density);
				imageView.setPadding(padding, padding, padding, padding);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemHeightLocal, itemHeightLocal);
				row.addView(imageView, params);
			}

			// Add primary text area to parameter list
			TextView textLeft = new TextView(activity);
			textLeft.setText("");
			textLeft.setTextSize(textViewTextSize);
			textLeft.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			textLeft.setMaxLines(2);
			textLeft.setTypeface(null, Typeface.BOLD);
			textLeft.setEllipsize(TextUtils.TruncateAt.END);

			textLeft.setPadding(listItemPadding, 0, 0, 0);

			// MATCH_PARENT with weight 1 lets the primary text take whatever width the icon and
			// second text leave.
			LinearLayout.LayoutParams paramsTextLeft = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeightLocal, 1.0f);
			row.addView(textLeft, paramsTextLeft);

			// Add secondary text area
			if (secondText)
			{
				TextView textRight = new TextView(activity);
				textRight.setText("");
				textRight.setTextSize(textViewTextSize);
				textRight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				textRight.setMaxLines(2);
				textRight.setEllipsize(TextUtils.TruncateAt.END);

				textRight.setPadding(0, 0, listItemPadding, 0);

				// Weight 0 with WRAP_CONTENT keeps the second text at its natural width at the
				// right end.
				LinearLayout.LayoutParams paramsTextRight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, itemHeightLocal, 0f);
				row.addView(textRight, paramsTextRight);
			}

			// Set the button height correctly
			int buttonHeight = itemHeight - buttonPadding;

			// Clip the last button to the list area, -2 px for border
			if (title == null)
			{
				// The limit is the list area's bottom, moved down by titleHeight when there is a
				// title. Example with title 200, h 1520 and rows 252 px tall: the sixth row starts
				// at 1500, would end at 1752, and is cut to 1718 - 1500 = 218.
				if (buttonsTop + buttonHeight > height - 2)
					buttonHeight = (height - 2) - buttonsTop;
			}
			else
			{
				if (buttonsTop + buttonHeight > (height - 2) + titleHeight) // Add title height to row height
					buttonHeight = (height - 2) + titleHeight - buttonsTop; // Add title height to row height
			}

			// Captured per row, so each listener keeps its own row index.
			final int finalCurrentRow = currentRow;

			addButton(layout, row, listMarginLocal, buttonsTop, listWidthLocal, buttonHeight, getThemeResource("list_button"), (int) (4 * density), (int) (4 * density), new OnClickListener()
			{
				@Override
				public void onClick(Context context)
				{
					// Rows past the end of the list on the last page ignore clicks.
					if (currentPage * itemsFullyVisible + finalCurrentRow < numberOfItems)
						listActivity.listItemClick(currentPage * itemsFullyVisible + finalCurrentRow, row);
				}
			});

			// Rows step by the full itemHeight while the buttons are buttonPadding shorter, which
			// leaves that gap between rows.
			buttonsTop += itemHeight;

			listItems.add(row);
		}
	}

	public void updateListNumberText()
	{
		// currentPage + 1 is added before the string is appended, so page 0 of 3 shows 1 / 3.
		listPageNumber.setText(currentPage + 1 + " / " + numberOfPages);
	}

	/**
	 * Drops the entry from all five parallel lists at once so the indexes stay aligned. Only the
	 * first match is removed, and unregistered views are just detached.
	 */
	public void removeView(RelativeLayout layout, View view)
	{
		for (int i = 0; i < clickViews.size(); i++)
			if (clickViews.get(i) == view)
			{
				clickViews.remove(i);
				clickAreas.remove(i);
				clickListeners.remove(i);
				buttonTravels.remove(i);
				buttonSockets.remove(i);

				break;
			}

		layout.removeView(view);
	}
}
