package com.telsavia.util;

import android.app.Activity;
import android.graphics.Color;

import com.telsavia.R;

public class Utils {

	public final static int THEME_DARK_FONT_COLOR = Color.WHITE;
	public final static int THEME_LIGHT_FONT_COLOR = Color.BLACK;

	public final static int THEME_CLASSIC = -1;
	public final static int THEME_DARK = 0;
	public final static int THEME_LIGHT = 1;

	private static int sTheme = THEME_DARK;
	private static int sFontColor = THEME_DARK_FONT_COLOR;

	public static int getFontColor() {
		return sFontColor;
	}

	public static void setFontColor(int fontColor) {
		Utils.sFontColor = fontColor;
	}

	public static int getTheme() {
		return sTheme;
	}

	/** Remember the chosen theme and the font color that goes with it. */
	public static void changeToTheme(Activity activity, int theme) {
		// The theme is kept statically, so it lasts only as long as the process.
		sTheme = theme;
		// The dark and classic themes both have a dark background.
		if (theme != THEME_LIGHT) {
			setFontColor(THEME_DARK_FONT_COLOR);
		} else {
			setFontColor(THEME_LIGHT_FONT_COLOR);
		}
	}

	/** Set the theme of the activity, according to the configuration. */
	public static void onActivityCreateSetTheme(Activity activity) {
		// Call this before the activity inflates its views, because setTheme does not restyle
		// views that already exist.
		switch (sTheme) {
		case THEME_LIGHT:
			activity.setTheme(R.style.SectionListViewThemeLight);
			break;
		case THEME_DARK:
			activity.setTheme(R.style.SectionListViewThemeDark);
			break;
		// Covers THEME_CLASSIC and any unknown value.
		default:
			activity.setTheme(android.R.style.Theme_Black);
			break;
		}
	}
}
