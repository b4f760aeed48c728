/*
 * Callback receiving share data per platform, each as a map keyed by string.
 */
package com.belvivia.phonegap.onekeyshare;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

public interface ThemeShareCallback {
  void doShare(HashMap<Platform, HashMap<String, Object>> mapShareData);
}
