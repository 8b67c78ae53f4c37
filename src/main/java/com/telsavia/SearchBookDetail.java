/*
 * Fetches the full details of one search result in the background, using the shared search
 * service, with a wait dialog shown meanwhile. The BookBean then goes either to an open
 * BookSearchResultDetailActivity through its handler, or to a newly started one in the "results"
 * extra.
 */
package com.telsavia;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;

import com.telsavia.bean.BookBean;
import com.telsavia.bean.SearchBookBean;
import com.telsavia.connections.HttpsService;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchBookDetail extends AsyncTask<SearchBookBean, Void, BookBean> {
	private HttpsService service = LibraryTabWidget.searchService;
	private BaseActivity baseActivity;
	private Context context;
	private BaseFragment baseFragment;
	private boolean showDialog=true;

	public boolean isShowDialog() {
		return showDialog;
	}

	public void setShowDialog(boolean showDialog) {
		this.showDialog = showDialog;
	}

	private HashMap<String,BookBean> map = new HashMap<String,BookBean>();
			 
	public SearchBookDetail(BaseActivity act, Context context){
		baseActivity = act;
		this.context = context;
	}
	
	public SearchBookDetail(BaseFragment frag, Context context){
		baseFragment = frag;
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {
		// Dialog ids depend on the owner: 7 for a fragment and 4 for an activity. onPostExecute
		// must hide the same one.
		if(showDialog){
			if(baseFragment!=null)
				baseFragment.showDialog(7, R.string.dialog_header_wait, R.string.dialog_search, this);
			else if(baseActivity!=null)
				baseActivity.showDialog(4, R.string.dialog_header_wait, R.string.dialog_search, this);
		}
		
	}

	@Override
	protected BookBean doInBackground(SearchBookBean... searchBookBeans) {
		SearchBookBean selectedBook;
		if(searchBookBeans.length>0)
		selectedBook = searchBookBeans[0];
		else
		selectedBook = null;

		BookBean bookBean;
		ArrayList<SearchBookBean> result=new ArrayList<SearchBookBean>();
		
		
		// The caller must pass one bean. Its publish year is copied onto the detail result, so the
		// detail carries the year from the search list.
		bookBean = service.searchBookDetail(selectedBook, null);
		bookBean.setPublishYear(selectedBook.getPublishYear());
		return bookBean;
	}

	@Override
	protected void onPostExecute(BookBean results) {
		if(showDialog){
			if(baseFragment!=null)
				baseFragment.hideDialog(7);
			else if (baseActivity!=null)
				baseActivity.hideDialog(4);
		}

		Intent i;
		// On an existing detail screen, its intent is reused and its handler is signalled with
		// MSG_UPDATE_LIST.
		if(baseActivity!=null&&baseActivity instanceof BookSearchResultDetailActivity){
			 i = baseActivity.getIntent();
				i.putExtra("results", results);
				Message m = new Message();
				m.what = ((BookSearchResultDetailActivity)baseActivity).MSG_UPDATE_LIST;
				
				((BookSearchResultDetailActivity)baseActivity).handler.sendMessage(m);
		}
		else{
			 i = new Intent(context, BookSearchResultDetailActivity.class);
			 i.putExtra("results", results);
			 context.startActivity(i);
		}

	}
}
