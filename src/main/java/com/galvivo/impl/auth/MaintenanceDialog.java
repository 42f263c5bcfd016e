/*
 * Builds a maintenance popup from either V1 or V4 maintenance info and runs the action of the
 * pressed button once the popup is dismissed. A button click only records an action and a URL in
 * the shared actionV1 or actionV4 field and the url field. Those fields start from the info's
 * default action and url. The dismiss listener then either reports a timeout, ignores a back-key
 * dismissal, or passes the recorded action to executeButtonAction. V4 actions are mapped onto the
 * V1 enum, so one method decides between opening a URL, notifying the caller's listener and
 * calling Android.finish().
 */
package com.galvivo.impl.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.base.Android;

import java.util.HashSet;

public class MaintenanceDialog {

	// alert message button action
	private Auth.AuthMaintenanceActionType actionV1 = Auth.AuthMaintenanceActionType.DONE;
	/**
	 * Only the V4 constructor writes this field; the V1 path uses actionV1. Both constructors
	 * share url.
	 */
	private AuthV4.AuthV4MaintenanceActionType actionV4 = AuthV4.AuthV4MaintenanceActionType.DONE;
	private String url = null;
	private final AuthMaintenancePopupDialog maintenanceDialog;
	
	/**
	 * Adds a callback that carries a V1 action type. The inherited plain onDismiss is what the
	 * DONE case calls.
	 */
	public interface OnDismissListener extends DialogInterface.OnDismissListener {
		public void onDismissWithButtonAction(DialogInterface dialog, Auth.AuthMaintenanceActionType action);
	}
	
	public MaintenanceDialog(final Context context, final Auth.AuthMaintenanceInfo maintenance, final OnDismissListener dismissListener) {
        // A null action in the info falls back to DONE, so a dismissal with no recorded change
        // only notifies onDismiss.
        this.actionV1 = maintenance.action != null ? maintenance.action : Auth.AuthMaintenanceActionType.DONE;
        this.url = maintenance.url;
        
		final HashSet<Auth.AuthMaintenanceActionType> types = new HashSet<>();
		final AuthMaintenancePopupDialog.Builder builder = new AuthMaintenancePopupDialog.Builder(context);
		builder.setTitle(maintenance.title);
		builder.setMessage(maintenance.message);
		builder.setTimer(maintenance.remainingTime);
		// There are three button layouts. Both customer fields non-empty gives a link button plus
		// the default button. A null or empty exButtons gives one default button. Otherwise there
		// is one button per exButtons entry.
		if(!TextUtils.isEmpty(maintenance.customerButton) && !TextUtils.isEmpty(maintenance.customerLink)) {
			builder.setButton1(maintenance.customerButton, new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					actionV1 = Auth.AuthMaintenanceActionType.OPEN_URL;
					url = maintenance.customerLink;
				}
			});
			// The empty handler leaves the info's default action and url in place.
			builder.setButton2(maintenance.button, new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			// Only the default action goes into types here; the customer button's OPEN_URL is not
			// added.
			types.add(maintenance.action);
		} else if(maintenance.exButtons == null || 0 >= maintenance.exButtons.size()) {
			builder.setButton1(maintenance.button, new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			types.add(maintenance.action);
		} else {
			// The handlers index exButtons when clicked, not when built. A third button appears
			// only when the list holds exactly three entries, so a list of four or more shows two
			// buttons.
			if(0 < maintenance.exButtons.size()) {
				builder.setButton1(maintenance.exButtons.get(0).button, new OnClickListener() {
					@Override
					public void onClick(View v) {
						actionV1 = maintenance.exButtons.get(0).action;
						url = maintenance.exButtons.get(0).url;
					}
				});
				types.add(maintenance.exButtons.get(0).action);
			}
			if(2 <= maintenance.exButtons.size()) {
				builder.setButton2(maintenance.exButtons.get(1).button, new OnClickListener() {
					@Override
					public void onClick(View v) {
						actionV1 = maintenance.exButtons.get(1).action;
						url = maintenance.exButtons.get(1).url;
					}
				});
				types.add(maintenance.exButtons.get(1).action);
			}
			if(3 == maintenance.exButtons.size()) {
				builder.setButton3(maintenance.exButtons.get(2).button, new OnClickListener() {
					@Override
					public void onClick(View v) {
						actionV1 = maintenance.exButtons.get(2).action;
						url = maintenance.exButtons.get(2).url;
					}
				});
				types.add(maintenance.exButtons.get(2).action);
			}
		}
		
		// With the exit event enabled, a timeout dismissal goes straight to the listener as
		// TIMEOVER. Otherwise a back-key dismissal runs nothing, and any other dismissal executes
		// the recorded action. With the exit event disabled, the timer is not checked.
		builder.setDissmissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.d("maintenanceDialog","=== onDismiss ===");
				if(Configuration.getExitEventEnabled()) {
					// 타임아웃에 의한 dismiss
					if(builder.getTimer() == -99) {
						if(dismissListener != null) dismissListener.onDismissWithButtonAction(maintenanceDialog, Auth.AuthMaintenanceActionType.TIMEOVER);
					} else {
						if(!maintenanceDialog.isDismissByBackKey()) {
							executeButtonAction(context, actionV1, url, dismissListener);
						}
					}
				} else {
					if(!maintenanceDialog.isDismissByBackKey()) {
						executeButtonAction(context, actionV1, url, dismissListener);
					}
				}
			}
		});
		
		// The listener above reads maintenanceDialog only when a dismissal happens, which is after
		// this assignment.
		maintenanceDialog = builder.create();
		// Passes the set of actions the buttons can trigger to the newly created popup.
		maintenanceDialog.makeBackKeyTypeV1(types);
    }
	
	public MaintenanceDialog(final Context context, final AuthV4.AuthV4MaintenanceInfo maintenance, final OnDismissListener dismissListener) {
        this.actionV4 = maintenance.action != null ? maintenance.action : AuthV4.AuthV4MaintenanceActionType.DONE;
        this.url = maintenance.url;
        
		final HashSet<AuthV4.AuthV4MaintenanceActionType> types = new HashSet<>();
		final AuthMaintenancePopupDialog.Builder builder = new AuthMaintenancePopupDialog.Builder(context);
		
		StringBuffer sb = new StringBuffer();
		// Example: dates "A" and "B" with message "M" give "A - B\n\nM". If either date is empty,
		// the message stands alone.
		if(!TextUtils.isEmpty(maintenance.startDate) && !TextUtils.isEmpty(maintenance.endDate)) {
			sb.append(maintenance.startDate);
			sb.append(" - ");
			sb.append(maintenance.endDate);
			sb.append("\n\n");
			sb.append(maintenance.message);
		} else {
			sb.append(maintenance.message);
		}
		
		builder.setTitle(maintenance.title);
		builder.setMessage(sb.toString());
		builder.setTimer(maintenance.remainingTime);
		if(!TextUtils.isEmpty(maintenance.customerButton) && !TextUtils.isEmpty(maintenance.customerLink)) {
			builder.setButton1(maintenance.customerButton, new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					actionV4 = AuthV4.AuthV4MaintenanceActionType.OPEN_URL;
					url = maintenance.customerLink;
				}
			});
			builder.setButton2(maintenance.button, new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			types.add(maintenance.action);
		} else if(maintenance.exButtons == null || 0 >= maintenance.exButtons.size()) {
			builder.setButton1(maintenance.button, new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			types.add(maintenance.action);
		} else {
			if(0 < maintenance.exButtons.size()) {
				builder.setButton1(maintenance.exButtons.get(0).button, new OnClickListener() {
					@Override
					public void onClick(View v) {
						actionV4 = maintenance.exButtons.get(0).action;
						url = maintenance.exButtons.get(0).url;
					}
				});
				types.add(maintenance.exButtons.get(0).action);
			}
			if(2 <= maintenance.exButtons.size()) {
				builder.setButton2(maintenance.exButtons.get(1).button, new OnClickListener() {
					@Override
					public void onClick(View v) {
						actionV4 = maintenance.exButtons.get(1).action;
						url = maintenance.exButtons.get(1).url;
					}
				});
				types.add(maintenance.exButtons.get(1).action);
			}
			if(3 == maintenance.exButtons.size()) {
				builder.setButton3(maintenance.exButtons.get(2).button, new OnClickListener() {
					@Override
					public void onClick(View v) {
						actionV4 = maintenance.exButtons.get(2).action;
						url = maintenance.exButtons.get(2).url;
					}
				});
				types.add(maintenance.exButtons.get(2).action);
			}
		}
		
		builder.setDissmissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.d("maintenanceDialog","=== onDismiss ===");
				if(Configuration.getExitEventEnabled()) {
					if(builder.getTimer() == -99) {
						// Reports the V1 TIMEOVER constant, because the listener interface accepts
						// only that enum.
						if(dismissListener != null) dismissListener.onDismissWithButtonAction(maintenanceDialog, Auth.AuthMaintenanceActionType.TIMEOVER);
					} else {
						if(!maintenanceDialog.isDismissByBackKey()) {
							executeButtonAction(context, actionV4, url, dismissListener);
						}
					}
				} else {
					if(!maintenanceDialog.isDismissByBackKey()) {
						executeButtonAction(context, actionV4, url, dismissListener);
					}
				}
			}
		});
		
		maintenanceDialog = builder.create();
		maintenanceDialog.makeBackKeyTypeV4(types);
	}

	public void show() {
		// Posted to the main looper, so callers on any thread can show the popup.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				maintenanceDialog.show();
			}
		});
	}

	/**
	 * Maps each V4 action onto the V1 constant of the same name. Any other V4 constant becomes
	 * UNDEFINED.
	 */
	private void executeButtonAction(final Context context, final AuthV4.AuthV4MaintenanceActionType action, String url, OnDismissListener dismissListener) {
		switch(action) {
			case UNDEFINED:
				executeButtonAction(context, Auth.AuthMaintenanceActionType.UNDEFINED, url, dismissListener);
				break;
			case DONE:
				executeButtonAction(context, Auth.AuthMaintenanceActionType.DONE, url, dismissListener);
				break;
			case EXIT:
				executeButtonAction(context, Auth.AuthMaintenanceActionType.EXIT, url, dismissListener);
				break;
			case OPEN_URL:
				executeButtonAction(context, Auth.AuthMaintenanceActionType.OPEN_URL, url, dismissListener);
				break;
			case TIMEOVER:
				executeButtonAction(context, Auth.AuthMaintenanceActionType.TIMEOVER, url, dismissListener);
				break;
			default:
				executeButtonAction(context, Auth.AuthMaintenanceActionType.UNDEFINED, url, dismissListener);
				break;
		}
	}
	
	/**
	 * Some cases have no break and run into the next one. With the exit event disabled, OPEN_URL
	 * calls Android.finish() and then also the listener's onDismiss, and EXIT runs the default
	 * branch, which calls Android.finish(). TIMEOVER and UNDEFINED reach the default branch and
	 * are reported as UNDEFINED.
	 */
	@SuppressWarnings("incomplete-switch")
	private void executeButtonAction(final Context context, final Auth.AuthMaintenanceActionType action, String url, OnDismissListener dismissListener) {
        switch(action) {
        	case OPEN_URL:
        		if(!TextUtils.isEmpty(url)) {
                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
                    // Activity. A launch failure is only printed, and the steps below still run.
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                    	context.startActivity(viewIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
        		}
        		// With the exit event enabled, the listener receives OPEN_URL, or the app finishes
        		// when there is no listener.
        		if(Configuration.getExitEventEnabled()) {
        			if(dismissListener != null) { 
        				dismissListener.onDismissWithButtonAction(maintenanceDialog, Auth.AuthMaintenanceActionType.OPEN_URL);
        			} else {
        				Android.finish();
        			}
        			break;
        		} else {
        			Android.finish();
        		}
        	case DONE:
        		// DONE only calls the listener's plain onDismiss and never finishes the app.
        		if(dismissListener != null) dismissListener.onDismiss(maintenanceDialog);
        		break;
        	case EXIT:
        		if(Configuration.getExitEventEnabled()) {
            		if(dismissListener != null) {
            			dismissListener.onDismissWithButtonAction(maintenanceDialog, Auth.AuthMaintenanceActionType.EXIT);
            		} else {
            			Android.finish();
            		}
            		break;
        		}
        	default:
        		// Example: a V1 exButton whose action is TIMEOVER, with the exit event enabled and
        		// a listener present, ends here and reports UNDEFINED.
        		if(Configuration.getExitEventEnabled()) {
        			if(dismissListener != null) {
        				dismissListener.onDismissWithButtonAction(maintenanceDialog, Auth.AuthMaintenanceActionType.UNDEFINED);
        			} else {
        				Android.finish();
        			}
        		} else {
        			Android.finish();
        		}
        		break;
        }
	}
}
