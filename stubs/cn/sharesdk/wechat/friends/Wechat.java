// Stand-in for the ShareSDK social sign-in and sharing SDK, which no registry serves: WeChat, which works through
// its client app (com.tencent.mm).
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
	public Wechat(Context context) {
		super(context);
	}

	@Override
	protected Throwable clientError() {
		return installed("com.tencent.mm") ? null : new WechatClientNotExistException();
	}
}
