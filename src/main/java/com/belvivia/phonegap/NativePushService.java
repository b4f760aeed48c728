/*
 * Background service that holds scheduled notification messages, saves them as a JSON array in
 * shared preferences, and posts each one when it falls due. onCreate restores the saved list and
 * starts a timer that runs 5 seconds later and then once a minute. On each run it compares the
 * current time, formatted yyyy-MM-dd HH:mm, with the time string of every unsent message. A due
 * message is posted, marked sent, saved, and its type is passed to NativePush.sendPush.
 * onStartCommand applies the reset, add and save requests from NativePush; it and the timer both
 * lock on the class object while they touch the static list.
 */
package com.belvivia.phonegap;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.truedata.light.CordovaApp;
import cn.truedata.light.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativePushService extends Service {
	
	private static String TAG = "NativePushService";
	static Context context;
	/**
	 * Static so it lasts as long as the process; sent messages stay in it with Flg set to true.
	 */
	static ArrayList<MessageStruct> messageList;
	/**
	 * The next id to hand out; ids also serve as notification ids.
	 */
	static int messageIndex;
	
	static NotificationManager mNotificationManager;
	
	static Timer timer = null;
	
	// 重置消息
	private void resetMessage() {
		Log.d(TAG, "===========resetService=======");

		// 清空消息数组
		messageList = null;
		// reset does not call storeMessage, so the saved list stays in preferences until the next
		// add or save overwrites it.
		messageList = new ArrayList<MessageStruct>();
		// 消息索引重新计算
		messageIndex = 1;
	}
	// 恢复消息
	private void restoreMessage() {
		// Starts from an empty list and index 1, so restored entries replace whatever was in
		// memory.
		resetMessage();
		//从sharepreference中读取消息列表
		SharedPreferences userInfo = context.getSharedPreferences("", 0);
		//取出的数据，若不存在则是"[]"
        String listjson = (userInfo.getString("messageList", "[]"));

    	try {
			JSONArray jsonArray = new JSONArray(listjson);
        	for(int i=0 ; i<jsonArray.length(); i++){
        		JSONObject data = jsonArray.getJSONObject(i);
        		String time = data.getString("time");
        		String timetype = data.getString("timetype");
        		String content = data.getString("content");
        		int id = data.getInt("id");
        		Boolean flg = data.getBoolean("flg");
        		MessageStruct ms = new MessageStruct(id,time,timetype,content,flg);
        		messageList.add(ms);
        		// Keeps the index above every restored id: ids 1, 2 and 5 leave messageIndex at 6,
        		// so new messages never reuse an id.
        		messageIndex = Math.max(messageIndex, id + 1);
        	}  
    		// A malformed entry throws and ends the loop, leaving only the entries read before it.
    		Log.d(TAG, " >>>> restore message list:"+messageList.size());
    	} catch (JSONException e) {
    	}
	}

	// 保存消息
	private void storeMessage() {
		try {
			// A null list is saved as an empty array.
			String jsonstr = "[]";
			if(messageList!=null){
				JSONArray jsonArray = new JSONArray();
				for(MessageStruct ms:messageList){
					JSONObject data = new JSONObject();
					data.put("time",ms.Time);
					data.put("timetype",ms.Timetype);
					data.put("content",ms.Content);
					data.put("flg",ms.Flg);
					data.put("id",ms.Id);
					jsonArray.put(data);
				}  
				
				jsonstr = jsonArray.toString();
			}
			// 把消息列表放到sharepreference中
	        SharedPreferences userInfo = context.getSharedPreferences("", 0);
	        SharedPreferences.Editor editor = userInfo.edit();
	        editor.putString("messageList", jsonstr);
			// commit writes synchronously on the calling thread, either the timer thread or the
			// one running onStartCommand.
			editor.commit();
		} catch (JSONException e) {
		}
	}
	
	@Override
	public void onCreate() {
		Log.d(TAG, "===========onCreate=======");
		context=getApplicationContext();
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		restoreMessage();
		long period = 60000; //1分钟
		// The timer is static and can outlive a service instance; cancelling it first keeps a
		// single timer running.
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The layout is fixed-width and ordered from largest unit to smallest, so string
				// comparison matches time order: "09:05" against a stored "09:04" compares at
				// least 0, so that message is due.
				SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
				Date  date = new Date();  
				String nowstr =  sdf.format(date);  
				Log.d("nativePushService", " >>>> run nowstr:"+nowstr+"|list:"+messageList.size());
				synchronized (NativePushService.class) {
					if(messageList!=null){
						for(MessageStruct ms:messageList){
							// Flg marks a message as shown, so each one fires once even though the
							// check repeats every minute; overdue messages fire on the next run.
							if(ms.Flg!=true && nowstr.compareTo(ms.Time)>=0){
								Log.d("nativePushService", " >>>>>> new message:"+ms.Time);
								// 创建Builder
								NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon)
									.setContentTitle("")
									.setWhen(System.currentTimeMillis())
									.setAutoCancel(true)
									.setContentText(ms.Content);
								Intent resultIntent = new Intent(context, CordovaApp.class);
								resultIntent.putExtra("code", ms.Timetype);
								// A unique action makes each PendingIntent distinct, so
								// FLAG_UPDATE_CURRENT does not replace the "code" extra of an
								// earlier notification.
								resultIntent.setAction(String.valueOf(System.currentTimeMillis()));
								PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								mBuilder.setContentIntent(contentIntent);
								// 发送通知
								mNotificationManager.notify(ms.Id,mBuilder.getNotification());
								ms.Flg=true;
								// Saved at once so that a restored list does not show the message
								// again.
								storeMessage();
								NativePush.sendPush(ms.Timetype);
							}
						}
					}
				}
			}        
		}, 5000 , period);		
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		Log.d(TAG, "===========onBind =======");
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "=========== onStartCommand =======");
		// A null intent leaves type as "", and a missing extra gives null; neither matches any
		// branch, so nothing changes.
		String type = "";
		if(intent!=null){
			type = intent.getStringExtra("actionType");
		}
		synchronized (NativePushService.class) {
			if("reset".equals(type)){
				resetMessage();
			}else if("add".equals(type)){
				String time = intent.getStringExtra("pushTime");
				String timetype = intent.getStringExtra("pushTimeType");
				String text = intent.getStringExtra("pushText");
				// The new message takes the current index, the index then moves up, and the list
				// is saved straight away.
				MessageStruct ms = new MessageStruct(messageIndex,time,timetype,text,false);
				messageList.add(ms);
				messageIndex++;
				storeMessage();
				Log.d(TAG, " >>>>>> add :"+time+"|"+text);
			}else if("save".equals(type)){
				storeMessage();
				Log.d(TAG, " >>>>>> save :");
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		Log.d(TAG, "=========== destroy =======");
		super.onDestroy();
	}
	
	/**
	 * Plain mutable record; the timer flips Flg in place, and storeMessage and restoreMessage map
	 * the fields to JSON keys.
	 */
	class MessageStruct {
		public int Id;
		public String Time;
		public String Timetype;
		public String Content;
		public Boolean Flg;
		
		public MessageStruct(int id,String time,String timetype,String content,Boolean flg){
			this.Id = id;
			this.Time = time;
			this.Timetype = timetype;
			this.Content = content;
			this.Flg = flg;
		}
	}
}
