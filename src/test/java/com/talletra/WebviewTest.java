/*
 * Exercises the in-app web page through UnicomWrapper and WebviewWrapper, each of which starts
 * WebviewActivity. The open() helper idles the looper and then brings the started activity to the
 * front. Each test then compares the shadow WebView's last loaded URL, or the activity's mWebUrl,
 * with the expected address. Clicking close_btn between openings finishes the current page before
 * the next one is started.
 */
package com.talletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebviewTest {

	/**
	 * Idling first lets the wrapper's queued start run before Host.open looks for the started
	 * activity.
	 */
	private static WebviewActivity open() {
		Host.idle();
		return (WebviewActivity) Host.open();
	}

	private static ShadowWebView web(WebviewActivity a) {
		return shadowOf(a.mGeneralWebview);
	}

	@Test
	public void openUrlShowsPage() {
		Host.start();
		UnicomWrapper.openUrl("example.org/page");
		assertEquals("http://example.org/page", web(open()).getLastLoadedUrl());
		Host.click("close_btn");
		// An address that already has a scheme is loaded unchanged.
		WebviewWrapper.openUrl("https://example.org/x");
		assertEquals("https://example.org/x", web(open()).getLastLoadedUrl());
		Host.click("close_btn");
		// both wrappers replace a chushou…tv address with the fixed page
		String fixed = "https://chushou.tv/m/gamezone.htm?gameId=1506&_from=cpEmbed";
		UnicomWrapper.openUrl("chushou.tv/live");
		assertEquals(fixed, web(open()).getLastLoadedUrl());
		Host.click("close_btn");
		WebviewWrapper.openUrl("m.chushou.tv");
		assertEquals(fixed, web(open()).getLastLoadedUrl());
	}

	@Test
	public void showWebviewTypes() {
		Host.start();
		// Indexed by type. Type 0 maps to an empty URL, so no load is checked for it. Even types
		// go through WebviewWrapper and odd ones through UnicomWrapper, so both wrappers are
		// covered.
		String[] urls = { "", "http://game-portal.example/inner/racePage?sum_id=42",
				"http://game-portal.example/inner/hero?sum_id=42", "http://game-portal.example/inner?sum_id=42",
				"www.baidu.com" };
		for (int type = 0; type <= 4; type++) {
			if (type % 2 == 0) {
				WebviewWrapper.showWebview(type, "42");
			} else {
				UnicomWrapper.showWebview(type, "42");
			}
			WebviewActivity a = open();
			assertEquals(urls[type], a.mWebUrl);
			if (type > 0) {
				assertEquals((type == 4 ? "http://" : "") + urls[type], web(a).getLastLoadedUrl());
			}
			Host.click("close_btn");
		}
	}

	@Test
	public void loadWebviewUrlNeedsOpenView() {
		Host.start();
		// With no page open, loading does nothing, and in particular starts no activity.
		WebviewWrapper.loadWebviewUrl("example.org/none");
		Host.idle();
		assertNull(shadowOf(Host.app()).peekNextStartedActivity());
		WebviewWrapper.openUrl("example.org/a");
		WebviewActivity a = open();
		WebviewWrapper.loadWebviewUrl("example.org/b");
		Host.idle();
		assertEquals("http://example.org/b", web(a).getLastLoadedUrl());
	}

	@Test
	public void newIntentShowsItsPage() {
		Host.start();
		WebviewWrapper.showWebview(1, "42");
		WebviewActivity a = open();
		Host.frontController().newIntent(new Intent(a, WebviewActivity.class).putExtra("webUrl", "example.org/b"));
		Host.idle();
		assertEquals("http://example.org/b", web(a).getLastLoadedUrl());
	}

	@Test
	public void buttons() {
		Host.start();
		WebviewWrapper.openUrl("example.org/a");
		WebviewActivity a = open();
		ShadowWebView w = web(a);
		// Two history entries give the back and forward buttons something to act on.
		w.pushEntryToHistory("http://example.org/a");
		w.pushEntryToHistory("http://example.org/b");
		Host.click("refresh_btn");
		Host.click("backward_btn");
		Host.click("forward_btn");
		assertEquals(1, w.getReloadInvocations());
		assertEquals(1, w.getGoBackInvocations());
		assertEquals(1, w.getGoForwardInvocations());
		Host.clearMessages();
		Host.click("share_btn");
		// Sharing reports success to Unity as the very first message after the clear.
		assertEquals("NativeHelper.SdkCallback(share_cb;0;)", Host.messages().get(0));
		Host.click("close_btn");
		assertTrue(a.isFinishing());
		assertTrue(Host.front() != a);
		assertTrue(Host.sent("SdkCallback(webview_closed_cb;0;)"));
		// Closing also clears the static current-instance reference.
		assertNull(WebviewActivity.sCurrInstance);
	}
}
