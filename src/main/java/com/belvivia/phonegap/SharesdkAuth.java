/*
 * Cordova plugin built on a social login and sharing SDK. registAuthCallback stores a keep-alive
 * callback. auth starts authorization on QQ, SinaWeibo or Wechat with this object as the listener.
 * The listener methods post a coded message through UIHandler to handleMessage, which sends either
 * the user id or AUTH_FAIL to the stored callback. shareContent opens the one-key share screen
 * with the text argument and an image that initialize copied from a raw resource. hasApp answers
 * with a fixed JSON object, and unAuth stops the SDK.
 */
package com.belvivia.phonegap;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.truedata.light.R;

import com.belvivia.phonegap.onekeyshare.OnekeyShare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharesdkAuth extends CordovaPlugin implements PlatformActionListener, Handler.Callback {
	
	/**
	 * Fixed path in the app's private data directory; initialize fills it once, and shareContent
	 * passes it as the image.
	 */
	private final static String PICFILE = "/data/data/cn.truedata.light/sharepic.png";
	private final static String SHARE_URL = "http://www.share-site.example";
	private final static String SHARE_TYPE_QQ = "qq";
	private final static String SHARE_TYPE_SINAWEIBO = "sinawb";
	private final static String SHARE_TYPE_WEIXIN = "weixin";
	private static String TAG="SharesdkAuth";
	private static String AUTH_OK = "1";
	private static String AUTH_FAIL = "2";
	/**
	 * The "what" value handleMessage accepts; arg1 then carries 1 for complete, 2 for error and 3
	 * for cancel.
	 */
	private static final int MSG_ACTION_CALLBACK = 2;
	private Context mContext;

	private static SharesdkAuth instance;
	
	/**
	 * handleMessage sends to this without a null check, so registAuthCallback must come before
	 * auth.
	 */
	private CallbackContext callbackContext;
	
	public SharesdkAuth() {
		SharesdkAuth.instance = this;
		this.callbackContext = null;
		Log.d(TAG, " >>>>>>> SharesdkAuth new ");
	}
	
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView){
		super.initialize(cordova, webView);
		mContext = cordova.getActivity().getApplicationContext();
		ShareSDK.initSDK(mContext);
		// Both connection and read timeouts are 20000 ms.
		ShareSDK.setConnTimeout(20000);
		ShareSDK.setReadTimeout(20000);

		// 检测并复制分享的图片
		File file = new File(PICFILE);
		// The resource is copied only when the file is absent, so an existing file is never
		// refreshed.
		if(!file.exists()){
			try {
				copyBigDataToSD(PICFILE);
			} catch (IOException e) {
				Log.d(TAG, " >>>>>>> sharepic."+"png copy failure! ");
			}
		}
		
		Log.d(TAG, " >>>>>>> SharesdkAuth initialize ");
	}
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		boolean result = false;
		if(action.equals("registAuthCallback")){
			Log.d(TAG, " >>>>>>> SharesdkAuth execute registAuthCallback");
			this.callbackContext = callbackContext;
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT, "");
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);			
			result = true;
		}else if(action.equals("auth")){
			Log.d(TAG, " >>>>>>> SharesdkAuth execute auth");

			try {
				String type = args.getString(0);
				// Each branch tests whether the constant ends with the argument, so "qq", "sinawb"
				// and "weixin" select their platforms; an unmatched type starts nothing and still
				// returns true.
				if (SHARE_TYPE_QQ.endsWith(type)) {
					QQ pf = new QQ(mContext);
					if (pf.isValid()) {
						// Removing a stored account forces a fresh authorization instead of
						// reusing a saved one.
						pf.getDb().removeAccount();
					}
					pf.SSOSetting(true);
					pf.setPlatformActionListener(this);
					pf.authorize();
				} else if (SHARE_TYPE_SINAWEIBO.endsWith(type)) {
					SinaWeibo pf = new SinaWeibo(mContext);
					if (pf.isValid()) {
						pf.getDb().removeAccount();
					}
					pf.SSOSetting(true);
					pf.setPlatformActionListener(this);
					pf.authorize();

				} else if (SHARE_TYPE_WEIXIN.endsWith(type)) {
					Wechat pf = new Wechat(mContext);
					if (pf.isValid()) {
						pf.getDb().removeAccount();
					}
					pf.SSOSetting(true);
					pf.setPlatformActionListener(this);
					pf.authorize();
					pf.showUser(null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			

			result = true;
		}else if(action.equals("shareContent")){
			Log.d(TAG, " >>>>>>> SharesdkAuth execute shareContent");
			
			// shareContent sends no plugin result and sets no listener, so the page learns nothing
			// of the share outcome.
			OnekeyShare oks = new OnekeyShare();
			//关闭sso授权
			oks.disableSSOWhenAuthorize(); 
			 // 标题
			oks.setTitle("");
			 // 标题链接
			oks.setTitleUrl("http://sharesdk.cn");
			 // 分享文本
			oks.setText(args.getString(0) == null?"":args.getString(0));
			// imagePath是图片的本地路径
			oks.setImagePath(PICFILE);
			// 分享链接
			oks.setUrl(SHARE_URL);
			 // 评论
			oks.setComment(args.getString(0) == null?"":args.getString(0));
			 // 网站名称
			oks.setSite(SHARE_URL);
			 // 网站地址
			oks.setSiteUrl(SHARE_URL);


			// 启动分享GUI
			oks.show(mContext);

			result = true;
		}else if(action.equals("unAuth")){
			Log.d(TAG, " >>>>>>> SharesdkAuth execute unAuth");
			// No plugin result is sent for unAuth.
			ShareSDK.removeCookieOnAuthorize(true);
			ShareSDK.stopSDK();
			result = true;
		}else if(action.equals("hasApp")){
			Log.d(TAG, " >>>>>>> SharesdkAuth execute hasApp");
			JSONObject arrData = new JSONObject();

			try {
				// Both keys are always "YES" without any check on the device, and there is no
				// "sinawb" key.
				arrData.put(SHARE_TYPE_WEIXIN, "YES");
				arrData.put(SHARE_TYPE_QQ, "YES");

				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, arrData);
				callbackContext.sendPluginResult(pluginResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			result = true;
		}else{
			Log.d(TAG, " >>>>>>> SharesdkAuth execute unsupport action");
		}
		
		return result;
	}	
	@Override
	public void onCancel(Platform platform, int action) {
		Log.d(TAG, " >>>>>>> SharesdkAuth onCancel ");
		
		// Posting through UIHandler with this as the Handler.Callback routes every listener
		// callback to handleMessage; arg2 carries the SDK action and obj carries the platform.
		Message msg = new Message();
		msg.what = MSG_ACTION_CALLBACK;
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		Log.d(TAG, " >>>>>>> SharesdkAuth onComplete ");
		Message msg = new Message();
		msg.what = MSG_ACTION_CALLBACK;
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		Log.d(TAG, " >>>>>>> SharesdkAuth onError ");
		
		t.printStackTrace();

		Message msg = new Message();
		msg.what = MSG_ACTION_CALLBACK;
		msg.arg1 = 2;
		msg.arg2 = action;
		// For errors, obj carries the Throwable rather than the platform, and handleMessage logs
		// by its class name.
		msg.obj = t;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The SDK is stopped when the plugin is destroyed, just as unAuth stops it.
		ShareSDK.stopSDK();
	}
	
	/**
	 * Returns true for every message, including ones with a different "what" value.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if(msg.what == MSG_ACTION_CALLBACK) {
			if(msg.arg1 == 1) {        //成功
				Log.d(TAG, " >>>>>>> SharesdkAuth successful ");
				Platform platform = (Platform) msg.obj;
				// Success reports the user id held in the platform's database after authorization.
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, platform.getDb().getUserId());
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			} else if(msg.arg1 == 2) {        //失败
				// The exception class name only chooses the log line; every failure sends
				// AUTH_FAIL with ERROR status.
				String expName = msg.obj.getClass().getSimpleName();
				if ("WechatClientNotExistException".equals(expName) || "WechatTimelineNotSupportedException".equals(expName)) {
					Log.d(TAG, " >>>>>>> Wechat fail ");
				}else if("QQClientNotExistException".equals(expName)){
					Log.d(TAG, " >>>>>>> QQ Auth fail ");
				}else{
					Log.d(TAG, " >>>>>>> SharesdkAuth unsuccessfully ");
				}
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, AUTH_FAIL);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			} else {        //取消
				Log.d(TAG, " >>>>>>> Cancel authorization ");
				// A cancel sends the same ERROR and AUTH_FAIL as a failure, so the page cannot
				// tell the two apart.
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, AUTH_FAIL);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			}
		}
		
		return true;
	}	

	/**
	 * Streams the raw resource sharepic to the given path in 1024-byte chunks until read returns
	 * no more bytes.
	 */
	private void copyBigDataToSD(String strOutFileName) throws IOException {
		OutputStream myOutput = new FileOutputStream(strOutFileName);
		InputStream myInput= mContext.getResources().openRawResource(R.raw.sharepic);
		byte[]buffer = new byte[1024];
		int length = myInput.read(buffer);
		
		while(length > 0) {
			myOutput.write(buffer, 0, length);
			length = myInput.read(buffer);
		}
		
		myOutput.flush();
		myInput.close();
		myOutput.close();
	}

}
