/*
 * Main activity. Before the platform's onCreate, it applies the saved theme, font sizes, language
 * and history length. It then installs a crash handler once per process, creates the two shared
 * HttpsService instances, adds all four tab fragments hidden and wires action bar tabs that show
 * the chosen fragment and hide the one left. A preference change that needs a rebuild sets
 * prefRestartChanged, and onResume then restarts the activity so onCreate applies everything
 * again. Each account's cookies and renew and cancel links share one map keyed by user id plus a
 * suffix.
 */
package com.telsavia;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;
import com.telsavia.components.SButton;
import com.telsavia.components.SCheckedTextView;
import com.telsavia.components.STextView;
import com.telsavia.components.STextViewHeader;
import com.telsavia.connections.HttpsService;
import com.telsavia.db.BookSearchHistoryHelper;
import com.telsavia.service.LibraryIntentService;
import com.telsavia.util.Utils;
import com.telsavia.widget.LibraryWidget;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The main screen: action bar tabs for loans, reservations, search and history. It holds the services the
 * screens share and each account's cookies and session links.
 */
public class LibraryTabWidget extends BaseActivity {

	/**
	 * Static so that other screens can reach them; each onCreate replaces both with new instances
	 * bound to this activity.
	 */
	public static HttpsService listService;
	public static HttpsService searchService;
	/** This is the free app; nothing sets it. */
	public static boolean isPro = false;
	/** Set by Preferences when theme, font size or language change. */
	public static boolean prefRestartChanged = false;
	/** Held while the backup agent reads the database and preferences. */
	public static final Object sDataLock = new Object();

	private static final int MENU_ACCOUNT = 1;
	private static final int MENU_LOCATION = 2;
	private static final int MENU_PREFERENCES = 3;
	/**
	 * Index of the search tab; it must match the position of BookSearchActivity in fragments and
	 * of tab_search in tabTitles.
	 */
	private static final int TAB_SEARCH = 2;

	/**
	 * Parallel to fragments: entry i is the title of tab i.
	 */
	private final int[] tabTitles = { R.string.tab_loans, R.string.tab_reservations, R.string.tab_search, R.string.tab_history };
	private final BaseFragment[] fragments = { new BooklistActivity(), new BookReservelistActivity(),
			new BookSearchActivity(), new BookSearchHistoryActivity() };
	/**
	 * Holds values of different types under keys such as userId + "COOKIE", so each getter casts;
	 * an unknown user gives null.
	 */
	private final HashMap<String, Object> clientLinks = new HashMap<String, Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Theme, sizes and locale are applied before super.onCreate and before any view is
		// inflated, because STextView reads its size only in its constructors. A non-numeric theme
		// value throws NumberFormatException.
		Utils.changeToTheme(this, Integer.parseInt(prefs.getString(Preferences.PREFS_THEME, Preferences.TEXT_DEFAULT_THEME)));
		Utils.onActivityCreateSetTheme(this);
		float fontSize = Float.parseFloat(prefs.getString("fontSize", "12"));
		SButton.setGlobalSize(fontSize);
		SCheckedTextView.setGlobalSize(fontSize);
		STextView.setGlobalSize(fontSize);
		// Headers are two units larger, so the default 12 gives 14.
		STextViewHeader.setGlobalSize(fontSize + 2);
		applyLanguage(prefs.getString("language", LibraryIntentService.PREF_LANGUAGE_DEFAULT));
		String historyLength = prefs.getString("prefNoOfRecentHistory", "10");
		// An empty setting falls back to 10 and "25" gives 25; any other non-numeric text throws.
		BookSearchHistoryHelper.NO_OF_HISTORY_RECORD = historyLength.equals("") ? 10 : Integer.parseInt(historyLength);
		super.onCreate(savedInstanceState);
		// The label was read before the language was applied.
		setTitle(R.string.app_name);

		// The instanceof check stops a recreated activity from replacing the handler already
		// installed in this process.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof TelsaViaExceptionHandler)) {
			File reportDir = new File(getFilesDir(), "stacktraces");
			reportDir.mkdirs();
			Thread.setDefaultUncaughtExceptionHandler(new TelsaViaExceptionHandler(reportDir.getPath(), null, this));
		}
		listService = new HttpsService(this, this);
		searchService = new HttpsService(this, this);

		// Fragments are added once, hidden and tagged "0" to "3". The transaction runs at once so
		// that they are attached before the tabs refer to them.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			transaction.add(android.R.id.content, fragments[i], String.valueOf(i));
			transaction.hide(fragments[i]);
		}
		transaction.commit();
		getFragmentManager().executePendingTransactions();
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int i = 0; i < fragments.length; i++) {
			final BaseFragment fragment = fragments[i];
			// Adding the first tab selects it, so a listener runs during this loop. The getView
			// check skips imVisible for a fragment that has no view yet, and onResume calls
			// imVisible for the selected tab anyway.
			actionBar.addTab(actionBar.newTab().setText(tabTitles[i]).setTabListener(new ActionBar.TabListener() {
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					ft.show(fragment);
					if (fragment.getView() != null) {
						fragment.imVisible();
					}
				}

				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
					ft.hide(fragment);
				}

				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
			}));
		}
		// A launch from the widget's barcode button opens on the search tab.
		if (LibraryWidget.BARCODE_BUTTON_CLICK_ACTION.equals(getIntent().getAction())) {
			actionBar.setSelectedNavigationItem(TAB_SEARCH);
		}

		// Registers for push messages only when getRegistrationId gives an empty id.
		if ("".equals(GCMRegistrar.getRegistrationId(this))) {
			GCMRegistrar.register(this, GCMIntentService.GCM_SENDER_ID);
		}
		// The background service starts only on a fresh launch, not when the activity is recreated
		// from saved state.
		if (savedInstanceState == null) {
			startService(new Intent(this, LibraryIntentService.class).putExtra("fromActivity", true));
		}
	}

	/** Sets the locale the language preference names, as LibraryIntentService does. */
	private void applyLanguage(String language) {
		Resources resources = getBaseContext().getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		// An unrecognised value keeps the current default locale.
		if (language.equals(LibraryIntentService.PREF_LANGUAGE_TRADITIONAL_CHINESE)) {
			config.locale = Locale.TRADITIONAL_CHINESE;
		} else if (language.equals(LibraryIntentService.PREF_LANGUAGE_SIMPLIFIEID_CHINESE)) {
			config.locale = Locale.SIMPLIFIED_CHINESE;
		} else if (language.equals(LibraryIntentService.PREF_LANGUAGE_ENGLISH)) {
			config.locale = Locale.ENGLISH;
		} else {
			config.locale = Locale.getDefault();
		}
		// The JVM default is set as well, so formatting that uses Locale.getDefault follows the
		// chosen language.
		Locale.setDefault(config.locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before restarting so that the new instance does not restart again;
		// reusing the same intent keeps a widget launch action.
		if (prefRestartChanged) {
			prefRestartChanged = false;
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		} else {
			// Refreshes the fragment of the selected tab each time the activity returns to the
			// front.
			fragments[getActionBar().getSelectedNavigationIndex()].imVisible();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ACCOUNT, 1, R.string.menuAccount);
		menu.add(Menu.NONE, MENU_LOCATION, 2, R.string.menuLibraryLocation);
		menu.add(Menu.NONE, MENU_PREFERENCES, 3, R.string.menuPreferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ACCOUNT:
			startActivity(new Intent(this, AccountlistActivity.class));
			return true;
		case MENU_LOCATION:
			startActivity(new Intent(this, LibraryLocationIndexActivity.class));
			return true;
		case MENU_PREFERENCES:
			startActivity(new Intent(this, Preferences.class));
			return true;
		}
		// Other items go to BaseActivity's own handling.
		return super.onOptionsItemSelected(item);
	}

	/** Opens the app's page in the store, where the app can be supported. */
	public void donateAction() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	}

	public Map<String, String> getClientCookie(String userId) {
		return (Map<String, String>) clientLinks.get(userId + "COOKIE");
	}

	public void setClientCookie(String userId, Map<String, String> cookie) {
		clientLinks.put(userId + "COOKIE", cookie);
	}

	public String getClientRenewLink(String userId) {
		return (String) clientLinks.get(userId + "RENEWLINK");
	}

	public void setClientRenewLink(String userId, String link) {
		clientLinks.put(userId + "RENEWLINK", link);
	}

	public String getClientReserveCancelLink(String userId) {
		return (String) clientLinks.get(userId + "CANCELRESERVELINK");
	}

	public void setClientReserveCancelLink(String userId, String link) {
		clientLinks.put(userId + "CANCELRESERVELINK", link);
	}
}
