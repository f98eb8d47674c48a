/*
 * Requests and tracks the permissions used for tracking: fine location, phone state, and any
 * permissions listed in the current session's config. requestAllPermissions and requestPermission
 * ask the user from an Activity. onPermissionsResult logs the outcome and sends the user to the
 * app settings while anything is still missing. syncPermissionMask compares the live grant state
 * against a bitmask stored in the "env" preferences, then logs, broadcasts and stores every
 * change. syncPermissionMask must run before any other code reads or writes the mask, since it is
 * what loads the preferences.
 */
package com.pririvia.coord;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pririvia.R;
import com.pririvia.app.AppManager;
import com.pririvia.co.de.eng.EventLogger.EventType;
import com.pririvia.co.de.eng.EventLogger;
import com.pririvia.co.de.eng.GManipulator;
import com.pririvia.sdk.DrivewaySDKInterpreter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handles the permissions used for tracking.
 * Some permissions are used internally, others are provided by SDK clients in their configuration.
 *
 * The internal permissions are hardcoded here, together with a mask of granted permissions.
 */
public class PermissionManager {

	public static final String TAG = PermissionManager.class.getCanonicalName();

	/**
	 * These are the two internal entries. applyPermission compares an entry against
	 * locationPermission by reference, to start extra work on a fresh location grant.
	 */
	private static PermissionEntry locationPermission = new PermissionEntry(Manifest.permission.ACCESS_FINE_LOCATION,
			PermissionMask.MASK_LOCATION);
	private static PermissionEntry phonePermission = new PermissionEntry(Manifest.permission.READ_PHONE_STATE,
			PermissionMask.MASK_PHONE);

	/**
	 * mask-related
	 */
//	current mask value
	private static SharedPreferences prefs ;

	/**
	 * Reads through prefs, which stays null until syncPermissionMask loads it. A missing key reads
	 * as 0, meaning no permission has been recorded as granted.
	 */
	private static int getMask(){
		return prefs.getInt("mask", 0);
	}
	/**
	 * commit() writes synchronously, so the stored mask is current when the next sync reads it.
	 */
	private static void setMask(int mask){
        prefs.edit().putInt("mask", mask).commit();
    }

	/**
	 * Each bit is a distinct power of two, so masks combine by OR; location plus phone gives 1 | 2
	 * = 3.
	 */
	public enum PermissionMask {

		MASK_LOCATION(1), MASK_PHONE(2), MASK_CAMERA(4), MASK_STORASGE(8);

		private final int bit;

		private PermissionMask(int bit) {
			this.bit = bit;
		}
	}


	/**
	 * Asks for one permission with request code 201 and does nothing if it is already granted.
	 * When the platform says a rationale is due, the dialog shows the string resource id passed in
	 * rationale, and the request is made only after the user taps OK.
	 */
	public static void requestPermission(final Activity activity, final PermissionEntry permission,  int rationale){

		if (ContextCompat.checkSelfPermission(activity, permission.permission) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
					permission.permission)) {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(activity,
						new String[] { permission.permission }, 201);

			} else {
				 new AlertDialog.Builder(activity).setTitle("Warning").setMessage(rationale)
							.setCancelable(false)
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.dismiss();

									// Explanation shown, now request the permission.
									ActivityCompat.requestPermissions(activity,
											new String[] { permission.permission }, 201);

								}
							}).create().show();
			}
		}
	}



	/**
	 * Collects every ungranted internal and config permission, then issues a single request with
	 * code 200. If any of them needs a rationale, nothing is requested at all. Example: location
	 * missing without a rationale and phone missing with one puts both in the needed list and one
	 * in the rationale list, so no request is made.
	 */
	public static void requestAllPermissions(Activity activity){

		List<String> permsNeededList = new ArrayList<>();
		List<String> needRationalesList = new ArrayList<>();

		checkPermission( activity, permsNeededList, locationPermission.permission,   needRationalesList);
		checkPermission( activity, permsNeededList, phonePermission.permission,   needRationalesList);

		// additional permissions from config
		PermissionEntry[] config = AppManager.getInstance().getState().getSession().getPermissions();
		// Config entries with an empty permission name are skipped here.
		if( config!=null && config.length>0){
			for( PermissionEntry pe : config){
				if(!TextUtils.isEmpty(pe.permission))
					checkPermission(activity, permsNeededList, pe.permission, needRationalesList);
			}

		}

		if( permsNeededList.size()>0 && needRationalesList.size()<=0){
			 ActivityCompat.requestPermissions(activity,

					 permsNeededList.toArray(new String[permsNeededList.size()]),
					 200);
		}

	}
	/**
	 * Adds permStr to permsNeededList when it is not granted, and also to needRationalesList when
	 * the platform wants an explanation. Returns whether the permission was already granted.
	 */
	private static boolean checkPermission(Activity activity,  List<String> permsNeededList, String permStr, List<String> needRationalesList){

		boolean granted = true;
		if (ContextCompat.checkSelfPermission(activity, permStr)
				!= PackageManager.PERMISSION_GRANTED) {
			granted = false;

			permsNeededList.add(permStr);

			// Should we show an explanation?
			if ( ActivityCompat.shouldShowRequestPermissionRationale( activity,
					permStr)) {

				needRationalesList.add(permStr);

			}
		}

		return granted;
	}

	/**
	 * Builds the new mask from zero, with each granted permission ORing in its bit, while
	 * applyPermission compares against the stored mask to find changes. Example: with stored mask
	 * 3, phone now revoked and location still granted, the new value is 1. Phone's bit 2 was set
	 * in 3, so a revoke is logged and broadcast, and then mask 1 is stored with the message "mask
	 * 3 - 1".
	 */
	public static synchronized void syncPermissionMask(Context ctx){

		if( prefs ==null)
			prefs = ctx.getSharedPreferences("env", Context.MODE_PRIVATE);

		// The preferences are loaded before this check, so the mask accessors work even when the
		// SDK is not yet initialized.
		if(!DrivewaySDKInterpreter.isInitialized()) return;

		// MaskHolder lets applyPermission accumulate into one value across calls, since an int
		// argument cannot be updated in place.
		MaskHolder mh = new MaskHolder(0);
		int mask = getMask();
		applyPermission(locationPermission, ctx, mask, mh);
		applyPermission(phonePermission,  ctx, mask, mh);

		PermissionEntry[] config = AppManager.getInstance().getState().getSession().getPermissions();
		if( config!=null){
			for( PermissionEntry pe : config)
				applyPermission(pe,  ctx, mask, mh);
		}

		// The preference write and the summary event happen only when at least one bit changed.
		if(mh.value != mask){
			setMask(mh.value);
			EventLogger.getInstance().reportEventWithMessage(EventType.permission, "mask "+mask+" - "+mh.value);
		}

	}

	/**
	 * A bit set now but clear in oldMask counts as a fresh grant, and a bit clear now but set in
	 * oldMask counts as a revoke. Unchanged bits produce no event.
	 */
	private static void applyPermission(PermissionEntry pe, Context ctx,  int oldMask, MaskHolder mh){
		// permission granted
		if(hasPermission(pe.permission, ctx)){

			mh.value = mh.value | pe.mask.bit;

			// permission was just granted
			if( (pe.mask.bit & oldMask)==0  ){

				EventLogger.getInstance().reportEventWithMessage(EventType.permission, "grant "+pe.permission);

				// more specific
				if(pe == locationPermission) {
					// Only a fresh location grant starts this GManipulator task, and it is given
					// the application context.
					GManipulator.start("com.pririvia.core.dt.GM.I_F_PE_GR", null,
							ctx.getApplicationContext());
				}

				broadcastChange(ctx, pe.permission, true);

			}

		}
		else {

			// permission was just revoked
			if((pe.mask.bit & oldMask) == pe.mask.bit){
				EventLogger.getInstance().reportEventWithMessage(EventType.permission, "revoke "+pe.permission);
				broadcastChange(ctx, pe.permission, false);
			}

		}

	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process registered for
	 * "pe_change" see it. The extras carry the permission name and its new state.
	 */
	private static void broadcastChange(Context ctx, String perm, boolean granted){

		final Intent intent = new Intent("pe_change");
		intent.putExtra("pe_name", perm);
		intent.putExtra("pe_state", granted);

		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

	}

	private static class MaskHolder{
		int value = 0;

		MaskHolder(int value){
			this.value = value;
		}
	}

	public static boolean hasPermission(String perm, Context ctx){
		return ContextCompat.checkSelfPermission(ctx, perm) ==
		                       PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Config permissions are checked only after both internal ones pass. A null config means only
	 * the internal two count; config entries with an empty name are skipped, as the request skips
	 * them.
	 */
	public static boolean hasAllPermissions(Context ctx){

		boolean granted =hasLocationPermission(ctx) && hasPhonePermission(ctx);

		if(granted){

			// additional permissions from config
			PermissionEntry[] config = AppManager.getInstance().getState().getSession().getPermissions();
			if( config!=null){
				for( PermissionEntry pe : config){
					if(!TextUtils.isEmpty(pe.permission) && ! hasPermission(pe.permission, ctx)){
						granted = false;
						break;
					}

				}
			}
		}
		return granted;
	}

	public static boolean hasLocationPermission(Context ctx){
		return hasPermission(locationPermission.permission, ctx);
	}

	public static boolean hasPhonePermission(Context ctx){
		return hasPermission(phonePermission.permission, ctx);
	}

	/**
	 * requestCode, permissions and grantResults are only logged. The decision rests on a fresh
	 * hasAllPermissions check, so results for either request code are handled the same way.
	 */
	public static void onPermissionsResult(Activity activity, int requestCode,
			String[] permissions, int[] grantResults) {

		String msg = Arrays.toString(permissions) + " values: "
				+ Arrays.toString(grantResults);

		EventLogger.getInstance().reportEventWithMessage(EventType.permission, msg);


		if (!hasAllPermissions(activity)) {
			showSettingsDialog(activity);
		}

	}


	/**
	 * The dialog is not cancelable. The user leaves it through Exit, which finishes the activity,
	 * or through Settings, which opens this app's details page.
	 */
	public static void showSettingsDialog(final Activity activity) {

		String helpText = activity.getResources().getString(R.string.string_help_text);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle("Warning")
				.setMessage(helpText)
				.setCancelable(false)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						Toast.makeText(activity, "on cancel", Toast.LENGTH_LONG).show();
					}
				})
				.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						activity.finish();
					}
				})
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {

						openAppSettings(activity);
					}
				});
		Dialog dialog = builder.create();
		dialog.show();
	}

	private static void openAppSettings(Activity activity) {

		// Open the app settings so the user can grant the permissions.
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package URI points the settings screen at this app rather than at the general app
		// list.
		Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
		intent.setData(uri);
		activity.startActivity(intent);
	}
	
	/**
	 * The fields are package-private and read directly by PermissionManager; mask supplies the bit
	 * used by syncPermissionMask.
	 */
	public static class PermissionEntry{
		
		String permission;
		PermissionMask mask;
		
		public PermissionEntry(String perm, PermissionMask msk){
			permission = perm;
			mask = msk;
		}
		
	}

}
