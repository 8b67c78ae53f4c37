/*
 * Scrapes a public library's web catalogue for the accounts stored in AccountHelper: it logs each
 * one in, reads loans and reservations out of the account page HTML, renews loans, places and
 * cancels reservations, runs catalogue searches and loads cover images. Every request goes through
 * sendPostRequest3 and getConnection, which build jsoup connections carrying a cookie map and a
 * session-stage token per account, kept by the hosting LibraryTabWidget or LibraryIntentService
 * and cached in clientCookie and clientLink. Pages are parsed with indexOf and substring on marker
 * text, and the parsers leave form links in fields (renewLink, renewLink2, reserveCancelLink,
 * nextPageLink, libraryNextPageLink) that later calls post to, so renewBook calls getBookData
 * first, and cancelReserve does when its link is unset. getBookData also brings calendar events
 * for due dates in line with the loans it finds, through CalendarService.
 */
package com.telsavia.connections;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.text.Html;

import com.telsavia.BooklistActivity;
import com.telsavia.LibraryTabWidget;
import com.telsavia.Preferences;
import com.telsavia.StringEncrypter;
import com.telsavia.bean.BookBean;
import com.telsavia.bean.OldBookBean;
import com.telsavia.bean.SearchBookBean;
import com.telsavia.db.AccountHelper;
import com.telsavia.db.BookHelper;
import com.telsavia.service.CalendarService;
import com.telsavia.service.LibraryIntentService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Connection.Method;
import org.jsoup.Connection.Response;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.FormElement;

/**
 * Deprecation warnings are suppressed for the Apache HTTP client classes and PreferenceManager
 * used in this class.
 */
@SuppressWarnings("deprecation")
public class HttpsService {
	/**
	 * Result codes returned, boxed as Integer, in place of a list: by getBookData in either slot
	 * of its Object[2], and by searchBook and processBookSearch; callers tell them apart from
	 * lists with instanceof.
	 */
	public final static int MESSAGE_NO_BORROW_RECORD = 0;
	public final static int MESSAGE_LOGIN_FAIL = 1;
	public final static int MESSAGE_SEARCH_BOOK_NOT_FOUND = 2;
	public final static int MESSAGE_NO_RESERVE_BOOK = 3;
	public final static int MESSAGE_MAINTENANCE = 4;
	public final static int NETWORK_FAILED = 5;
	public final static int MESSAGE_END_SEARCH = 10;
	
	final String LOGIN_SUCCESS_TAG = "帳戶摘要";
	/**
	 * Returned as reserveBook's message when the login fails or when reserveUrl or pickupLibrary
	 * is null.
	 */
	public final static String LOGIN_FAILED_TAG = "帳號或密碼不正確";
	/**
	 * Page markers for site maintenance; TAG_MAINTENANCE_2 is matched against the lower-cased
	 * page, so it matches in any letter case.
	 */
	final String TAG_MAINTENANCE_1 = "維修";
	final String TAG_MAINTENANCE_2 = "maintenance";
	/**
	 * Value of encString, and of reserveBook's result, when a maintenance marker is found after
	 * login.
	 */
	public final static String ENCODE_STRING_MAINTENANCE = "ERROR";
	private final String loginFail = "loginfailed";
	
	private HttpURLConnection conn;
	private HttpsURLConnection https;

	/**
	 * Used after a failed login to tell a missing network (NETWORK_FAILED) from a refused login
	 * (MESSAGE_LOGIN_FAIL).
	 */
	private ConnectivityManager cm;

	/**
	 * Last page text fetched; getBookData, renewBook, processRenewal and getLoginEncString all
	 * overwrite it, so its value holds only right after the call that set it.
	 */
	private String ret, loginResult = null;

	/**
	 * Second page of loans for the account being read in getBookData, or null when that account's
	 * page has no next-page link.
	 */
	private String loginResult2 = null;
	
	/**
	 * Login state from getLoginEncString: null when not logged in, "Y" when logged in,
	 * ENCODE_STRING_MAINTENANCE during maintenance.
	 */
	private String encString = null;
	/**
	 * Last id passed to getLoginEncString together with a password.
	 */
	private String prevUser = null;
	private Activity activity;
	private Context context = null;
	private SharedPreferences sharePrefs;

	/**
	 * Origin prefixed to the relative links parsed from the catalogue pages.
	 */
	private final static String baseUrl = "https://webcat.hkpl.gov.hk";

	private AccountHelper accountHelper;
	private BookHelper bookHelper;

	private boolean abort;
	public String searchBookUrl;
	/**
	 * Relative link to the next page of search results, set by processBookSearch (null when there
	 * is none) and used by searchBook when it is called without a search key.
	 */
	public String nextPageLink = "";
	/**
	 * Next-page link from the navigator of the last detail page, set by processBookDetail and used
	 * by searchBookDetail when no bean link is given.
	 */
	public String libraryNextPageLink = "";
	/**
	 * Total result count text from the last search, such as "25"; null after a search with no
	 * results.
	 */
	public String NOR = null;
	/**
	 * Action of the reservations form, set by processReserveListDetail and posted to by
	 * cancelReserve.
	 */
	private String reserveCancelLink = null;
	/**
	 * Actions of the loans form on the first and second account pages; renewBook posts first-page
	 * checkboxes to renewLink and second-page ones to renewLink2.
	 */
	public String renewLink = null;
	public String renewLink2 = null;
	private LibraryIntentService intentService = null;
	/**
	 * Size of the loans list from the last processBookListDetail call, so after getBookData it
	 * counts only the last page parsed, not all accounts.
	 */
	private int totalBookNo;
	private boolean initializing = false;

	/**
	 * Maps each due date to the titles due on it, each as "\n*" plus the title; rebuilt at every
	 * getBookData call and emptied as the calendar is updated.
	 */
	private HashMap<String, String> calendarDetails;
	/**
	 * Static, so one value is shared by every instance of this class.
	 */
	private static BooklistActivity booklistActivity;
	private static Object booklistResult;
	private String renewMsg;
	private String imageUrl = null;

	/**
	 * Tallest JPG cover link found by searchBookImage, or the fallback GIF link when none is
	 * found.
	 */
	private String prevImageUrl = null;

	/**
	 * Cookies of the account being served; getClientCookie points it at the map the host holds for
	 * that account, and getConnection replaces it with a fresh empty map for requests without a
	 * user id.
	 */
	private Map<String, String> clientCookie = new HashMap<String, String>();

	/**
	 * Session-stage token taken from page form actions by getSessionStage and spliced into request
	 * URLs by updateIncomingURL.
	 */
	private String clientLink = null;
	
	/**
	 * Leaves context, helpers, preferences and host null; getBookData reads accountHelper,
	 * bookHelper and sharePrefs, so it needs one of the constructors that take a Context.
	 */
	public HttpsService() {

	}

	public HttpsService(Preferences preference) {

	}

	/**
	 * For use from an activity; per-account cookies and links are read from it only when it is a
	 * LibraryTabWidget.
	 */
	public HttpsService(Context context, Activity activity) {
		sharePrefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
		this.activity = activity;
		accountHelper = new AccountHelper(context);
		bookHelper = new BookHelper(context);
		cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public String getPrevImageUrl() {
		return prevImageUrl;
	}

	public void setPrevImageUrl(String prevImageUrl) {
		this.prevImageUrl = prevImageUrl;
	}

	/**
	 * For use from LibraryIntentService; with activity left null, per-account cookies and session
	 * links are read from and written to this service.
	 */
	public HttpsService(Context context, LibraryIntentService service) {
		sharePrefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
		this.intentService = service;
		accountHelper = new AccountHelper(context);
		bookHelper = new BookHelper(context);
		cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public String getReserveCancelLink() {
		return reserveCancelLink;
	}

	public void setReserveCancelLink(String reserveCancelLink) {
		this.reserveCancelLink = reserveCancelLink;
	}

	public Object getBooklistResult() {
		return booklistResult;
	}

	/**
	 * Writes the static field, so the value is visible through every instance.
	 */
	public void setBooklistResult(Object booklistResult) {
		HttpsService.booklistResult = booklistResult;
	}

	public int getTotalBookNo() {
		return totalBookNo;
	}

	public void setTotalBookNo(int totalBookNo) {
		this.totalBookNo = totalBookNo;
	}

	public String getRenewMsg() {
		return renewMsg;
	}

	public void setRenewMsg(String renewMsg) {
		this.renewMsg = renewMsg;
	}

	/**
	 * listType values for getBookData; they only select which empty-list checks run, since the
	 * loans and reservations sections are parsed whatever the value.
	 */
	public static final int BORROW_DATA = 1;
	public static final int RESERVE_DATA = 2;
	public static final int ALL_DATA = 2;
	
	public Object getBookData(int listType) {
		return getBookData(null, null, listType);
	}

	public Object getBookData(String renewId, int listType) {
		return getBookData(renewId, null, listType);
	}

	/**
	 * Reads the due dates already stored for borrowed books, then for each stored account logs in,
	 * fetches the account page and, when its navigator has a next-page link, the second page, and
	 * parses loans and reservations from them. Lists from all accounts accumulate, so slot 0 of
	 * the result holds the loans list or a code and slot 1 the reservations list or a code. After
	 * a full pass it stamps the last-update time and updates calendar events.
	 */
	public Object getBookData(String renewId, String encString, int listType) {
		int msg = -1;
		SimpleDateFormat lastUpdateTimeFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		// login service
		String nickName = null;
		String userId = null;
		ArrayList<BookBean> resultBorrow = new ArrayList<BookBean>();
		ArrayList<BookBean> resultReserve = new ArrayList<BookBean>();
		Object[] results = new Object[2];
		Cursor cursor = accountHelper.getAccounts();
		// Column 2 of each borrowed-book row holds a Java-serialized BookBean or OldBookBean.
		Cursor returnDateCursor = bookHelper.getBorrowedBooks();
		// Decrypts the passwords stored in column 1 of the accounts cursor.
		StringEncrypter stringEncrypter = new StringEncrypter(AccountHelper.KSP);
		HashSet<String> returnDates = new HashSet<String>();
		calendarDetails = new HashMap<String, String>();

		// Collects the due date of every stored loan into returnDates; a row holding neither bean
		// type adds nothing, and any failure ends this block silently so the update still runs
		// with the dates read so far.
		if (returnDateCursor != null) {
			try {
				if (returnDateCursor.getCount() > 0) {
					for (int i = 0; i < returnDateCursor.getCount(); i++) {
						byte[] buf = returnDateCursor.getBlob(2);
						Object obj = new ObjectInputStream(
								new ByteArrayInputStream(buf)).readObject();
						if (obj != null) {
							if (obj instanceof BookBean) {
								BookBean bookBean = (BookBean) obj;
								returnDates.add(bookBean.getReturnDate());
							} else if (obj instanceof OldBookBean) {
								OldBookBean oBookBean = (OldBookBean) obj;
								returnDates.add(oBookBean.getReturnDate());
							}
						}
						// Moves to the next row; the loop reads getCount() rows in turn.
						returnDateCursor.moveToNext();
					}
					returnDateCursor.close();
				}

			} catch (Exception e) {
			}
		}

		try {
			if (cursor != null && cursor.getCount() > 0) {

				for (int i = 0; i < cursor.getCount(); i++) {
					// Account columns: 0 is the id, 1 the encrypted password, 2 the nickname shown
					// in messages.
					userId = cursor.getString(0);
					String decPassword = stringEncrypter.decrypt(cursor.getBlob(1));
					nickName = cursor.getString(2);

					// Logs in each account in turn. A null result means a failed login or no
					// network; it and maintenance stop the whole call.
					String loginEncString = getLoginEncString(userId, decPassword);

					if (loginEncString != null) {
						if (loginEncString.equals(ENCODE_STRING_MAINTENANCE)) {
							setEncString(null);
							results[0] = MESSAGE_MAINTENANCE;
							results[1] = MESSAGE_MAINTENANCE;
							cursor.close();
							return results;
						} else {
							// Account page in the mobile theme; its reply holds the first page of
							// loans and the reservations tab.
							String libraryUrl = baseUrl + "/wicket/bookmarkable/com.vtls.chamo.webapp.component.patron.PatronAccountPage?theme=mobile";
							loginResult = sendPostRequest3(libraryUrl, userId);

							// Cleared for each account, so a second page read for the previous
							// account is not added to this one.
							loginResult2 = null;
							// Walks the anchors inside the navigator block until one has the
							// next-page title; when none has it, tmpLink is null and no second
							// page is requested. The chosen href is cut before its closing quote,
							// its quotes removed, "&amp;" turned into "&" and "../" into
							// "/wicket/" before it is requested against baseUrl.
							int tmpIndex = loginResult.indexOf("class=\"navigator\"");
							if (tmpIndex >= 0) {
								String tmpValue = loginResult.substring(
										tmpIndex + "class=\"navigator\"".length());
								tmpIndex = tmpValue.indexOf("</div>");
								if (tmpIndex >= 0) {
									tmpValue = tmpValue.substring(0, tmpIndex);
									String tmpLink = null;
									do {
										tmpIndex = tmpValue.indexOf("<a href");
										if (tmpIndex < 0) {
											// no link to the next page
											tmpLink = null;
											break;
										}
										tmpValue = tmpValue.substring(tmpIndex
												+ "<a href".length());
										tmpIndex = tmpValue.indexOf(">");
										tmpLink = tmpValue.substring(0, tmpIndex);
									} while (tmpLink.indexOf("title=\"前往下一頁\"") < 0);
									if (tmpLink != null) {
										tmpValue = tmpLink.substring(0,
												tmpLink.indexOf("\" "));
										tmpValue = tmpValue.replace("=?", "?")
												.replaceAll("\"", "")
												.replaceAll("&amp;", "&")
												.replace("../", "/wicket/");
										loginResult2 = sendPostRequest3(
												baseUrl + "/"
														+ tmpValue, userId);
									}
								}
							}

							if (loginResult != null
									&& !"".equals(loginResult)) {
								// Loans from the second page are flagged as next-page, so
								// renewBook posts them to renewLink2 instead of renewLink.
								resultBorrow.addAll(processBookListDetail(loginResult,
										userId, nickName));
								if (loginResult2 != null) {
									resultBorrow
											.addAll(processBookListDetail(
													loginResult2, userId,
													nickName, true));
								}
								results[0] = resultBorrow;

								resultReserve.addAll(processReserveListDetail(
										loginResult, userId, nickName));

								results[1] = resultReserve;

								// When the account page carries the no-loans marker and no loan
								// has been parsed, slot 0 gets MESSAGE_NO_BORROW_RECORD in place
								// of the list.
								if (((listType == BORROW_DATA) || (listType == ALL_DATA))
										&& loginResult
												.indexOf("沒有借出項目") >= 0
										&& (results[0] == null || ((results[0] instanceof ArrayList) && ((ArrayList<?>) results[0])
												.size() == 0))) {
									msg = MESSAGE_NO_BORROW_RECORD;

									results[0] = msg;
								}

								// With the no-reservations marker on the page, slot 1 can get
								// MESSAGE_NO_RESERVE_BOOK in place of the list.
								if (((listType == RESERVE_DATA) || (listType == ALL_DATA))
										&& loginResult
												.indexOf("沒有預約項目") >= 0
										&& (results[0] == null || ((results[1] instanceof ArrayList) && ((ArrayList<?>) results[1])
												.size() == 0))) {
									msg = MESSAGE_NO_RESERVE_BOOK;
									results[1] = msg;
								}
							}
						}
					} else {
						// No active network gives NETWORK_FAILED; a connected device gives
						// MESSAGE_LOGIN_FAIL. Both slots get the code and the remaining accounts
						// are skipped.
						if (cm != null && (cm.getActiveNetworkInfo() == null
								|| !cm.getActiveNetworkInfo()
										.isConnectedOrConnecting()))
							msg = NETWORK_FAILED;
						else
							msg = MESSAGE_LOGIN_FAIL;
						results[0] = msg;
						results[1] = msg;
						break;
					}
					cursor.moveToNext();
				}
				cursor.close();
			}

			// A failed login or lost network of any account ends the loop with its message, and the
			// last-update time is not written.
			if (msg == NETWORK_FAILED || msg == MESSAGE_LOGIN_FAIL)
				return results;

			// Reached only when every account logged in and no exception was thrown.
			SharedPreferences.Editor prefsEditor = sharePrefs.edit();
			prefsEditor.putString(Preferences.PREFS_LAST_UPDATE_TIMESTAMP,
					lastUpdateTimeFormat.format(new Date()));
			prefsEditor.commit();

		} catch (Exception e) {
			// Any exception, from decrypting a password to parsing a page, gives NETWORK_FAILED in
			// both slots and skips the calendar update.
			e.printStackTrace();
			results[0] = NETWORK_FAILED;
			results[1] = NETWORK_FAILED;
			return results;
		}

		// Creates or updates one event per current due date and removes that date from
		// returnDates, so the dates left are stored due dates with no loan now, and their events
		// are deleted. For example, stored dates {A, B} and current dates {B, C} update B and C
		// and delete A. Calendar failures are ignored and do not change the result.
		try {
			CalendarService calendarService = new CalendarService(context);
			if (calendarDetails != null && calendarDetails.size() > 0) {
				Iterator<Map.Entry<String, String>> it = calendarDetails
						.entrySet().iterator();

				while (it.hasNext()) {
					Map.Entry<String, String> pairs = it.next();
					returnDates.remove(pairs.getKey());
					calendarService.createOrUpdateEvent(pairs.getKey(),
							pairs.getValue());
					it.remove(); // avoids a ConcurrentModificationException
				}
			}

			if (returnDates != null && returnDates.size() > 0) {
				Iterator<String> itr = returnDates.iterator();
				while (itr.hasNext()) {
					calendarService.deleteEvent(itr.next());
				}
			}
		} catch (Exception e) {
		}

		return results;
	}

	/**
	 * Logs in, reloads the book's detail page for a fresh reserve link, opens the reserve page and
	 * posts the pickup form found there; when the reply carries a confirmation notice it posts
	 * that step too. Returns the feedback text from extractReserveResult,
	 * ENCODE_STRING_MAINTENANCE, LOGIN_FAILED_TAG, or "" when no reserve form is found.
	 */
	public String reserveBook(SearchBookBean bookBean, String reserveUrl, String pickupLibrary, String userId, String password) {
		String tmpResult;
		String result;
		int tmpIndex;
		String reserveMsg = "";

		HashMap<String, String> param = new HashMap<String, String>();
		tmpResult = null;
		// The last flag is false, so the account's stored cookies are not cleared and a session
		// already open for userId is reused.
		encString = getLoginEncString(userId, password, false, false);

		if (encString != null) {
			if (encString.equals(ENCODE_STRING_MAINTENANCE)) {
				setEncString(null);
				reserveMsg = ENCODE_STRING_MAINTENANCE;
				return reserveMsg;
			} else
				setEncString(encString);
		}
		
		if (encString != null
				&& !"".equals(encString)) {
		} else {
			reserveMsg = LOGIN_FAILED_TAG;
			return reserveMsg;
		}

		// A missing reserveUrl or pickupLibrary returns the same LOGIN_FAILED_TAG message as a
		// failed login.
		if (reserveUrl == null || pickupLibrary == null) {
			reserveMsg = LOGIN_FAILED_TAG;
			return reserveMsg;
		}

		// The reserve link parsed from the freshly loaded detail page replaces the reserveUrl
		// passed in.
		BookBean bean = searchBookDetail(bookBean, userId, false);
		if (bean != null)
			reserveUrl = bean.getReserveLink();
	
		result = sendPostRequest3(baseUrl + reserveUrl, userId, false);

		if ((result != null)) {
			// The reserve form is taken as the last form on the page; its action runs up to the
			// first quote followed by ">".
			tmpIndex = result.lastIndexOf("<form");
			if (tmpIndex >= 0) {
				tmpResult = result.substring(tmpIndex + "<form".length());
				if (tmpResult != null && !"".equals(tmpResult)) {
					tmpIndex = tmpResult.indexOf("action=\"");
					if (tmpIndex >= 0) {
						tmpResult = tmpResult.substring(tmpIndex
								+ "action=\"".length());
						tmpResult = tmpResult.substring(0,
								tmpResult.indexOf("\">"));
					}
				}
			}
		}
		
		if (tmpResult != null && !"".equals(tmpResult)) {
			// Makes the action absolute under /wicket/, e.g. "./page?4&amp;a=1" becomes
			// "/wicket/page?4&a=1".
			tmpResult = tmpResult.replace("&amp;", "&").replace("./",
					"/wicket/");

			// Form fields of the reserve request: the chosen pickup library, empty hidden,
			// location-filter and expiry-date fields, and the button labels the form posts.
			param.put("requestForm_hf_0", "");
			param.put("mainLocationFilter", "");
			param.put("pickupLocation", pickupLibrary);
			param.put("name", "預約");

			param.put("expirationDate", "");
			param.put("save", "繼續");


			result = sendPostRequest3(baseUrl + tmpResult, param, userId, false);

			// Any of these three notices leads to a second post that checks the group box and
			// accepts; otherwise the reply's feedback is read at once.
			if (result != null
					&& !"".equals(result)
					&& (result.indexOf("館藏項目屬某群組")>=0
						||result.indexOf("所選預約的項目有附件可供預約")>=0
						||result.indexOf("以下項目除主件外亦包含附件")>=0)) {
					
				// The confirmation goes to the action of the first form after the quick-search
				// form marker, with the group checkbox and the accept button label appended as
				// UTF-8 encoded query parameters and no form body.
				tmpIndex = result.indexOf("search-quickSearch-form");
				if (tmpIndex >= 0) {
					tmpResult = result.substring(tmpIndex
							+ "search-quickSearch-form".length());
					tmpIndex = tmpResult.indexOf("<form");
					if (tmpIndex >= 0) {
						tmpResult = tmpResult.substring(tmpIndex
								+ "<form".length());
						tmpIndex = tmpResult.indexOf("action=\"");
						if (tmpIndex >= 0) {
							tmpResult = tmpResult.substring(tmpIndex
									+ "action=\"".length());
							tmpResult = tmpResult.substring(0,
									tmpResult.indexOf("\">"));

							if (tmpResult != null && !"".equals(tmpResult)) {
								tmpResult = tmpResult.replace("&amp;", "&")
										.replace("./", "/wicket/");
								try {
									tmpResult = tmpResult
											+ "&requestAsGroup:1:check=checked&accept="
											+ URLEncoder.encode("接受",
													"utf8");

									result = sendPostRequest3(baseUrl
											+ tmpResult, null,
											userId, false);

									// If UTF-8 encoding fails the confirmation is not sent and the
									// result stays "".
									reserveMsg = extractReserveResult(result);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} else
				reserveMsg = extractReserveResult(result);
		}

		return reserveMsg;
	}

	/**
	 * Joins the first message of each feedback class, in the order UNDEFINED, INFO, ERROR, with
	 * newlines, and turns &quot; into quotes. For example, an INFO of "OK" and an ERROR of "X"
	 * give "OK\nX". result must not be null.
	 */
	private String extractReserveResult(String result) {
		int tmpIndex;
		final String TAG_RESERVE_RESULT[] = { "<span class=\"mainFeedbackPanelUNDEFINED\">",
				"<span class=\"mainFeedbackPanelINFO\">",
				"<span class=\"mainFeedbackPanelERROR\">" };
		String reserveMsg="";

		String tmpResult;
		for (int i = 0; i < TAG_RESERVE_RESULT.length; i++) {
			tmpIndex = result.indexOf(TAG_RESERVE_RESULT[i]);
			if (tmpIndex >= 0) {
				tmpResult = result.substring(tmpIndex
						+ TAG_RESERVE_RESULT[i].length());
				// Without a closing span the rest of the page is used as the message.
				tmpIndex = tmpResult.indexOf("</span>");
				if (tmpIndex >= 0) {
					tmpResult = tmpResult.substring(0, tmpIndex);
				}
				if (tmpResult != null && !"".equals(tmpResult)) {
					tmpResult = tmpResult.replace("&quot;", "\"");
					// A newline is added only between two messages, never before the first.
					if (reserveMsg != null && !"".equals(reserveMsg)
							&& reserveMsg.length() > 0)
						reserveMsg += "\n";

					reserveMsg += tmpResult;
				}
			}
		}
		return reserveMsg;
	}

	/**
	 * Posts a cancel for one reservation: reserveName is the name of that reservation's cancel
	 * button, as processReserveListDetail stores with setCancelLink, and it is sent as a query
	 * parameter valued with the cancel label. Returns the reference-number text and the INFO
	 * feedback, joined by a newline, or "" when no reservations form link is known.
	 */
	public String cancelReserve(String reserveName, String userId) {
		HashMap<String, String> param = new HashMap<String, String>();
		String tmpResult;
		String msg = "";
		String tmpMsg;
		int tmpIndex;

		// The form link comes only from parsing the account page, so the account data is fetched
		// once when it is unset.
		if (reserveCancelLink == null)
			getBookData(null, ALL_DATA);

		if (reserveCancelLink != null) {
			param.put(reserveName, "取消");

			String cancelStr = null;
			try {
				cancelStr = "&" + reserveName + "="
						+ URLEncoder.encode("取消", "utf8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			tmpResult = sendPostRequest3(baseUrl + reserveCancelLink
					+ cancelStr, userId);

			// Takes the text from the reference-number marker, marker included, up to the next
			// closing span.
			tmpIndex = tmpResult.indexOf("參考編號");
			if (tmpIndex >= 0) {
				tmpMsg = tmpResult.substring(tmpIndex);

				tmpIndex = tmpMsg.indexOf("</span>");
				if (tmpIndex >= 0) {
					tmpMsg = tmpMsg.substring(0, tmpIndex);
					msg += tmpMsg;
				}
			}

			// Appends the first INFO feedback message, after a newline when the reference text was
			// found.
			tmpIndex = tmpResult.indexOf("<span class=\"mainFeedbackPanelINFO\">");
			if (tmpIndex >= 0) {
				tmpMsg = tmpResult.substring(tmpIndex
						+ "<span class=\"mainFeedbackPanelINFO\">".length());

				tmpIndex = tmpMsg.indexOf("</span>");
				if (tmpIndex >= 0) {
					tmpMsg = tmpMsg.substring(0, tmpIndex);
					if (msg.length() > 0)
						msg += "\n";

					msg += tmpMsg;
				}
			}
		}

		return msg;

	}

	/**
	 * Reloads the loans to refresh checkbox values and renew links, copies each requested book's
	 * current checkbox value by matching user id and barcode, and sorts the books by account. For
	 * each account it sends its first-page checkboxes to renewLink and, if any, its second-page
	 * checkboxes to renewLink2, collecting one "nickname : result" line per reply. For example, u1
	 * with books a (page 1) and b (page 2) and u2 with c gives three requests: renewLink with a,
	 * renewLink2 with b, renewLink with c.
	 */
	public String renewBook(ArrayList<BookBean> bookList) {
		// Grouping by user id is needed because the loop below sends a batch each time the id
		// changes; an unsorted list would split one account into several batches.
		class SortByUser implements Comparator<BookBean> {
			public int compare(BookBean o1, BookBean o2) {
				int i = o1.getUserId().compareTo(o2.getUserId());
				// Equal ids are ordered by barcode, so the order is the same every time.
				if (i == 0)
					i = o1.getBarcode().compareTo(o2.getBarcode());
				return i;
			}

		}

		// Only slot 0 is used; when it holds a code rather than a list, allBookBeans stays null
		// and each book keeps the checkbox value it came with.
		Object dummyResult = getBookData(BORROW_DATA);
		ArrayList<BookBean> allBookBeans = null;
		if (dummyResult != null) {
			Object resultBorrowList = ((Object[])dummyResult)[0];
			if (resultBorrowList instanceof ArrayList<?>)
				allBookBeans = (ArrayList<BookBean>) resultBorrowList;
		}

		String groupedMsg = "";
		String renewItem = "";
		String renewItemNextpage = "";
		String curUserId = null;
		BookBean bb = new BookBean();
		HashMap<String, String> param = new HashMap<String, String>();
		if (bookList != null && bookList.size() > 0) {

			Collections.sort(bookList, new SortByUser());

			for (int i = 0; i < bookList.size(); i++) {
				bb = bookList.get(i);

				// A requested book with no match in the fresh list keeps its own checkbox value.
				for (int count = 0; allBookBeans != null
						&& count < allBookBeans.size(); count++) {
					BookBean tmpBean = allBookBeans.get(count);
					if (tmpBean.getUserId().equals(bb.getUserId())
							&& tmpBean.getBarcode().equals(bb.getBarcode())) {
						bb.setCheckboxName(tmpBean.getCheckboxName());
						break;
					}
				}

				if (i == 0)
					curUserId = bb.getUserId();

				// The id changed, so the previous account's batch is sent first; param still holds
				// that account's nickname here, so its result lines carry the right name. Then the
				// accumulators are reset and this book starts the new batch.
				if (curUserId != null && !curUserId.equals(bb.getUserId())) {
					loginResult = processRenewal(baseUrl
								+ renewLink + renewItem, curUserId);

					if (!groupedMsg.equals(""))
						groupedMsg += "\n";
					groupedMsg += processRenewDetail(loginResult, bb,
							param.get("curNickName"));
					if (!("".equals(renewItemNextpage))) {
						loginResult = processRenewal(baseUrl
								+ renewLink2 + renewItemNextpage, curUserId);

						if (!groupedMsg.equals(""))
							groupedMsg += "\n";
						groupedMsg += processRenewDetail(loginResult, bb,
								param.get("curNickName"));
					}

					param = new HashMap<String, String>();
					renewItem = "";
					renewItemNextpage = "";

					param.put("renewalCheckboxGroup", bb.getCheckboxName());
					param.put("curNickName", bb.getNickName());

					if (bb.isNextPage())
						renewItemNextpage += "&renewalCheckboxGroup="
								+ bb.getCheckboxName();
					else
						renewItem += "&renewalCheckboxGroup="
								+ bb.getCheckboxName();

					curUserId = bb.getUserId();
				} else {
					param.put("renewalCheckboxGroup", bb.getCheckboxName());
					param.put("curNickName", bb.getNickName());
					if (bb.isNextPage())
						renewItemNextpage += "&renewalCheckboxGroup="
								+ bb.getCheckboxName();

					else
						renewItem += "&renewalCheckboxGroup="
								+ bb.getCheckboxName();
				}
			}

			// Sends the batch of the last account, which the loop above leaves unsent.
			if (bookList != null && bookList.size() > 0) {

					loginResult = processRenewal(baseUrl
							+ renewLink + renewItem, curUserId);

					if (!groupedMsg.equals(""))
						groupedMsg += "\n";
					groupedMsg += processRenewDetail(loginResult, bb,
							param.get("curNickName"));
					if (!("".equals(renewItemNextpage))) {
						loginResult = processRenewal(baseUrl
								 + renewLink2 + renewItemNextpage, curUserId);

						if (!groupedMsg.equals(""))
							groupedMsg += "\n";
						groupedMsg += processRenewDetail(loginResult, bb,
								param.get("curNickName"));
					}

				param = new HashMap<String, String>();
			}
		}

		return groupedMsg;
	}

	/**
	 * Posts url; if the reply holds the marker text that precedes a confirmation form, it posts
	 * that form's action ("./" made "/wicket/") once more and returns the second reply. The
	 * returned page is also left in loginResult.
	 */
	private String processRenewal(String url, String userId) {
		loginResult = sendPostRequest3(url, userId);
		int tmpIndex;
		if (loginResult != null) {
			String action;
			tmpIndex = loginResult.indexOf("此館藏項目屬於外借套件之一");
			if (tmpIndex >= 0) {
				loginResult = loginResult.substring(tmpIndex+"此館藏項目屬於外借套件之一".length());
				tmpIndex = loginResult.indexOf("action=\"");
				if (tmpIndex >= 0) {
					loginResult = loginResult.substring(tmpIndex
							+ "action=\"".length());
					action = loginResult.substring(0, loginResult.indexOf("\""));
					action = action.replace("./", "/wicket/");

					loginResult = sendPostRequest3(baseUrl + "/"
							+ action, userId);
				}
			}
		}

		return loginResult;
	}

	/**
	 * Reads the renewal heading after the main-content and renewal-result markers and returns
	 * "nickname : heading". The heading is cut before "(" when that comes first, e.g. "<h2>Done
	 * (2)</h2>" gives "Done ". Returns "" when the page is null or any marker is missing.
	 */
	private String processRenewDetail(String loginResult, BookBean bb, String nickName) {
		String groupedMsg = "";

		if ((loginResult == null))
			return groupedMsg;

		int tmpIndex = loginResult.indexOf("id=\"main\"");
		String tmpResult;
		String renewMsg;

		if (tmpIndex >= 0) {
			tmpResult = loginResult.substring(tmpIndex
					+ "id=\"main\"".length());
			if (tmpResult.indexOf("續借結果") >= 0) {
				tmpResult = tmpResult.substring(tmpResult
						.indexOf("續借結果") + "續借結果".length());
				if (tmpResult.indexOf("<h2>") >= 0
						&& tmpResult.indexOf("</h2>") >= 0) {
					renewMsg = tmpResult.substring(tmpResult
							.indexOf("<h2>") + "<h2>".length());

					if (renewMsg.indexOf("(") >= 0 && renewMsg.indexOf("(") < renewMsg.indexOf("</h2>"))
						renewMsg = renewMsg.substring(0,
								renewMsg.indexOf("("));
					else
						renewMsg = renewMsg.substring(0,
								renewMsg.indexOf("</h2>"));

					if (!"".equals(groupedMsg))
						groupedMsg += "\n";
					groupedMsg += nickName + " : "
							+ renewMsg;
				}
			}
		}
		return groupedMsg;
	}

	private ArrayList<BookBean> processBookListDetail(String html,
			String userId, String nickName) {
		return processBookListDetail(html, userId, nickName, false);
	}

	/**
	 * First takes the action of the form after the loans marker into renewLink, or renewLink2 for
	 * a second page. Then each row of the first tbody after "checkout" becomes a BookBean from
	 * five cells: checkbox value, title, barcode, due date and renew count. Only rows with a due
	 * date are kept, and each kept title is added to calendarDetails. Any exception discards the
	 * page, giving an empty list and a totalBookNo of 0.
	 */
	private ArrayList<BookBean> processBookListDetail(String html,
			String userId, String nickName, boolean isNextPage) {
		ArrayList<BookBean> results = new ArrayList<BookBean>();
		String tmpResult, tmpItem, bookName;
		int tmpIndex;

		try {
			if (html != null) {
				tmpIndex = html.indexOf("借出項目");
				if (tmpIndex >= 0) {
					tmpResult = html.substring(tmpIndex
							+ "借出項目".length());

					tmpIndex = tmpResult.indexOf("action=\"");
					if (tmpIndex >= 0) {
						tmpResult = tmpResult.substring(tmpIndex
								+ "action=\"".length());
						tmpIndex = tmpResult.indexOf("\"");
						if (tmpIndex >= 0) {
							tmpResult = tmpResult.substring(0, tmpIndex);
							tmpResult = tmpResult.replace("&amp;", "&")
									.replace("../", "/wicket/");
							if (isNextPage)
								renewLink2 = tmpResult;
							else
								renewLink = tmpResult;
						}
					}
				}

				if (html.indexOf("checkout") >= 0) {
					tmpIndex = html.indexOf("checkout");

					// The row loop below runs while "<tr" remains in the tbody; each pass cuts
					// past "</tr" so it moves forward.
					tmpResult = html.substring(tmpIndex);
					tmpIndex = tmpResult.indexOf("<tbody>");
					if (tmpIndex >= 0) {
						tmpResult = tmpResult.substring(tmpIndex);
						tmpIndex = tmpResult.indexOf("</tbody>");
						if (tmpIndex > 0) {
							tmpResult = tmpResult.substring(0, tmpIndex);

							while (tmpResult.indexOf("<tr") >= 0) {
								BookBean bookBean = new BookBean();

								bookBean.setNextPage(isNextPage);
								bookBean.setUserId(userId);
								bookBean.setNickName(nickName);

								// A cell is skipped without moving forward when no "<div>" or
								// "</div>" is left; cell 1 is read from the anchor after "<a href"
								// up to "</td", the others from the first div.
								for (int i = 0; i < 5; i++) {
									if (tmpResult.indexOf("<div>") < 0
											|| tmpResult.indexOf("</div>") < 0)
										continue;

									if (i == 1) {
										tmpResult = tmpResult.substring(tmpResult
												.indexOf("<a href") + "<a href".length());
										tmpItem = tmpResult.substring(0,
												tmpResult.indexOf("</td"));
									} else
										tmpItem = tmpResult.substring(
												tmpResult.indexOf("<div>")
														+ "<div>".length(),
												tmpResult.indexOf("</div>"));

									if (i == 0) {
										// A row with a checkbox gives its value attribute, which
										// renewBook posts; a row without one has its trimmed cell
										// text kept as the checkbox error.
										if (tmpItem
												.indexOf("type=\"checkbox\"") >= 0) {
											tmpIndex = tmpItem
													.indexOf("value=\"")
													+ "value=\"".length();
											tmpItem = tmpItem
													.substring(tmpIndex);
											tmpItem = tmpItem.substring(0,
													tmpItem.indexOf("\""));
											bookBean.setCheckboxName(tmpItem);
										} else {
											tmpItem = tmpItem.trim();
											bookBean.setCheckboxError(tmpItem);
										}

									} else if (i == 1) {
										// Keeps only the anchor text; Html.fromHtml then decodes
										// entities, e.g. "A &amp; B" becomes "A & B".
										if (tmpItem.indexOf(">") >= 0
												&& tmpItem.indexOf("</a>") >= 0)
											tmpItem = tmpItem.substring(
													tmpItem.indexOf(">")
															+ ">".length(),
													tmpItem.indexOf("</a>"));

										bookName = Html.fromHtml(tmpItem)
												.toString().trim();

										bookBean.setName(bookName);
										
									} else if (i == 2) {
										bookBean.setBarcode(tmpItem.trim());
									} else if (i == 3) {
										bookBean.setReturnDate(tmpItem.trim());
									} else if (i == 4) {
										bookBean.setRenewTime(tmpItem.trim());
									}

									// Advances past this cell's div and then past its "</td", so
									// the next pass reads the next cell.
									tmpResult = tmpResult.substring(tmpResult
											.indexOf("</div>")
											+ "</div>".length());

									tmpResult = tmpResult.substring(tmpResult
											.indexOf("</td")
											+ "</td".length());
								}

								// Two books due on the same date give that date the text "\n*Title
								// A\n*Title B", which getBookData passes to CalendarService.
								if (bookBean.getReturnDate() != null
										&& !"".equals(bookBean.getReturnDate())) {
									results.add(bookBean);

									bookName = calendarDetails.get(bookBean
											.getReturnDate());
									if (bookName != null) {
										bookName += ("\n*" + bookBean.getName());
									} else
										bookName = "\n*" + bookBean.getName();

									calendarDetails.put(
											bookBean.getReturnDate(), bookName);
								}

								tmpResult = tmpResult.substring(tmpResult
										.indexOf("</tr") + "</tr".length());
							}
						}
					}
				}
			}

			totalBookNo = results.size();
		} catch (Exception e) {
			totalBookNo = 0;
			results = new ArrayList<BookBean>();
		}

		return results;
	}

	/**
	 * Returns null for a null or empty page. Otherwise it takes the reservations form action from
	 * the 50 characters before the reservations tab id into reserveCancelLink, then reads each row
	 * of the tab's table, up to "</form", from up to ten cells: 0 title, 2 reserve date, 3 expiry
	 * date, 4 pickup location, 5 status, 6 waiting number, 9 the cancel button's name. Rows
	 * lacking a title or reserve date are dropped.
	 */
	private ArrayList<BookBean> processReserveListDetail(String html,
			String userId, String nickName) {
		ArrayList<BookBean> results = new ArrayList<BookBean>();
		String tmpResult;
		String tmpItem;
		int tmpIndex;

		if (html == null || "".equals(html))
			return null;

		tmpIndex = html.indexOf("id=\"tabContents-4\"");
		if (tmpIndex >= 0) {
			String tmpLink = html.substring(tmpIndex - 50);
			if (tmpLink.indexOf("action=\"") >= 0) {
				tmpLink = tmpLink.substring(tmpLink.indexOf("action=\"")
						+ "action=\"".length());
				if (tmpLink != null && !"".equals(tmpLink)) {
					tmpLink = tmpLink.substring(0, tmpLink.indexOf("\""));
					if (tmpLink != null && !"".equals(tmpLink)) {
						tmpLink = tmpLink.replace("&amp;", "&").replace(
								"../", "/wicket/");
						reserveCancelLink = tmpLink;
					}
				}
			}

			tmpResult = html.substring(tmpIndex + "id=\"tabContents-4\"".length());

			if (tmpResult != null && !"".equals(tmpResult)) {
				tmpIndex = tmpResult.indexOf("</form");
				if (tmpIndex >= 0) {
					tmpResult = tmpResult.substring(0, tmpIndex
							+ "</form".length());

					tmpIndex = tmpResult.indexOf("<tbody");
					if (tmpIndex >= 0) {
						tmpResult = tmpResult.substring(tmpIndex
								+ "<tbody".length());

						if (tmpResult != null && !"".equals(tmpResult)) {
							while (tmpResult.indexOf("<tr") >= 0) {
								BookBean bookBean = new BookBean();

								bookBean.setUserId(userId);
								bookBean.setNickName(nickName);

								for (int i = 0; i < 10; i++) {
									tmpIndex = tmpResult.indexOf("<td");
									if (tmpIndex >= 0) {
										// Skips "<td" and the one character after it, a space or
										// ">".
										tmpItem = tmpResult.substring(tmpIndex
												+ "<td".length() + 1);

										if (tmpItem.indexOf("</td>") >= 0) {
											tmpItem = tmpItem.substring(
													0,
													tmpItem.indexOf("</td>"));

											// When the cell holds a left-to-right link, only the
											// link text is kept.
											if (tmpItem.indexOf("dir=\"ltr\">") >= 0) {
												tmpItem = tmpItem.substring(tmpItem
														.indexOf("dir=\"ltr\">")
														+ "dir=\"ltr\">"
																.length());
												tmpItem = tmpItem.substring(
														0,
														tmpItem.indexOf("</a>"));
											}

											// Strips the span and div wrappers and the
											// button-column attribute left over from the cell tag.
											tmpItem = tmpItem
													.replace("<span>", "")
													.replace("</span>", "")
													.replace(
															"class=\"buttonColumn\">",
															"")
													.replace("<div>", "")
													.replace("</div>", "")
													.trim();

											if (i == 0)
												bookBean.setName(Html.fromHtml(
														tmpItem).toString());
											else if (i == 2)
												bookBean.setReserveDate(tmpItem);

											else if (i == 3)
												bookBean.setReserveExpiryDate(tmpItem);
											else if (i == 4)
												bookBean.setPickupLocation(tmpItem);

											else if (i == 5)
												bookBean.setReserveStatus(tmpItem);

											else if (i == 6)
												bookBean.setWaitNo(tmpItem);
											else if (i == 9) {
												if (tmpItem.indexOf("name=\"") >= 0) {
													tmpItem = tmpItem
															.substring(tmpItem
																	.indexOf("name=\"")
																	+ "name=\""
																			.length());
													tmpItem = tmpItem.substring(
															0,
															tmpItem.indexOf("\""));
													bookBean.setCancelLink(tmpItem);
												}
											}

											// Moves past this cell; cells are read in order, so
											// the index i matches the column.
											tmpResult = tmpResult
													.substring(tmpResult
															.indexOf("</td>")
															+ "</td>".length());
										}
									}
								}

								if (bookBean.getName() != null
										&& bookBean.getReserveDate() != null) {
									results.add(bookBean);
								}

								// Moves past the row so the next "<tr" search finds the next row.
								tmpResult = tmpResult.substring(tmpResult
										.indexOf("</tr") + "</tr".length());
							}
						}
					}
				}
			}

		}

		return results;
	}

	/**
	 * Passes null credentials, so no request is made and the current encString is returned.
	 */
	public String getLoginEncString(boolean clearCookie) {
		return getLoginEncString(null, null, true, false);
	}

	public String getLoginEncString() {
		return getLoginEncString(null, null);
	}

	/**
	 * Logs in without first clearing the account's stored cookies.
	 */
	public String getLoginEncString(String id, String password) {
		return getLoginEncString(id, password, true, false);
	}

	/**
	 * Returns encString: null when the login page comes back, "Y" when logged in,
	 * ENCODE_STRING_MAINTENANCE when the reply has either maintenance marker, null on IOException.
	 * With a null id or password it returns the previous value. resetCurrentCookie drops the
	 * card's session first, so the given password is checked.
	 */
	public String getLoginEncString(String id, String password,
			boolean resetCookie, boolean resetCurrentCookie) {
		if (id!=null && password!=null)
		{
			setPrevUser(id);
			if (resetCurrentCookie) {
				getClientCookie(id).clear();
			}
			try {
				// A GET of the account summary page with the account's cookies; when the page
				// carries this marker, the session is taken as logged in and encString is set to
				// "Y" without sending credentials.
				loginResult = sendPostRequest3(SUMMARY_URL,
						null, "G", id, resetCookie);

					if (loginResult.indexOf("報失圖書證") == -1) {
						// Otherwise loads the login page, fills USER (id upper-cased) and PASSWORD
						// in its first form and submits it with the account's cookies, which
						// getConnection has just loaded into clientCookie. The summary page is
						// then requested again to see where the session landed.
						Connection conn = getConnection(
								"https://www.hkpl.gov.hk/en/login.html?locale=zh_TW",
								null, Method.GET, id, resetCookie);

						Document doc = conn.get();
						FormElement fe = (FormElement) doc.select("form").first();
						fe.select("[name=USER]").attr("value", id.toUpperCase());
						fe.select("[name=PASSWORD]").attr("value", password);

						Response response = fe
								.submit()
								.userAgent(USER_AGENT)
								.cookies(clientCookie).method(Method.POST).execute();
						clientCookie.putAll(response.cookies());

						response = getConnection(
								SUMMARY_URL,
								null, Method.POST, id, resetCookie).execute();
						clientCookie.putAll(response.cookies());
						String responseBody = response.body();

						// A reply still pointing at the login page means the credentials were
						// refused.
						if (responseBody.indexOf("login.html") > -1
								) {
							setEncString(null);
						} else if (responseBody.indexOf(TAG_MAINTENANCE_1) < 0 &&
								responseBody
								.toLowerCase().indexOf(TAG_MAINTENANCE_2) < 0) {
								setEncString("Y");

								// A successful login also refreshes the session-stage token from
								// the summary page.
								clientLink = getSessionStage(responseBody);
						} else
							setEncString(ENCODE_STRING_MAINTENANCE);

						if (clientCookie!=null)
						clientCookie.putAll(response.cookies());
					} else {
						encString = "Y";
					}
			} catch (IOException e) {
				// A network failure during login leaves encString null, which getBookData reads as
				// a failed login or lost network.
				e.printStackTrace();
				setEncString(null);
			}
		}
		return encString;
	}

	/**
	 * Searches images for the ISBN and, among results whose link contains ".JPG" in any case,
	 * keeps the tallest, stopping at the first one taller than 180 pixels; for example heights
	 * 120, 150, 200 pick the third and stop, while 120, 90 keep the first. The winner's link goes
	 * into prevImageUrl and is loaded into a Drawable through fetch. With no JPG result,
	 * prevImageUrl gets a fallback GIF link built from the ISBN and null is returned; JSON and IO
	 * failures also return null.
	 */
	public Drawable searchBookImage(String ISBN) {
		// The ISBN is appended unencoded as the q parameter; up to ten image results are asked
		// for.
		String requestUrl = "https://www.googleapis.com/customsearch/v1?cx=YOUR_SEARCH_ENGINE_ID&num=10&safe=high&searchType=image&key=YOUR_API_KEY&q=";

		String searchKey = ISBN;
		String result, link;
		JSONArray results;
		JSONObject temp;
		int imageHeight;
		int prevImageHeight = 0;
		imageUrl = null;
		prevImageUrl = null;
		Drawable drawable = null;

		requestUrl += searchKey;

		// "G" selects GET; with a null user id getConnection uses a new, empty cookie map, so no
		// account cookies go to the search service.
		result = sendPostRequest3(requestUrl, null, "G", null, false);
		if (result != null && !"".equals(result)) {
			System.out.println(result);
			try {
				results = new JSONObject(result).getJSONArray("items");

				for (int i = 0; i < results.length(); i++) {
					if (results.getJSONObject(i) != null
							&& results.getJSONObject(i).getString("link") != null
							&& results.getJSONObject(i).getString("link")
									.toUpperCase().indexOf(".JPG") >= 0) {

						imageUrl = results.getJSONObject(i).getString("link");
						temp = results.getJSONObject(i).getJSONObject("image");
						if (temp != null) {
							imageHeight = temp.getInt("height");
							if (imageHeight > prevImageHeight) {
								prevImageHeight = imageHeight;
								prevImageUrl = imageUrl;
							}
							if (imageHeight > 180)
								break;
						}
					}
				}

				if (prevImageUrl == null) {
					prevImageUrl = "https://syndetics.com/index.aspx?isbn="
							+ ISBN + "/MC.GIF&client=YOUR_SYNDETICS_CLIENT";
					return drawable;
				}

				System.out.println(prevImageUrl);

				drawable = Drawable.createFromStream(fetch(prevImageUrl), "src");

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return drawable;
	}

	/**
	 * Downloads url, redirected by toCatalogue, with the Apache HTTP client. BufferedHttpEntity
	 * reads the whole body into memory before the stream is returned; a URL that cannot become a
	 * URI gives null.
	 */
	public InputStream fetch(String url) throws MalformedURLException,
			IOException {
		InputStream input = null;
		try {
			HttpGet httpRequest;
			httpRequest = new HttpGet(new URL(toCatalogue(url)).toURI());
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			if (bufHttpEntity.getContentLength() >= 0) {
				input = bufHttpEntity.getContent();
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return input;
	}

	/**
	 * Fetches a result page from a path relative to baseUrl.
	 */
	public Object searchBook(String searchUrl) {
		return searchBook(searchUrl, null, 0, null, null, null);
	}

	/**
	 * Runs a new search with the given key and filters.
	 */
	public Object searchBook(String searchKey, int keyIndex,
			String[] searchLibrary, String sortString, String userId) {
		return searchBook(null, searchKey, keyIndex, searchLibrary, sortString,
				userId);
	}

	/**
	 * Picks the URL in this order: an explicit url after baseUrl, then the stored next page when
	 * searchKey is null, else a new query. keyIndex 0 and 1 search field t with MUST and PHRASE
	 * matching, 2 and 3 field a, 4 the isbn field with PHRASE; other values add no field
	 * parameters. Each library code adds a filter_loc parameter and sortString is appended as
	 * given, so key "java book", keyIndex 0 and library X give
	 * "...?theme=mobile&match_1=MUST&field_1=t&term_1=java+book&filter_loc=X".
	 */
	public Object searchBook(String url, String searchKey, int keyIndex,
			String[] searchLibrary, String sortString, String userId) {
		String searchUrl, searchLibraryUrl;
		String libraryUrl = baseUrl + "/search/query?theme=mobile";
		String searchResult;

		try {
			searchUrl = "";
			searchLibraryUrl = "";
			if (url != null) {
				libraryUrl = baseUrl + url;
			} else if (searchKey == null && nextPageLink != null) {
				libraryUrl = baseUrl + nextPageLink;
			} else {
				if (keyIndex == 0) {
					searchUrl = "&match_1=MUST&field_1=t&term_1=";
				} else if (keyIndex == 1) {
					searchUrl = "&match_1=PHRASE&field_1=t&term_1=";
				} else if (keyIndex == 2) {
					searchUrl = "&match_1=MUST&field_1=a&term_1=";
				} else if (keyIndex == 3) {
					searchUrl = "&match_1=PHRASE&field_1=a&term_1=";
				} else if (keyIndex == 4) {
					searchUrl = "&match_1=PHRASE&field_1=isbn&term_1=";
				}

				if (searchLibrary != null && searchLibrary.length > 0) {
					for (int i = 0; i < searchLibrary.length; i++)
						searchLibraryUrl += "&filter_loc="
								+ searchLibrary[i].trim();
				}

				// URLEncoder turns spaces into "+" and "+" into "%2B"; for keyIndex 0 and 2 "%2B"
				// is turned back into "+", so "a+b" is sent as "a+b".
				String s = URLEncoder.encode(searchKey, "utf8");

				if (s != null && (keyIndex == 0 || keyIndex == 2)) {
					s = s.replace("%2B", "+");
				}

				
				if (sortString == null)
						sortString = "";
				
				libraryUrl = libraryUrl + searchUrl + s + searchLibraryUrl
						+ sortString;
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The search runs under userId's cookies and session link. sendPostRequest3 returns ""
		// rather than null when the request fails, and processBookSearch turns "" into an empty
		// list.
		searchResult = sendPostRequest3(libraryUrl, userId);

		if (searchResult != null) {
			return processBookSearch(searchResult);
		} else {
			return MESSAGE_SEARCH_BOOK_NOT_FOUND;
		}

	}

	public BookBean searchBookDetail(SearchBookBean bookBean, String userId) {
		return searchBookDetail(bookBean, userId, true);
	}

	/**
	 * Loads a book's detail page from the bean's search link, made absolute when it lacks baseUrl,
	 * or from libraryNextPageLink when no bean link is given, and fills the bean through
	 * processBookDetail. An empty reply returns the bean unchanged.
	 */
	public BookBean searchBookDetail(SearchBookBean bookBean, String userId, boolean resetCookie) {
		String tmpResult, submitUrl;
		ArrayList<String[]> results = new ArrayList<String[]>();
		if (bookBean != null && bookBean.getSearchRefLink() != null) {
			if (bookBean.getSearchRefLink().indexOf(baseUrl) >= 0)
				submitUrl = bookBean.getSearchRefLink();
			else
				submitUrl = baseUrl + bookBean.getSearchRefLink();
		} else {
			submitUrl = baseUrl + libraryNextPageLink;
		}

		tmpResult = sendPostRequest3(submitUrl, userId, resetCookie);

		if (tmpResult != null && !"".equals(tmpResult))
			return processBookDetail(bookBean, tmpResult, submitUrl);
		else
			return bookBean;

	}

	/**
	 * Parses a result page. Pages with the no-results marker return MESSAGE_SEARCH_BOOK_NOT_FOUND
	 * and clear NOR; pages with the result-count marker return a list of SearchBookBean and update
	 * nextPageLink and NOR; otherwise a maintenance marker returns MESSAGE_MAINTENANCE, and
	 * anything else an empty list.
	 */
	private Object processBookSearch(String result) {
		int tmpIndex;
		String tmpResult;
		String tmpRecord = null;
		String resultItem = null;
		String bookImage = null;
		ArrayList<SearchBookBean> list = new ArrayList<SearchBookBean>();

		if (result == null || "".equals(result))
			return list;

		if (result.indexOf("沒有符合的檢索結果") >= 0) {
			NOR = null;
			return MESSAGE_SEARCH_BOOK_NOT_FOUND;
		} else if (result.indexOf("結果總數：") >= 0) {
			// The last link in the page-links block is the next page.
			// "../search/query?x=1&amp;p=2" becomes "/search/query?x=1&p=2", and "./query?p=2"
			// becomes "/search/query?p=2". Without next-page text nextPageLink is null.
			tmpIndex = result.indexOf("下一頁 ");
			if (tmpIndex >= 0) {
				tmpIndex = result.indexOf("class=\"pageLinks\"");
				nextPageLink = result.substring(tmpIndex);
				nextPageLink = nextPageLink.substring(0,
						nextPageLink.indexOf("</div"));
				tmpIndex = nextPageLink.lastIndexOf("<a href=\"");
				if (tmpIndex >= 0) {
					nextPageLink = nextPageLink.substring(tmpIndex + "<a href=\"".length());
					tmpIndex = nextPageLink.indexOf("\">");
					if (tmpIndex >= 0)
						nextPageLink = nextPageLink.substring(0, tmpIndex);
				}

				nextPageLink = nextPageLink.replace("..", "");
				nextPageLink = nextPageLink.replaceAll("&amp;", "&");
				nextPageLink = nextPageLink.replace("./", "/search/");
			} else
				nextPageLink = null;

			int endIndex;
			int recordEndIndex;
			String bookName, author, publisher, publishYear, numberOfReservation;
			bookName = null;

			tmpResult = result.substring(result.indexOf("結果總數："));

			if (tmpResult != null) {
				if (tmpResult.indexOf("結果總數：") >= 0) {
					// NOR is the trimmed text between the count marker and the next unit
					// character, e.g. " 25 " gives "25".
					NOR = tmpResult.substring(tmpResult.indexOf("結果總數：")
							+ "結果總數：".length());
					NOR = NOR.substring(0, NOR.indexOf("項"));
					NOR = NOR.trim();
				}

				tmpResult = tmpResult.substring(tmpResult
						.indexOf("<ul class=\"records\""));

				// Each pass reads one record: it ends at the next record separator, or at the
				// buttons div for the last record.
				while (tmpResult.indexOf("</li><li class=\"record\">") >= 0
						|| tmpResult.indexOf("<div class=\"buttons\">") >= 0) {
					recordEndIndex = tmpResult.indexOf("</li><li class=\"record\">");
					endIndex = tmpResult.indexOf("<div class=\"buttons\">");
					if (recordEndIndex >= 0) {
						tmpRecord = tmpResult.substring(0, recordEndIndex);
					} else if (endIndex >= 0) {
						tmpRecord = tmpResult.substring(0, endIndex);
						recordEndIndex = endIndex;
					}
					SearchBookBean searchBookItem = new SearchBookBean();

					// Cover image src with "../" turned into "/"; the record is then cut past the
					// image block so the next searches start after it.
					tmpIndex = tmpRecord.indexOf("class=\"recordImage\"");
					if (tmpIndex >= 0) {
						tmpRecord = tmpRecord.substring(tmpIndex);

						tmpIndex = tmpRecord.indexOf("<img src=\"");
						if (tmpIndex >= 0) {
							bookImage = tmpRecord.substring(tmpIndex + "<img src=\"".length());
							bookImage = bookImage.substring(0,
									bookImage.indexOf("\" "));
							bookImage = bookImage.replace("../", "/");
							searchBookItem.setImageLink(bookImage.trim());
						}

						tmpRecord = tmpRecord.substring(tmpRecord
								.indexOf("</div>") + 5);
					}

					// Link to the detail page with ".." removed, e.g. "../lib/item?id=1" becomes
					// "/lib/item?id=1"; searchBookDetail prefixes it with baseUrl.
					tmpIndex = tmpRecord.indexOf("<a href=\"");
					if (tmpIndex >= 0) {
						tmpRecord = tmpRecord.substring(tmpIndex + "<a href=\"".length());
						resultItem = tmpRecord.substring(0,
								tmpRecord.indexOf("\" "));
						resultItem = resultItem.replace("..", "");
						searchBookItem.setSearchRefLink(resultItem);
					}

					// Title, author, publisher, year and reservation count are read in this order,
					// each search starting where the last one cut the record, and each defaults to
					// "/" when its marker is missing.
					tmpIndex = tmpRecord.indexOf("class=\"title\"");
					if (tmpIndex >= 0) {
						tmpRecord = tmpRecord.substring(tmpIndex);

						resultItem = tmpRecord.substring(
								tmpRecord.indexOf(">") + 1,
								tmpRecord.indexOf("<"));
						bookName = Html.fromHtml(resultItem).toString();
						searchBookItem.setName(bookName);
					} else {
						searchBookItem.setName("/");
					}

					tmpIndex = tmpRecord.indexOf("class=\"author\"");
					if (tmpIndex >= 0) {
						tmpRecord = tmpRecord.substring(tmpIndex);

						resultItem = tmpRecord.substring(
								tmpRecord.indexOf(">") + 1,
								tmpRecord.indexOf("<"));
						author = Html.fromHtml(resultItem).toString();
						searchBookItem.setAuthor(author);
					} else {
						searchBookItem.setAuthor("/");
					}

					if (tmpRecord.indexOf("出版者") >= 0) {
						tmpRecord = tmpRecord.substring(tmpRecord
								.indexOf("<span") + "<span".length());

						resultItem = tmpRecord.substring(
								tmpRecord.indexOf(">") + 1,
								tmpRecord.indexOf("<"));
						publisher = Html.fromHtml(resultItem).toString();
						searchBookItem.setPublisher(publisher);
					} else {
						searchBookItem.setPublisher("/");
					}

					if (tmpRecord.indexOf("出版項") >= 0) {
						tmpRecord = tmpRecord.substring(tmpRecord
								.indexOf("<span") + "<span".length());

						resultItem = tmpRecord.substring(
								tmpRecord.indexOf(">") + 1,
								tmpRecord.indexOf("<"));
						publishYear = Html.fromHtml(resultItem).toString();
						searchBookItem.setPublishYear(publishYear);
					} else {
						searchBookItem.setPublishYear("/");
					}

					tmpIndex = tmpRecord.indexOf("class=\"requestCount\"");
					if (tmpIndex >= 0) {
						tmpRecord = tmpRecord.substring(tmpIndex);

						resultItem = tmpRecord.substring(
								tmpRecord.indexOf(">") + 1,
								tmpRecord.indexOf("<"));

						// The count is the text between the two count markers, or "0" for the
						// none-yet marker; any other text is kept as it is.
						tmpIndex = resultItem.indexOf("此館藏項目共有");
						if (tmpIndex >= 0) {
							resultItem = resultItem.substring(tmpIndex
									+ "此館藏項目共有".length());

							resultItem = resultItem.substring(0,
									resultItem.indexOf("個預約"));
						} else if (resultItem.indexOf("此館藏項目未有") >= 0) {
							resultItem = "0";
						}

						numberOfReservation = Html.fromHtml(resultItem)
								.toString();

						searchBookItem.setNumberOfReservation(numberOfReservation);
					} else {
						searchBookItem.setNumberOfReservation("/");
					}

					list.add(searchBookItem);

					// continue with the next record
					tmpResult = tmpResult.substring(recordEndIndex
							+ "<li class=\"record\"".length());
				}
				System.out.println(list);
			}
		} else if (result.indexOf(TAG_MAINTENANCE_1) >= 0
				|| result.toLowerCase().indexOf(TAG_MAINTENANCE_2) >= 0) {
			return MESSAGE_MAINTENANCE;
		}

		return list;
	}

	/**
	 * Fills bookBean from a detail page. Each label in TAG_VALUE is looked up in the whole page
	 * and its value read from the next left-to-right element up to "</"; index 0 reads the h1 text
	 * and index 11 the href of the request-count link, which becomes the reserve link. Values have
	 * "<br>" removed, are trimmed and entity-decoded, and a missing label gives "". It also sets
	 * libraryNextPageLink and the holdings table.
	 */
	public SearchBookBean processBookDetail(SearchBookBean bookBean,
			String result, String submitUrl) {
		String tmpResult = result;
		ArrayList<String[]> results = new ArrayList<String[]>();
		int tmpIndex;

		final String TAG_VALUE[] = { "<h1 class=\"title\"", "館藏編目號碼", "著者",
				"著錄", "出版者", "叢書名", "出版年份", ">主題<", "書刊別名", "標準號碼",
				"附註", "class=\"requestCount\"" };
		String tmpValue;
		String[] tagResult = new String[15];

		// A bean whose count is already set keeps it; one without gets the number between the two
		// count markers on the page, or "0".
		if (bookBean.getNumberOfReservation() == null) {
			tmpIndex = tmpResult.indexOf("共有");
			if (tmpIndex >= 0) {
				tmpValue = tmpResult.substring(tmpIndex + "共有".length());

				tmpValue = tmpValue.substring(0, tmpValue.indexOf("個預約"));
				bookBean.setNumberOfReservation(tmpValue);
			} else {
				bookBean.setNumberOfReservation("0");
			}
		}

		for (int i = 0; i < TAG_VALUE.length; i++) {
			tmpIndex = tmpResult.indexOf(TAG_VALUE[i]);
			tmpValue = "";
			if (tmpIndex >= 0) {
				tmpValue = tmpResult.substring(tmpIndex
						+ TAG_VALUE[i].length());

				if (i == 0) {
					tmpValue = tmpValue.substring(tmpValue.indexOf(">")
							+ ">".length());
					if (tmpValue != null && !"".equals(tmpValue))
						tmpValue = tmpValue.substring(0,
								tmpValue.indexOf("</"));
				} else if (i == 11) {
					tmpValue = tmpValue.substring(tmpValue.indexOf("href=")
							+ "href=".length());
					if (tmpValue != null && !"".equals(tmpValue))
						tmpValue = tmpValue.substring(0, tmpValue.indexOf(">"));
					tmpValue = tmpValue.replace("../", "/").replace("\"", "")
							.replace("&amp;", "&");
				} else {
					String tmpValue2;

					// For labels 2 and 5 the first link after the label, found only past position
					// 0, is kept as the author or category link, with "&amp;" decoded and ".."
					// removed; the extra 2 skips the equals sign and quote after "<a href".
					if (i == 2 || i == 5) {
						tmpValue2 = tmpValue;
						tmpIndex = tmpValue2.indexOf("<a href");
						if (tmpIndex > 0) {
							tmpValue2 = tmpValue2.substring(tmpIndex
									+ "<a href".length() + 2);
							tmpIndex = tmpValue2.indexOf("\"");
							if (tmpIndex >= 0) {
								tmpValue2 = tmpValue2.substring(0, tmpIndex)
										.replace("&amp;", "&").replace("..", "");
								if (i == 2)
									bookBean.setAuthorLink(tmpValue2);
								else if (i == 5)
									bookBean.setCategoryLink(tmpValue2);
							}
						}

					}

					if (tmpValue != null && !"".equals(tmpValue))
						tmpValue = tmpValue.substring(tmpValue
								.indexOf("dir=\"ltr\">")
								+ "dir=\"ltr\">".length());
					if (tmpValue != null && !"".equals(tmpValue))
						tmpValue = tmpValue.substring(0, tmpValue.indexOf("</"));
				}
			}
			tagResult[i] = Html.fromHtml(tmpValue.replaceAll("<br>", "").trim()).toString();
		}

		bookBean.setName(tagResult[0]);
		bookBean.setBookRefNo(tagResult[1]);
		bookBean.setAuthor(tagResult[2]);
		bookBean.setDetails(tagResult[3]);
		bookBean.setPublisher(tagResult[4]);
		bookBean.setCategory(tagResult[5]);
		bookBean.setAddAuthor(tagResult[6]);
		bookBean.setSubject(tagResult[7]);
		bookBean.setOtherName(tagResult[8]);
		bookBean.setISBN(tagResult[9]);
		bookBean.setReserveLink(tagResult[11]);

		// Keeps the URL actually fetched, so reserveBook's later searchBookDetail reloads this
		// same page.
		bookBean.setSearchRefLink(submitUrl);

		// Reset first, so it stays null when the page has no next link. The link is the text
		// between the first quote and the first quote-space pair of the next anchor, with quotes
		// removed, "&amp;" decoded and "./" turned into "/lib/".
		libraryNextPageLink = null;

		tmpIndex = tmpResult.indexOf("class=\"navigator\"");
		if (tmpIndex >= 0) {
			tmpValue = tmpResult.substring(tmpIndex
					+ "class=\"navigator\"".length());
			tmpIndex = tmpValue.indexOf("</div>");
			if (tmpIndex >= 0) {
				tmpValue = tmpValue.substring(0, tmpIndex);
				tmpIndex = tmpValue.indexOf("class=\"next\"")
						+ "class=\"next\"".length();
				tmpValue = tmpValue.substring(tmpIndex);

				if (tmpValue.indexOf("href") >= 0) {
					String tmpLink = tmpValue.substring(0,
							tmpValue.indexOf(">"));
					if (tmpLink.indexOf("title=\"前往下一頁\"") >= 0) {
						libraryNextPageLink = tmpLink.substring(
								tmpLink.indexOf("\"") + 1,
								tmpLink.indexOf("\" "));
						libraryNextPageLink = libraryNextPageLink
								.replace("=\"..", "").replaceAll("\"", "")
								.replaceAll("&amp;", "&");
						libraryNextPageLink = libraryNextPageLink.replace(
								"./", "/lib/");
					}
				}
			}
		}

		// Each row of the holdings table is stripped of wrapper tags and newlines and split on
		// "</td>"; rows with at least six cells are kept. The list is set on the bean only when
		// the table has a tbody.
		tmpIndex = tmpResult.indexOf("館藏項目");
		if (tmpIndex >= 0) {
			tmpValue = tmpResult.substring(tmpIndex);
			if (tmpValue.indexOf("<table class=\"table\"") >= 0) {
				tmpValue = tmpValue.substring(tmpValue
						.indexOf("<table class=\"table\""));

				tmpIndex = tmpValue.indexOf("</table");
				if (tmpIndex >= 0) {
					tmpValue = tmpValue.substring(0, tmpIndex);
					tmpIndex = tmpValue.indexOf("<tbody");
					if (tmpIndex >= 0) {
						tmpValue = tmpValue.substring(tmpIndex);
						// Each pass cuts past one "<tr", so the loop ends even when a row has no
						// closing tag.
						while (tmpValue.indexOf("<tr") >= 0) {
							tmpIndex = tmpValue.indexOf("<tr")
									+ "<tr".length();

							tmpValue = tmpValue.substring(tmpIndex);
							tmpIndex = tmpValue.indexOf("</tr>");
							if (tmpIndex >= 0) {
								String tmpRow = tmpValue.substring(0, tmpIndex);
								String[] libraryHolding = tmpRow
										.replaceAll("<td>", "")
										.replaceAll("<span>", "")
										.replaceAll("</span>", "")
										.replaceAll("class=\"odd\">", "")
										.replaceAll("class=\"even\">", "")
										.replaceAll("<div>", "")
										.replaceAll("</div>", "")
										.replaceAll("\n", "").trim()
										.split("</td>");
								if (libraryHolding.length >= 6) {
									results.add(libraryHolding);
								}

							}
						}

						bookBean.setLibraryHoldings(results);

					}
				}
			}
		}

		return bookBean;
	}

	/**
	 * Defaults to POST, resetCookie true and no form data.
	 */
	public String sendPostRequest3(String incomingURL, String userId) {
		return sendPostRequest3(incomingURL, null, null, userId, true);
	}

	public String sendPostRequest3(String incomingURL,String userId, boolean resetCookie) {
		return sendPostRequest3(incomingURL, null, null, userId, resetCookie);
	}

	public String sendPostRequest3(String incomingURL, HashMap<String, String> param, String userId, boolean resetCookie) {
		return sendPostRequest3(
				incomingURL, param, null, userId, resetCookie);
	}

	public String sendPostRequest3(String incomingURL, HashMap<String, String> param, String userId) {
		return sendPostRequest3(incomingURL, param, null, userId, true);
	}
	
	/**
	 * requestMethod "G" selects GET, anything else POST. The request carries userId's cookies and
	 * session link; the reply's cookies are merged into clientCookie and its session-stage token,
	 * if any, is stored with the host for userId. A page-not-found reply is followed to the
	 * account link on it, or a fixed account page, and that page is returned. An IOException is
	 * printed and the text read so far, "" if none, is returned.
	 */
	public String sendPostRequest3(String incomingURL, HashMap<String, String> param, String requestMethod, String userId, boolean resetCookie) {
		String result = "";
		try {
			Response response;
			Method method = Method.POST;

			if (requestMethod != null && requestMethod == "G")
				method = Method.GET;

			Connection conn = getConnection(incomingURL, param,
					method, userId);
			response = conn.execute();
			clientCookie.putAll(response.cookies());
			if (response != null)
				result = response.body();
			// getSessionStage needs a non-null page; result here is "" or the body.
			clientLink = getSessionStage(result);
			if (clientLink!=null && userId!=null){
				if (activity instanceof LibraryTabWidget){
					LibraryTabWidget libraryTabWidget = (LibraryTabWidget) activity;
					libraryTabWidget.setClientRenewLink(userId, clientLink);
				} else if (intentService instanceof LibraryIntentService) {
					intentService.setClientRenewLink(userId, clientLink);
				}
			}

			// The account link is the href after the account marker, with quotes removed.
			if (result.indexOf("找不到頁面") >= 0) {
				int curIndex;
				String nextUrl = null;
				curIndex = result.indexOf("我的帳戶");
				if (curIndex >= 0) {
					curIndex = result.indexOf("href=", curIndex);
					if (curIndex >= 0) {
						result = result.substring(curIndex + "href=".length());
						curIndex = result.indexOf("\">");
						if (curIndex >= 0) {
							result = result.substring(0, curIndex);
							nextUrl = result.replace("\"", "");
						}
					}
				}
				if (nextUrl == null)
					nextUrl = "?wicket:bookmarkablePage=:com.vtls.chamo.webapp.component.PatronListIndexPage&amp;theme=mobile";

				response = getConnection(
						baseUrl + "/" + nextUrl, null,
						(requestMethod == "P" ? Method.GET : Method.POST),
						userId).execute();
				clientCookie.putAll(response.cookies());
				result = response.body();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public Connection getConnection(String incomingURL,
			HashMap<String, String> param, Method requestMethod, String userId) {
		return getConnection(incomingURL, param, requestMethod, userId, true);
	}

	/**
	 * For a userId, switches clientCookie to that account's map and rewrites the URL's session
	 * stage with the stored token; without one, starts an empty cookie map. The connection uses a
	 * desktop user agent, a 10 second timeout and ignoreContentType so JSON replies are accepted.
	 * Each param entry becomes form data, a null value sent as "".
	 */
	public Connection getConnection(String incomingURL,
			HashMap<String, String> param, Method requestMethod, String userId, boolean resetCookie) {
		if (userId != null) {
			getClientCookie(userId);
			clientLink = getClientRenewLink(userId);
			if (clientLink != null) {
				incomingURL = updateIncomingURL(incomingURL, clientLink);
			}
		} else
			clientCookie = new HashMap<String, String>();

		Connection conn = Jsoup
				.connect(toCatalogue(incomingURL))
				.userAgent(USER_AGENT)
				.cookies(clientCookie).method(requestMethod).timeout(10000)
				.ignoreContentType(true);
		if (param != null) {
			for (Object key : param.keySet()) {
				Object value = param.get(key);
				if (value == null)
					value = "";
				conn.data(key.toString(), value.toString());
			}
		}

		return conn;
	}

	/**
	 * With the system property "catalogue.origin" set, such as http://127.0.0.1:8080, every request
	 * goes to that origin with its path and query kept; without it the URL stays as it is.
	 */
	private static String toCatalogue(String url) {
		String origin = System.getProperty("catalogue.origin");
		// The pattern matches only the scheme and host up to the first slash; a URL without an
		// http or https scheme is left as it is.
		return origin == null ? url : url.replaceFirst("^https?://[^/]+", origin);
	}

	/**
	 * Installs, as the process-wide default for HttpsURLConnection, an SSL context whose trust
	 * manager passes both client and server checks to the platform default X509TrustManager and
	 * reports no accepted issuers. Any failure is printed and the previous default stays.
	 */
	private static void trustAllHosts() {
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[] {};
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {
				getDefaultTrustManager().checkClientTrusted(chain, authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {
				getDefaultTrustManager().checkServerTrusted(chain, authType);
			}
		} };

		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Platform trust manager that the certificate checks above delegate to
	private static X509TrustManager getDefaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory factory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			factory.init((KeyStore) null);
			// The first X509TrustManager found is used; security errors are rethrown as
			// CertificateException.
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager)
					return (X509TrustManager) trustManager;
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager");
	}

	private String setClientRenewLink(String userId, String linkValue) {
		return setClientLink(userId, 0, linkValue);
	}
	
	private String setClientReserveCancelLink(String userId, String linkValue) {
		return setClientLink(userId, 1, linkValue);
	}
	

	/**
	 * Stores a per-account link with the host: linkType 0 is the renew link, any other value the
	 * reserve-cancel link. The activity is used when it is a LibraryTabWidget, the service
	 * otherwise; the return value is null.
	 */
	private String setClientLink(String userId, int linkType, String linkValue) {
		String link = null;
		if (userId != null) {
			if (activity instanceof LibraryTabWidget) {
				LibraryTabWidget libraryTabWidget = (LibraryTabWidget) activity;
				if (linkType == 0) 
				libraryTabWidget.setClientRenewLink(userId,
															linkValue);
				else
					libraryTabWidget.setClientReserveCancelLink(userId,
							linkValue);
			} else if (intentService instanceof LibraryIntentService) {
				if (linkType == 0) 
					
					intentService.setClientRenewLink(userId, linkValue);
				else
					intentService.setClientReserveCancelLink(userId, linkValue);
					
			}
		}
		return link;
	}

	private String getClientRenewLink(String userId) {
		return getClientLink(userId, 0);
	}
	
	private String getClientReserveCancelLink(String userId) {
		return getClientLink(userId, 1);
	}
	
	/**
	 * Reads a per-account link (0 renew, otherwise reserve-cancel) from the host into clientLink;
	 * when the host has none, null is stored under that id. With a null userId or no host, the
	 * current clientLink is returned unchanged.
	 */
	private String getClientLink(String userId, int linkType) {
		if (userId != null) {
			if (activity instanceof LibraryTabWidget) {
				LibraryTabWidget libraryTabWidget = (LibraryTabWidget) activity;
				clientLink = linkType==0? 
						libraryTabWidget.getClientRenewLink(userId):
						libraryTabWidget.getClientReserveCancelLink(userId);
				if (clientLink == null) {
					if (linkType==0)
					libraryTabWidget.setClientRenewLink(userId, clientLink);
					else 
						libraryTabWidget.setClientReserveCancelLink(userId, clientLink);
						
				}
			} else if (intentService instanceof LibraryIntentService) {

				clientLink = linkType==0? 
						intentService.getClientRenewLink(userId):
							intentService.getClientReserveCancelLink(userId);
				if (clientLink == null) {
					if (linkType==0)
					intentService.setClientRenewLink(userId, clientLink);
					else
						intentService.setClientReserveCancelLink(userId, clientLink);
						
						
				}
			}
		}
		return clientLink;
	}

	/**
	 * Returns the host's cookie map for userId, creating and registering an empty one when the
	 * host has none, and leaves it in clientCookie. With a null userId or no host, the current
	 * clientCookie is returned.
	 */
	private Map<String, String> getClientCookie(String userId) {
		if (userId != null) {
			if (activity instanceof LibraryTabWidget) {
				LibraryTabWidget libraryTabWidget = (LibraryTabWidget) activity;
				clientCookie = libraryTabWidget.getClientCookie(userId);
				if (clientCookie == null) {
					clientCookie = new HashMap<String, String>();
					libraryTabWidget.setClientCookie(userId, clientCookie);
				}
			} else if (intentService instanceof LibraryIntentService) {
				clientCookie = intentService.getClientCookie(userId);
				if (clientCookie == null) {
					clientCookie = new HashMap<String, String>();
					intentService.setClientCookie(userId, clientCookie);
				}
			}
		}
		return clientCookie;
	}

	/**
	 * Replaces the text between the first "page?" and the next "." with clientLink, e.g.
	 * "/wicket/page?3-1.x" with "7-2" gives "/wicket/page?7-2.x". URLs without "page?" are
	 * returned unchanged.
	 */
	private String updateIncomingURL(String incomingURL, String clientLink) {
		int tmpIndex;
		String tmpResultSubfix;
		int tmpIndexSubfix;
		String tmpResult = incomingURL;
		if (clientLink != null && incomingURL != null) {
			tmpIndex = tmpResult.indexOf(SESSION_STAGE_PREFIX);

			if (tmpIndex >= 0) {
				tmpResultSubfix = tmpResult.substring(tmpIndex
						+ SESSION_STAGE_PREFIX.length());
				tmpIndexSubfix = tmpResultSubfix.indexOf(SESSION_STAGE_SUBFIX);

				tmpResult = tmpResult.substring(0, tmpIndex
						+ SESSION_STAGE_PREFIX.length())
						+ clientLink + tmpResultSubfix.substring(tmpIndexSubfix);
			}
		}
		return tmpResult;
	}

	/**
	 * Finds the first "action=" in the page and the "page?" after it, and returns the text up to
	 * the next ".", e.g. "4-2" from action="./page?4-2.x". Values longer than five characters or
	 * without "-" give null, as does a page lacking either marker. result must not be null.
	 */
	private String getSessionStage(String result) {
		String tmpResult = null;
		int tmpIndex = result.indexOf(SESSION_ACTION);
		if (tmpIndex >= 0) {
			tmpResult = result.substring(tmpIndex);

			tmpIndex = tmpResult.indexOf(SESSION_STAGE_PREFIX);

			if (tmpIndex >= 0) {
				tmpResult = tmpResult.substring(tmpIndex
						+ SESSION_STAGE_PREFIX.length());
				tmpIndex = tmpResult.indexOf(SESSION_STAGE_SUBFIX);
				if (tmpIndex >= 0)
					tmpResult = tmpResult.substring(0, tmpIndex);
				if (tmpResult.length()>5 || tmpResult.indexOf("-")<0){
					tmpResult = null;
				}
			} else
				tmpResult=null;
		}
		return tmpResult;
	}
	
	public String getEncString() {
		return encString;
	}

	public void setEncString(String encString) {
		this.encString = encString;
	}

	public String getPrevUser() {
		return prevUser;
	}

	public void setPrevUser(String prevUser) {
		this.prevUser = prevUser;
	}
	
	/**
	 * Account summary page in the desktop theme and traditional-Chinese locale; getLoginEncString
	 * loads it to test the session.
	 */
	private final static String SUMMARY_URL = "https://webcat.hkpl.gov.hk/wicket/bookmarkable/com.vtls.chamo.webapp.component.patron.PatronAccountPage?theme=WEB&locale=zh_TW";
	/**
	 * Desktop browser user agent sent with every jsoup request.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36";
	/**
	 * Markers used by getSessionStage and updateIncomingURL: the token starts after "page?" and
	 * ends at the next ".".
	 */
	private static final String SESSION_ACTION = "action=";
	private static final String SESSION_STAGE_PREFIX = "page?";
	private static final String SESSION_STAGE_SUBFIX = ".";

}
