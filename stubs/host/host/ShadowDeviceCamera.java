/*
 * Host side: the device's camera, on top of Robolectric's camera shadow. A picture taken hands the
 * jpeg callback the host's picture (Robolectric's hands an empty array); a broken camera fails to
 * open as Android's does; the camera opened last is kept so the host can feed it preview frames.
 * Named in src/test/resources/robolectric.properties; the app doesn't know of it.
 */
package host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
	public static byte[] picture;
	public static boolean broken;
	public static Camera last;

	@RealObject
	private Camera camera;

	@Implementation
	protected static Camera open() {
		return open(0);
	}

	@Implementation
	protected static Camera open(int id) {
		if (broken) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		return last = ShadowCamera.open(id);
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (jpeg != null) {
			jpeg.onPictureTaken(picture, camera);
		}
	}

	@Resetter
	public static void reset() {
		picture = null;
		broken = false;
		last = null;
	}
}
