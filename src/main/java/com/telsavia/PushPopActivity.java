/*
 * Pop-up screen for a pushed message. It shows the HTML text passed in the intent extra named by
 * POP_MESSAGE, with clickable links. One button only closes the pop-up, and the other opens the
 * app's main tab screen.
 */
package com.telsavia;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class PushPopActivity extends BaseActivity{
	public static String POP_MESSAGE="message";
	
	String popMessage = null;
	TextView textPopMessage = null;
	Button buttonClose = null;
	Button buttonOpenApp = null;
	WindowManager mWinMgr = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.push_popup);
		
		mWinMgr = (WindowManager) getSystemService(WINDOW_SERVICE);			
		WindowManager.LayoutParams params = getWindow().getAttributes();
		
		// Narrows the window to the display width less 100 pixels, for example 980 on a display
		// 1080 pixels wide.
		params.width = mWinMgr.getDefaultDisplay().getWidth()-100; // display width
		
		getWindow().setAttributes(params);
		
		Intent intent = getIntent ();
		
		popMessage = intent.getStringExtra(POP_MESSAGE);
		
		textPopMessage = (TextView)findViewById(R.id.txt_pop_message);
		
		
		textPopMessage.setText(Html.fromHtml(popMessage));
		// LinkMovementMethod makes links in the rendered HTML respond to taps.
		textPopMessage.setMovementMethod(LinkMovementMethod.getInstance());
				
		buttonClose = (Button)findViewById(R.id.button_ok);
		
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				PushPopActivity.this.finish();
			}
		});
		
		buttonOpenApp = (Button)findViewById(R.id.button_open_app);
		
		buttonOpenApp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// NEW_TASK with CLEAR_TOP brings back a running LibraryTabWidget and clears the
				// activities above it, or starts it in a new task. The pop-up then closes itself.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				        Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				intent.setClass(getApplicationContext(), LibraryTabWidget.class);
				startActivity(intent);
				PushPopActivity.this.finish();
			}
		});
		
	}
}
