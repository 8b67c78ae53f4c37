/*
 * Starts loading more results as the user nears the end of a view. onScroll serves list views and
 * starts another Search when the service has a next-page link. onScrollChanged serves a
 * MyScrollView that holds a TableLayout and starts another SearchBookDetail when a library
 * next-page link exists. Both share the loading flag and previousItemCount, so a new load starts
 * only after the item count has grown since the last one.
 */
package com.telsavia;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.TableLayout;

import com.telsavia.bean.SearchBookBean;
import com.telsavia.components.MyScrollView;
import com.telsavia.components.ScrollViewListener;
import com.telsavia.connections.HttpsService;

public class SearchDetailEndlessScrollListener implements ScrollViewListener, AbsListView.OnScrollListener {

    /**
     * Only the Context-and-threshold constructor changes this; the activity constructor keeps 1.
     */
    private int visibleThreshold = 1;
    private int currentPage = 0;
    private int previousTotal = 0;
    /**
     * Starts true so that the first call only records the initial item count.
     */
    private boolean loading = true;
    private int previousItemCount = 0;
    private BaseActivity baseActivity;
    private Context context;
    private HttpsService service = LibraryTabWidget.searchService;
    
    public SearchDetailEndlessScrollListener(Context context,int visibleThreshold) {
        this.context = context;
        this.visibleThreshold = visibleThreshold ; 
    }

    public SearchDetailEndlessScrollListener (BaseActivity ba, Context con)
    {
    	this.baseActivity = ba;
    	this.context = con;
    }
    public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	
    
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Load the next page of results when no more than visibleThreshold
        // items remain below the visible ones.
        // totalItemCount > previousItemCount means a new page has arrived.
        
        if(loading){
	        if(totalItemCount > previousItemCount)
	        {
	        	loading = false;
	        	previousItemCount = totalItemCount;
	        	currentPage++;
	        	if(baseActivity instanceof BookSearchResultActivity)
	        	((BookSearchResultActivity)baseActivity).updateShownPageNo(totalItemCount);
	        	
	        }
        }
        // Example: 20 items, 8 visible, first visible 11 and threshold 1 give 12 <= 12, so the
        // next page is requested. loading is set true even when there is no link, so no further
        // request starts until the count grows.
        if (!loading && (totalItemCount - visibleItemCount)<=(firstVisibleItem + visibleThreshold) ) {      
       		if (service.nextPageLink != null) { 	
           		Search bst = new Search(baseActivity,context);
           		bst.setShowDialog(false);
           		bst.setFirstSearch(false);
            	bst.execute();
           	}
           	loading = true;
        }
    
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

	@Override
	public void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy) {
		int totalItemCount = 0;
        TableLayout tableLayout = (TableLayout)scrollView.getChildAt(0);
        if(scrollView!=null)
        {
        	totalItemCount = tableLayout.getChildCount();
        }
		
        //diff height.
        int diffHeight = scrollView.getChildAt(0).getHeight() - (scrollView.getHeight()+y);
        if(diffHeight < 10){      		
        	if (!loading&&service.libraryNextPageLink != null) {
        		SearchBookBean searchBookBean = new SearchBookBean();
           		SearchBookDetail sbd = new SearchBookDetail(baseActivity, context);
				sbd.setShowDialog(false);
           		sbd.execute(searchBookBean);   
           		
           	}
           //make sure the dialog will not trigger
           	loading = true;
           	
        }
        // Loading is re-armed only after rows have been added and the view is at least 10 pixels
        // from the bottom.
        if(totalItemCount > previousItemCount  && diffHeight >=10)
        {
        	previousItemCount = totalItemCount;
        	loading = false;
        }
	}
}
