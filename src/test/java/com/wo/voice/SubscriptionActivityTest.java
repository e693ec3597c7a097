/*
 * Tests the subscription screen under Robolectric: how products are listed, what a buy click does,
 * a purchase noticed on resume, and a product the store does not sell. Before each test the shared
 * Settings singleton's subscription flag is set to false, and that flag is how tests read the
 * outcome. create stops after onCreate so the wait screen can still be seen. show then starts,
 * resumes and displays the activity and drains the main looper, where the billing client's answers
 * are delivered.
 */
package com.wo.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.wo.voice.billing.BillingConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final Settings mSettings = Settings.getInstance(mApp);

	@Before
	public void noSubscription() {
		// Settings comes from the shared application, so resetting here means every test starts
		// unsubscribed whatever an earlier test stored.
		mSettings.setSubscriptionValid(false);
	}

	/** Creates the screen by its intent; the billing client answers once the main looper runs. */
	private ActivityController<SubscriptionActivity> create() {
		return Robolectric.buildActivity(SubscriptionActivity.class,
				new Intent(mApp, SubscriptionActivity.class)).create();
	}

	private SubscriptionActivity show(ActivityController<SubscriptionActivity> controller) {
		controller.start().resume().visible();
		// Idling the main looper runs the queued billing callbacks, so the list or error screen is
		// in place when this returns.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private boolean shown(SubscriptionActivity activity, int id) {
		// Only the view's own visibility flag is read, not whether its parents are shown.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheSubscriptionsAndBuyingLeavesThemUnpaid() {
		ActivityController<SubscriptionActivity> controller = create();
		// Before the looper runs, billing has not answered, so the wait screen is still up.
		assertTrue(shown(controller.get(), R.id.screen_wait));
		SubscriptionActivity activity = show(controller);
		assertFalse(shown(activity, R.id.screen_wait));
		ListView list = activity.findViewById(R.id.listView);
		assertTrue(list.isShown());
		// Two rows are listed, yearly at position 0 and monthly at position 1, and row 1 is
		// checked field by field.
		assertEquals(2, list.getChildCount());
		View row = list.getChildAt(1);
		assertEquals("Premium, monthly", text(row, R.id.text_sku_title));
		assertEquals("All features, billed each month", text(row, R.id.text_sku_description));
		assertEquals("$1.99", text(row, R.id.text_sku_price));
		assertEquals("Premium, yearly", text(list.getChildAt(0), R.id.text_sku_title));

		row.findViewById(R.id.btn_buy).performClick();
		// The buy click is observed through the last BillingManager log line. Buying only starts
		// the flow: the list stays shown and the subscription flag stays false.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BillingManager");
		assertEquals("Purchase flow for premium_monthly", logs.get(logs.size() - 1).msg);
		assertTrue(list.isShown());
		assertFalse(mSettings.isSubscriptionValid());
	}

	@Test
	public void aCompletedPurchaseShowsTheSubscribedScreenOnResume() {
		ActivityController<SubscriptionActivity> controller = create();
		SubscriptionActivity activity = show(controller);
		// Pausing before the purchase is added means only the following resume can pick it up,
		// which is what this test checks.
		controller.pause();
		BillingClient.addPurchase(BillingConstants.SKU_PREMIUM_YEARLY);
		controller.resume();
		assertTrue(shown(activity, R.id.screen_subscribed));
		assertFalse(shown(activity, R.id.listView));
		assertTrue(mSettings.isSubscriptionValid());
	}

	@Test
	public void aProductTheStoreDoesNotSellShowsTheErrorScreen() {
		// The SKU list is a view over BillingConstants' shared array
		List<String> skus = BillingConstants.getSkuList(BillingClient.SkuType.SUBS);
		// Replacing the yearly SKU makes the product query ask for something the store does not
		// sell. The finally block restores it because the change is made to shared state and would
		// otherwise break later tests.
		skus.set(0, "premium_weekly");
		try {
			SubscriptionActivity activity = show(create());
			assertTrue(shown(activity, R.id.screen_error));
			assertFalse(shown(activity, R.id.screen_wait));
			assertFalse(shown(activity, R.id.listView));
		} finally {
			skus.set(0, BillingConstants.SKU_PREMIUM_YEARLY);
		}
	}
}
