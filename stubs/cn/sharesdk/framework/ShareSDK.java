// Stand-in for the ShareSDK social sign-in and sharing SDK, which no registry serves: its entry point.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {
	// No network and no web sign-in here, so there is nothing to start, time out, clear or stop.
	public static void initSDK(Context context) {
	}

	public static void setConnTimeout(int timeout) {
	}

	public static void setReadTimeout(int timeout) {
	}

	public static void removeCookieOnAuthorize(boolean remove) {
	}

	public static void stopSDK() {
	}

	public static Platform[] getPlatformList(Context context) {
		return new Platform[] {new QQ(context), new SinaWeibo(context), new Wechat(context)};
	}
}
