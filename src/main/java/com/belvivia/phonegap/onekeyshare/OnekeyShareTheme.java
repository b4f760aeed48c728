package com.belvivia.phonegap.onekeyshare;

/**
 * Reordering changes ordinal() values, so add new themes after SKYBLUE.
 */
public enum OnekeyShareTheme {
	CLASSIC,//经典蓝色主题
	SKYBLUE//天蓝色主题
}
