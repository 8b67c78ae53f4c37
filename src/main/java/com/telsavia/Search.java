/*
 * Runs a search in the background on the shared LibraryTabWidget.searchService. A first run sends
 * the keyword, type, libraries and sort, while a run given a next-page link fetches that page
 * instead. A wait dialog is shown on the owning activity or fragment before the work and hidden
 * after it. The result then goes either to an open BookSearchResultActivity through its handler,
 * or to a newly started one in the "results" extra.
 */
package com.telsavia;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;

import com.telsavia.bean.SearchBookBean;
import com.telsavia.connections.HttpsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Arguments by position: keyword, keywordType, comma-separated libraries, sort type, previous
 * user, next-page link. Trailing ones may be omitted. The result is an ArrayList of beans (a
 * single SearchBookBean from the service becomes a list of one), or an Integer code.
 */
public class Search extends AsyncTask<String, Void, Object> {
	/**
	 * Shared service instance; SearchDetailEndlessScrollListener also reads its next-page links.
	 */
	private HttpsService service = LibraryTabWidget.searchService;
	
	public static final int MESSAGE_LOGIN_FAIL = 1;
	public static final int MESSAGE_SEARCH_BOOK_NOT_FOUND = 2;
	public static final int MESSAGE_NO_BORROW_RECORD = 0;
	public static final int MESSAGE_END_SEARCH = 10;
	public static String searchBookUrl;
	public static String nextPageLink = "";
	public static String NOR = null;
	private BaseActivity baseActivity;
	/**
	 * Paging runs clear this flag so that extra pages load without a wait dialog.
	 */
	private boolean showDialog = true;
	private boolean firstSearch = true;
	private Context context;
	private BaseFragment baseFragment;

	public Search(BaseActivity act,Context context){
		baseActivity = act;
		this.context = context;
	}
	
	public Search(BaseFragment frag,Context context){
		baseFragment = frag;
		this.context = context;
	}

	public boolean isFirstSearch() {
		return firstSearch;
	}

	public void setFirstSearch(boolean firstSearch) {
		this.firstSearch = firstSearch;
	}

	String output="";
	
	public boolean isShowDialog() {
		return showDialog;
	}

	public void setShowDialog(boolean showDialog) {
		this.showDialog = showDialog;
	}

	private HashMap<String,SearchBookBean> map = new HashMap<String,SearchBookBean>();

	@Override
	protected void onPreExecute() {
		if(showDialog){
			if(baseActivity!=null)
				baseActivity.showDialog(BaseActivity.SHOW_SEARCH_BOOK_DIALOG, R.string.dialog_header_wait, R.string.dialog_search, this);
			else if(baseFragment!=null)
				baseFragment.showDialog(8, R.string.dialog_header_wait, R.string.dialog_search, this);
		}
		
	}

	@Override
	protected Object doInBackground(String... searchValues) {
		
		String keyword = null;
		String workingLibraryString = null;
		String workingLibraries[] = null;
		String workingSortType = null;
		String prevUser = null;
		String nextPageLink = null;
		
		if(searchValues.length>0){
			keyword = searchValues[0];
		}
		// The keyword type must be numeric text; when it is absent, -1 is used. This happens when
		// the scroll listener runs this task with no arguments.
		int keywordType = (searchValues.length>1)?Integer.parseInt(searchValues[1]):-1;
		if(searchValues.length>2)
			workingLibraryString = searchValues[2];
		
		// A list such as "A,B" becomes {"A", "B"}.
		if(workingLibraryString!= null)
			workingLibraries = workingLibraryString.split(",");
		
		if(searchValues.length>3)
			workingSortType = searchValues[3];
		
		if(searchValues.length>4)
			prevUser = searchValues[4];
			
		if(searchValues.length>5)
			nextPageLink = searchValues[5];			

		// The previous user is handed to the service before the search so that it applies to this
		// request.
		if(prevUser!=null)
		service.setPrevUser(prevUser);
		
		Object searchBookBeansObj = null;

		// A next-page link takes precedence, and all other arguments are then ignored.
		if(nextPageLink!=null){
			searchBookBeansObj = service.searchBook(nextPageLink);
		}
		else{
			searchBookBeansObj = service.searchBook(keyword, keywordType, workingLibraries, workingSortType, null);
		}
		
		
		if(searchBookBeansObj != null )
		{
			// Any other non-null result is taken as an Integer message code; a null result is
			// returned as null.
			if (searchBookBeansObj instanceof ArrayList) {
				searchBookBeansObj = (ArrayList<SearchBookBean>)searchBookBeansObj;
			}
			else if (searchBookBeansObj instanceof SearchBookBean)
			{
				// A single bean is shown as a one-item result list.
				searchBookBeansObj = new ArrayList<SearchBookBean>(Collections.singletonList((SearchBookBean)searchBookBeansObj));
			}
			else{
				Integer errMsg = (Integer)searchBookBeansObj;
				searchBookBeansObj = errMsg;
			}
			
		}
		
		return searchBookBeansObj;
	}
	
	@Override
	protected void onPostExecute(Object results) {
		// The dialog ids must match onPreExecute. With the dialog shown, either baseFragment or
		// baseActivity must be set.
		if(showDialog){
			if(baseFragment!=null)
				baseFragment.hideDialog(8);
			else
				baseActivity.hideDialog(BaseActivity.SHOW_SEARCH_BOOK_DIALOG);
		}
				
		Intent i;
		// On an existing result screen, the results go into its intent and its handler is told
		// with MSG_UPDATE_LIST; no new activity is started.
		if(baseActivity!=null&&baseActivity instanceof BookSearchResultActivity){
			 i = baseActivity.getIntent();
				if(results instanceof ArrayList<?>)
					i.putExtra("results", (ArrayList<SearchBookBean>)results);
				else
					i.putExtra("results", (Integer)results);
				
				Message m = new Message();
				m.what = ((BookSearchResultActivity)baseActivity).MSG_UPDATE_LIST;
				
				((BookSearchResultActivity)baseActivity).handler.sendMessage(m);
		}
		else{
		 i = new Intent(context, BookSearchResultActivity.class);
		
			// this.nextPageLink reads the static field, not the local variable in doInBackground.
			// While that field is non-null, the started screen also receives show_view.
			if(results instanceof ArrayList<?>){
				i.putExtra("results", (ArrayList<?>)results);
				
				if(this.nextPageLink!=null)
				i.putExtra("show_view", true);
						
				context.startActivity(i);
			}
			else{
				i.putExtra("results", (Integer)results);
				context.startActivity(i);
			}
		}

	}
}
