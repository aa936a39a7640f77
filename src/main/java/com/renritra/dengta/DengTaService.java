/*
 * Runs a polling loop that restarts itself. Each worker thread sleeps one second and polls on
 * every ninth tick. It then posts SERVICE so that UpdateResultHint runs on the main thread, and
 * UpdateResultHint starts the next worker, so a worker starts only after the previous tick has
 * been handled. The latest result sits in the static checkNewResult, which the activities share
 * along with isOnTalking and newMsgChecked. Between polls, the same result is handled again every
 * second.
 */
package com.renritra.dengta;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

public class DengTaService extends Service {
	private final String TAG = "SERVICE_LOG";
	private final int DELAY_MILLISECONDS = 1000;
	private int timerCounter = 0;
	private String lastResult = "";
	private boolean isNetworkInterrupted = false;
	/**
	 * A poll result. A value starting with "ok_" carries a hint after the underscore, "need_login"
	 * stops the service, and any other non-empty text becomes a toast.
	 */
	public static String checkNewResult = "ok_none";
	private int notifId = 1;
	public String lastError = "";
	
	public static boolean isOnTalking = false;
	/**
	 * Cleared after a new-message alert, so that handling the same "ok_new" result again each
	 * second sounds only once. Nothing in this class sets it back to true.
	 */
	public static boolean newMsgChecked = true;
	
	private Thread serviceThread = null;
	private static final int SERVICE = 0;
	private Runnable ServiceRunnable = new Runnable() {
		public void run() {
			try {
				Thread.sleep(DELAY_MILLISECONDS);

				timerCounter++;
				// Ticks 1 to 8 only sleep. Tick 9 polls and resets the counter, so a poll happens
				// about every nine seconds plus the time the poll itself takes.
				if (timerCounter >= 9) {
					checkNewResult = "";
					try {
						checkNewResult = DT.NewMessageHint(DengTaActivity.act);
					} catch (Exception e) {
						e.printStackTrace();
						checkNewResult = "网络连接已断开";
						isNetworkInterrupted = true;
					}
					timerCounter = 0;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				mHandler.sendEmptyMessage(SERVICE);
			} catch (Exception e) {
				// If the message cannot be posted, the next tick is started directly so the chain
				// keeps running, unless the service is gone (DoTheUpdate then starts nothing).
				DoTheUpdate();
			}
		}
	};
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SERVICE:
				UpdateResultHint();
				break;
			}
		}
	};

	public static Service actSrv;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Service Started.");
		actSrv = this;
		// A service already polling keeps its one chain.
		if (serviceThread == null) DoTheUpdate();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			// An interrupted worker skips its poll but still posts. The chain then stops at
			// DoTheUpdate, because mHandler is cleared next.
			serviceThread.interrupt();
			serviceThread = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			mHandler = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
		Log.d(TAG, "Service Destroyed.");
	}

	public void DoTheUpdate() {
		// onDestroy clears mHandler, which ends the chain.
		if (mHandler == null) return;
		serviceThread = new Thread(ServiceRunnable);
		serviceThread.start();
	}
	
	public void UpdateResultHint() {
		// While isOnTalking is true, "ok_" results fail both branches and are only recorded in
		// lastResult.
		if (isOnTalking == false && checkNewResult.indexOf("ok_") == 0) {
			// With one of the five activities in front, a new message only plays the sound and the
			// vibration.
			if (newMsgChecked == true && checkNewResult.equals("ok_new") && (DengTaActivity.isRunningFront || ProfileActivity.isRunningFront || MessageActivity.isRunningFront || TShirtActivity.isRunningFront || OthersActivity.isRunningFront)) {
				DT.PlaySound(DengTaActivity.act);
				DT.PlayVibrate(DengTaActivity.act);
				newMsgChecked = false;
			}
			
			// With none of them in front, a notification is posted unless push.txt reads "0".
			// Either way newMsgChecked is cleared, so the next second's copy of the result is not
			// notified again.
			if (newMsgChecked == true && checkNewResult.equals("ok_new") && (DengTaActivity.isRunningFront == false && ProfileActivity.isRunningFront == false && MessageActivity.isRunningFront == false && TShirtActivity.isRunningFront == false && OthersActivity.isRunningFront == false)) {
				String pushAlert = DT.ReadTextFileLocally("push.txt", DengTaActivity.act);
				if (pushAlert.equals("0") == false) {
					NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notif = new Notification(R.drawable.ic_launcher, "你有新的消息。", System.currentTimeMillis());

					CharSequence from = "灯塔";
					CharSequence message = "你有新的消息，点击查看新消息。";
					Intent i = new Intent(DengTaActivity.act, CoverActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					PendingIntent pendingIntent = PendingIntent.getActivity(CoverActivity.act, 0, i, 0 );

					notif.setLatestEventInfo(DengTaActivity.act, from, message, pendingIntent);
					// notifId stays 1, so each notification replaces the previous one.
					nm.notify(notifId, notif);
					
					DT.PlaySound(DengTaActivity.act);
					DT.PlayVibrate(DengTaActivity.act);
				}
				newMsgChecked = false;
			}
			
			// For example, "ok_new" splits into ["ok", "new"], and "new" goes to the first
			// activity in front, checked in this order.
			String[] msgNo = checkNewResult.split("_");
			String msg = msgNo[1];
			
			if (DengTaActivity.isRunningFront) {
				DengTaActivity.SetMsgNewHint(msg);
			} else if (ProfileActivity.isRunningFront) {
				ProfileActivity.SetMsgNewHint(msg);
			} else if (MessageActivity.isRunningFront) {
				MessageActivity.SetMsgNewHint(msg);
			} else if (TShirtActivity.isRunningFront) {
				TShirtActivity.SetMsgNewHint(msg);
			} else if (OthersActivity.isRunningFront) {
				OthersActivity.SetMsgNewHint(msg);
			}
		} else if (checkNewResult.indexOf("ok_") != 0 && (lastResult.indexOf("断开") == -1 || checkNewResult.indexOf("断开") == -1) && (lastResult.indexOf("账户错误") == -1 || checkNewResult.indexOf("账户错误") == -1) && checkNewResult.length() > 0) {
			if (checkNewResult.equals("need_login")) {
				actSrv.stopSelf();
			} else {
				Toast.makeText(getBaseContext(), checkNewResult + "DT_170", Toast.LENGTH_SHORT).show();
			}
		}
		
		lastResult = checkNewResult;
		DoTheUpdate();
	}
}
