/*
 * Drives PushService against the stub backend from start to finish. After login, the created
 * service must register userId 100001. Stub calls made as a patient must then raise notifications
 * whose tap intents open QuestionList on the right tab, and every push must be acknowledged in the
 * stub's pushAcks. Finally, with consultation 3003 open in AskDetail, a push about it must refresh
 * the chat instead of notifying. So the notification count stays at two while the acks reach
 * three. The refresh listener is cleared first and the service destroyed in finally.
 */
package com.ixtalix.cloudbdoctor.consult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.activity.questions.AskDetail;
import com.ixtalix.cloudbdoctor.activity.questions.QuestionList;
import com.ixtalix.cloudbdoctor.common.PushService;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Issue 4, job 12: pushes over socket.io reach the doctor as notifications, or refresh the open detail. */
public class PushServiceTest extends ConsultTestBase {

	@Test
	public void pushesNotifyOpenTheRightTabAndRefreshTheOpenDetail() throws Exception {
		login();
		PushService.setRefreshListener(null); // no detail screen left open by an earlier test
		ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
		try {
			// The match is on the JSON text of the connected entries, so the userId must appear as
			// a quoted string.
			waitFor("the push connection", () -> state("connected").toString().contains("\"userId\":\"100001\""));
			ShadowNotificationManager notifications = shadowOf((NotificationManager)
					RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

			stub("POST", "/stub/patient/consult", "title=新咨询&content=请问");
			waitFor("a notification", () -> notifications.size() == 1);
			waitFor("its pushAck", () -> state("pushAcks").length() == 1);
			// The first push carries pushId 1 and its ack echoes it under data.
			assertEquals(1, state("pushAcks").getJSONObject(0).getJSONObject("data").getInt("pushId"));
			Notification n = notifications.getAllNotifications().get(0);
			assertEquals(R.drawable.logo, n.icon);
			String appName = RuntimeEnvironment.getApplication().getString(R.string.app_name);
			assertEquals(appName, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
			assertEquals("您有一条新的咨询：新咨询", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
			// The shadow of the PendingIntent exposes the intent it wraps; a new consultation
			// opens tab 0, the waiting one.
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(QuestionList.class.getName(), tap.getComponent().getClassName());
			assertEquals(0, tap.getIntExtra("selection", -1));

			stub("POST", "/stub/patient/pay", "consultId=3004");
			waitFor("a second notification", () -> notifications.size() == 2);
			List<Notification> all = notifications.getAllNotifications();
			Intent paid = null;
			// The order of getAllNotifications is not relied on; the paid notification is
			// whichever one is not the first, compared by identity.
			for (Notification each : all) {
				if (each != n) {
					paid = shadowOf(each.contentIntent).getSavedIntent();
				}
			}
			assertEquals(1, paid.getIntExtra("selection", -1));
			QuestionList list = Robolectric.buildActivity(QuestionList.class, paid).setup().get();
			// Tab 1 counts as selected when img_dealing shows and img_waiting does not.
			assertTrue(shown(root(list), R.id.img_dealing) && !shown(root(list), R.id.img_waiting));

			// with the consultation's detail open, its push refreshes it instead
			AskDetail detail = openDetail(1, "3003");
			stub("POST", "/stub/patient/ask", "consultId=3003&content=还要注意什么？");
			waitFor("the new message in the chat", () -> chat(detail).contains("Q:还要注意什么？"));
			// Three acks: the new consultation, the payment and this message, though only the
			// first two notified.
			waitFor("its pushAck", () -> state("pushAcks").length() == 3);
			assertEquals(2, notifications.size());
		} finally {
			service.destroy();
		}
	}

	/**
	 * Wraps the checked exceptions so the helper can be called inside waitFor lambdas.
	 */
	private static JSONArray state(String key) {
		try {
			return stubState().getJSONObject("result").getJSONArray(key);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
