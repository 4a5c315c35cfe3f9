/*
 * Ordinals 0, 1 and 2 are the ints exchanged with native code.
 */
package com.dw.net;

enum NetworkState {
	NotReachable,
	ReachableViaWWAN,
	ReachableViaWiFi,
}
