/*
 * Builds a modal dialog that asks the user to settle an account conflict and reports the answer to
 * an AuthV4 listener. The constructor styles the window, loads the layout, picks the main message
 * from the provider type and wires both buttons to dismiss(boolean). That method closes the dialog
 * and then calls the listener with a player-change result for "yes" or a default result for "no".
 * show() resizes five spacer views after display so they scale with the main message's rendered
 * height.
 */
package com.galvivo.impl.authv4.helper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.Resource;

public class AuthV4HelperConflictDialog extends Dialog
{
	
	Context context = null;
	
	AuthV4.Helper.AuthV4HelperListener listener = null;
	
	AuthV4.ProviderType providerType = null;
	
	public Button button_yes = null;
	
	public Button button_no = null;
	
	private TextView margin1 = null;
	
	private TextView margin2 = null;
	
	private TextView margin3 = null;
	
	private TextView margin4 = null;
	
	private TextView margin5 = null;
	
	private TextView mainText = null;
	
	private TextView subText = null;
	
	/**
	 * The context is always taken from Configuration, so the dialog is bound to whatever context
	 * that class holds when it is constructed.
	 */
	public AuthV4HelperConflictDialog
	(AuthV4.ProviderType providerType, AuthV4.Helper.AuthV4HelperListener listener)
	{
		super(Configuration.getContext());
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
		lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);
		
		setContentView(Resource.getLayoutId(Configuration.getContext(), "hive_authv4helper_conflictdialog"));
		// Back and outside taps cannot close the dialog, so the listener is only reached through
		// one of the two buttons.
		this.setCancelable(false);
		
		mainText = (TextView)findViewById(Resource.getViewId(Configuration.getContext(), "conflictdialog_conflictmsg"));
		subText = (TextView)findViewById(Resource.getViewId(Configuration.getContext(), "conflictdialog_warningmsg"));
		margin1 = (TextView)findViewById(Resource.getViewId(Configuration.getContext(), "conflictdialog_margin1"));
		margin2 = (TextView)findViewById(Resource.getViewId(Configuration.getContext(), "conflictdialog_margin2"));
		margin3 = (TextView)findViewById(Resource.getViewId(Configuration.getContext(), "conflictdialog_margin3"));
		margin4 = (TextView)findViewById(Resource.getViewId(Configuration.getContext(), "conflictdialog_margin4"));
		margin5 = (TextView)findViewById(Resource.getViewId(Configuration.getContext(), "conflictdialog_margin5"));
		
		button_yes = (Button)findViewById(Resource.getViewId(Configuration.getContext(), "conflictdialog_button_yes"));
		button_no = (Button)findViewById(Resource.getViewId(Configuration.getContext(), "conflictdialog_button_no"));	
		// GOOGLE gets one conflict message; every other provider type, including null, gets the
		// second one.
		if (providerType == AuthV4.ProviderType.GOOGLE)
			mainText.setText(Resource.getString(Configuration.getContext(),"hive_authv4helper_dialog_conflictmsg1"));
		else
			mainText.setText(Resource.getString(Configuration.getContext(),"hive_authv4helper_dialog_conflictmsg2"));		
		subText.setText(Resource.getString(Configuration.getContext(),"hive_authv4helper_dialog_warningmsg"));
		button_yes.setText(Resource.getString(Configuration.getContext(),"hive_authv4helper_dialog_yesbutton"));
		button_no.setText(Resource.getString(Configuration.getContext(),"hive_authv4helper_dialog_nobutton"));
		
		button_yes.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss(true);
				} 
			}
		);
		
		button_no.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss(false);
				} 
			}
		);
					
		// The click handlers read listener only when a button is pressed, so assigning it after
		// they are installed still reaches them.
		this.providerType = providerType;
		this.listener = listener;
	}
	
	/**
	 * Calls the listener exactly once per button press, passing null as the second argument. "Yes"
	 * reports error code -15 with AuthV4PlayerChange, and "no" reports a default-constructed
	 * ResultAPI.
	 */
	public void dismiss(boolean selectYes)
	{
		// Closing happens before the callback, so the listener runs with the dialog already
		// dismissed.
		this.dismiss();
		
		if (selectYes == true)
		{
			ResultAPI result = new ResultAPI(-15,  ResultAPI.Code.AuthV4PlayerChange);
			listener.onAuthV4Helper(result, null);
		}
		else
		{
			ResultAPI result = new ResultAPI();
			listener.onAuthV4Helper(result, null);
		}
	}
	
	/**
	 * The resize is posted with a 10 ms delay rather than run inline, so it reads mainText's
	 * height after show() has returned instead of during the call.
	 */
	@Override
	public void show()
	{
		super.show();
		// mainText 높이에 비례하여 margin 적용
		new android.os.Handler().postDelayed
		(
			new Runnable()
			{
				public void run()
				{
					// Integer math runs left to right. A 300 px text gives 300*1/30 = 10, and
					// margins of (int)73.0 = 73, (int)49.0 = 49 and (int)37.0 = 37. Any height
					// under 30 px gives 0, which collapses every margin.
					int textHeight = mainText.getHeight()*1/30;
					int margin1Height = (int)(textHeight * 7.3);
					int margin2Height = (int)(textHeight * 4.9);
					int margin3Height = (int)(textHeight * 3.7);
					margin1.setHeight(margin1Height);
					margin2.setHeight(margin2Height);
					margin3.setHeight(margin3Height);
					// Spacers 3, 4 and 5 share the same height.
					margin4.setHeight(margin3Height);
					margin5.setHeight(margin3Height);
				} 
			}
			,10
		);
	}
}
