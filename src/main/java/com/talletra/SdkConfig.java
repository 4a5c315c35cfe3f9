/*
 * Holds one public, mutable static boolean switch, initially true.
 */
package com.talletra;

public class SdkConfig {

	public static boolean BaiduDebug = true;	//百度SDK开关
}
