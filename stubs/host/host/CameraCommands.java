/*
 * Host side (the device): camera, gallery, media store, contacts, storage and network country for
 * the head photo, QR code and contact jobs. install runs at each start; the other public static
 * methods taking String[] are console commands. The app doesn't know of this class.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraCommands {
	/** The media store's pictures; a picture's id is its place in the list plus one. */
	static final List<File> media = new ArrayList<File>();
	/** The one contact: display name and phone number. */
	static String[] contact;

	/** A new device: two cameras (0 back, 1 front), storage mounted, a US network, empty stores. */
	public static void install(Application app) {
		ShadowDeviceCamera.broken = false;
		ShadowDeviceCamera.picture = jpeg(640, 480);
		ShadowCamera.clearCameraInfo();
		for (int i = 0; i < 2; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(i, info);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		media.clear();
		contact = null;
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		country(new String[] { "us" });
	}

	static byte[] jpeg(int width, int height) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** surface [gone]: the front window's surfaces are created (the preview can start), or destroyed (the window is hidden). */
	public static String surface(String[] args) {
		boolean gone = args.length > 0 && args[0].equals("gone");
		Activity a = Host.front();
		for (String id : new String[] { "camera_preview", "preview_view" }) {
			View v = a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
			if (v instanceof SurfaceView) {
				ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
				for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(h.getCallbacks())) {
					if (gone) {
						cb.surfaceDestroyed(h);
					} else {
						cb.surfaceCreated(h);
					}
				}
			}
		}
		Host.idle();
		Host.settle();
		return gone ? "surface destroyed" : "surface created";
	}

	/** camera ok | broken: whether the camera can be opened. */
	public static String camera(String[] args) {
		ShadowDeviceCamera.broken = args[0].equals("broken");
		return "camera " + args[0];
	}

	/** qr TEXT: the open camera's next preview frame shows the QR code of TEXT. */
	public static String qr(String[] args) throws Exception {
		Camera cam = ShadowDeviceCamera.last;
		Camera.Size s = cam.getParameters().getPreviewSize();
		BitMatrix m = new QRCodeWriter().encode(String.join(" ", args), BarcodeFormat.QR_CODE, s.width, s.height);
		// NV21: a luminance byte per pixel, then the chroma at half resolution (128 is grey)
		byte[] frame = new byte[s.width * s.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < s.height; y++) {
			for (int x = 0; x < s.width; x++) {
				frame[y * s.width + x] = (byte) (m.get(x, y) ? 0 : 255);
			}
		}
		((ShadowCamera) Shadow.extract(cam)).invokePreviewCallback(frame);
		Host.idle();
		Host.settle();
		return "frame shown";
	}

	/** sdcard STATE: the external storage state, e.g. mounted or unmounted. */
	public static String sdcard(String[] args) {
		ShadowEnvironment.setExternalStorageState(args[0]);
		return "sdcard " + args[0];
	}

	/** country ISO: the network's country code (e.g. us, gb). */
	public static String country(String[] args) {
		for (Context c : new Context[] { Host.app(), UnityPlayer.currentActivity }) {
			if (c != null) {
				shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(args[0]);
			}
		}
		return "network country " + args[0];
	}

	/** gallery [missing]: a new picture in the media store (or one whose file is gone) is picked. */
	public static String gallery(String[] args) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File f = new File(dir, "IMG_" + (media.size() + 1) + ".jpg");
		media.add(f);
		Uri uri = Uri.parse("content://media/external/images/media/" + media.size());
		if (args.length == 0) {
			byte[] data = jpeg(800, 600);
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			out.write(data);
			out.close();
			shadowOf(Host.app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
		}
		return answer(uri);
	}

	/** pick NAME NUMBER: the contact picker picks that contact, the device's only one. */
	public static String pick(String[] args) {
		contact = new String[] { args[0], args[1] };
		return answer(Uri.parse("content://com.android.contacts/data/1"));
	}

	/** The picker the front activity started for result answers with data. */
	private static String answer(Uri data) {
		ShadowActivity.IntentForResult r = shadowOf(Host.front()).getNextStartedActivityForResult();
		Host.result(r.requestCode, Activity.RESULT_OK, new Intent().setData(data));
		Host.settle();
		return "picked " + data + " for request " + r.requestCode;
	}

	/** The media store: rows _id, _data of the pictures (their content is registered by gallery). */
	public static class MediaProvider extends Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data" });
			for (int i = 0; i < media.size(); i++) {
				c.addRow(new Object[] { i + 1, media.get(i).getPath() });
			}
			return c;
		}
	}

	/**
	 * The contacts store with one contact (id 1, one raw contact 2, one phone row 1): data/1,
	 * contacts/1 and data/phones with a selection "column=value" give its joined row.
	 */
	public static class ContactsProvider extends Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "contact_id", "name_raw_contact_id", "display_name", "data1" });
			Object[] row = { 1, 1, 2, contact == null ? null : contact[0], contact == null ? null : contact[1] };
			String[] kv = (selection != null ? selection : "_id=" + uri.getLastPathSegment()).split("=");
			if (contact != null && String.valueOf(row[c.getColumnIndex(kv[0].trim())]).equals(kv[1].trim())) {
				c.addRow(row);
			}
			return c;
		}
	}

	public abstract static class Provider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
