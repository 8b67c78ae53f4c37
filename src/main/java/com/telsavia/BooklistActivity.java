/*
 * Shows the user's borrowed library items as a sectioned, multi-select list and lets the user
 * refresh it or renew some or all items. onCreateView builds the screen, shows one-time dialogs on
 * first run, and then calls firstUseAction, which either opens a book detail passed in the intent
 * or starts GetDataService (or sends the user to enter an account). Loaded items reach the screen
 * through setLv_arr, and a MSG_SORT_LIST message to handler makes sortBy sort them, build section
 * headers with item counts, and install fresh adapters. The static flags forceRefresh and
 * forceUpdate and the static encString are shared by all instances and are consumed by imVisible,
 * which decides whether a reload runs when the fragment is shown.
 */
package com.telsavia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Spinner;

import com.WelvoVik.HoloEverywhere.AlertDialog;
import com.WelvoVik.HoloEverywhere.Toast;
import com.telsavia.bean.BookBean;
import com.telsavia.bean.SearchBookBean;
import com.telsavia.components.SectionListAdapter;
import com.telsavia.components.SectionListItem;
import com.telsavia.components.SectionListView;
import com.telsavia.components.StandardArrayAdapter;
import com.telsavia.connections.HttpsService;
import com.telsavia.db.AccountHelper;
import com.telsavia.db.BookHelper;
import com.telsavia.service.GetDataService;
import com.telsavia.service.RenewBookService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BooklistActivity extends BaseFragment {

    protected final static String BookBean = null;
    /**
     * Static, so every instance sees the context stored by the most recent onCreateView; dialogs
     * built through getContext() use it.
     */
    private static Context context = null;
    /**
     * Shared by the refresh button and imVisible as the first GetDataService argument; it is only
     * set from service.getEncString() when imVisible handles forceUpdate.
     */
    private static String encString = null;
    static String prevUser = null;
    /**
     * Set outside the code shown here; imVisible clears it and starts a non-forced reload using a
     * fresh encString.
     */
    static boolean forceUpdate = false;
    /**
     * Set by firstUseAction after opening a book detail; imVisible clears it and forces a full
     * reload the next time the fragment is shown.
     */
    static boolean forceRefresh = false;
    static int renewBookPos;
    /**
     * Passed as the second GetDataService argument to request a forced reload rather than a normal
     * load.
     */
    public final static String FORCE_REFRESH_LIST = "Y";
    /**
     * Handled by handler, which re-sorts the list using the spinner's current choice.
     */
    public static final int MSG_SORT_LIST = 1000;
    static final int MSG_UPDATE_LIST = 2000;
    static final int MSG_HANDLE_RENEW_RESULT = 4000;

    final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";

    View view;
    BookHelper bookHelper;
    BookBean bookBean;
    boolean renewFail = true;
    Spinner spinnerSortBy = null;
    ArrayAdapter bookList;
    HttpsService service = null;
    ArrayList<BookBean> renewData = null;
    Integer renewMsg = -1;
    int curPos;
    /**
     * These ids are the spinner positions themselves: the spinner listener passes its position
     * straight to sortBy, so position 0 sorts by nickname and 1 by return date.
     */
    static final int SORT_BY_NICKNAME = 0;
    static final int SORT_BY_RETURN_DATE = 1;
    Object results;
    /**
     * Items that sortBy sorts and turns into sections; while it is null, sortBy does nothing and
     * the list stays empty.
     */
    ArrayList<SectionListItem> lv_arr;
    SharedPreferences preferences;
    public boolean preferenceChanged = false;
    SharedPreferences.Editor prefsEditor;
    Resources res;
    private boolean updatedData = false;
    ArrayList<BookBean> allItems;
    private StandardArrayAdapter arrayAdapter;
    private SectionListAdapter sectionAdapter;
    SectionListView lv = null;
    private Button buttonRefresh, buttonRenewSelected, buttonRenewAll;
    AccountHelper accountHelper;
    SharedPreferences appSharedPrefs = null;
    SectionListItem[] sectionListItem;
    SharedPreferences.OnSharedPreferenceChangeListener listener;

    public ArrayList<SectionListItem> getLv_arr() {
        return lv_arr;
    }

    /**
     * The only way data reaches sortBy; a sort must run afterwards (for example through
     * MSG_SORT_LIST) before the list changes on screen.
     */
    public void setLv_arr(ArrayList<SectionListItem> lv_arr) {
        this.lv_arr = lv_arr;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Writes the static field, so the value replaces the context held for every instance.
     */
    public static void setContext(Context context) {
        BooklistActivity.context = context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        view = inflater.inflate(R.layout.borrowlist, container, false);

        // Must run before the first-run dialogs below, which are built with getContext().
        setContext(getActivity());

        accountHelper = new AccountHelper(view.getContext());
        bookHelper = new BookHelper(view.getContext());

        lv = (SectionListView) view.findViewById(R.id.section_list_view);
        spinnerSortBy = (Spinner) view.findViewById(R.id.spinner_sortby);

        Preferences preferences = new Preferences(view.getContext());
        // False on first run; the code below then stores true so the update notice appears only
        // once.
        Boolean shownUpdates = preferences.getPreferenceBooleanItem("shown_updates_alter");
        bookBean = new BookBean();
        res = getResources();
        buttonRefresh = (Button) view.findViewById(R.id.button_refresh);
        buttonRenewSelected = (Button) view.findViewById(R.id.button_renew_selected);
        buttonRenewAll = (Button) view.findViewById(R.id.button_renew_all);

        // Kept once set, so a recreated view keeps the same connection; otherwise the tab host's
        // shared service is used.
        if (service == null) {
            service = LibraryTabWidget.listService;
        }

        // On first run, loading waits until the news dialog is confirmed; on later runs
        // firstUseAction starts at once.
        if (!shownUpdates) {
            if (preferences.getPreferences() != null) {
                prefsEditor = preferences.getPreferences().edit();
                prefsEditor.putBoolean("shown_updates_alter", true);
                prefsEditor.putBoolean("shown_updates", false);
                // commit writes synchronously, so the flag is saved before the dialog appears.
                prefsEditor.commit();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.news_update).setCancelable(true)
                    .setPositiveButton(R.string.dialog_button_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            firstUseAction();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

            // Build a pop up dialog asking the user to support the app.
            if (!LibraryTabWidget.isPro) {
                android.app.AlertDialog.Builder builder2 = new android.app.AlertDialog.Builder(getContext());
                builder2.setMessage(R.string.donate_author).setCancelable(true)
                        .setPositiveButton(R.string.dialog_button_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The cast is guarded because donateAction exists only on the
                                // LibraryTabWidget host.
                                if (getActivity() instanceof LibraryTabWidget) {
                                    LibraryTabWidget activity = (LibraryTabWidget) getActivity();
                                    if (activity != null)
                                        activity.donateAction();
                                }
                            }
                        })
                        .setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                android.app.AlertDialog alert2 = builder2.create();
                alert2.show();
            }
        } else {
            firstUseAction();
        }

        // Refresh the content
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always forces a reload, passing whatever encString was last stored (possibly
                // null).
                new GetDataService(BooklistActivity.this, service, bookHelper, accountHelper).execute(encString, FORCE_REFRESH_LIST);
            }
        });

        // Renew All
        buttonRenewAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilt on every click so an earlier renewal list is never sent again.
                allItems = new ArrayList<BookBean>();
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setMessage(R.string.dialog_renew_all).setCancelable(false)
                        .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Walks every row and keeps only books with a non-null checkbox
                                // name, so header rows and non-renewable books are skipped; the
                                // list may be empty when handed to RenewBookService.
                                for (int i = 0; i < lv.getCount(); i++) {
                                    if (lv.getItemAtPosition(i) instanceof SectionListItem) {
                                        SectionListItem sectionListItem = (SectionListItem) lv.getItemAtPosition(i);
                                        bookBean = (BookBean) sectionListItem.item;
                                        if (bookBean != null && bookBean.getCheckboxName() != null) {
                                            allItems.add(bookBean);
                                        }
                                    }
                                }
                                new RenewBookService(BooklistActivity.this, service, bookHelper, accountHelper).execute(allItems);
                            }
                        })
                        .setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        buttonRenewSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allItems = new ArrayList<BookBean>();
                // The ids serve only as an "anything checked?" test; rows are then picked from the
                // checked positions.
                long[] checkedItem = lv.getCheckItemIds();
                SparseBooleanArray selectedItem = lv.getCheckedItemPositions();
                if (checkedItem.length != 0) {
                    for (int i = 0; i < lv.getCount(); i++) {
                        // SparseBooleanArray.get returns false for positions never recorded, so
                        // unchecked rows are skipped.
                        if (selectedItem.get(i)) {
                            SectionListItem sectionListItem = (SectionListItem) lv.getItemAtPosition(i);
                            if (sectionListItem != null) {
                                bookBean = (BookBean) sectionListItem.item;
                            }
                            if (bookBean != null) {
                                allItems.add(bookBean);
                            }
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setMessage(R.string.dialog_renew_selected).setCancelable(false)
                            .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Sends the list gathered before the dialog was shown, not the
                                    // state at confirm time.
                                    new RenewBookService(BooklistActivity.this, service, bookHelper, accountHelper).execute(allItems);
                                }
                            })
                            .setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // With nothing checked, a message appears instead of the confirmation dialog.
                    showDialogMessage(R.string.dialog_no_item_selected);
                }
            }
        });

        // Items without a renew checkbox cannot be selected; show the reason instead
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                long[] checkedItem = lv.getCheckItemIds();
                if (lv.getItemAtPosition(position) instanceof SectionListItem) {
                    final SectionListItem slv = (SectionListItem) lv.getItemAtPosition(position);
                    if (lv != null && slv instanceof SectionListItem) {
                        BookBean bb = (BookBean) slv.item;
                        // A null or empty checkbox name marks a book that cannot be renewed; its
                        // error text is shown and the row is unchecked, so Renew Selected never
                        // includes it.
                        if (bb.getCheckboxName() == null || "".equals(bb.getCheckboxName())) {
                            showDialogMessage(bb.getCheckboxError());
                            CheckedTextView checkedView = (CheckedTextView) view.findViewById(R.id.item_text);
                            lv.setItemChecked(position, false);
                        }
                    }
                }
            }
        });

        spinnerSortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Passes the spinner position directly as the sort id (see SORT_BY_NICKNAME and
                // SORT_BY_RETURN_DATE).
                sortBy(pos);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return view;
    }

    /*
     * Opens a book detail passed in the intent, otherwise loads the borrowed
     * list or sends the user to enter an account first.
     */
    private void firstUseAction() {
        String bookDetailUrl = getActivity().getIntent().getStringExtra("BookDetailUrl");

        // Only a URL containing "/lib/item" is treated as an item detail link; any other value
        // falls through to loading the borrowed list.
        if (bookDetailUrl != null && bookDetailUrl.indexOf("/lib/item") >= 0) {
            SearchBookBean bookBean = new SearchBookBean();
            bookBean.setSearchRefLink(bookDetailUrl);
            new SearchBookDetail(BooklistActivity.this, view.getContext()).execute(bookBean);
            // Makes imVisible reload the list when this fragment is next shown.
            forceRefresh = true;            
        } else {
            AccountHelper accountHelper = new AccountHelper(view.getContext());
            Cursor cursor = accountHelper.getAccounts();
            // No saved accounts: refresh is disabled, a toast explains why, and the account list
            // screen opens; the helper and cursor are closed on this path.
            if (cursor != null && cursor.getCount() == 0) {
                buttonRefresh.setEnabled(false);
                Toast.makeText(view.getContext(), R.string.toast_input_info, Toast.LENGTH_LONG).show();
                Intent i = new Intent(view.getContext(),
                        AccountlistActivity.class);
                accountHelper.close();
                startActivity(i);
                cursor.close();
            } else {
                buttonRefresh.setEnabled(true);
                if (cursor != null) cursor.close();
                // An empty argument array starts a normal load with no encString and no force
                // flag.
                new GetDataService(BooklistActivity.this, service, bookHelper, accountHelper).execute(new String[0]);
            }
        }
    }

    /**
     * Absolute difference rounded up to whole days, so the direction is lost; for example, 36
     * hours gives 1.5, which becomes 2. Callers compare the dates themselves to tell past from
     * future.
     */
    public int daysBetween(Date d1, Date d2) {
        return (int) Math.ceil((Math.abs(d2.getTime() - d1.getTime())) / (double) DateUtils.DAY_IN_MILLIS);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public String getPreviousUserFromPreference() {
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(view
                .getContext());
        // Prefers the card id and falls back to the HK id; returns null when neither is stored.
        // This local prevUser hides the static field of the same name.
        String prevUser = appSharedPrefs.getString("prefCardId", null);
        if (prevUser == null) {
            prevUser = appSharedPrefs.getString("prefHKId", null);
        }
        return (prevUser);
    }

    @Override
    public void imVisible() {
        // A preference change or forceRefresh forces a reload with a null encString; only
        // forceRefresh is cleared here. Otherwise forceUpdate gives a normal reload with the
        // service's current encString.
        if (preferenceChanged || forceRefresh) {
            forceRefresh = false;
            new GetDataService(BooklistActivity.this, service, bookHelper, accountHelper).execute(null, FORCE_REFRESH_LIST);
        } else if (forceUpdate) {
            if (service != null) {
                encString = service.getEncString();
            }
            forceUpdate = false;
            new GetDataService(BooklistActivity.this, service, bookHelper, accountHelper).execute(encString);
        }
    }

    /**
     * Sorts lv_arr, gives each item a section label in two passes (a base label, then the base
     * label plus its item count), and replaces the list's adapters; it has no effect while lv_arr
     * is null.
     */
    public void sortBy(int sortById) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf2 = new SimpleDateFormat("ddMMyyyy");
        NumberFormat nf = new DecimalFormat("00");
        Map<String, Integer> numberCountMap = new HashMap<String, Integer>();
        Date todayDate = null;

        try {
            // Formats today as ddMMyyyy and parses it back to get midnight today; day 5 with month
            // index 2 gives "05" and "03", and the +1 is needed because Calendar months start at
            // 0. If parsing fails, todayDate stays null.
            todayDate = sdf2.parse(nf.format(cal.get(Calendar.DAY_OF_MONTH)) + nf.format(cal.get(Calendar.MONTH) + 1) + cal.get(Calendar.YEAR));
        } catch (Exception e) {
        }

        if (lv_arr != null) {
            lv_arr = sortCollection(lv_arr, sortById);
            SectionListItem[] resultItem = lv_arr.toArray(new SectionListItem[lv_arr.size()]);
            for (int i = 0; i < resultItem.length; i++) {
                BookBean bookBean = (BookBean) resultItem[i].item;
                // Base label: the nickname, or a due-state text (due today, overdue by N days, due
                // in N days). If the return date cannot be parsed, or todayDate is null, the raw
                // return date is used instead.
                if (sortById == SORT_BY_NICKNAME) {
                    resultItem[i].section = bookBean.getNickName();
                } else if (sortById == SORT_BY_RETURN_DATE) {
                    try {
                        Date returnDate = sdf.parse(bookBean.getReturnDate());
                        // Whole days between today's date and the return date.
                        int daysRemain = daysBetween(todayDate, returnDate);
                        if (todayDate.equals(returnDate)) {
                            resultItem[i].section = res.getString(R.string.section_header_expire_today);
                        } else if (todayDate.after(returnDate)) {
                            resultItem[i].section = String.format(res.getString(R.string.section_header_expired), daysRemain);
                        } else {
                            resultItem[i].section = String.format(res.getString(R.string.section_header_expire), daysRemain);
                        }
                    } catch (Exception e) {
                        resultItem[i].section = bookBean.getReturnDate();
                    }
                }
                // Counts how many items share each base label; the second pass appends this count
                // to every label.
                Integer currentNumber = numberCountMap.get(resultItem[i].section);
                if (currentNumber == null) {
                    currentNumber = 1;
                } else {
                    currentNumber = currentNumber + 1;
                }
                numberCountMap.put(resultItem[i].section, currentNumber);
            }

            for (int i = 0; i < resultItem.length; i++) {
                BookBean bookBean = (BookBean) resultItem[i].item;
                if (sortById == SORT_BY_NICKNAME) {
                    // The count is read using the base label before it is overwritten, because the
                    // right-hand side is evaluated first; three books labelled X each get a count
                    // of 3.
                    resultItem[i].section = resultItem[i].section + " " + String.format(res.getString(R.string.section_header_total_items), numberCountMap.get(resultItem[i].section)) + ")";
                } else {
                    // Return-date labels start with the yyyy-MM-dd return date, so headers read in
                    // date order, followed by the count and the due-state text.
                    resultItem[i].section = bookBean.getReturnDate() + " " + String.format(res.getString(R.string.section_header_total_items), numberCountMap.get(resultItem[i].section)) + " " + resultItem[i].section;
                }
            }
            // New adapters are built on every sort, and multiple choice is set again on the new
            // adapter.
            StandardArrayAdapter arrayAdapter = new StandardArrayAdapter(getActivity(), R.id.item_text, resultItem, true);
            SectionListAdapter sectionAdapter = new SectionListAdapter(getActivity().getLayoutInflater(), arrayAdapter);
            lv.setAdapter(sectionAdapter);
            lv.setChoiceMode(SectionListView.CHOICE_MODE_MULTIPLE);
        }
    }

    /**
     * Sorts the given list in place and returns the same list. The nickname sort compares user
     * ids, and the return-date sort compares strings as text, which matches date order for
     * yyyy-MM-dd values like those sortBy parses.
     */
    public ArrayList<SectionListItem> sortCollection(ArrayList<SectionListItem> bookList, final int sortById) {
        Collections.sort(bookList, new Comparator<SectionListItem>() {
            @Override
            public int compare(SectionListItem o1, SectionListItem o2) {
                int i = 1;
                BookBean b1 = (BookBean) o1.item;
                BookBean b2 = (BookBean) o2.item;
                if (sortById == SORT_BY_NICKNAME) {
                    i = b1.getUserId().compareTo(b2.getUserId());
                } else if (sortById == SORT_BY_RETURN_DATE) {
                    i = b1.getReturnDate().compareTo(b2.getReturnDate());
                }
                // Equal keys are ordered by barcode, so every sort gives the same order.
                if (i == 0) {
                    i = b1.getBarcode().compareTo(b2.getBarcode());
                }
                return i;
            }
        });
        return bookList;
    }

    /**
     * Runs on the thread that created the fragment; only MSG_SORT_LIST triggers work, and other
     * codes are ignored.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int result = msg.what;
            switch (result) {
                case MSG_SORT_LIST:
                    sortResultList();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void sortResultList() {
        // The spinner is null before onCreateView runs, and then no sort happens.
        if (spinnerSortBy != null)
            sortBy(spinnerSortBy.getSelectedItemPosition());
    }
}
