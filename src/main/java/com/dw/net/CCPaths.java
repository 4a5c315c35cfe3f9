/*
 * Three slash-terminated directory paths that CCNet fills and passes to native code.
 */
package com.dw.net;

public class CCPaths {
	public String AppPath;
	public String CachePath;
	public String DataPath;
}
