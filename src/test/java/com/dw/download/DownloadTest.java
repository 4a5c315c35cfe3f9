/*
 * Tests SdkWrapper's download calls against a local HttpServer on a free port. The server sends a
 * 100000-byte body in two halves, and /slow holds back the second half until the release latch
 * opens, so a download can be stopped midway. Results arrive as SdkCallback_New messages:
 * download_process_cb with a percentage, then download_finish_cb with 1 on success, 2 plus the url
 * on failure, or 3 plus the url when stopped.
 */
package com.dw.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;
import com.talletra.SdkWrapper;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private final byte[] body = new byte[100000];
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private File dst;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < body.length; i++) {
			// The cast keeps the low 8 bits, so byte i holds i mod 256 and any chunk that is
			// misplaced or missing changes the content compared at the end.
			body[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		// /file answers at once, /slow sends half and waits for release, anything else is a 404
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			if (!path.equals("/file") && !path.equals("/slow")) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body, 0, body.length / 2);
			out.flush();
			try {
				if (path.equals("/slow")) {
					release.await(5, TimeUnit.SECONDS);
				}
				out.write(body, body.length / 2, body.length - body.length / 2);
			} catch (Exception e) {
			}
			ex.close();
		});
		server.start();
		Host.start();
		dst = new File(Host.app().getFilesDir(), "dl/file.bin");
	}

	@After
	public void tearDown() {
		// Opening the latch stops a /slow handler that is still waiting from holding its thread
		// for the full 5 seconds after the test.
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void download(String url, String end) {
		Host.clearMessages();
		SdkWrapper.startDownload(url, dst.getPath());
		assertTrue(Host.waitFor(() -> Host.sent("download_finish_cb"), 5000));
		assertTrue(Host.messages().toString(), Host.sent("SdkCallback_New(download_finish_cb;" + end + ")"));
	}

	@Test
	public void startDownloadWritesTheFile() throws Exception {
		download(url("/file"), "1;");
		// More than two progress messages shows that progress is reported during the transfer, not
		// only at the end.
		assertTrue(Host.messages().stream().filter(m -> m.contains("download_process_cb;1;")).count() > 2);
		assertTrue(Host.sent("SdkCallback_New(download_process_cb;1;100)"));
		assertArrayEquals(body, Files.readAllBytes(dst.toPath()));
	}

	@Test
	public void failuresAndStopLeaveNoFile() throws Exception {
		download(url("/missing"), "2;" + url("/missing"));
		int port;
		// The socket is closed as soon as its port is read, so the download meets a port where
		// nothing is listening.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		download("http://127.0.0.1:" + port + "/file", "2;http://127.0.0.1:" + port + "/file");
		// A string that is not a URL also ends with code 2, echoed back as given.
		download("no address", "2;no address");
		assertFalse(dst.exists());

		Host.clearMessages();
		SdkWrapper.startDownload(url("/slow"), dst.getPath());
		assertTrue(Host.waitFor(() -> Host.sent("download_process_cb"), 5000));
		SdkWrapper.stopDownload();
		// The second half is released only after the stop. The download must still end as stopped
		// (3), never report 100, and leave no file behind.
		release.countDown();
		assertTrue(Host.waitFor(() -> Host.sent("download_finish_cb"), 5000));
		assertTrue(Host.sent("SdkCallback_New(download_finish_cb;3;" + url("/slow") + ")"));
		assertFalse(Host.sent("download_process_cb;1;100") || dst.exists());
	}

	@Test
	public void downloadServiceStartsAndStops() {
		shadowOf(Host.app()).clearStartedServices();
		SdkWrapper.startDownloadService();
		assertEquals(DownloadService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		SdkWrapper.stopDownloadService();
		assertEquals(DownloadService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
	}
}
