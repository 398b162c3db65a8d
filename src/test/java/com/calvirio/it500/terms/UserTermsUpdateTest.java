/*
 * Covers the consent steps that follow login and the two consent screens. Values already stored in
 * the cloud decide which dialogs appear: the marketing choice, then privacy, then terms, each
 * saved as a user attribute when accepted. A later login that finds them all stored asks nothing
 * and writes nothing. dialog waits for a new dialog with a given title, and ok presses its
 * positive button. The last two tests open the terms and marketing screens from the device list's
 * bottom buttons.
 */
package com.calvirio.it500.terms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvirio.it500.AppTestBase;
import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.activity.terms.MarketingActivity;
import com.calvirio.it500.activity.terms.TermsActivity;
import com.calvirio.it500.custom.ThumbnailView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UserTermsUpdateTest extends AppTestBase {

	/** Waits for a new dialog with that title and returns it. */
	private AlertDialog dialog(final Activity activity, final int title, final AlertDialog before) throws Exception {
		// Passing the previous dialog as before stops the wait from returning a dialog the test
		// has already handled.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog() != null
				&& activity.getString(title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void firstLoginAsksMarketingPrivacyAndTermsOnce() throws Exception {
		DeviceListActivity list = listed();
		ok(dialog(list, R.string.title_marketing_choice, null));
		// Accepting the marketing dialog stores "Opt IN" together with a marketing_date.
		waitFor(() -> "Opt IN".equals(cloud.userValue("marketing_choice")) && cloud.userValue("marketing_date") != null);
		AlertDialog privacy = dialog(list, R.string.title_privacy_policy, null);
		// with a browser there, the link opens the notice in the phone's language
		Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse(UserTermsUpdate.LEGAL_PORTAL
				+ "/public/privacy_notice.php?lang=" + Locale.getDefault().getLanguage()));
		// Registering an activity for the privacy page's exact URL lets the link's intent resolve.
		// The next started activity then proves the URL carries the default locale's language.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Page";
		shadowOf(list.getPackageManager()).addResolveInfoForIntent(page, browser);
		TextView link = (TextView) privacy.findViewById(R.id.tv);
		((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
		assertEquals(page.getData(), shadowOf(list).getNextStartedActivity().getData());
		ok(privacy);
		waitFor(() -> cloud.userValue("privacy_date") != null);
		// The terms dialog uses the first-time title. Accepting it must store a terms_date later
		// than the fixed cutoff date parsed below.
		AlertDialog terms = dialog(list, R.string.title_terms_conditions_update, privacy);
		ok(terms);
		waitFor(() -> UserTermsUpdate.getTimeByUTCDate(cloud.userValue("terms_date"))
				> UserTermsUpdate.getTimeByUTCDate("2018-05-25T00:00:00Z"));
		// After all three dialogs are accepted, four attribute writes have been sent.
		assertEquals(4, cloud.requestCount("setUserAttribute"));

		// A second login reads the user values again, which is the fourth getUserValueList. The
		// short sleep leaves room for any new dialog to appear. The terms dialog staying latest
		// and the write count staying at four show that nothing was asked again.
		listed();
		waitFor(() -> cloud.requestCount("getUserValueList") == 4);
		Thread.sleep(300);
		assertSame(terms, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(4, cloud.requestCount("setUserAttribute"));
	}

	@Test
	public void newerPublishedDateAsksAgainWithTheUpdateTitle() throws Exception {
		// Only the privacy date is older than the published one, so only privacy is asked again,
		// with the update title, and the newer terms_date stays as stored.
		cloud.setUserValue("marketing_choice", "Opt OUT");
		cloud.setUserValue("privacy_date", "2017-01-01T00:00:00Z");
		cloud.setUserValue("terms_date", "2019-01-01T00:00:00Z");
		DeviceListActivity list = listed();
		ok(dialog(list, R.string.title_privacy_policy_update, null));
		waitFor(() -> !"2017-01-01T00:00:00Z".equals(cloud.userValue("privacy_date")));
		assertEquals("2019-01-01T00:00:00Z", cloud.userValue("terms_date"));
	}

	@Test
	public void registrationDateIsRepairedOrSet() throws Exception {
		// A reg_date that is not in the UTC form is rewritten to the start of its year. An empty
		// one gets a time that parses above zero. getTimeByUTCDate returns -1 for text it cannot
		// parse.
		cloud.setUserValue("reg_date", "12/03/2015 - 10:22");
		listed();
		waitFor(() -> "2015-01-01T00:00:00Z".equals(cloud.userValue("reg_date")));

		cloud.setUserValue("reg_date", "");
		listed();
		waitFor(() -> UserTermsUpdate.getTimeByUTCDate(cloud.userValue("reg_date")) > 0);
		assertEquals(-1, UserTermsUpdate.getTimeByUTCDate("12/03/2015"));
	}

	@Test
	public void termsScreenOpensAndClosesItsSections() throws Exception {
		DeviceListActivity list = listed();
		// The bottom current-temp button on the list opens TermsActivity. Tapping a section title
		// shows its content, and tapping it again hides it.
		click(list, R.id.btn_bottom_current_temp);
		TermsActivity terms = follow(list, TermsActivity.class);
		View content = terms.findViewById(R.id.tv_content);
		assertEquals(View.GONE, content.getVisibility());
		click(terms, R.id.rl_title);
		assertEquals(View.VISIBLE, content.getVisibility());
		click(terms, R.id.rl_title);
		assertEquals(View.GONE, content.getVisibility());
		click(terms, R.id.btn_bottom_return);
		assertTrue(terms.isFinishing());
		// a section made in code has no content yet
		assertEquals("", ((TextView) new ThumbnailView(terms).findViewById(R.id.tv_content)).getText().toString());

	}

	@Test
	public void marketingScreenShowsAndSavesTheChoice() throws Exception {
		// The stored "Opt IN" checks the yes button. Picking no and saving writes "Opt OUT",
		// closes the screen and later stores a marketing_date.
		cloud.setUserValue("marketing_choice", "Opt IN");
		DeviceListActivity list = listed();
		// the terms update starts once the list has read the stored choice
		dialog(list, R.string.title_privacy_policy, null);
		click(list, R.id.btn_bottom_setting);
		MarketingActivity marketing = follow(list, MarketingActivity.class);
		assertTrue(((RadioButton) marketing.findViewById(R.id.rb_yes)).isChecked());
		click(marketing, R.id.rb_no);
		click(marketing, R.id.btn_save);
		waitFor(() -> "Opt OUT".equals(cloud.userValue("marketing_choice")) && marketing.isFinishing());
		// the date goes in its own request beside the choice
		waitFor(() -> cloud.userValue("marketing_date") != null);
		assertFalse(((RadioButton) marketing.findViewById(R.id.rb_yes)).isChecked());
	}
}
