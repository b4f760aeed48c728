/*
 * Callback given each platform and its share parameters, to adjust them before sharing.
 */
package com.belvivia.phonegap.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
