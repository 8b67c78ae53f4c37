/*
 * Lists saved login accounts and lets the user create, edit or delete them through one popup
 * dialog. updateListView reads accounts from AccountHelper into the ListView. A row tap or the add
 * menu item calls showLoginPopup, which builds the dialog and stores its EditText fields in
 * activity fields. Creating an account, and updating one with a changed ID or password, start
 * LoginService. handler acts on the MSG_ codes and writes the record from those same popup fields.
 * Every successful change reloads the list, sets forceRefresh on both book list activities and
 * marks all stored book records old.
 */
package com.telsavia;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.WelvoVik.HoloEverywhere.AlertDialog;
import com.WelvoVik.HoloEverywhere.Dialog;
import com.WelvoVik.HoloEverywhere.Toast;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telsavia.bean.AccountBean;
import com.telsavia.db.AccountHelper;
import com.telsavia.db.BookHelper;
import com.telsavia.service.LoginService;
import com.telsavia.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountlistActivity extends BaseActivity {
	/**
	 * Each row is a one-entry map whose "result" key holds an AccountBean; updateListView replaces
	 * the whole list rather than clearing it.
	 */
	ArrayList<HashMap<String, AccountBean>> lv_arr = new ArrayList<HashMap<String, AccountBean>>(); // 建立ListView項目List
	private SimpleAdapter accountList; // ListView設配器
	private HashMap<String, AccountBean> map;
	private ListView lv;
	private Context context;
	private EditText nickname;
	private EditText password;
	private EditText userId;
	private EditText textId;
	private EditText textPassword;
	private EditText textNickname;
	/**
	 * Watcher sets this to true when the ID or password field changes. It decides whether
	 * confirming an update re-checks the login through LoginService or only rewrites the local
	 * record.
	 */
	private boolean checkUpdate = false;
	private StringEncrypter stringEncrypter;
	private Button buttonAdd;
	private Button buttonCreate;
	private Button buttonCancel;
	private Button buttonUpdate;
	private Button buttonDelete;
	/**
	 * Holds the account of the last tapped row, and keeps its old value if a tap yields no row.
	 * The local update path and delete both use its ID.
	 */
	private AccountBean accountBean;
	private AccountHelper accountHelper;
	private BookHelper bookHelper;
	private Display display = null;
	/**
	 * Stays -1 until updateListView finds at least one row, then holds that row count; onCreate
	 * loads an ad only when it is positive.
	 */
	private int noOfAccounts = -1;
	public final static String MSG_KEY_DBRESULT = "DBRESULT";
	public static final String ACTION_CREATE = "CREATE";
	public static final String ACTION_UPDATE = "UPDATE";

	public final static int MSG_CREATE_LOGIN_SUCCESS = 1;
	public final static int MSG_UPADTE_LOGIN_SUCCESS = 2;
	public final static int MSG_UPDATE_LOGIN_FAILED = 3;
	public final static int MSG_UPDATE_MAINTENANCE_FAILED = 4;
	/**
	 * For the two success codes this writes the record from whatever the popup fields hold when
	 * the message is handled, not from values captured when LoginService started.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int result = msg.what;
			long dbResult = -1;
			switch (result) {
			case MSG_CREATE_LOGIN_SUCCESS:
				dbResult = accountHelper.createRecord(userId.getText().toString(), password.getText().toString(), null, null, nickname
						.getText().toString());
				// Only a result above 0 counts as success; 0 or a negative value shows the failure
				// dialog and leaves the popup open.
				if (dbResult > 0) {
					showDialogMessage(R.string.dialog_login_account_created);
					// dismiss is skipped while finishing, and any exception it throws is ignored,
					// so the list refresh below still runs.
					try {
						if (!isFinishing())
							loginPopup.dismiss();
					} catch (Exception e) {
					}
					updateListView();
					// Flags both book list activities through their static forceRefresh and marks
					// all book records old after any account change.
					BooklistActivity.forceRefresh = true;
					BookReservelistActivity.forceRefresh = true;
					bookHelper.markAllRecordStatusOld();
				} else {
					showDialogMessage(R.string.dialog_login_account_create_failed);
				}
				break;

		    // Same steps as create, but updateRecord is keyed by the popup ID, which edit mode
		    // disables, so it still holds the tapped account's ID.
		    case MSG_UPADTE_LOGIN_SUCCESS:
				dbResult = accountHelper.updateRecord(userId.getText().toString(), password.getText().toString(), null, null, nickname.getText().toString());
				if (dbResult > 0) {
					showDialogMessage(R.string.dialog_login_account_updated);
					try {
						if (!isFinishing())
							loginPopup.dismiss();
					} catch (Exception e) {
					}
					updateListView();
					BooklistActivity.forceRefresh = true;
					BookReservelistActivity.forceRefresh = true;
					bookHelper.markAllRecordStatusOld();
				} else {
					showDialogMessage(R.string.dialog_login_account_update_failed);
				}
				break;

			// Login and maintenance failures only show a message; the popup stays open so the user
			// can correct the fields.
			case MSG_UPDATE_LOGIN_FAILED:
				showDialogMessage(R.string.dialog_wrong_login);
				break;

			case MSG_UPDATE_MAINTENANCE_FAILED:
				showDialogMessage(R.string.dialog_maintenance);
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		Utils.onActivityCreateSetTheme(this);
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accountlist);
		enableActionBarBack(true);

		// The helpers and the encrypter must exist before updateListView, which reads and decrypts
		// through them.
		accountHelper = new AccountHelper(this);
		bookHelper = new BookHelper(this);
		stringEncrypter = new StringEncrypter(AccountHelper.KSP);

		// 綁定ListView
		lv = (ListView) findViewById(R.id.account_list);
		// A tap opens the popup in edit mode, filled from that row's account.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View currView, int position, long id) {

				HashMap<String, AccountBean> selectedItem = (HashMap<String, AccountBean>) lv.getItemAtPosition(position);
				if (selectedItem != null && selectedItem.size() > 0) {
					accountBean = selectedItem.get("result");
				}

				showLoginPopup(accountBean);
			}
		});
		// 更新ListView
		updateListView();
		setTitle(getResources().getString(R.string.menuAccount));

		setAdView(R.id.adView);
		// updateListView just set noOfAccounts, so the ad loads only if an account existed at
		// start.
		if (noOfAccounts > 0) {
			AdView adView = (AdView) this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		
		Toast.makeText(this, R.string.toast_create_account, Toast.LENGTH_LONG).show();
		
		// With no accounts, the create popup opens at once. Posting to the layout view runs it
		// after onCreate has returned instead of inside it.
		if (lv_arr.size() == 0)
		{			
			this.findViewById(R.id.account_list_layout).post(new Runnable() {

				@Override
				public void run() {
					showLoginPopup();		
				}
			});
		}
	}

	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		// The menu resource is chosen to match the current theme.
		if (Utils.getTheme() == Utils.THEME_DARK)
			inflater.inflate(R.menu.menu_account, menu);
		else
			inflater.inflate(R.menu.menu_account_light, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Add opens an empty popup in create mode; other items, including home, fall through to
		// BaseActivity.
		case R.id.menu_account_add: {
			showLoginPopup();
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each showLoginPopup call replaces this; handler and the button listeners dismiss whichever
	 * popup is current.
	 */
	private Dialog loginPopup;

	private void showLoginPopup() {
		this.showLoginPopup(null);
	}

	private void showLoginPopup(AccountBean account) {
		loginPopup = new Dialog(context, (Utils.getTheme() == Utils.THEME_DARK) ? R.style.CustomDialogThemeDark : R.style.CustomDialogThemeLight);
		loginPopup.setContentView(R.layout.login_popup);
		// The width is the display width less 100 pixels, for example 620 on a 720-pixel display;
		// the height wraps the content.
		loginPopup.getWindow().setLayout(this.getDisplay().getWidth() - 100, LayoutParams.WRAP_CONTENT);
		userId = (EditText) loginPopup.findViewById(R.id.txt_id);
		password = (EditText) loginPopup.findViewById(R.id.txt_password);
		nickname = (EditText) loginPopup.findViewById(R.id.txt_nickname);

		Watcher watcher = new Watcher();
		NicknameWatcher nicknameWatcher = new NicknameWatcher();

		// ID and password use Watcher, which also sets checkUpdate. Nickname uses NicknameWatcher,
		// so a nickname-only edit is saved without a login check.
		userId.addTextChangedListener(watcher);
		password.addTextChangedListener(watcher);
		nickname.addTextChangedListener(nicknameWatcher);

		buttonCreate = (Button) loginPopup.findViewById(R.id.button_create);
		buttonCreate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refuses a duplicate ID before any login attempt. sqlEscapeString quotes the ID
				// and doubles inner quotes, so O'Neil becomes 'O''Neil'. The cursor is closed on
				// both branches.
				Cursor cursor = accountHelper.getAccounts("ID=" + DatabaseUtils.sqlEscapeString(userId.getText().toString()));
				if (cursor != null && cursor.getCount() > 0) {
					showDialogMessage(R.string.dialog_login_account_existed);
					cursor.close();
				} else {
					if (cursor != null) cursor.close();
					// Nothing is stored here; handler writes the record when
					// MSG_CREATE_LOGIN_SUCCESS arrives.
					new LoginService(AccountlistActivity.this, AccountlistActivity.this).execute(new String[] { userId.getText().toString(),
							password.getText().toString(), ACTION_CREATE });
				}
			}
		});

		buttonCancel = (Button) loginPopup.findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (!isFinishing())
						loginPopup.dismiss();
				} catch (Exception e) {
				}
			}
		});

		buttonUpdate = (Button) loginPopup.findViewById(R.id.button_update);
		buttonUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AccountlistActivity.this);
				builder.setMessage(R.string.dialog_update).setCancelable(false)
						.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// If the ID or password changed, run the login check and let
								// handler write the record. Otherwise update only the password and
								// nickname locally under accountBean's ID.
								if (checkUpdate) {
									new LoginService(AccountlistActivity.this, AccountlistActivity.this).execute(new String[] {
											userId.getText().toString(), password.getText().toString(), ACTION_UPDATE });
								} else {
									int result = accountHelper.updateRecord(accountBean.getId(), password.getText().toString(), null, null,
											nickname.getText().toString());
									if (result > 0) {
										updateListView();
										showDialogMessage(R.string.dialog_login_account_updated);
										BooklistActivity.forceRefresh = true;
										BookReservelistActivity.forceRefresh = true;
										try {
											if (!isFinishing())
												loginPopup.dismiss();
										} catch (Exception e) {
										}
									} else {
										showDialogMessage(R.string.dialog_login_account_update_failed);
									}
								}
							}
						}).setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		buttonDelete = (Button) loginPopup.findViewById(R.id.button_delete);
		buttonDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AccountlistActivity.this);
				builder.setMessage(R.string.dialog_delete).setCancelable(false)
						.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Deletes by the tapped account's ID; a result above 0 means
								// success.
								int result = accountHelper.deleteRecordFromDB(accountBean.getId());
								if (result > 0) {
									updateListView();
									showDialogMessage(R.string.dialog_login_account_deleted);
									try {
										if (!isFinishing())
											loginPopup.dismiss();
									} catch (Exception e) {
									}
									BooklistActivity.forceRefresh = true;
									BookReservelistActivity.forceRefresh = true;
									bookHelper.markAllRecordStatusOld();
								} else {
									showDialogMessage(R.string.dialog_login_account_delete_failed);
								}
							}
						}).setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		// Edit mode fills the fields from the account and locks the ID; create mode hides Update
		// and shows a disabled Create button.
		if (account != null) {
			userId.setText(account.getId());
			password.setText(account.getPassword());
			nickname.setText(account.getNickname());
			buttonDelete.setVisibility(View.VISIBLE);
			buttonUpdate.setVisibility(View.VISIBLE);
			// The setText calls above fired the watchers and may have enabled Update. Disabling it
			// here keeps it off until the user edits a field.
			buttonUpdate.setEnabled(false);
			buttonCreate.setVisibility(View.GONE);
			userId.setEnabled(false);
		} else {
			buttonUpdate.setVisibility(View.GONE);
			buttonCreate.setVisibility(View.VISIBLE);
			buttonCreate.setEnabled(false);
		}
		loginPopup.show();

		// This is reset after the setText calls, so filling in the fields for edit mode does not
		// count as a change; only later user edits set it.
		checkUpdate = false;
	}

	// EditText輸入文字監聽
	class NicknameWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Create and Update are enabled only when all three fields are non-empty, so clearing
			// the nickname disables both. The hidden button is toggled too.
			if (!"".equals(userId.getText().toString()) && !"".equals(password.getText().toString()) && !"".equals(nickname.getText().toString())) {
				buttonCreate.setEnabled(true);
				buttonUpdate.setEnabled(true);
			} else {
				buttonCreate.setEnabled(false);
				buttonUpdate.setEnabled(false);
			}
		}
	}

	// EditText輸入文字監聽
	class Watcher extends NicknameWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			super.onTextChanged(s, start, before, count);
			// Only ID and password edits set the flag, after the shared enable check has run.
			checkUpdate = true;
		}
	}

	private void checkLoginInfo() {
		if ("".equals(textId.getText().toString()) || "".equals(textPassword.getText().toString())
				|| "".equals(textNickname.getText().toString())) {
			buttonAdd.setEnabled(false);
		} else {
			buttonAdd.setEnabled(true);
		}
	}

	// 顯示ListView
	public void updateListView() {
		// Reads columns by index: 0 is the ID, 1 is a blob passed through decrypt, and 2 is the
		// nickname. The loop advances once per counted row with moveToNext.
		Cursor cursor = accountHelper.loadAccountListFromDB();
		lv_arr = new ArrayList<HashMap<String, AccountBean>>();
		if (cursor != null && cursor.getCount() > 0) {
			noOfAccounts = cursor.getCount();
			for (int i = 0; i < noOfAccounts; i++) {
				String decPassword = stringEncrypter.decrypt(cursor.getBlob(1));
				AccountBean account = new AccountBean();
				account.setId(cursor.getString(0));
				account.setPassword(decPassword);
				account.setNickname(cursor.getString(2));
				// For a label L and nickname N, the stored row text is "L:N\n".
				String tmpResult = getResources().getString(R.string.account_nickname) + ":" + account.getNickname()+"\n";
				account.setString(tmpResult);
				map = new HashMap<String, AccountBean>();
				map.put("result", account);
				lv_arr.add(map);
				cursor.moveToNext();

			}
		}
		if (cursor != null) {
			cursor.close();
		}
		// A new SimpleAdapter is built on each reload, binding each row's "result" value to
		// R.id.ItemText.
		accountList = new SimpleAdapter(this, lv_arr, // 資料來源
				R.layout.searchitem, // ListItem的XML實作
				new String[] { "result" },

				new int[] { R.id.ItemText });

		lv.setAdapter(accountList);
	}

	/**
	 * Fetches the default display from WindowManager on the first call and caches it;
	 * showLoginPopup uses it for the popup width.
	 */
	public Display getDisplay() {
		if (display == null) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			display = wm.getDefaultDisplay();
		}
		return display;
	}

}
