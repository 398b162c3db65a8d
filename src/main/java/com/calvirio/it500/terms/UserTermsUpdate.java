/*
 * Runs a post-login chain that may ask the user about marketing, privacy and terms updates.
 * start() fetches the legal version JSON on a worker thread and hands it to the main-thread
 * handler. The handler keeps the per-language update dates in static fields, then loads the user's
 * cloud values into hTable. Those values drive updateRegDate, updateMarketing, updatePrivacy and
 * updateTerms in that order. Each step either shows a non-cancelable dialog and continues from its
 * button, or continues at once, and the chain ends in callback.done(). Answers go back through
 * setUserAttribute without waiting for a reply.
 */
package com.calvirio.it500.terms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.calvirio.it500.activity.R;
import com.calvirio.it500.listener.ArrayentResponseListener;
import com.calvirio.it500.manager.ArrayentMsgManager;
import com.calvirio.it500.utils.MyUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Function: T&C update, Privacy Policy update after login, and marketing choice dialog if need
 */
public class UserTermsUpdate {
	/**
	 * Handler codes. The first starts the reg-date step once user values arrive; the second stores
	 * update times after the version fetch.
	 */
	public static final int HANDLER_WHAT_UPDATE_REG_DATE = 0;
	public static final int HANDLER_WHAT_SET_UPDATE_TIME = 1;

	/**
	 * The base URL comes from the thermostat.legalportal system property, with a built-in default.
	 * The two links below keep a <lang> placeholder, which is replaced with MyUtils.getLanguage()
	 * when a link is opened.
	 */
	public static final String LEGAL_PORTAL = System.getProperty("thermostat.legalportal", "https://thermostat-portal.example");
	public static final String URL_PRIVACY_POLICY = LEGAL_PORTAL + "/public/privacy_notice.php?lang=<lang>";
	public static final String URL_TERMS_CONDITION = LEGAL_PORTAL + "/public/terms_and_conditions.php?lang=<lang>";

	private Activity context;
	private UserTermsUpdateCallback callback;
	
	/**
	 * Static, so the most recently fetched dates are shared by every instance; they are set on the
	 * handler thread before getUserValue runs.
	 */
	public static String privacy_notice_updated_at;
	public static String terms_and_conditions_updated_at;

	private Hashtable<String, Object> hTable;
	
	/**
	 * Registration date that updateTerms uses as a fallback terms date. It stays null or empty
	 * when reg_date was absent, because that branch stores the new date only on the server.
	 */
	private String regDate;

	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * this object. That must be the main thread, since the steps it starts show dialogs.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(final android.os.Message msg) {
			if(msg.what == HANDLER_WHAT_UPDATE_REG_DATE){
				updateRegDate(hTable);
			}else if(msg.what == HANDLER_WHAT_SET_UPDATE_TIME){
				String language = MyUtils.getLanguage();
				JSONObject versionInfo = (JSONObject) msg.obj;
				JSONObject termsObject = versionInfo.optJSONObject("terms_and_conditions_updated_at");
				// optString gives an empty string when the language key is absent, and an empty
				// date later makes the matching privacy or terms check skip its dialog.
				terms_and_conditions_updated_at = termsObject.optString(language);
				
				JSONObject privacyObject = versionInfo.optJSONObject("privacy_notice_updated_at");
				privacy_notice_updated_at = privacyObject.optString(language);
				
				getUserValue();
			}
		};
	};

	public interface UserTermsUpdateCallback{
		void done();
	}



	public UserTermsUpdate(Activity context, UserTermsUpdateCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void start() {
		setUpdateTime();
	}

	/**
	 * Span that forwards taps to the given listener and paints its text blue. Because
	 * updateDrawState does not call the superclass, the default link underline is not applied.
	 */
	public static class Clickable extends ClickableSpan { 
		private Context context;
		private final View.OnClickListener mListener; 
		public Clickable(Context context, View.OnClickListener l) { 
			this.context = context;
			mListener = l; 
		} 
		@Override 
		public void onClick(View v) { 
			mListener.onClick(v); 
		} 
		@Override 
		public void updateDrawState(TextPaint ds){
			ds.setColor(context.getResources().getColor(R.color.blue));
		}
	} 
	
	/**
	 * On a non-200 status or any exception nothing is posted; the flow ends there and
	 * callback.done() is called, as when the user values cannot be read.
	 */
	private void setUpdateTime(){
		// The request runs off the main thread and only the parsed JSON crosses back through the
		// handler, so callback.done() in the failure paths runs on this worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = LEGAL_PORTAL + "/public/legal_version.php?app=Thermostat";
					HttpGet request = new HttpGet(url);
					HttpResponse response = ArrayentMsgManager.getHttpClient3().execute(request);
					if (response.getStatusLine().getStatusCode() == 200) {
						String result = EntityUtils.toString(response.getEntity()).trim();
						JSONObject jsonObject = new JSONObject(result);
						Message msg = new Message();
						msg.what = HANDLER_WHAT_SET_UPDATE_TIME;
						msg.obj = jsonObject;
						handler.sendMessage(msg);
					} else {
						callback.done();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					callback.done();
				}
			}
		}).start();
	}
	/**
	 * On success the table is kept in the field and the next step is posted to the handler, moving
	 * work back to the main thread before any dialog. On failure the chain ends with
	 * callback.done().
	 */
	private void getUserValue(){
		ArrayentMsgManager.getUserValueList(new ArrayentResponseListener() {
			@Override
			public void onSuccess(String msgName, Hashtable<String, Object> hTable) {
				UserTermsUpdate.this.hTable = hTable;
				handler.sendEmptyMessage(HANDLER_WHAT_UPDATE_REG_DATE);
			}
			@Override
			public void onRequestFault(String msgName, String errorCode, String errorMsg) {
				callback.done();
			}
		});
	}
	
	private void updateRegDate(Hashtable<String, Object> hTable){
		regDate = (String) hTable.get("reg_date");
		// With no stored date, the current UTC time is written to the server, but the regDate
		// field keeps its empty value.
		if(TextUtils.isEmpty(regDate)){
			setUserAttribute("reg_date", getUTCDate());
			updateMarketing(hTable);
		}else{
			SimpleDateFormat sdf = getRegDateFormat();
			try {
				// A date already in the yyyy-MM-dd'T'HH:mm:ss'Z' form is left as it is.
				sdf.parse(regDate);
				updateMarketing(hTable);
			} catch (ParseException e) {
				// Other forms are cut to a year when the part before " - " has three
				// slash-separated fields and the last has four characters; for example,
				// "15/03/2012 - 10:20" becomes "2012-01-01T00:00:00Z". Anything else becomes the
				// current UTC time, and the result is written back.
				String[] split = regDate.split(" - ");
				if(split.length > 0){
					String[] dmy = split[0].split("/");
					if(dmy.length == 3 && dmy[2].length() == 4){
						regDate = dmy[2] + "-01-01T00:00:00Z";
					}else{
						regDate = getUTCDate();
					}
					
				}else{
					regDate = getUTCDate();
				}
				setUserAttribute("reg_date", regDate);
				updateMarketing(hTable);
			}

		}
	}
	
	private void updateMarketing(final Hashtable<String, Object> hTable){
		String marketing = (String) hTable.get("marketing_choice");
		// Asks only when no choice is stored. Either button records the choice and the current UTC
		// time, then moves on to the privacy step, and the dialog cannot be dismissed without
		// choosing.
		if(TextUtils.isEmpty(marketing)){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.title_marketing_choice));
			builder.setMessage(context.getString(R.string.i_accept_receive_information_dialog));
			builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setUserAttribute("marketing_choice", "Opt OUT");
					setUserAttribute("marketing_date", getUTCDate());
					updatePrivacy(hTable);
				}
			});
			builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setUserAttribute("marketing_choice", "Opt IN");
					setUserAttribute("marketing_date", getUTCDate());
					updatePrivacy(hTable);
				}
			});
			
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
		}else{
			updatePrivacy(hTable);
		}
	
	}
	private void updatePrivacy(final Hashtable<String, Object> hTable){
		final String privacyDate = (String) hTable.get("privacy_date");
		String newPrivacyDate = privacy_notice_updated_at;
		// Shows the dialog only when the server has a date for this language and the user has none
		// or an older one. A stored date that fails to parse counts as -1, so any new date that
		// parses wins.
		if(!TextUtils.isEmpty(newPrivacyDate) && (TextUtils.isEmpty(privacyDate) || getTimeByUTCDate(newPrivacyDate) > getTimeByUTCDate(privacyDate))){
			View inflate = View.inflate(context, R.layout.dialog_privacy_update, null);
			TextView tv = (TextView) inflate.findViewById(R.id.tv);
			String startText = context.getString(R.string.privacy_dialog_content_start) + " ";
			String linkText = context.getString(R.string.link);
			
			String endText = " " + context.getString(R.string.privacy_dialog_content_end);
			
			SpannableString termsSpanableInfo = new SpannableString(startText + linkText + endText);
			// The span covers exactly the link text; with a 10-character startText and a
			// 4-character linkText, it runs from index 10 to 14.
			termsSpanableInfo.setSpan(new Clickable(context, new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					openWebPage(URL_PRIVACY_POLICY.replace("<lang>", MyUtils.getLanguage()));
				}
			}), startText.length(), (startText+linkText).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			tv.setHighlightColor(context.getResources().getColor(R.color.blue));
			tv.setText(termsSpanableInfo); 
			// LinkMovementMethod is what lets the clickable span receive taps inside the TextView.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			// First-time title when nothing was accepted before, update title otherwise.
			if(TextUtils.isEmpty(privacyDate)){
				builder.setTitle(context.getString(R.string.title_privacy_policy));
			}else{
				builder.setTitle(context.getString(R.string.title_privacy_policy_update));
			}
			
			builder.setView(inflate);
			builder.setPositiveButton(context.getString(R.string.ok), null);
			builder.setCancelable(false);
			final AlertDialog dialog = builder.create();
			dialog.show();
			// The listener is attached after show(), because getButton returns null before that.
			// Setting it directly replaces the automatic dismiss, hence the explicit dismiss()
			// before the date is saved and the chain continues.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					setUserAttribute("privacy_date", getUTCDate());
					updateTerms(hTable);
				}
			});
		}else{
			updateTerms(hTable);
		}
	
	}
	private void updateTerms(Hashtable<String, Object> hTable){
		final String termsDate;
		//if rentance cloud term date is not set, reg_date is set as terms date
		if(TextUtils.isEmpty((String) hTable.get("terms_date"))){
			termsDate = regDate; 
		}else{
			termsDate = (String) hTable.get("terms_date");
		}
		
		String newTermsDate = terms_and_conditions_updated_at;
		// Same test as the privacy step, so when both the stored terms date and regDate are empty,
		// the dialog appears whenever the server has a date.
		if(!TextUtils.isEmpty(newTermsDate) && (TextUtils.isEmpty(termsDate) || getTimeByUTCDate(newTermsDate) > getTimeByUTCDate(termsDate))){
			View inflate = View.inflate(context, R.layout.dialog_terms_update, null);
			TextView tv = (TextView) inflate.findViewById(R.id.tv);
			String startText = context.getString(R.string.terms_dialog_content_start) + " ";
			String linkText = context.getString(R.string.link);
			
			String endText = " " + context.getString(R.string.terms_dialog_content_end);
			
			SpannableString termsSpanableInfo = new SpannableString(startText + linkText + endText);
			termsSpanableInfo.setSpan(new Clickable(context, new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					openWebPage(URL_TERMS_CONDITION.replace("<lang>", MyUtils.getLanguage()));
				}
			}), startText.length(), (startText+linkText).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			tv.setHighlightColor(context.getResources().getColor(R.color.blue));
			tv.setText(termsSpanableInfo); 
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.title_terms_conditions_update));
			builder.setView(inflate);
			builder.setPositiveButton(context.getString(R.string.ok), null);
			builder.setCancelable(false);
			final AlertDialog dialog = builder.create();
			dialog.show();
			// Accepting stores the current UTC time and ends the whole chain with callback.done().
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					setUserAttribute("terms_date", getUTCDate());
					callback.done();
				}
			});
		}else{
			//if rentance cloud term date is not set, reg_date is set as terms date
			if(TextUtils.isEmpty((String) hTable.get("terms_date"))){
				// A missing terms date is filled from regDate, so later runs compare against the
				// registration date.
				setUserAttribute("terms_date", this.regDate);
			}
			callback.done();
		}
	}
	

	/**
	 * Fire-and-forget: both callbacks are empty, so a failed write is not reported and the chain
	 * continues either way.
	 */
	private void setUserAttribute(String name, String value){
		ArrayentMsgManager.setUserAttribute(new ArrayentResponseListener() {

			@Override
			public void onSuccess(String msgName, Hashtable<String, Object> hTable) {

			}

			@Override
			public void onRequestFault(String msgName, String errorCode, String errorMsg) {

			}
		}, name, value);
	}
	private void openWebPage(String url) { 
		Uri webpage = Uri.parse(url);  
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage); 
		//Verify it resolves 
		if(intent.resolveActivity(context.getPackageManager()) != null){
			// Starts only when some activity can handle the URL; otherwise the tap does nothing.
			context.startActivity(intent);
		}
	} 


	/**
	 * Returns epoch milliseconds, or -1 when the string does not parse. The quoted Z is not read
	 * as a zone, so both sides of a comparison are parsed in the device's default zone.
	 */
	public static long getTimeByUTCDate(String date){
		SimpleDateFormat sdf = getRegDateFormat();
		long l = -1;
		try {
			l = sdf.parse(date).getTime();
		} catch (ParseException e) {
		}
		return l;
	}
	public static SimpleDateFormat getRegDateFormat() {
      // A fresh instance on every call avoids sharing SimpleDateFormat, which is not thread-safe.
      return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	}
	public static String getUTCDate(){
		SimpleDateFormat sdf = getRegDateFormat();
		// Formatting in GMT makes the literal Z in the pattern match the produced time.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(new Date());
	}
	
}
