/*
 * Shows the user's library reservations, grouped by account nickname, and lets the user cancel
 * one. Both the refresh button and imVisible start updateReserveData. Its doInBackground reads the
 * cached rows from BookHelper and fetches from the HTTPS service when forced or when the cache
 * can't be read. After a fetch it writes the new borrow and reserve results back to the database.
 * It returns either a list of books or an Integer status code, which onPostExecute turns into list
 * rows or a message. Tapping a row can start cancelReserve, which then clicks the refresh button
 * so the list reloads from the network.
 */
package com.telsavia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.WelvoVik.HoloEverywhere.AlertDialog;
import com.telsavia.bean.BookBean;
import com.telsavia.components.SectionListAdapter;
import com.telsavia.components.SectionListItem;
import com.telsavia.components.SectionListView;
import com.telsavia.components.StandardArrayAdapter;
import com.telsavia.connections.HttpsService;
import com.telsavia.db.AccountHelper;
import com.telsavia.db.BookHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BookReservelistActivity extends BaseFragment {
	private StandardArrayAdapter arrayAdapter;
    private SectionListAdapter sectionAdapter;
	SimpleAdapter bookList;
	private static final String TAG = "BookReservelistActivity";
	protected static final String FORCE_REFRESH_LIST = "Y";
	/**
	 * Static, so every instance shares it; onCreateView sets it and the helpers and list adapter
	 * are built from it.
	 */
	private static Context context;
	final String BOOKNAME_SEPARATOR_1 = "/";
	final String BOOKNAME_SEPARATOR_2 = "=";
	final Handler threadHandler = new Handler();
	private View view;
	Resources res;
	SharedPreferences preferences;
	SharedPreferences.OnSharedPreferenceChangeListener listener;
	BookBean bookBean;
	BookHelper bookHelper;
	AccountHelper accountHelper;
	long longDate;
	private Button button;
	private String encString = null;
	boolean renewFail = true;
	HttpsService service = null;
	SectionListView lv = null;
	ArrayList<BookBean> renewData = null;
	public Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		BookReservelistActivity.context = context;
	}

	protected static final String BookBean = null;
	Integer renewMsg = -1;
	Object result = null;
	final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	/**
	 * Mirrors the PREF_FORCE_UPDATE_RESERVE_DATA preference; while true, imVisible fetches from
	 * the network instead of the cache.
	 */
	public static boolean forceRefresh = false;
	/**
	 * One-shot request for a cache-first load on the next imVisible, cleared as soon as that load
	 * starts.
	 */
	public static boolean forceUpdate = false;
	private SharedPreferences prefs;
	/**
	 * Forces a network fetch in imVisible just like forceRefresh, and is reset after every list
	 * load.
	 */
	boolean preferenceChanged = false; 
	SharedPreferences.Editor prefsEditor;
	Date lastUpdateDT = null;
	String stringDate = null;
	/**
	 * Formats the fetch time shown as the last-update text.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.reservelist, container, false);
		// The static context must be set before the helpers below, which are built from it.
		BookReservelistActivity.setContext(BookReservelistActivity.this.getActivity());
		prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
		bookBean = new BookBean();
		res = getResources();
		bookHelper = new BookHelper(context);
		accountHelper = new AccountHelper(context);
		
		// The shared list service is taken only if none is set yet, so a service kept from an
		// earlier view is reused.
		if(service == null) {
			service = LibraryTabWidget.listService;
		}
		
		button = (Button) view.findViewById(R.id.button_reserve_refresh);
	    button.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Without a service the previous encString is sent as it is; the "Y" flag always
	    		// forces a network fetch.
	    		if(service != null) {
	    			encString = service.getEncString();
	    		}
	    		new updateReserveData().execute(encString, FORCE_REFRESH_LIST);
	    	}
		});

		lv = (SectionListView) view.findViewById(R.id.listViewReserve);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	      public void onItemClick(AdapterView<?> parent, final View currView,
	          int position, long id)
	      {
	    	// Only SectionListItem rows carry a BookBean; any other item is ignored.
	    	if (lv.getItemAtPosition(position) instanceof SectionListItem) {
	    		SectionListItem sectionListItem = (SectionListItem) lv.getItemAtPosition(position);
	    		if(sectionListItem != null) {
	    			// Stored in the field because the confirm dialog's callback reads it later,
	    			// after this method has returned.
	    			bookBean = (BookBean) sectionListItem.item;
	    		}
	    		
	  	        // A reservation with that fixed status text, or one with no cancel link, cannot be
	  	        // cancelled, so only an information dialog appears.
	  	        if((bookBean.getReserveStatus() != null && bookBean.getReserveStatus().equals("預約架上待領")) || bookBean.getCancelLink() == null) {
                    showDialogMessage(R.string.dialog_reserve_cannot_cancel);
	  	        }
		    	else {
		    		final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			    	
			    	builder.setMessage(R.string.dialog_cancel_reserve)
			    	       .setCancelable(false)
			    	       .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
			    	           public void onClick(DialogInterface dialog, int id) {
			    	        	   // The cancel link and user id arrive in cancelReserve as
			    	        	   // params[0] and params[1].
			    	        	   new cancelReserve().execute(bookBean.getCancelLink(), bookBean.getUserId());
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
	    	}
	      }
	    });
		
		// Defaults to true, so a fresh install fetches from the network on its first visit.
		forceRefresh = prefs.getBoolean(Preferences.PREF_FORCE_UPDATE_RESERVE_DATA, true);
		// Example: the preference is false and forceUpdate is false, so forceUpdate becomes true
		// and the next imVisible runs one cache-first load without the "Y" flag.
		if(!forceUpdate && !forceRefresh) {
			forceUpdate = true;
		}
		
		return view;
	}

	public void onResume() {
		super.onResume();
	}

	@Override
	public void imVisible() {

		// The cache-first branch below keeps the existing encString and does not reread it from
		// the service.
		if (forceRefresh || preferenceChanged) {
			if (service != null) {
				encString = service.getEncString();
			} 
			new updateReserveData().execute(encString, FORCE_REFRESH_LIST);
		} else if (forceUpdate) {
			forceUpdate = false;
			new updateReserveData().execute(encString);
		}
	}
	
	/**
	 * Loads, refreshes and stores the reserve list; one instance serves one run, so lv_arr starts
	 * empty each time.
	 */
	class updateReserveData extends AsyncTask<String, Void, Object> {
		String json;
		ArrayList<SectionListItem> lv_arr = new ArrayList<SectionListItem>();
		String output = "", prevUser;
		private HashMap<String, BookBean> map = new HashMap<String, BookBean>();
		boolean updatedData = false;
		Integer msgCode = -1;
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the wait dialog under SHOW_RESERVE_DIALOG, the key onPostExecute uses to hide
			// it.
			showDialog(BaseActivity.SHOW_RESERVE_DIALOG, R.string.dialog_header_wait, R.string.dialog_loading_reserve_info, this);
		}

		/**
		 * params[0] is the encString, which may be null; a second value of "Y" forces a fetch, and
		 * anything else means a cache-first load.
		 */
		protected Object doInBackground(String... params) {
			String encString = null;
			String forceRefreshList = "N";
			if(params.length > 0) encString = params[0];
			if(params.length > 1) forceRefreshList = params[1];
			ArrayList<BookBean> tmp = new ArrayList<BookBean>();
			Object result = null;
			Object resultReserveList = null;
			Object returnMsg = null;
			HashMap<String, String> userList = new HashMap<String, String>();

			Cursor cursorReserve = bookHelper.getReservedBooks();
			Cursor cursorReserveMsg = bookHelper.getReservedMessage();
            
			try {
				resultReserveList = new ArrayList<BookBean>();
				// The loop reads the current row before calling moveToNext, so it relies on
				// getReservedBooks returning a cursor already on its first row; the message
				// cursor, by contrast, is moved explicitly.
				for(int i=0; i<cursorReserve.getCount(); i++) {
					// Column 2 holds a Java-serialized BookBean.
					byte[] buf = cursorReserve.getBlob(2);
					ObjectInputStream objectIn = new ObjectInputStream(
							new ByteArrayInputStream(buf));
					BookBean book = (BookBean) objectIn.readObject();
					((ArrayList<BookBean>) resultReserveList).add(i, book);
					// userList maps account id to nickname, so each account is queried only once
					// per load.
					if(userList.get(book.getUserId()) != null) {
						book.setNickName(userList.get(book.getUserId()));
					} else {
						// Quotes in the id are doubled so it stays a single SQL literal
						Cursor accountList = accountHelper.getAccounts("ID='" + String.valueOf(book.getUserId()).replace("'", "''") + "'");
						if(accountList != null && accountList.getCount() > 0) {
							userList.put(accountList.getString(0), accountList.getString(2));
							book.setNickName(accountList.getString(2));
						}
						if(accountList != null) accountList.close();
					}
					String lastUpdateDT = cursorReserve.getString(5);
					// Column 6 holds the stored fetch time, which becomes the last-update text
					// unless a fetch replaces it.
					stringDate = cursorReserve.getString(6);
					prevUser = cursorReserve.getString(4);
					cursorReserve.moveToNext();
				}

				// msgCode stays -1 when no reserve message is stored.
				if(cursorReserveMsg != null && cursorReserveMsg.getCount() > 0) {
					cursorReserveMsg.moveToFirst();
					msgCode = cursorReserveMsg.getInt(3);
				}
			} catch (ClassNotFoundException e) {
				Log.d(TAG, "Cannot get reserve list from DB");
				resultReserveList = null;
			} catch (StreamCorruptedException e) {
				Log.d(TAG, "Cannot get reserve list from DB");
				e.printStackTrace();
			} catch (IOException e) {
				Log.d(TAG, "Cannot get reserve list from DB");
				e.printStackTrace();
			}
			cursorReserve.close();
			if(cursorReserveMsg != null) cursorReserveMsg.close();
			
			// Because the list starts empty rather than null, an empty cache alone does not
			// trigger a fetch; a fetch needs the "Y" flag or a failed deserialization with no
			// stored message.
			if((resultReserveList == null && msgCode < 0) || FORCE_REFRESH_LIST.equals(forceRefreshList)) {
				Object bookData;
				// With an encString the three-argument overload is used; otherwise the service
				// call uses its own credentials.
				if(encString != null) {
	            	bookData = service.getBookData(null, encString, HttpsService.ALL_DATA);
				} else {
					bookData = service.getBookData(HttpsService.ALL_DATA);
				}

				// ALL_DATA returns both results in one call: index 0 is the borrow result and index
				// 1 is the reserve result. Each is either a list of books or an Integer status
				// code.
				result = ((Object[]) bookData)[0];
				resultReserveList = ((Object[]) bookData)[1];
				longDate = System.currentTimeMillis();
				lastUpdateDT = new Date(longDate);
				stringDate = sdf.format(lastUpdateDT);
				updatedData = true;
				
				// After updated reserve list , force update borrow list at next time.
				BooklistActivity.forceRefresh = false;	
				BooklistActivity.forceUpdate = true;    
			}
			
			// Got record, store to DB
			if(updatedData) {
				// A list replaces all borrow rows and the borrow message; each row is tagged with
				// service.getPrevUser().
				if(result instanceof ArrayList<?>) {
					bookHelper.deleteBorrowRecord();
					bookHelper.deleteBorrowMessage();
					for(int i=0; i<((ArrayList<BookBean>) result).size(); i++) {
						bookHelper.createBorrowRecord(((ArrayList<BookBean>) result).get(i), null, service.getPrevUser());
					}
				} else if(result instanceof Integer) {
					bookHelper.deleteBorrowMessage();
					if(result != null) {
						// NETWORK_FAILED keeps the stored borrow records and only replaces the message, so
						// a network failure does not wipe the cached list. Any other code clears
						// the records.
						if((Integer)result != HttpsService.NETWORK_FAILED) {
							bookHelper.deleteBorrowRecord();
						}
						bookHelper.createBorrowMessage(null, (Integer)result);
					}
				}
				
				// The reserve result is stored in the same way as the borrow result above.
				if(resultReserveList instanceof ArrayList<?>) {
					bookHelper.deleteReserveMessage();
					bookHelper.deleteReserveRecord();
					ArrayList<BookBean> ret = (ArrayList<BookBean>) resultReserveList;
					for(int i=0; i<ret.size(); i++) {
						bookHelper.createReserveRecord(ret.get(i), null, service.getPrevUser());
					}
				} else if(resultReserveList instanceof Integer) {
					bookHelper.deleteReserveMessage();
					if(resultReserveList != null) {
						// As with the borrow result, NETWORK_FAILED keeps the cached reserve rows while
						// any other code clears them.
						if((Integer)resultReserveList != HttpsService.NETWORK_FAILED) {
							bookHelper.deleteReserveRecord();
						}
						bookHelper.createReserveMessage(null, (Integer)resultReserveList);
					}
				}
			}
			
			// Example: a fetch returning an empty list gives updatedData true but no Integer, so
			// null is returned; a cache load with no rows returns the stored msgCode, or -1.
			if(resultReserveList instanceof ArrayList<?> && ((ArrayList<BookBean>) resultReserveList).size() > 0) {
				returnMsg = resultReserveList;
			} else if(updatedData) {
				if(resultReserveList != null && resultReserveList instanceof Integer) returnMsg = resultReserveList;
			} else {
				returnMsg = msgCode;
			}
			
			return returnMsg;
		}

		/**
		 * Integer results become messages; anything else is taken as a book list, possibly null,
		 * and shown as rows.
		 */
		protected void onPostExecute(Object results) {
			hideDialog(BaseActivity.SHOW_RESERVE_DIALOG);
			Integer msgCode = -1;
			TextView textView = (TextView) view.findViewById(R.id.textViewNoBookRec);
			TextView textLastUpdateDT = (TextView) view.findViewById(R.id.txtview_reserve_lastupdate);
			lv = (SectionListView) view.findViewById(R.id.listViewReserve);
			Resources res = getResources();
			if(results instanceof Integer) {
				msgCode = (Integer) results;
				// NETWORK_FAILED returns before the adapter is replaced and before forceRefresh is
				// cleared, so the old rows stay on screen and the next imVisible fetches again.
				if(msgCode == HttpsService.NETWORK_FAILED) {
					showDialogMessage(R.string.dialog_network_error);
					return;
				} else if(msgCode == HttpsService.MESSAGE_NO_BORROW_RECORD) {
					textView.setVisibility(View.VISIBLE);
				} else if(msgCode == HttpsService.MESSAGE_LOGIN_FAIL) {
					textView.setVisibility(View.INVISIBLE);
					showDialogMessage(R.string.dialog_wrong_login);
				} else if(msgCode == HttpsService.MESSAGE_NO_RESERVE_BOOK){
					textView.setVisibility(View.VISIBLE);
					showDialogMessage(R.string.dialog_no_reserve_book);
				}
				// For -1 or any unmatched code, no dialog appears, the label's visibility is
				// unchanged and the list is emptied.
				textLastUpdateDT.setText(null);
				textLastUpdateDT.setVisibility(View.INVISIBLE);
			} else {
				textView.setVisibility(View.INVISIBLE);
				ArrayList<BookBean> result = ((ArrayList<BookBean>) results);
				String tempResult;
				// A null result, from a fetch that returned an empty list, shows no rows but still
				// shows the last-update time.
				if(result != null) {
					for(int i=0; i<result.size(); i++) {
						BookBean bookBean = result.get(i);
						// Each book's text is built as label:value lines and stored on the bean
						// with setString.
						tempResult = res.getString(R.string.bookName) + ":" + bookBean.getName() + "\n";
						tempResult += res.getString(R.string.reserveDate) + ":" + bookBean.getReserveDate() + "\n";
						tempResult += res.getString(R.string.reserveExpiryDate) + ":" + bookBean.getReserveExpiryDate() + "\n";
						tempResult += res.getString(R.string.pickupLocation) + ":" + bookBean.getPickupLocation() + "\n";
						tempResult += res.getString(R.string.waitNo) + ":" + bookBean.getWaitNo() + "\n";
						tempResult += res.getString(R.string.reserveStatus) + ":" + bookBean.getReserveStatus() + "\n";
						bookBean.setString(tempResult);
						
						map = new HashMap<String, BookBean>();
						map.put("result", bookBean);
	                    // The nickname is the section key, so books are grouped by account.
	                    lv_arr.add(new SectionListItem(bookBean, bookBean.getNickName()));
					}
				}
				
				textLastUpdateDT.setText(res.getString(R.string.txt_last_update) + stringDate);
				textLastUpdateDT.setVisibility(View.VISIBLE);
			}
            SectionListItem[] item = lv_arr.toArray(new SectionListItem[lv_arr.size()]);
			// A new adapter is built on every run, so the list shows exactly this run's rows.
			arrayAdapter = new StandardArrayAdapter(context, R.id.item_text, item, false);
			sectionAdapter = new SectionListAdapter(BookReservelistActivity.this.getActivity().getLayoutInflater(), arrayAdapter);
			
			lv.setAdapter(sectionAdapter);

			// Persisting false means later visits load from the cache until something sets the
			// flag again.
			if(forceRefresh) {
				forceRefresh = false;
				prefsEditor = prefs.edit();
				prefsEditor.putBoolean(Preferences.PREF_FORCE_UPDATE_RESERVE_DATA, false);
				prefsEditor.commit();
			}
			preferenceChanged = false;
		}

	}
	
	/**
	 * Sends one cancellation request and reports the service's reply in a dialog.
	 */
	class cancelReserve extends AsyncTask<String, Void, Object> {
		String json;
		ArrayList<HashMap<String, BookBean>> lv_arr = new ArrayList<HashMap<String, BookBean>>();
		String output = "";
		SharedPreferences appSharedPrefs;
		private HashMap<String, BookBean> map = new HashMap<String, BookBean>();
		boolean updatedData = false;
		Integer msgCode = -1;

		protected void onPreExecute() {
			showDialog(BaseActivity.SHOW_RESERVE_DIALOG, R.string.dialog_header_wait, R.string.dialog_cancel_reserve_info, this);			
		}

		protected Object doInBackground(String... params) {
			String cancelName = null;
			String userId = null;
			if(params.length > 0) cancelName = params[0];
			if(params.length > 0) userId = params[1];
			
			// The service's result is returned as it is, and onPostExecute shows it with toString.
			return BookReservelistActivity.this.service.cancelReserve(cancelName, userId);
		}

		protected void onPostExecute(Object results) {
			hideDialog(BaseActivity.SHOW_RESERVE_DIALOG);
			
			// The dialog is skipped if the hosting activity is finishing.
			if(!BookReservelistActivity.this.getActivity().isFinishing()) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				
				builder.setMessage(results.toString())
					   .setCancelable(false)
				       .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // Clicking refresh forces a network reload, so the list reflects
				        	   // the cancellation.
				        	   button.performClick();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
}
