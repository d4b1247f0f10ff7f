package com.dallario.tpan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dallario.tpan.R;
import com.dallario.tpan.TestHost;
import com.dallario.tpan.camera.CameraActivity;
import com.dallario.tpan.soundrecord.SoundRecorderActivity;
import com.dallario.tpan.soundrecord.VUMeter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import tpanstub.CloudServer;

/**
 * J26, J28, J30: take a photo, record a video, record sound, each from its tab's menu, and upload it to the folder shown.
 * The camera, the microphone and the surfaces are the device's: the shadows below focus, hand back a JPEG and write
 * what a recorder writes; the test creates the surface as the device would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CaptureUploadTest.DeviceCamera.class, CaptureUploadTest.DeviceRecorder.class })
public class CaptureUploadTest {
	private static final String USER = "cam@example.com";
	static final byte[] JPEG = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0,
			(byte) 0xff, (byte) 0xd9 };
	static final byte[] SOUND = "#!AMR\n recorded".getBytes();

	/** The camera: focus and shutter answer a moment later on the main thread, the shutter with a JPEG. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		@RealObject
		Camera camera;

		@Implementation
		protected void autoFocus(final Camera.AutoFocusCallback cb) {
			super.autoFocus(cb);
			new Handler(Looper.getMainLooper()).post(() -> cb.onAutoFocus(true, camera));
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
			new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(JPEG.clone(), camera));
		}
	}

	/** The recorder hears a loud sound and leaves its bytes in the output file when stopped. */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		@Implementation
		protected int getMaxAmplitude() {
			return getState() == STATE_RECORDING ? 16384 : 0;
		}

		@Implementation
		protected void stop() {
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(SOUND);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			super.stop();
		}
	}

	private CloudServer server;
	private MasterActivity master;

	@Before
	public void setUp() throws Exception {
		server = TestHost.start();
		server.addAccount(USER, "secret1");
		LoginActivity login = LoginActivityTest.launch();
		LoginActivityTest.type(login, R.id.login_username, USER);
		LoginActivityTest.type(login, R.id.login_password, "secret1");
		login.findViewById(R.id.login_btn_login).performClick();
		master = Robolectric.buildActivity(MasterActivity.class, LoginActivityTest.waitForStarted(login)).setup().get();
		TestHost.waitFor(() -> master.getTabWidget().getTabCount() > 0, 20000);
	}

	@After
	public void tearDown() {
		TestHost.stop();
	}

	/** Opens the tab and picks the item from its title-bar menu; returns the tab's screen. */
	private Activity pick(int tab, String item) throws Exception {
		master.getTabWidget().getChildTabViewAt(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Activity screen = master.getLocalActivityManager().getCurrentActivity();
		master.findViewById(R.id.titlebar_button_right).performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popup_menu_body);
		for (int i = 0; i < menu.getCount(); i++) {
			if (item.equals(label(menu, i))) {
				menu.performItemClick(null, i, i);
				return screen;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	private static String label(ListView menu, int i) {
		View row = menu.getAdapter().getView(i, null, menu);
		return ((android.widget.TextView) row.findViewById(R.id.name)).getText().toString();
	}

	private static <T extends Activity> T open(Activity from, Class<T> cls, int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(cls, started.intent).setup().get();
	}

	/** The device's part: the surface behind the preview comes up. */
	private static void surfaceCreated(Activity a, int id) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(a.findViewById(id))).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			cb.surfaceCreated(holder);
		}
	}

	/** Hands the result back to the screen that asked and waits for the upload to land in its folder. */
	private void returnAndUpload(Activity screen, Activity done, String folder, String name, byte[] bytes) throws Exception {
		assertTrue(done.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
		shadowOf(screen).receiveResult(new Intent(), Activity.RESULT_OK, shadowOf(done).getResultIntent());
		final File landed = new File(server.getDir(), "users/" + USER + "/" + folder + "/" + name);
		TestHost.waitFor(() -> landed.length() == bytes.length, 20000);
		assertTrue(Arrays.equals(bytes, Files.readAllBytes(landed.toPath())));
	}

	@Test
	public void takePhotoAgainFlashAndUpload() throws Exception {
		Activity photos = pick(0, "拍照上传");
		CameraActivity cam = open(photos, CameraActivity.class, 1);
		surfaceCreated(cam, R.id.take_photo_VideoView);

		// The flash cycles off, on, auto, with its icon and toast.
		int[] icons = { R.drawable.camera_take_photo_setting_flash_off, R.drawable.camera_take_photo_setting_flash_on,
				R.drawable.camera_take_photo_setting_flash };
		int[] toasts = { R.string.camera_flash_off_meg, R.string.camera_flash_on_meg, R.string.camera_flash_auto_meg };
		ImageView flash = (ImageView) cam.findViewById(R.id.take_photo_flashmode_setting_button);
		for (int i = 0; i < 3; i++) {
			cam.findViewById(R.id.camera_take_photo_setting_flash_relativelayout).performClick();
			assertEquals(icons[i], shadowOf(flash.getDrawable()).getCreatedFromResId());
			assertEquals(cam.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}

		// A shot saved under DCIM/tpan; "again" deletes it and brings the shutter back.
		cam.findViewById(R.id.take_photo_button_relativelayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/tpan");
		File first = dir.listFiles()[0];
		assertTrue(first.getName().endsWith(".jpg"));
		assertTrue(Arrays.equals(JPEG, Files.readAllBytes(first.toPath())));
		cam.findViewById(R.id.take_photo_complete_relativelayout2).performClick();
		assertFalse(first.exists());
		assertEquals(View.VISIBLE, cam.findViewById(R.id.take_photo_button_relativelayout).getVisibility());
		assertEquals(View.GONE, cam.findViewById(R.id.take_photo_complete_relativelayout1).getVisibility());

		cam.findViewById(R.id.take_photo_button_relativelayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File shot = dir.listFiles()[0];
		cam.findViewById(R.id.take_photo_complete_relativelayout1).performClick();
		assertEquals(shot.getAbsolutePath(), shadowOf(cam).getResultIntent().getDataString());
		returnAndUpload(photos, cam, "picture", shot.getName(), JPEG);
	}

	@Test
	public void recordVideoAndUpload() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(30,
				CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.VideoEncoder.H263, 64000,
				15, 176, 144, MediaRecorder.AudioEncoder.AMR_NB, 12200, 8000, 1));

		Activity videos = pick(1, "录像上传");
		CameraActivity cam = open(videos, CameraActivity.class, 2);
		surfaceCreated(cam, R.id.record_video_VideoView);
		cam.findViewById(R.id.recode_video_stopbegin_relativelayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(cam.getString(R.string.camera_record_video_begin_message), ShadowToast.getTextOfLatestToast());
		cam.findViewById(R.id.recode_video_stopbegin_relativelayout).performClick();
		assertEquals(View.VISIBLE, cam.findViewById(R.id.record_video_complete_relativelayout1).getVisibility());

		cam.findViewById(R.id.record_video_complete_relativelayout1).performClick();
		File clip = new File(shadowOf(cam).getResultIntent().getDataString());
		assertTrue(clip.getName().endsWith(".3gp"));
		returnAndUpload(videos, cam, "video", clip.getName(), SOUND);
	}

	@Test
	public void recordSoundAndUpload() throws Exception {
		Activity music = pick(2, "录音上传");
		SoundRecorderActivity rec = open(music, SoundRecorderActivity.class, 3);
		VUMeter meter = (VUMeter) rec.findViewById(R.id.uvMeter);
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		assertFalse(rec.findViewById(R.id.upload_button).isEnabled());

		// While recording the needle follows the sound; once stopped it rests.
		rec.findViewById(R.id.record_button).performClick();
		meter.draw(canvas);
		assertEquals(90f, (Float) ReflectionHelpers.getField(meter, "mCurrentAngle"), 0.01f);
		rec.findViewById(R.id.record_button).performClick();
		meter.draw(canvas);
		assertEquals(50f, (Float) ReflectionHelpers.getField(meter, "mCurrentAngle"), 0.01f);

		rec.findViewById(R.id.upload_button).performClick();
		File clip = new File(shadowOf(rec).getResultIntent().getStringExtra("file_path"));
		assertTrue(clip.getName().endsWith(".amr"));
		returnAndUpload(music, rec, "music", clip.getName(), SOUND);
	}
}
