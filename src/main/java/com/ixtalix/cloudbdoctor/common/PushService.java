/*
 * Keeps a Socket.IO connection for the logged-in user and turns each "news" event into a
 * status-bar notification that opens the question list. The constructor builds the socket and its
 * listener, onCreate attaches the listener and connects, and onDestroy disconnects. The socket
 * exists only when a user id was set at construction, and onCreate checks that again. The static
 * RefreshListener is shared by every instance and lets a screen claim ask-or-answer messages so
 * that no notification is raised for them.
 */
package com.ixtalix.cloudbdoctor.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.activity.questions.QuestionList;
import com.ixtalix.cloudbdoctor.service.UserService;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {
	private Socket mSocket;
	private Emitter.Listener onNewMessage;
	private static RefreshListener mListener;

	public PushService() {
		try {
			UserService.replace();
			if (Consts.userId != null) {
				IO.Options options = new IO.Options();
				options.forceNew = true;
				String url = "http://203.0.113.10:" + getServePort() + "/?user_id="
						+ Consts.userId;
				mSocket = IO.socket(url, options);
			}
		} catch (URISyntaxException e) {
		}
		onNewMessage = new Emitter.Listener() {
			@Override
			public void call(final Object... args) {
				JSONObject data = (JSONObject) args[0];
				// The ack is emitted before showNotification runs, so it goes out even if the
				// payload later fails to parse.
				if (args.length > 1) {
					// newArgs 即当做ack使用的对象.
					Object newArgs = args[1];
					mSocket.emit("pushAck", newArgs);
				}
				showNotification(data);
			}
		};
	}

	private int getServePort() {
		// For example, user id "12" gives 12 % 5 = 2, so port 28062; an id that is not a number
		// makes Integer.valueOf throw NumberFormatException.
		Integer id = Integer.valueOf(Consts.userId);
		return 28060 + id % 5;
	}

	public static void setRefreshListener(RefreshListener listener) {
		mListener = listener;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Consts.userId != null) {
			mSocket.on("news", onNewMessage);
			mSocket.connect();
		}
	}

	private void showNotification(JSONObject data) {
		try {
			JSONObject joContent = data.getJSONObject("content");
			JSONObject joExtend = joContent.getJSONObject("extend");
			String functionType = joExtend.getString("function_type");
			String message = joContent.getString("message");
			// Once a listener is set, onRefresh is called for every message before the type is
			// compared; only a true result together with consult_askOrAnswer suppresses the
			// notification.
			if (mListener != null && mListener.onRefresh()
					&& functionType.equals("consult_askOrAnswer")) {
			} else {
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.logo, "您有新消息",
						System.currentTimeMillis());
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.defaults = Notification.DEFAULT_SOUND;
				Intent intent = new Intent(this, QuestionList.class);
				// consult opens the list with selection 1 and consult_add with 0; other types add
				// no extra.
				if ("consult".equals(functionType)) {
					intent.putExtra("selection", 1);
				} else if ("consult_add".equals(functionType)) {
					intent.putExtra("selection", 0);
				}
				// With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
				// PendingIntent, so older notifications open with the extras of the newest one.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(this, getResources().getString(R.string.app_name),
						message, pendingIntent);
				// A random id keeps each message as its own notification instead of replacing the
				// previous one.
				Random rd = new Random();
				int id = rd.nextInt();
				nm.notify(id, notification);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mSocket != null) {
			mSocket.disconnect();
		}
	}

	public interface RefreshListener {
		boolean onRefresh();
	}
}
