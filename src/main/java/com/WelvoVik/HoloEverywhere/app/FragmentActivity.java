/*
 * Deprecated, empty abstract Activity subclass that adds no members of its own.
 */
package com.WelvoVik.HoloEverywhere.app;

@java.lang.Deprecated
public abstract class FragmentActivity extends Activity {
}
