/*
 * Loads the borrowed-book list for the book list screen. It reads from the local borrow tables, or
 * from HttpsService when those are empty, unreadable or marked old, or when a refresh is forced.
 * doInBackground returns either an ArrayList of BookBean or an Integer code, and writes fresh
 * server results back to the borrow and reserve tables first. onPostExecute turns a list into
 * section items or a code into a dialog, rebuilds the list adapter and posts MSG_SORT_LIST to the
 * activity's handler. stringDate and lv_arr are fields because both of these methods use them.
 */
package com.telsavia.service;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telsavia.BookReservelistActivity;
import com.telsavia.BooklistActivity;
import com.telsavia.R;
import com.telsavia.bean.BookBean;
import com.telsavia.components.SectionListAdapter;
import com.telsavia.components.SectionListItem;
import com.telsavia.components.SectionListView;
import com.telsavia.components.StandardArrayAdapter;
import com.telsavia.connections.HttpsService;
import com.telsavia.db.AccountHelper;
import com.telsavia.db.BookHelper;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GetDataService extends AsyncTask<String, Void, Object> {
	final String LOG_TAG = "GetDataService";

	final String BOOKNAME_SEPARATOR_1 = "/";
	final String BOOKNAME_SEPARATOR_2 = "=";

	/**
	 * Section items filled in onPostExecute and handed to the activity; the list starts empty
	 * because an AsyncTask instance executes only once.
	 */
	ArrayList<SectionListItem> lv_arr = new ArrayList<SectionListItem>();

	private BooklistActivity booklistActivity;
	private StandardArrayAdapter arrayAdapter;
	private SectionListAdapter sectionAdapter;

	private ArrayList<BookBean> map;

	String output = "";
	String json;
	/**
	 * Text for the last-update view: the date column of the last stored borrow row when local data
	 * is used, or the fetch time formatted with sdf after a network call.
	 */
	String stringDate = null;
	String prevUser;

	HttpsService service = null;
	BookHelper bookHelper;
	AccountHelper accountHelper;
	Date lastUpdateDT = null;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * True only after a network fetch whose borrow part is not NETWORK_FAILED; it gates every
	 * write to the local tables below.
	 */
	boolean updatedData = false;
	/**
	 * Stored borrow message code; -1 means none was read, and any value of zero or more is
	 * returned in place of the stored book list.
	 */
	Integer msgCode = -1;
	long longDate;

	public GetDataService(BooklistActivity booklistActivity, HttpsService service, BookHelper bookHelper, AccountHelper accountHelper) {
		this.service = service;
		this.bookHelper = bookHelper;
		this.accountHelper = accountHelper;
		this.booklistActivity = booklistActivity;
	}

	@Override
	protected void onPreExecute() {
		// Dialog id 5 is the same id that hideDialog closes in onPostExecute.
		booklistActivity.showDialog(5, R.string.dialog_header_wait, R.string.dialog_loading_library_info, this);
	}

	@Override
	protected Object doInBackground(String... params) {
		Object obj = null;
		String encString = null;
		String forceRefresh = "N";
		// Missing params leave encString null, so the plain getBookData call is used, and
		// forceRefresh "N", so stored data may be used.
		if (params.length > 0) {
			encString = params[0];
		}
		if (params.length > 1) {
			forceRefresh = params[1];
		}
		HashMap<String, String> userList = new HashMap<String, String>();

		Cursor cursorBorrow = bookHelper.getBorrowedBooks();
		Cursor cursorBorrowMsg = bookHelper.getBorrowedMessage();

		String listStatus = null;
		ArrayList<BookBean> listBookBean = new ArrayList<BookBean>();

		Object dataList = new ArrayList<BookBean>();
		Object reserveData = null;
		ArrayList<BookBean> dataReserveList = null;

		/**
		 * Query DB and check if table have data then retrieve data from DB
		 * else retrieve data from webservice
		 */
		try {
			dataList = new ArrayList<BookBean>();
			ArrayList<BookBean> arr = (ArrayList<BookBean>)dataList;
			// Each stored row holds a serialized BookBean in column 2; nicknames are looked up
			// once per user id and cached in userList.
			for (int i=0; i < cursorBorrow.getCount(); i++) {
				byte[] buf = cursorBorrow.getBlob(2);
				ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(buf));
		        BookBean bookBean = (BookBean) objectIn.readObject();
		        arr.add(i, bookBean);
		        // Example: three books of the same user id cost one account query; the second and
		        // third take the nickname from userList.
		        if (userList.get(bookBean.getUserId()) != null) {
		        	bookBean.setNickName(userList.get(bookBean.getUserId()));
		        } else {
		        	Cursor accountList = accountHelper.getAccounts("ID='" + bookBean.getUserId() +"'");
		        	if  (accountList != null && accountList.getCount() > 0) {
			        	userList.put(accountList.getString(0), accountList.getString(2));
			        	bookBean.setNickName(accountList.getString(2));
		        	}
		        	accountList.close();
		        }
		        // These columns are overwritten on every row, so the status, date and previous
		        // user kept are those of the last row read.
		        listStatus = cursorBorrow.getString(5);
		        stringDate = cursorBorrow.getString(6);
		        prevUser = cursorBorrow.getString(4);
		        cursorBorrow.moveToNext();
			}

			cursorBorrow.close();

			// Only the first message row is read, and its column 3 becomes msgCode.
			if (cursorBorrowMsg != null && cursorBorrowMsg.getCount() > 0) {
				cursorBorrowMsg.moveToFirst();
				msgCode = cursorBorrowMsg.getInt(3);
			}

			cursorBorrowMsg.close();

		} catch (Exception ex) {
			ex.printStackTrace();
			dataList = null;
			cursorBorrow.close();
			cursorBorrowMsg.close();
		}

		//use stored data unless a refresh is forced or the stored status is "O"
		if (dataList != null && (((ArrayList<BookBean>) dataList).size() != 0 || msgCode >=  0) && 
				!BooklistActivity.FORCE_REFRESH_LIST.equals(forceRefresh)
				&& (listStatus == null || !listStatus.equals(BookHelper.RECORD_STATUS_OLD))
				) {
			//no need log in, show local data
			if (msgCode >= 0) {
				// A stored message takes priority over stored books; dataList becomes that
				// Integer, so it returns through the Integer branch below without writing
				// anything.
				obj = dataList = msgCode;
			} else {
				obj = dataList;
			}
		} else {
			// An encString from the caller is passed on; otherwise the service is asked with
			// ALL_DATA alone.
			if (encString != null) {
				obj = service.getBookData(null, encString, HttpsService.ALL_DATA);
			} else {
				obj = service.getBookData(HttpsService.ALL_DATA);
			}
			// The service result is an Object array: index 0 holds the borrow data and index 1 the
			// reserve data, each either a list or an Integer code.
			dataList = ((Object[])obj)[0];
			reserveData = ((Object[])obj)[1];
			longDate = System.currentTimeMillis();
			lastUpdateDT = new Date(longDate);
			stringDate = sdf.format(lastUpdateDT);
			// NETWORK_FAILED is what onPostExecute reports as a network error. It leaves updatedData
			// false, so nothing stored locally is replaced.
			if (dataList instanceof Integer && (Integer)dataList == HttpsService.NETWORK_FAILED){
				updatedData = false;
			} else {
				updatedData = true;
				BookReservelistActivity.forceRefresh = false;
				BookReservelistActivity.forceUpdate = true;
			}
		}

		if (updatedData) {
			/**
			 * Store the return data to local DB
			 */
			if (reserveData instanceof ArrayList<?>) {
				// A fresh reserve list replaces the whole reserve table and its message, and each
				// record is tagged with the service's previous user.
				bookHelper.deleteReserveMessage();
				bookHelper.deleteReserveRecord();
				dataReserveList = (ArrayList<BookBean>)reserveData;
				for (int i=0; i<dataReserveList.size();i++) {
					bookHelper.createReserveRecord(dataReserveList.get(i), null, service.getPrevUser());
				}
			} else {
				// A non-list reserve result still clears the stored reserve message; only an
				// Integer is saved as the new one.
				bookHelper.deleteReserveMessage();
				//no reserve record or error cases
				if (reserveData != null && reserveData instanceof Integer) {
					Integer iReserveMessage = (Integer)reserveData;

					// For reserve codes other than NETWORK_FAILED, old reserve records are cleared. The code
					// itself is saved as the reserve message either way.
					if (iReserveMessage != HttpsService.NETWORK_FAILED) {
						bookHelper.deleteReserveRecord();
					}

					bookHelper.createReserveMessage(null, iReserveMessage);
				}
			}
		}

		// The borrow table and message are replaced only with fresh data; a stored list just
		// passes through to the result unchanged.
		if (dataList instanceof ArrayList<?>) {
			if (updatedData){
				bookHelper.deleteBorrowRecord();
				bookHelper.deleteBorrowMessage();
				for (int i=0; i<((ArrayList<BookBean>)dataList).size(); i++) {
					bookHelper.createBorrowRecord(((ArrayList<BookBean>)dataList).get(i), null, service.getPrevUser());
				}
			}
			obj = dataList;
		} else {
			// A value that is neither a list nor an Integer ends up as null, which onPostExecute
			// treats as having no result.
			Integer iData = null;
			if (dataList != null && dataList instanceof Integer) {
				iData = (Integer)dataList;
				// A fresh code other than NETWORK_FAILED becomes the stored borrow message, so the next run without
				// force shows it from the local table.
				if (iData != HttpsService.NETWORK_FAILED && updatedData) {

					bookHelper.deleteBorrowMessage();
					bookHelper.createBorrowMessage(null, iData);
				}
			}
			obj = iData;
		}

		return obj;
	}

	@Override
	protected void onPostExecute(Object results) {

		try {
			// The hide is wrapped so that a failure only logs, and the list is still rebuilt.
			booklistActivity.hideDialog(5);
		} catch (Exception ex) {
			Log.d(LOG_TAG, "Can't hide dialog :" + ex.getMessage());
		}

		Button buttonRenewSelected = (Button)booklistActivity.getActivity().findViewById(R.id.button_renew_selected);
		Button buttonRenewAll = (Button)booklistActivity.getActivity().findViewById(R.id.button_renew_all);
		Button buttonRefresh = (Button)booklistActivity.getActivity().findViewById(R.id.button_refresh);
		SectionListView lv = (SectionListView)booklistActivity.getActivity().findViewById(R.id.section_list_view);
		Spinner spinner = (Spinner)booklistActivity.getActivity().findViewById(R.id.spinner_sortby);
        Integer resultCode = -1;
		TextView textView = (TextView)booklistActivity.getActivity().findViewById(R.id.textView1);
		TextView textLastUpdateDT = (TextView)booklistActivity.getActivity().findViewById(R.id.txtview_lastupdate);
		Resources res = booklistActivity.getResources();
		// A null result skips every view update here but still installs an empty adapter below.
		if (results != null) {
			if (!(results instanceof Integer)) {
				textView.setVisibility(View.INVISIBLE);
				ArrayList<BookBean> result = (ArrayList<BookBean>)results;
				for (int i=0; i<result.size(); i++){
					BookBean bookBean = result.get(i);
					String tempResult = res.getString(R.string.account) + ":" + bookBean.getNickName() +"\n";
					// The title is cut at the first "/" and then at the first "="; for example
					// "Alpha=Beta/Gamma" becomes "Alpha".
					tempResult += res.getString(R.string.bookName) + ":" + bookBean.getName().split(BOOKNAME_SEPARATOR_1)[0].split(BOOKNAME_SEPARATOR_2)[0] + "\n";
					tempResult += res.getString(R.string.barcodeNumber) + ":" + bookBean.getBarcode() + "\n";
					tempResult += res.getString(R.string.returnDate) + ":" + bookBean.getReturnDate() + "\n";
					tempResult += res.getString(R.string.renewTime) + ":" + bookBean.getRenewTime();
					bookBean.setString(tempResult);
					map = new ArrayList<BookBean>();
					map.add(bookBean);
					// Each item takes the account nickname as its section value.
					lv_arr.add(new SectionListItem(bookBean, bookBean.getNickName()));
				}

				textLastUpdateDT.setText(res.getString(R.string.txt_last_update) + "\n" + stringDate);
				textLastUpdateDT.setVisibility(View.VISIBLE);
				buttonRenewSelected.setEnabled(true);
				buttonRenewAll.setEnabled(true);

			} else {
				resultCode = (Integer)results;
				// A network failure returns early: the old adapter stays, the refresh button is
				// left as it was and no sort message is sent.
				if (resultCode == HttpsService.NETWORK_FAILED) {
					textView.setVisibility(View.INVISIBLE);
					booklistActivity.showDialogMessage(R.string.dialog_network_error);
					return;
				}
				// Only the no-borrow case shows textView1; a code not handled here shows no dialog
				// but still clears the date and disables renewing.
				if (resultCode == HttpsService.MESSAGE_NO_BORROW_RECORD) {
					textView.setVisibility(View.VISIBLE);
					booklistActivity.showDialogMessage(R.string.dialog_no_borrowed_book);
				} else if (resultCode == HttpsService.MESSAGE_LOGIN_FAIL) {
					textView.setVisibility(View.INVISIBLE);
					booklistActivity.showDialogMessage(R.string.dialog_wrong_login);
				} else if (resultCode == HttpsService.MESSAGE_MAINTENANCE) {
					textView.setVisibility(View.INVISIBLE);
					booklistActivity.showDialogMessage(R.string.dialog_maintenance);
				}

				textLastUpdateDT.setText(null);
				textLastUpdateDT.setVisibility(View.INVISIBLE);
				buttonRenewSelected.setEnabled(false);
				buttonRenewAll.setEnabled(false);
			}

			// The refresh button is enabled exactly when at least one account row exists.
			if (accountHelper != null) {
				Cursor cursor = accountHelper.getAccounts();
				if (cursor != null && cursor.getCount() > 0) {
					if (buttonRefresh != null) {
						buttonRefresh.setEnabled(true);
					}
				} else {
					if (buttonRefresh != null) {
						buttonRefresh.setEnabled(false);
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// Reached for a list, a handled code or null; the adapter is rebuilt from lv_arr, which
		// stays empty unless a list was returned.
		SectionListItem[]  item = lv_arr.toArray(new SectionListItem[lv_arr.size()]);
		booklistActivity.setLv_arr(lv_arr);
		arrayAdapter = new StandardArrayAdapter(booklistActivity.getActivity(), R.id.item_text, item, true);
        sectionAdapter = new SectionListAdapter(booklistActivity.getActivity().getLayoutInflater(), arrayAdapter);
        lv.setAdapter(sectionAdapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        booklistActivity.preferenceChanged = false;
        // MSG_SORT_LIST is sent only after the new adapter is attached.
        Message m = new Message();
        m.what = BooklistActivity.MSG_SORT_LIST;
        booklistActivity.handler.sendMessage(m);
	}
}
