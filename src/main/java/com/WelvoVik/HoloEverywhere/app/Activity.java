package com.WelvoVik.HoloEverywhere.app;

/**
 * The app's base activity: the platform's.
 */
public abstract class Activity extends android.app.Activity {
}
