// Stand-in for the ShareSDK social sign-in and sharing SDK, which no registry serves: QQ, which works through
// its client app (com.tencent.mobileqq).
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
	public QQ(Context context) {
		super(context);
	}

	@Override
	protected Throwable clientError() {
		return installed("com.tencent.mobileqq") ? null : new QQClientNotExistException();
	}
}
