/*
 * Lists saved book records of one type from BookSearchHistoryHelper: spinner position 0 selects
 * history and position 1 selects favourites. The refreshList AsyncTask refills the shared lv_arr
 * with one map per record under LIST_ITEM_KEY and gives each record its stored image or a noimage
 * bitmap. It then posts MSG_UPDATE_LIST to handler, whose updateHistoryList creates the adapter or
 * refreshes it. The static listChanged flag marks the list as stale: imVisible reloads only when
 * it is set, and updateHistoryList clears it. Tapping a row or choosing the first context-menu
 * entry opens details through SearchBookDetail. Deleting one record or all records asks for
 * confirmation, deletes through the helper, and reloads when at least one row was removed.
 */
package com.telsavia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.WelvoVik.HoloEverywhere.AlertDialog;
import com.telsavia.bean.BookBean;
import com.telsavia.bean.SearchBookBean;
import com.telsavia.components.BookHistoryAdapter;
import com.telsavia.db.BookSearchHistoryHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class BookSearchHistoryActivity extends BaseFragment{
	
	/**
	 * Map key under which each row's SearchBookBean is stored; the adapter binds it to
	 * R.id.ItemText, and row and context-menu lookups read it back.
	 */
	final String LIST_ITEM_KEY = "result";
	final String BOOKNAME_SEPARATOR_1 = "/";
	final String BOOKNAME_SEPARATOR_2 = "=";
	
	final int MSG_UPDATE_LIST = 1000;
	private HashMap<String, SearchBookBean> map;
	ArrayList<HashMap<String, SearchBookBean>> resultHistory;
	private String[] menuListItems;
	View view;
	private TextView textNoRecord;
	
	EditText textSearchKey;
	Button buttonDeleteAll;
	ListView lv;
	SimpleAdapter bookList = null; 
	/**
	 * Refilled by refreshList and returned as its result, so resultHistory and the adapter hold
	 * this same list object; context-menu handlers index it by row position.
	 */
	private ArrayList<HashMap<String, SearchBookBean>> lv_arr = new ArrayList<HashMap<String, SearchBookBean>>();
	private SearchBookBean bookBean = null;
	BookSearchHistoryHelper bookSearchHistoryHelper = null;
	
	Spinner searchTypeSpinner;
	String searchKey;
	
	Resources res = null;
	/**
	 * Static, so the stale flag is shared by every instance of this fragment.
	 */
	public static boolean listChanged = false;
	/**
	 * Together with initializedCount, decides how many spinner selection callbacks are skipped
	 * before a selection starts a reload.
	 */
	int mCount = 1;
	int initializedCount = 0;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.booksearchhistory, container, false);	
		bookSearchHistoryHelper = new BookSearchHistoryHelper(view.getContext());
		res = getResources();
		
		menuListItems =	getResources().getStringArray(R.array.history_list_menu_items);
		
		textNoRecord = (TextView) view.findViewById(R.id.txtNoRecord);
		searchTypeSpinner = (Spinner) view.findViewById(R.id.spinnerHistType);
		
		searchTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterview, View view,
					int pos, long id) {
				// The first selection callbacks, up to mCount, are only counted; later ones reload
				// the list for the newly chosen type. The view parameter hides the field here, so
				// the reload is skipped when it is null.
				if( initializedCount < mCount )
					initializedCount++;
				else if( view!=null )
					new refreshList(view.getContext(),BookSearchHistoryActivity.this).execute(getSpinnerSearchType());
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterview) {}
		});
		
		buttonDeleteAll = (Button) view.findViewById(R.id.buttonDeleteAll);
		
		buttonDeleteAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			   AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		       builder.setMessage(R.string.dialog_delete_all)
		              .setCancelable(false)
		              .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   // The helper's return value is treated as a count of deleted
		                	   // records: a positive value reloads the list and reports success,
		                	   // and zero or less only reports failure.
		                	   int result = bookSearchHistoryHelper.deleteRecordFromDB(getSpinnerSearchType());
		                	   if( result > 0 )
		                		   new refreshList(view.getContext(),BookSearchHistoryActivity.this).execute(getSpinnerSearchType());
		                	   if( result > 0 )
		                		   showDialogMessage(R.string.dialog_history_item_deleted);
		                	   else
		                		   showDialogMessage(R.string.dialog_history_item_delete_failed);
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
		
		lv = (ListView) view.findViewById(R.id.searchHistoryList);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View currView, int position,
					long id) {
				// Rows are the maps stored in lv_arr, so the item is cast back and its bean is
				// read under LIST_ITEM_KEY.
				HashMap<String, SearchBookBean> selectedItem = (HashMap<String, SearchBookBean>) lv.getItemAtPosition(position);
				if( selectedItem!=null && selectedItem.size()>0 )
					bookBean = selectedItem.get(LIST_ITEM_KEY);
				
				if( bookBean!=null && bookBean.getBib()!=null ){
					// Only beans with a bib are opened; the bitmap is cleared from the bean before
					// it is handed to SearchBookDetail.
					bookBean.setBookImage(null);
					new SearchBookDetail(BookSearchHistoryActivity.this,view.getContext()).execute(bookBean);
				}
			}
		});
        registerForContextMenu(lv);
        
        setComponentBehaviour();
        
		// Marks the list as stale so the first imVisible call loads it.
		mCount = 1;
        listChanged = true;
        return view;
	}
	
	/**
	 * A no-argument Handler uses the looper of the thread that constructs the fragment, so
	 * updateHistoryList runs there rather than on refreshList's worker thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int result = msg.what;
			switch(result) {
				case MSG_UPDATE_LIST:
					updateHistoryList();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Re-queries the store for the delete-all and empty-state views; the adapter is created once,
	 * and later reloads only notify it because the backing list is the same object.
	 */
	public void updateHistoryList() {
		setComponentBehaviour();
        if( bookList==null) {
        	bookList = new BookHistoryAdapter(view.getContext(), this.resultHistory, R.layout.searchitem,
        			new String[] {LIST_ITEM_KEY}, new int[] { R.id.ItemText});
        	lv.setAdapter(bookList);
        }else {
        	bookList.notifyDataSetChanged();
        }
        lv.setVisibility(View.VISIBLE);
        listChanged = false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {
	    if (v.getId() == R.id.searchHistoryList) {
	    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        // The header shows the long-pressed row's name; menu item ids are the array indices,
	        // which onContextItemSelected uses to choose an action.
	        menu.setHeaderTitle(lv_arr.get(info.position).get(LIST_ITEM_KEY).getName());
	        String[] menuItems = getResources().getStringArray(R.array.history_list_menu_items);
	        for (int i = 0; i<menuItems.length; i++) {
	            menu.add(Menu.NONE, i, i, menuItems[i]);
	        }
	    }
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		 AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		 
		  int menuItemIndex = item.getItemId();
	      // This local bean hides the field; the delete confirmation listener captures it.
	      SearchBookBean bookBean = lv_arr.get(info.position).get(LIST_ITEM_KEY);
	      String[] menuItems = getResources().getStringArray(R.array.history_list_menu_items);
	      String menuItemName = menuItems[menuItemIndex];  
	      // Index 0 opens details when the bean has a search reference link, index 1 asks to
	      // delete, and any other index does nothing but still returns true.
	      if( menuItemIndex== 0) {
	      	if( bookBean!=null && bookBean.getSearchRefLink()!=null ) {
	      		bookBean.setBookImage(null);
				new SearchBookDetail(BookSearchHistoryActivity.this,view.getContext()).execute(bookBean);
	      	}
	      }else if( menuItemIndex == 1 ){
	    	   AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		       builder.setMessage(R.string.dialog_delete)
		              .setCancelable(false)
		              .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   // Deletes one record, matched by the current type and the bean's
		                	   // search reference link.
		                	   int result = bookSearchHistoryHelper.deleteRecordFromDB(getSpinnerSearchType(),bookBean.getSearchRefLink());
		                	   if( result > 0 )
		                		   new refreshList(view.getContext(),BookSearchHistoryActivity.this).execute(getSpinnerSearchType());
		                	   if( result > 0 )
		                		   showDialogMessage(R.string.dialog_history_item_deleted);
		                	   else
		                		   showDialogMessage(R.string.dialog_history_item_delete_failed);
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
		return true;
	    
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Position 0 maps to TYPE_HISTORY and position 1 to TYPE_FAVOURITE; any other position yields
	 * null.
	 */
	private String getSpinnerSearchType(){
		int searchType = searchTypeSpinner.getSelectedItemPosition();
		String searchTypeStr = null;
		switch (searchType) {
		case 0:
			searchTypeStr = BookSearchHistoryHelper.TYPE_HISTORY;
			break;
		case 1:
			searchTypeStr = BookSearchHistoryHelper.TYPE_FAVOURITE;
			break;
		default:
			break;
		}
		return searchTypeStr;
	}
	
	private void setComponentBehaviour() {
		// The filter is built by concatenation, e.g. "TYPE='" + type + "'"; delete-all is enabled
		// only when at least one record of the selected type exists.
		ArrayList<SearchBookBean> results = bookSearchHistoryHelper.getRecords("TYPE='"+getSpinnerSearchType()+"'");
		if( results!=null && results.size() > 0 ) {
			buttonDeleteAll.setEnabled(true);
			textNoRecord.setVisibility(View.GONE);
		}else {
			buttonDeleteAll.setEnabled(false);
			textNoRecord.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void imVisible() {
		Log.d("","");
		// Reloads only when the list has been marked stale.
		if( listChanged )
			new refreshList(view.getContext(),BookSearchHistoryActivity.this).execute(getSpinnerSearchType());
	}
	
	/**
	 * Loads records for one type off the UI thread and hands the rows back through the fragment's
	 * handler.
	 */
	class refreshList extends AsyncTask<String,Void,ArrayList<HashMap<String, SearchBookBean>>> {
		String output = "";
		
		private HashMap<String, BookBean> map = new HashMap<String, BookBean>();
		private Context context;
		private BookSearchHistoryActivity bookSearchHistoryActivity;
		
		public refreshList(Context context, BookSearchHistoryActivity bookSearchHistoryActivity) {
			this.context = context;
			this.bookSearchHistoryActivity = bookSearchHistoryActivity;
		}
		
		@Override
		protected void onPreExecute() {
			
			// The dialog stays up until onPostExecute hides it. The list is hidden while loading.
			showDialog(BaseActivity.SHOW_REFRESH_HISTORY_DIALOG, R.string.dialog_loading_history_record, R.string.dialog_header_wait, this);
			lv.setVisibility(View.GONE);
		}

		@Override
		protected ArrayList<HashMap<String, SearchBookBean>> doInBackground(
				String... params) {
			String refreshType = null;
			// With no argument the type stays null, and the query then compares TYPE against the
			// text null.
			if( params.length >0 )
				refreshType = params[0];
			ArrayList<SearchBookBean> bookBeans = bookSearchHistoryHelper.getRecords("TYPE='"+refreshType+"'");
			// The fallback bitmap is loaded once per run and shared by every row that has no
			// stored image.
			Drawable d = res.getDrawable(R.drawable.noimage);
			Bitmap bmNoImage = ((BitmapDrawable) d).getBitmap();
			// Cleared first so that each reload replaces the rows instead of appending to them.
			lv_arr.clear();
			if( bookBeans!=null && bookBeans.size()>0 ) {
				for( int i =0; i< bookBeans.size(); i++) {
					SearchBookBean bookBean = bookBeans.get(i);
					if( bookBean!=null ) {
						// Each record's image is looked up by type and bib.
						bookBean.setBookImage(bookSearchHistoryHelper.getRecordImage(refreshType,bookBean.getBib()));
						if( bookBean.getBookImage()==null )
							bookBean.setBookImage(bmNoImage);
						HashMap<String, SearchBookBean> map = new HashMap<String, SearchBookBean>();
						map.put(LIST_ITEM_KEY,bookBean);
						lv_arr.add(map);
					}
				}
			}else
				lv_arr.clear();
			return lv_arr;
		}
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, SearchBookBean>> result) {
			// Closes the loading dialog, keeps the rows as resultHistory, and leaves binding to
			// the handler through MSG_UPDATE_LIST.
			hideDialog(BaseActivity.SHOW_REFRESH_HISTORY_DIALOG);
			resultHistory = result;
			Message m = new Message();
			m.what = bookSearchHistoryActivity.MSG_UPDATE_LIST;
			bookSearchHistoryActivity.handler.sendMessage(m);
			
		}
	}
}
