/*
 * Shows one book search result that arrives in the launching Intent as a SearchBookBean. onCreate
 * fills the detail fields, records the book in search history, builds the holdings table and wires
 * the save, copy, share, author, category and reserve actions. A SearchBookImage task fetches the
 * cover through the shared HttpsService from LibraryTabWidget.searchService and stores it in
 * history. Its onPostExecute shows the save controls again and hands the drawable to
 * updateBookImage. A reserveBook task posts the reservation chosen in a popup dialog.
 * updateHoldingList appends rows plus a footer while service.libraryNextPageLink is set, and the
 * handler's MSG_UPDATE_LIST removes that footer before appending again.
 */
package com.telsavia;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.WelvoVik.HoloEverywhere.Toast;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telsavia.bean.AccountBean;
import com.telsavia.bean.SearchBookBean;
import com.telsavia.components.MyScrollView;
import com.telsavia.components.STextView;
import com.telsavia.connections.HttpsService;
import com.telsavia.db.AccountHelper;
import com.telsavia.db.BookSearchHistoryHelper;
import com.telsavia.db.PreferenceHelper;
import com.telsavia.util.HandleSearchBookResultlistXML;
import com.telsavia.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Dialog, ad and popup helpers called here without a local definition (showDialog, hideDialog,
 * showDialogMessage, setAdView, enableActionBarBack, loadPopupImageWindow) are inherited from
 * BaseActivity.
 */
public class BookSearchResultDetailActivity extends BaseActivity{

	private AccountHelper accountHelper;
	private BookSearchHistoryHelper bookSearchHistoryHelper;
	private PreferenceHelper preferenceHelper;
	private MyScrollView sv;
	/**
	 * Read from the "results" Intent extra in onCreate and read again by updateHoldingList when it
	 * is given null; onCreate dereferences it at once, so the extra must be present.
	 */
	private SearchBookBean results;
	/**
	 * Created once in onCreate and executed at most once, as an AsyncTask allows;
	 * onPrepareOptionsMenu checks its status and onDestroy cancels it.
	 */
	private SearchBookImage searchBookImage;
	private ClipboardManager clipBoard;
	private WindowManager mWinMgr;

	//Normal layout control
	private Button buttonAuthor;
	private Button buttonCategory;
	private ImageView buttonSave;
	private Button buttonReserve;
	private ImageView buttonSharing;
	private ImageView buttonCopy;
	ImageView bookImage = null;
	RelativeLayout imageLayout = null;
	ProgressBar progressImage = null;
	TextView imageComment = null;
	private Dialog reservePopup;
	private Button buttonCancelReserve;
	private Button buttonConfirmReserve;
	private Spinner reserveLibraryList;
	private Spinner reserveAccountList;
	private String libraryValue;
	/**
	 * Library codes from R.array.reserve_value, indexed by the library spinner position, so the
	 * spinner entries must line up with this array in order and count.
	 */
	private String[] reserveLibraryValue;

	private String bookImageUrl;
	/**
	 * Last drawable passed to updateBookImage, possibly null; the book image click hands it to the
	 * popup window.
	 */
	private Drawable bookImageDrawable;

	//Menu control
	private MenuItem menuItemSave;

	/**
	 * Static, so it holds whichever instance ran onCreate most recently; the reserve dialog and
	 * its spinner adapter are built with it.
	 */
	private static Context context;
	private HandleSearchBookResultlistXML handleSearchBookResultlistXML;
	/**
	 * Read once when the activity is constructed; besides the network calls, its
	 * libraryNextPageLink decides whether updateHoldingList adds a footer row.
	 */
	private HttpsService service = LibraryTabWidget.searchService;
	private AdView adView;
	private Preferences preferences;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * From preference "prefHistSaveImage", default true; when false, the fetched cover is shown
	 * but not written to the history database.
	 */
	Boolean saveBookImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.onActivityCreateSetTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booksearchdetail);
		context = this;
		adView = (AdView) findViewById(R.id.adResultView);
		AdRequest adRequest = new AdRequest.Builder()
			.build();
		
		adView.loadAd(adRequest);
		setAdView(R.id.adResultView);
		enableActionBarBack(true);

		preferenceHelper = new PreferenceHelper(this);
		bookSearchHistoryHelper = new BookSearchHistoryHelper(this);
		accountHelper = new AccountHelper(this);
		Resources resources = getResources();
		searchBookImage = new SearchBookImage();
		preferences = new Preferences(this);
		saveBookImage = preferences.getPreferenceBooleanItem("prefHistSaveImage", true);

		//Get bean results from previous activity
		final Intent intent = getIntent();
		// Every later step in onCreate dereferences this bean, so a missing extra fails here.
		results = (SearchBookBean) intent.getSerializableExtra("results");

	
		sv = (MyScrollView) this.findViewById(R.id.detailScrollView);

		//Normal layout control
		final TextView txtBookRefNo = (TextView) findViewById(R.id.txt_book_ref_no);
		final TextView txtAuthor = (TextView) findViewById(R.id.txt_author);
		final TextView txtBookName = (TextView) findViewById(R.id.txt_book_name);
		final TextView txtPublisher = (TextView) findViewById(R.id.txt_publisher);
		final TextView txtDetails = (TextView) findViewById(R.id.txt_details);
		final TextView txtCategory = (TextView) findViewById(R.id.txt_category);
		final TextView txtSubject = (TextView) findViewById(R.id.txt_subject);
		final TextView txtAddAuthor = (TextView) findViewById(R.id.txt_add_author);
		final TextView txtOtherName = (TextView) findViewById(R.id.txt_other_name);
		final TextView txtISBN = (TextView) findViewById(R.id.txt_isbn);
		final TextView txtNoOfReservations = (TextView) findViewById(R.id.txt_no_of_reservations);
		bookImage = (ImageView) findViewById(R.id.imageViewBook);
		imageLayout = (RelativeLayout) findViewById(R.id.imageLayout);
		progressImage = (ProgressBar) findViewById(R.id.progressLoadImage);
		imageComment = (TextView) findViewById(R.id.txt_label_image_comment);
		buttonSharing = (ImageView) findViewById(R.id.button_share);
		buttonCopy = (ImageView) findViewById(R.id.button_copy);
		buttonSave = (ImageView) findViewById(R.id.button_save);
		buttonAuthor = (Button) findViewById(R.id.button_author);
		buttonCategory = (Button) findViewById(R.id.button_category);

		final ArrayList<String[]> libraryHoldings = results.getLibraryHoldings();
		reserveLibraryValue = resources.getStringArray(R.array.reserve_value);
		mWinMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		//Check to Enable or Disable Navigation Button
		if(results.getAuthorLink() == null){
			buttonAuthor.setEnabled(false);
		}
		if(results.getCategoryLink() == null){
			buttonCategory.setEnabled(false);
		}

		// Sharing fires on ACTION_DOWN rather than on a click: the view turns white while pressed
		// and black on ACTION_UP, and returning true consumes the whole gesture.
		buttonSharing.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent mv) {
				switch (mv.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.WHITE);
					actionSharing();
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.BLACK);
					break;
				}
				return true;
			}
		});

		buttonCopy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				actionCopy();
			}
		});

		// The save button may be absent from the inflated layout; when present it stays hidden
		// until the image lookup finishes or is skipped because there is no ISBN.
		if (buttonSave != null) {
		buttonSave.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					actionSave();	
					
				}
			});
		buttonSave.setVisibility(View.GONE);
		}
		buttonAuthor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts a new Search from this activity with the result's user id and author
				// link.
				Search search = new Search(BookSearchResultDetailActivity.this,
						BookSearchResultDetailActivity.this);
				search.execute(null,"0",null,null,results.getUserId(),results.getAuthorLink());
			}
		});

		buttonCategory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same as the author search, but follows the category link.
				Search search = new Search(BookSearchResultDetailActivity.this,
						BookSearchResultDetailActivity.this);
				search.execute(null,"0",null,null,results.getUserId(),results.getCategoryLink());
			}
		});

		//Setter for Scroll Listener
		sv.setScrollViewListener(new SearchDetailEndlessScrollListener(
				BookSearchResultDetailActivity.this,
				BookSearchResultDetailActivity.this));

		// Get Book Image
		String isbn = results.getISBN();
		// Text from the first "(" onward, plus the one character before it, is dropped: "12345
		// (pbk)" has "(" at index 6, so substring(0, 5) gives "12345"; a "(" at index 0 leaves the
		// text as is. "ISBN%20" is the URL-encoded "ISBN " prefix, and the second value is the key
		// used to store the image.
		if (isbn!=null && !"".equals(isbn)) {
			int tmpIndex = isbn.indexOf("(");
			if (tmpIndex > 0) {
				isbn = isbn.substring(0, tmpIndex - 1);
			}
			searchBookImage.execute(
					new String[]{"ISBN%20" + isbn,results.getSearchRefLink()}
					);
		} else {
			// Without an ISBN no fetch runs: the image row collapses at once and save is offered
			// straight away.
			updateBookImage(null);
			if (buttonSave != null) {
			buttonSave.setVisibility(View.VISIBLE);
			}
		}

		// Get Book Details
		txtBookRefNo.setText(results.getBookRefNo());
		txtAuthor.setText(results.getAuthor());
		txtBookName.setText(results.getName());

		// The activity title changes only for a non-empty book name; otherwise the default title
		// stays.
		if(results.getName()!=null && !results.getName().equals("")){
			setTitle(results.getName());
		}

		txtPublisher.setText(results.getPublisher());
		txtDetails.setText(results.getDetails());
		txtCategory.setText(results.getCategory());
		txtSubject.setText(results.getSubject());
		txtAddAuthor.setText(results.getAddAuthor());
		txtOtherName.setText(results.getOtherName());
		txtISBN.setText(results.getISBN());
		txtNoOfReservations.setText(results.getNumberOfReservation());

		// Each opening re-records the book as TYPE_HISTORY without an image; listChanged tells the
		// history screen to reload its list.
		bookSearchHistoryHelper.deleteAndCreateRecord(BookSearchHistoryHelper.TYPE_HISTORY, results.getName(),results.getAuthor(),results.getPublisher(), 
				results.getISBN(),results.getSearchRefLink(),null, null, null,null);
		BookSearchHistoryActivity.listChanged = true;


		// The header row is added only when there is at least one holding; the data rows follow
		// from updateHoldingList.
		if (libraryHoldings != null && libraryHoldings.size() > 0) {

			TableLayout tl = (TableLayout) findViewById(R.id.tableLayout1);
			TableRow.LayoutParams lp = new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.FILL_PARENT);
			lp.gravity = Gravity.LEFT;

			TableRow trLabel = new TableRow(this);
			trLabel.setLayoutParams(lp);

			TextView tvLibraryLabel = new TextView(this);
			TextView tvIndexLabel = new TextView(this);
			TextView tvStatusLabel = new TextView(this);
			TextView tvLocationLabel = new TextView(this);

			lp.width = 0;
			lp.weight = 3;
			tvLibraryLabel.setLayoutParams(lp);
			tvLibraryLabel.setTextColor(Utils.getFontColor());
			tvLibraryLabel.setBackgroundColor(Color.rgb(160, 160, 160));
			tvLibraryLabel.setText(R.string.holding_library);
			tvLibraryLabel.setTextSize(STextView.textSize-2);

			lp.weight = 2;
			tvIndexLabel.setLayoutParams(lp);
			tvIndexLabel.setTextColor(Utils.getFontColor());
			tvIndexLabel.setBackgroundColor(Color.rgb(160, 160, 160));
			tvIndexLabel.setText(R.string.holding_call_no);
			tvIndexLabel.setTextSize(STextView.textSize-2);

			lp.weight = 2;
			tvStatusLabel.setLayoutParams(lp);
			tvStatusLabel.setTextColor(Utils.getFontColor());
			tvStatusLabel.setBackgroundColor(Color.rgb(160, 160, 160));
			tvStatusLabel.setText(R.string.holding_status);
			tvStatusLabel.setTextSize(STextView.textSize-2);

			lp.weight = 3;
			tvLocationLabel.setLayoutParams(lp);
			tvLocationLabel.setTextColor(Utils.getFontColor());
			tvLocationLabel.setBackgroundColor(Color.rgb(160, 160, 160));
			tvLocationLabel.setText(R.string.holding_location);
			tvLocationLabel.setTextSize(STextView.textSize-2);

			trLabel.addView(tvLibraryLabel);
			trLabel.addView(tvIndexLabel);
			trLabel.addView(tvStatusLabel);
			trLabel.addView(tvLocationLabel);

			tl.addView(trLabel, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.FILL_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT));
		}

		// Passing the list read above avoids reading the Intent again; this call also adds the
		// next-page footer when a link exists.
		updateHoldingList(libraryHoldings);

		buttonReserve = (Button) findViewById(R.id.button_reserve);

		buttonReserve.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {

				/** INIT YOUR DIALOG */
				StringEncrypter stringEncrypter =new StringEncrypter(AccountHelper.KSP);
				// The dialog theme follows the app theme, and its width is the screen width minus
				// 100 pixels.
				reservePopup = new Dialog(context,Utils.getTheme() == Utils.THEME_DARK?R.style.CustomDialogThemeDark:R.style.CustomDialogThemeLight);
				reservePopup.setContentView(R.layout.reserve_popup);
				reservePopup.getWindow().setLayout(mWinMgr.getDefaultDisplay().getWidth()-100,WindowManager.LayoutParams.WRAP_CONTENT);

				reserveLibraryList = (Spinner) reservePopup.findViewById(R.id.spinner_reserve_library_list);
				reserveAccountList = (Spinner) reservePopup.findViewById(R.id.spinner_reserve_user_list);

				// Set Default for reserve Library
				Cursor cursor = preferenceHelper.getPreferences("KEY", PreferenceHelper.KEY_RESERVE_LIBRARY_CODE);
				// Restores the last used library code as the default selection; a stored code that
				// is not in reserveLibraryValue leaves the spinner on its default.
				if (cursor != null && cursor.getCount() > 0) {
					String value = cursor.getString(1);
					for(int i =0 ; i< reserveLibraryValue.length;i++){
						if(reserveLibraryValue[i].equals(value)){
							reserveLibraryList.setSelection(i);
							break;
						}
					}
				}
				if (cursor != null) {
					cursor.close();
				}

				// Set Default for reserve ID
				String savedId = null;
				// The first account is chosen unless a stored account id matches a saved account.
				int savedIdPos = 0;
				// Account id from the last confirmed reservation, matched against the stored
				// accounts below.
				cursor = preferenceHelper.getPreferences("KEY", PreferenceHelper.KEY_RESERVE_ACCOUNT_NAME);
				if (cursor != null && cursor.getCount() > 0) {
					savedId =  cursor.getString(1);
				}
				if (cursor != null) {
					cursor.close();
				}
				
				// Builds the account spinner from stored accounts, decrypting each password with a
				// StringEncrypter keyed by AccountHelper.KSP. If several accounts match savedId,
				// the last match is selected.
				cursor = accountHelper.getAccounts();
				if(cursor != null && cursor.getCount() > 0){

					AccountBean[] accounts = new AccountBean[cursor.getCount()];
					AccountBean ab;

					for(int i=0; i< cursor.getCount(); i++){
						ab = new AccountBean();
						ab.setId(cursor.getString(0));
						ab.setPassword(stringEncrypter.decrypt(cursor.getBlob(1)));
						ab.setNickname(cursor.getString(2));
						ab.setString(ab.getNickname());
						accounts[i] = ab;
						
						if(savedId != null && savedId.equals(ab.getId())){
							savedIdPos = i;
						}
						
						cursor.moveToNext();
					}
					cursor.close();

					ArrayAdapter<AccountBean> spinnerArrayAdapter = 
												new ArrayAdapter<AccountBean>(context, android.R.layout.simple_spinner_item, accounts);
					spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					reserveAccountList.setAdapter(spinnerArrayAdapter);
					reserveAccountList.setSelection(savedIdPos);
					
				}

				buttonCancelReserve = (Button) reservePopup.findViewById(R.id.button_cancel_reserve);

				buttonCancelReserve.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Check Activity has finished or not,
						// it may get exception if activity has been finished but still call dismiss().
						if (! isFinishing()){
							reservePopup.dismiss();
						}
					}
				});

				buttonConfirmReserve = (Button) reservePopup.findViewById(R.id.button_confirm_reserve);

				buttonConfirmReserve.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Both choices are saved as the new defaults before the task starts, so
						// the next popup preselects them even if the reservation fails. The array
						// order must match what reserveBook.doInBackground reads.
						libraryValue = reserveLibraryValue[reserveLibraryList.getSelectedItemPosition()];
						preferenceHelper.createOrUpdateRecord(PreferenceHelper.KEY_RESERVE_LIBRARY_CODE, libraryValue);

						AccountBean ab = (AccountBean)reserveAccountList.getSelectedItem();
						preferenceHelper.createOrUpdateRecord(PreferenceHelper.KEY_RESERVE_ACCOUNT_NAME, ab.getId());
						
						String reserveLink = results.getReserveLink();
						new reserveBook().execute(
								new String[]{
										reserveLink,
										libraryValue,
										ab.getId(),
										ab.getPassword()
								}
						);

					}
				});

				final LinearLayout layout = (LinearLayout) reservePopup.findViewById(R.id.reserve_pop_up);


				reservePopup.show(); 

			}

		});

		// Shows the stored cover drawable in a popup over the main detail layout.
		bookImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPopupImageWindow(bookImageDrawable, R.id.book_search_detail_main);
			}});

		// Disable the function if connecting library account is required
		Cursor cursor = accountHelper.getAccounts();
		if(cursor != null && cursor.getCount() > 0){
			buttonReserve.setEnabled(true);
			cursor.close();
		}else{
			buttonReserve.setEnabled(false);
			if (cursor != null) cursor.close();
		}

	}

	/**
	 * Inflated anew by each updateHoldingList call that finds a next-page link.
	 */
	public View footerView; // Footer
	/**
	 * Message code to which the handler below responds.
	 */
	public final int MSG_UPDATE_LIST = 1000;
	int resultMsg = 0;
	int previouLoaction = 0;



	// Handler
	Handler handler = new Handler() {
		// For MSG_UPDATE_LIST the last child of the table is expected to be the footer row; it is
		// removed before updateHoldingList(null) rebuilds rows from the bean read again from the
		// Intent.
		public void handleMessage(Message msg) {
			int result = msg.what;
			switch (result) {
			case MSG_UPDATE_LIST: {

				TableLayout tl = (TableLayout) findViewById(R.id.tableLayout1);
				tl.removeViewAt(tl.getChildCount() - 1); // Remove Footer
				updateHoldingList(null);
				break;
			}
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Appends one row per holding, using array indexes 0, 1, 4 and 5 for library, call number,
	 * status and location, so each array needs at least six non-null entries. A null argument
	 * makes it reload the holdings from the Intent bean.
	 */
	private void updateHoldingList(ArrayList<String[]> libraryHoldings) {

		
		if(libraryHoldings == null){
		final Intent intent = getIntent();
		results = (SearchBookBean) intent.getSerializableExtra("results");
		libraryHoldings = results.getLibraryHoldings();
		}


		TableLayout tl = (TableLayout) findViewById(R.id.tableLayout1);
		TableRow.LayoutParams lp = new TableRow.LayoutParams(
				TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.FILL_PARENT);

		
		if (libraryHoldings != null && libraryHoldings.size() > 0) {
			for (int i = 0; i < libraryHoldings.size(); i++) {
				String[] holding = libraryHoldings.get(i);
				TableRow tr = new TableRow(this);
				// One LayoutParams object with 1-pixel margins is reused for every row and cell.
				lp.setMargins(1, 1, 1, 1);
				tr.setLayoutParams(lp);

				TextView tvLibrary = new TextView(this);
				TextView tvIndex = new TextView(this);
				TextView tvStatus = new TextView(this);
				TextView tvLocation = new TextView(this);

				lp.width = 0;
				lp.weight = 3;
				tvLibrary.setLayoutParams(lp);
				tvLibrary.setMinimumWidth(50);
				tvLibrary.setTextSize(STextView.textSize-2);

				lp.weight = 2;
				tvIndex.setLayoutParams(lp);
				tvIndex.setMinimumWidth(50);
				tvIndex.setTextSize(STextView.textSize-2);

				lp.weight = 2;
				tvStatus.setLayoutParams(lp);
				tvStatus.setMinimumWidth(50);
				tvStatus.setTextSize(STextView.textSize-2);

				lp.weight = 3;
				tvLocation.setLayoutParams(lp);
				tvLocation.setMinimumWidth(50);
				tvLocation.setTextSize(STextView.textSize-2);

				tvLibrary.setText(holding[0].trim());
				tvIndex.setText(holding[1].trim());
				tvStatus.setText(holding[4].trim());
				tvLocation.setText(holding[5].trim());

				tr.addView(tvLibrary);
				tr.addView(tvIndex);
				tr.addView(tvStatus);
				tr.addView(tvLocation);

				tl.addView(tr, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.FILL_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT)); // add to table
			}
		}

		// While the shared service reports another page of holdings, a grey footer row from
		// R.layout.listfooter is appended as the last table child, which the handler later
		// removes.
		if (service.libraryNextPageLink != null ) {
			footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.listfooter, null, false);
			TableRow tr = new TableRow(this);
			TableRow.LayoutParams params = new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);

			tr.setBackgroundColor(Color.GRAY);

			TextView view  = (TextView) footerView.findViewById(R.id.tv_no_more_record);

			tr.addView(footerView);
			tr.setLayoutParams(params);
			tl.addView(tr, params);

		}

	}
	
	/**
	 * A non-null drawable is scaled to 500 pixels high with its aspect ratio kept: a 200x300 image
	 * gets width 200 * 500 / 300 = 333 after integer division. An intrinsic height of 0 would make
	 * that division throw. Null shrinks the view to 0x0 and hides the whole image row and its
	 * caption; the progress bar is hidden either way.
	 */
	private void updateBookImage(Drawable drawable){

		bookImageDrawable = drawable;
		progressImage.setVisibility(View.INVISIBLE);
		if(drawable != null){
			bookImage.setImageDrawable(drawable);
			bookImage.setLayoutParams(new TableRow.LayoutParams(
					drawable.getIntrinsicWidth() * 500 /drawable.getIntrinsicHeight(),
					500));
			imageComment.setVisibility(View.VISIBLE);
		}else{
			bookImage.setLayoutParams(new TableRow.LayoutParams(
					0,
					0));
			imageComment.setVisibility(View.GONE);
			TableRow tr = (TableRow)findViewById(R.id.tableRowBookImage);
			tr.setVisibility(View.GONE);

		}
	}


	/**
	 * The dark or light menu resource is chosen by the current app theme.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		if(Utils.getTheme() == Utils.THEME_DARK){
			inflater.inflate(R.menu.book_detail_menu, menu);
		}else{
			inflater.inflate(R.menu.book_detail_menu_light, menu);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menuItemSave = menu.findItem(R.id.menu_save);
		// Disable MenuItem menuItemSave if backgound is loading image, 
		// or it may be cause unexpected record update
		if (searchBookImage != null && searchBookImage.getStatus().equals(AsyncTask.Status.RUNNING)) {
			menuItemSave.setVisible(false);
		}
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_save:
			actionSave();
			break;
		case R.id.menu_copy:
			actionCopy();
			break;
		case R.id.menu_share:
			actionSharing();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}





	/**
	 * Saves the book as TYPE_FAVOURITE together with whatever drawable bookImage currently shows,
	 * which is why save stays hidden until the image lookup ends.
	 */
	private void actionSave(){

		bookSearchHistoryHelper.deleteAndCreateRecord(BookSearchHistoryHelper.TYPE_FAVOURITE,results.getName(),results.getAuthor(),results.getPublisher(), 
				results.getISBN(),results.getSearchRefLink(), bookImage.getDrawable(),
				null, null,null);
		BookSearchHistoryActivity.listChanged = true;
		Toast.makeText(this, R.string.toast_record_saved, Toast.LENGTH_SHORT).show();
		
	}

	/**
	 * Builds "label:value" lines from string resources and bean fields; null fields come out as
	 * the text "null" through concatenation. Only the first holding's call number is included, and
	 * the ISBN line ends without a newline.
	 */
	private void actionCopy(){

		// CONTENT FOR FIRST HOLDING SITE RECORD, CHANGE IF NECESSARY
		String bookContent = "";
		
		ArrayList<String[]> libraryHoldings = results.getLibraryHoldings();
		if (libraryHoldings != null && libraryHoldings.size() > 0) {
			String[] libraryHolding = libraryHoldings.get(0);
			bookContent +=   getResources().getText(R.string.holding_call_no) +":"+ libraryHolding[1].trim() + "\n";
		}
		
		bookContent +=   getResources().getText(R.string.txt_book_ref_no) +":"+ results.getBookRefNo() + "\n";
		bookContent +=   getResources().getText(R.string.author) +":"+ results.getAuthor() + "\n";
		bookContent +=   getResources().getText(R.string.bookName) +":"+ results.getName() + "\n";
		bookContent +=   getResources().getText(R.string.txt_publisher) +":"+ results.getPublisher() + "\n";
		bookContent +=   getResources().getText(R.string.txt_details) +":"+ results.getDetails() + "\n";
		bookContent +=   getResources().getText(R.string.txt_category) +":"+ results.getCategory() + "\n";
		bookContent +=   getResources().getText(R.string.txt_subject) +":"+ results.getSubject() + "\n";
		bookContent +=   getResources().getText(R.string.txt_add_author) +":"+ results.getAddAuthor() + "\n";
		bookContent +=   getResources().getText(R.string.txt_other_name) +":"+ results.getOtherName() + "\n";
		bookContent +=   getResources().getText(R.string.txt_isbn) +":"+ results.getISBN();

		clipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipBoard.setText(bookContent);
		
		Toast.makeText(this, R.string.toast_copied_content, Toast.LENGTH_SHORT).show(); 

	}

	/**
	 * The subject is the share_subject text followed by the book name, and the body is the
	 * result's search reference link.
	 */
	private void actionSharing(){

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.share_subject) + results.getName());
		intent.putExtra(Intent.EXTRA_TEXT, results.getSearchRefLink());
		startActivity(Intent.createChooser(intent, "Share"));

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		searchBookImage.cancel(true);
	}


	/**
	 * params[0] is the ISBN query and params[1] is the search reference link that keys the history
	 * record to update.
	 */
	class SearchBookImage extends AsyncTask<String, Void, Drawable> {

		String output = "";
		TextView contentView= null;
		private  HashMap<String, SearchBookBean> map= new HashMap<String, SearchBookBean>();

		@Override
		protected Drawable doInBackground(String... params) {
			Drawable drawable= null;
			String ISBN= null;
			String searchRefLink= null;
			if (params.length > 0) {
				ISBN = params[0];
			}
			if (params.length > 1) {
				searchRefLink = params[1];
			}
			drawable = service.searchBookImage(ISBN);
			
			// Save image to db
			if (drawable != null && !isCancelled() && saveBookImage) {
				bookSearchHistoryHelper.updateImage(searchRefLink, drawable);
			}

			return drawable;
		}
		

		@Override
		protected void onPostExecute(Drawable drawable) {
		
			
			if (buttonSave != null) {
				buttonSave.setVisibility(View.VISIBLE);
			}
		
			// Show MenuItem menuItemSave again once the image has been loaded
			if (menuItemSave != null) {
				menuItemSave.setVisible(true);
			}
			updateBookImage(drawable);
		}
	}

	/**
	 * Takes the reserve link, library code, account id and password, in that order, and returns
	 * the server's reply text.
	 */
	class reserveBook extends AsyncTask<String, Void, String> {

		String output = "";
		TextView contentView= null;
		private  HashMap<String, SearchBookBean> map= new HashMap<String, SearchBookBean>();

		@Override
		protected void onPreExecute(){
			// The dialog id pairs this call with hideDialog in onPostExecute.
			showDialog(SHOW_DETAIL_RESERVE_BOOK_DIALOG, R.string.dialog_header_wait, R.string.dialog_reserving, this);
		}

		@Override
		protected String doInBackground(String... params) {
			String reserveLink= null;
			String libraryValue= null;

			String userId = null;
			String password= null;

			if (params.length > 0) {
				reserveLink = params[0];
			}
			if (params.length > 1) {
				libraryValue = params[1];
			}

			if (params.length > 2) {
				userId = params[2];
			}

			if (params.length > 3) {
				password = params[3];
			}
			// The whole result bean goes along with the reservation parameters.
			return service.reserveBook(results,reserveLink,libraryValue,userId,password);
		}

		@Override
		protected void onPostExecute(String result) {

			hideDialog(SHOW_DETAIL_RESERVE_BOOK_DIALOG);
			
			// ENCODE_STRING_MAINTENANCE maps to the maintenance dialog, and LOGIN_FAILED_TAG, the
			// exact wrong-account-or-password message, maps to the login-first dialog. Any other
			// text counts as success and is shown as it stands.
			if(result.equals(HttpsService.ENCODE_STRING_MAINTENANCE)){
				showDialogMessage(R.string.dialog_maintenance);
			}else if(result.equals(HttpsService.LOGIN_FAILED_TAG)){
				showDialogMessage(R.string.dialog_login_first);
			}else{
				// Set to true that must update the data for page of book reserve list
				BookReservelistActivity.forceRefresh = true;
				
				// Besides the static flag, the force-update flag is saved in SharedPreferences,
				// which outlive the process; it is skipped when no preferences object is
				// available.
				if(preferences.getPreferences() != null){
					prefsEditor = preferences.getPreferences().edit();
					prefsEditor.putBoolean(Preferences.PREF_FORCE_UPDATE_RESERVE_DATA, true);
					prefsEditor.commit();				
				}

				showDialogMessage(result);
			}
			// The popup is dismissed only while the activity is still alive, and any exception
			// from dismiss is ignored, so the message shown above stands.
			try{
				if (! isFinishing()){
					reservePopup.dismiss();
				}
			} catch (Exception e) {
			}
		}
	}
}
