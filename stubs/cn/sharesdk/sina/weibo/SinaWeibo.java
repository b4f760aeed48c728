// Stand-in for the ShareSDK social sign-in and sharing SDK, which no registry serves: Sina Weibo, which signs in
// on the web and so needs no client app.
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
	public SinaWeibo(Context context) {
		super(context);
	}
}
