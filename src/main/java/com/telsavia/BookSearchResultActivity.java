/*
 * Shows book search results passed in the launching Intent's "results" extra as a list, building
 * each row's display text from a SearchBookBean. onCreate sets the theme, the ad banner, the
 * endless-scroll listener and the footer, then calls updateResultList. That method either shows a
 * not-found or maintenance dialog, or appends rows to lv_arr and creates or refreshes the adapter.
 * The shared search service's nextPageLink decides whether the loading footer stays. The handler
 * reruns updateResultList on MSG_UPDATE_LIST, and tapping a row or having a single row starts a
 * SearchBookDetail task.
 */
package com.telsavia;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telsavia.bean.SearchBookBean;
import com.telsavia.components.BookListAdapter;
import com.telsavia.connections.HttpsService;
import com.telsavia.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class BookSearchResultActivity extends BaseActivity{

	private int listTotalItemCount;
	private ListView lv;
	private ArrayList<HashMap<String, SearchBookBean>> lv_arr;
	private HashMap<String, SearchBookBean> map;
	private SearchBookBean bookBean = null; 
	private String searchString;
	private String searchKey;
	/**
	 * Starts empty so the size checks in updateResultList still work when the Intent carries no
	 * list.
	 */
	private ArrayList<SearchBookBean> results = new ArrayList<SearchBookBean>();
	public View footerView;
	private SearchDetailEndlessScrollListener searchEndlessScrollListener;
	int previouLoaction;
	/**
	 * Stays zero unless the "results" extra is a positive Integer, so a normal list result falls
	 * through to building rows.
	 */
	int resultMsg;
	/**
	 * Message code the handler reacts to by calling updateResultList again.
	 */
	public final int MSG_UPDATE_LIST = 1000;
	SimpleAdapter bookList = null;
	private AdView adView;
	
	public int getListTotalItemCount() {
		return listTotalItemCount;
	}
	public void setListTotalItemCount(int listTotalItemCount) {
		this.listTotalItemCount = listTotalItemCount;
	}
	
	public ArrayList<HashMap<String, SearchBookBean>> getLv_arr() {
		return lv_arr;
	}
	public void setLv_arr(ArrayList<HashMap<String, SearchBookBean>> lv_arr) {
		this.lv_arr = lv_arr;
	}
	
	//service connection handler
	HttpsService service = LibraryTabWidget.searchService;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String title =getResources().getString(R.string.app_name)+ " - "+ getResources().getString(R.string.label_search_result);
		setTitle(title);
		
		// Applied before super.onCreate and setContentView so the layout is inflated with the
		// selected theme.
		Utils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booksearchresult);
        
        adView = (AdView) this.findViewById(R.id.adResultView);
		AdRequest adRequest = new AdRequest.Builder()
        .build();
		adView.loadAd(adRequest);
		setAdView(R.id.adResultView);
		
		//back navigation key
		enableActionBarBack(true);
		
		Integer position = -1;
		lv = (ListView)findViewById(R.id.searchResultList);			
		
		searchEndlessScrollListener = new SearchDetailEndlessScrollListener(this, this);
		lv.setOnScrollListener(searchEndlessScrollListener);		
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once and reused: updateResultList adds it only when it first creates the
		// adapter, and removes it once there is no next page.
		footerView = inflater.inflate(R.layout.listfooter, null, false);				
		
		Resources res = getResources();
		// Must exist before updateResultList, which appends rows to it.
		lv_arr=new ArrayList<HashMap<String, SearchBookBean>>();
		
		updateResultList();
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View currView, int position, long id){
				@SuppressWarnings("unchecked")
				HashMap<String, SearchBookBean> selectedItem = (HashMap<String, SearchBookBean>)lv.getItemAtPosition(position);
				bookBean = null;
				// Each row is a map keyed "result"; a null item, such as the footer row, leaves
				// bookBean null and nothing opens.
				if (selectedItem != null && selectedItem.size() > 0)
				{
					bookBean = selectedItem.get("result");	
				}	
				
				// Only beans with a reference link can be opened in the detail view.
				if (bookBean != null && bookBean.getSearchRefLink() != null) {
					new SearchBookDetail(BookSearchResultActivity.this, BookSearchResultActivity.this).execute(bookBean);
				}
			}
		});
		
	}
	
	protected void updateResultList()
	{
		ListView lv = (ListView) findViewById(R.id.searchResultList);
		Resources res = getResources();
		SearchBookBean bookBean=null;
		Intent intent = getIntent();
		
		if (intent.getSerializableExtra("results")!=null){	            
		 if (intent.getSerializableExtra("results") instanceof ArrayList<?>){
			 results = (ArrayList<SearchBookBean>)intent.getSerializableExtra("results");
			}
		 else if (intent.getSerializableExtra("results") instanceof Integer){
			 if (((Integer) intent.getSerializableExtra("results")).intValue() > 0)
				{
					// Reread as an int with -1 as the default; only positive codes reach here.
					resultMsg = intent.getIntExtra("results", -1);
				}
			}
		}
		
		// search returned no result
		if (resultMsg == HttpsService.MESSAGE_SEARCH_BOOK_NOT_FOUND)
		{
			showDialogMessage(R.string.dialog_search_not_found,true);
		}
		// search service under maintenance
		else if (resultMsg == HttpsService.MESSAGE_MAINTENANCE)
		{
			showDialogMessage(R.string.dialog_maintenance );
		} 
		else
		{
			
			String tmpResult = null;
			// An empty result list ends the listener's loading state so it can stop waiting on a
			// page.
			if (results.size() <= 0)
			{
				searchEndlessScrollListener.setLoading(false);
			}
			
			for (int j = 0; j < results.size(); j++) {
				bookBean = results.get(j);
				// Builds four "label:value" lines joined by newlines, with no newline after the
				// reservation count, and stores the text on the bean for the adapter to show.
				tmpResult = res.getString(R.string.bookName) + ":"
				+ bookBean.getName() + "\n";
				tmpResult += res.getString(R.string.author) + ":"
				+ bookBean.getAuthor() + "\n";
				tmpResult += res.getString(R.string.publication) + ":"
				+ bookBean.getPublishYear() + "\n";
				tmpResult += res.getString(R.string.noOfReservation) + ":"
				+ bookBean.getNumberOfReservation();				
				
				bookBean.setString(tmpResult);
				
				map = new HashMap<String, SearchBookBean>();
				map.put("result", bookBean);
				lv_arr.add(map);
				
			}
		}
		
		// On the first call the footer is added before setAdapter; later calls only notify the
		// existing adapter that rows were appended.
		if (bookList == null)
		{
			bookList = new BookListAdapter(this, lv_arr, R.layout.searchitem, new String[] { "result" }, new int[] { R.id.ItemText});
			lv.addFooterView(footerView);
			lv.setAdapter(bookList);
		}
		else
		{
			bookList.notifyDataSetChanged();
		}
		
		if (service == null)
		{
			service = LibraryTabWidget.searchService;
		}
		// A null nextPageLink means no further pages, so the footer goes and the shown/total
		// counter is written.
		if ( service != null && service.nextPageLink == null){
			lv.removeFooterView(footerView);
			updateShownPageNo(lv.getCount());
		}
		
		// With exactly one row, its detail opens straight away, using the last bean from the loop
		// above.
		if (lv_arr.size() == 1){
			new SearchBookDetail(this, this).execute(bookBean);
		}
	}
	
	protected void updateShownPageNo(int totalCount)
	{ 
		// Skipped when the service has no total count text, so the title keeps its earlier value.
		if (service.NOR != null && !"".equals(service.NOR))
		{
			TextView textNOR= (TextView) findViewById(R.id.searchPagenoText);
			// Footer rows are subtracted so they don't count as results: 11 list rows with one
			// footer attached show 10.
			textNOR.setText(getResources().getString(R.string.txt_shown) + (totalCount - lv.getFooterViewsCount())
					+ "("+getResources().getString(R.string.txt_total) + service.NOR+")");
			
			setTitle(getResources().getString(R.string.label_search_result) + " - "+ getResources().getString(R.string.txt_shown) + (totalCount - lv.getFooterViewsCount())
					+ "("+getResources().getString(R.string.txt_total) + service.NOR+")");
		}
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			int result = msg.what;
			switch (result) {
			
			case MSG_UPDATE_LIST:
				updateResultList();				
				break;
			default:
				break;
			}
			// The message is passed on to the base Handler after it is handled.
			super.handleMessage(msg);
		}
	};
}
