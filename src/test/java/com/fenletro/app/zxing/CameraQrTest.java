/*
 * Drives the photo, QR-scan, QR-image and contact-pick calls of SdkWrapper under Robolectric and
 * checks what they send back to Unity. Each test starts the main activity with Host.start, makes a
 * wrapper call and runs the queued work with Host.idle. It then feeds simulated camera, gallery,
 * SD-card, country or contact input through CameraCommands before asserting on Host.sent or
 * Host.messages. The choose helper holds the shared opening of a photo pick, the chooser dialog,
 * and headIconSent holds the shared ending of the successful camera and gallery picks: the saved
 * head icon and its callback.
 */
package com.fenletro.app.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dw.Unity.MGActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talletra.SdkWrapper;
import com.talletra.SdkWrapperBase;

import host.CameraCommands;
import host.Commands;
import host.Host;
import host.ShadowDeviceCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraQrTest {
	/**
	 * Empty argument list for commands that take no options; for surface the empty list brings the
	 * preview surface up, while {"gone"} takes it away.
	 */
	private static final String[] NONE = {};

	/**
	 * The app's internal files directory, where the capture, the head icon and the QR image are
	 * expected to be written.
	 */
	private static String files() {
		return Host.app().getFilesDir().getPath();
	}

	/**
	 * Decodes only the image header (inJustDecodeBounds), so width and height come back without
	 * loading pixels; returns {width, height}, which Arrays.toString renders as "[480, 640]".
	 */
	private static int[] size(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return new int[] { o.outWidth, o.outHeight };
	}

	/** takeSelPhoto's dialog, then the given item. */
	private static void choose(String item) {
		// Host.idle runs the queued work so the chooser dialog exists before getLatestDialog is
		// read.
		SdkWrapper.takeSelPhoto();
		Host.idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Choose a picture", shadowOf(d).getTitle().toString());
		assertEquals("[Camera, Gallery]", Arrays.toString(shadowOf(d).getItems()));
		assertEquals("Back", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		Host.clickDialog(item);
	}

	/**
	 * Host.open and Host.settle carry the pending screen through to its end. The callback must
	 * carry status 0 and the icon path, and the icon must be at most 6000 bytes and exactly 100 by
	 * 100 pixels, with MGActivity in front again.
	 */
	private static void headIconSent() {
		Host.open();
		Host.settle();
		String head = files() + "/headIcon.jpg";
		// The message list is the failure text, so a missing callback shows what was actually
		// sent.
		assertTrue(Host.messages().toString(), Host.sent("(take_sel_photo_cb;0;" + head + ")"));
		assertTrue(new File(head).length() <= 6000);
		assertEquals("[100, 100]", Arrays.toString(size(head)));
		assertTrue(Host.front() instanceof MGActivity);
	}

	@Test
	public void takeSelPhotoWithCamera() {
		Host.start();
		choose("Camera");
		assertTrue(Host.open() instanceof CameraActivity);
		// The surface must exist before the photo button is pressed, or the camera is not yet
		// open.
		CameraCommands.surface(NONE);
		Host.click("button_photo");
		// the landscape picture is saved turned for portrait, then cropped
		assertEquals("[480, 640]", Arrays.toString(size(files() + "/zxingCaptureImg.jpg")));
		headIconSent();
	}

	@Test
	public void cameraOpensAgainWhenShownAgain() {
		Host.start();
		choose("Camera");
		Host.open();
		CameraCommands.surface(NONE);
		// the user leaves and comes back: the window's surface goes, then comes again
		Host.frontController().pause().stop();
		// The photo still succeeding after this pause, surface loss and resume shows the camera is
		// opened again on return.
		CameraCommands.surface(new String[] { "gone" });
		Host.frontController().restart().resume();
		CameraCommands.surface(NONE);
		Host.click("button_photo");
		headIconSent();
	}

	@Test
	public void pressWithCameraClosedLeavesCaptureWorking() {
		Host.start();
		choose("Camera");
		Host.open();
		// This first press comes before any surface, so the camera is closed; the later press must
		// still produce the head icon.
		Host.click("button_photo");
		CameraCommands.surface(NONE);
		Host.click("button_photo");
		headIconSent();
	}

	@Test
	public void takeSelPhotoFromGallery() throws Exception {
		Host.start();
		choose("Gallery");
		CameraCommands.gallery(NONE);
		headIconSent();
	}

	@Test
	public void photoErrorPathsSendNothingOrOne() throws Exception {
		Host.start();
		// With storage unmounted the call fails at once with status 1 and an empty path, and no
		// chooser dialog is shown.
		CameraCommands.sdcard(new String[] { "unmounted" });
		SdkWrapper.takeSelPhoto();
		Host.idle();
		assertTrue(Host.sent("(take_sel_photo_cb;1;)"));
		assertEquals(null, ShadowDialog.getLatestDialog());
		CameraCommands.sdcard(new String[] { "mounted" });
		// Clearing here makes the final isEmpty check cover only the camera, back-button and
		// gallery failures below.
		Host.clearMessages();
		// the camera can't open: a toast, and the camera activity closes
		CameraCommands.camera(new String[] { "broken" });
		choose("Camera");
		Host.open();
		CameraCommands.surface(NONE);
		assertEquals("The camera could not be opened. Please allow camera access.", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.front() instanceof MGActivity);
		// the back button cancels
		CameraCommands.camera(new String[] { "ok" });
		choose("Camera");
		Host.open();
		Host.click("button_back");
		assertTrue(Host.front() instanceof MGActivity);
		// a picked picture that can't be read can't be cropped
		choose("Gallery");
		CameraCommands.gallery(new String[] { "missing" });
		Host.open();
		Host.settle();
		assertTrue(Host.front() instanceof MGActivity);
		// An unreadable pick sends no callback at all, unlike the unmounted case, which sends
		// status 1.
		assertTrue(Host.messages().isEmpty());
	}

	@Test
	public void changeButtonSwitchesCamera() {
		Host.start();
		choose("Camera");
		Host.open();
		CameraCommands.surface(NONE);
		// Camera id 0 opens first and each change press toggles between ids 0 and 1; after the
		// third press the capture is still 480 by 640.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		Host.click("button_change");
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Host.click("button_change");
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		Host.click("button_change");
		Host.click("button_photo");
		assertEquals("[480, 640]", Arrays.toString(size(files() + "/zxingCaptureImg.jpg")));
	}

	@Test
	public void openQRCoderScansCode() throws Exception {
		Host.start();
		SdkWrapper.openQRCoder();
		Host.idle();
		assertTrue(Host.open() instanceof MipcaActivityCapture);
		CameraCommands.surface(NONE);
		// a frame with no code: the scan goes on
		shadowOf(ShadowDeviceCamera.last).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertTrue(Host.front() instanceof MipcaActivityCapture);
		// A decodable frame sends qrcode_scan_cb with status 0 and the text, and closes the
		// scanner.
		CameraCommands.qr(new String[] { "hello" });
		assertTrue(Host.sent("(qrcode_scan_cb;0;hello)"));
		assertTrue(Host.front() instanceof MGActivity);
		// back: nothing is sent
		Host.clearMessages();
		SdkWrapper.openQRCoder();
		Host.idle();
		Host.open();
		CameraCommands.surface(NONE);
		Commands.back(NONE);
		assertTrue(Host.front() instanceof MGActivity);
		assertTrue(Host.messages().isEmpty());
	}

	@Test
	public void createQRImageWritesDecodablePng() throws Exception {
		Host.start();
		String path = SdkWrapper.createQRImage("hello", 200);
		assertEquals(files() + "/currentQR.png", path);
		Bitmap b = BitmapFactory.decodeFile(path);
		assertEquals(200, b.getWidth());
		assertEquals(200, b.getHeight());
		// The pixels go through the ZXing reader itself, so the test proves the PNG decodes back
		// to "hello", not just that it has the right size.
		int[] px = new int[200 * 200];
		b.getPixels(px, 0, 200, 0, 0, 200, 200);
		BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, px)));
		assertEquals("hello", new QRCodeReader().decode(bb).getText());
		// Empty content gives an empty string instead of a path.
		assertEquals("", SdkWrapper.createQRImage("", 200));
	}

	@Test
	public void selectContactPhoneSendsE164NumberAndName() {
		Host.start();
		SdkWrapper.selectContactPhone();
		Host.idle();
		assertEquals(SdkWrapperBase.ACT_CODE_SELECT_PHONE, shadowOf(Host.front()).peekNextStartedActivityForResult().requestCode);
		CameraCommands.pick(new String[] { "Ann Lee", "(415) 555-0123" });
		// The payload is number then name, comma-separated and URL-encoded: "%2B" is the plus of
		// the E.164 number and "+" is the space in the name.
		assertTrue(Host.messages().toString(), Host.sent("(select_contact_phone_cb;0;%2B14155550123,Ann+Lee)"));
	}

	@Test
	public void contactNumberIsFormattedForNetworkCountry() {
		Host.start();
		// Each case is {network country, picked number, expected payload}. A US "123" can't be
		// formatted, so the number field is empty; a GB local number gains +44 and loses its
		// leading 0; a number already written with +33 keeps it on a US network. The comma inside
		// "Lee, Ann" is encoded as %2C, so it can't be taken for the field separator.
		String[][] cases = { { "us", "123", ",Lee%2C+Ann" }, { "gb", "020 7946 0018", "%2B442079460018,Lee%2C+Ann" },
				{ "us", "+33 1 23 45 67 89", "%2B33123456789,Lee%2C+Ann" } };
		for (String[] c : cases) {
			CameraCommands.country(new String[] { c[0] });
			SdkWrapper.selectContactPhone();
			Host.idle();
			CameraCommands.pick(new String[] { "Lee, Ann", c[1] });
			assertTrue(Host.messages().toString(), Host.sent("(select_contact_phone_cb;0;" + c[2] + ")"));
		}
	}
}
