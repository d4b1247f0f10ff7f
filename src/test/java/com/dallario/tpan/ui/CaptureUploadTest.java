/*
 * Drives the three capture screens opened from the tabs' title-bar menus, CameraActivity for
 * photos and videos and SoundRecorderActivity for sound, and checks that each result uploads into
 * the tab's folder and shows in its list. The shadows DeviceCamera and DeviceRecorder, installed
 * through @Config, stand for the hardware: the camera posts its focus and JPEG callbacks to the
 * main looper, so tests idle the looper after each shutter or record tap. pick opens a tab's menu
 * item, open builds the screen from the intent started for a result and records it in request and
 * shown, surfaceCreated fires the surface callbacks, and returnAndUpload hands the result back and
 * waits for the upload and the relisting.
 */
package com.dallario.tpan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import com.dallario.tpan.R;
import com.dallario.tpan.TestHost;
import com.dallario.tpan.TransferRig;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * J26, J28, J30: take a photo, record a video, record sound, each from its tab's menu, and upload it to the folder shown.
 * The camera, the microphone and the surfaces are the device's: the shadows below focus, hand back a JPEG and write
 * what a recorder writes; the test creates the surface as the device would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CaptureUploadTest.DeviceCamera.class, CaptureUploadTest.DeviceRecorder.class })
public class CaptureUploadTest extends TestHost.Tabs {
	private static final String USER = "cam@example.com";
	// Built once; the camera shadow hands out a clone each time, so no screen can change the bytes
	// the tests compare against.
	static final byte[] JPEG = jpeg();
	// What the recorder shadow writes on stop; uploads of videos and sound are compared against
	// these bytes.
	static final byte[] RECORDED = "#!AMR\n recorded".getBytes();

	/** A small picture as a camera's JPEG encoder gives it. */
	private static byte[] jpeg() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A blank 64x48 picture encoded in memory.
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			// A static initializer cannot throw a checked IOException, so it is wrapped in an
			// unchecked one.
			throw new IllegalStateException(e);
		}
	}

	/** The camera: focus and shutter answer a moment later on the main thread, the shutter with a JPEG. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		@RealObject
		Camera camera;

		@Implementation
		protected void autoFocus(final Camera.AutoFocusCallback cb) {
			// The super call keeps ShadowCamera's own bookkeeping; the posted callback makes focus
			// arrive after autoFocus has returned, as on a device.
			super.autoFocus(cb);
			new Handler(Looper.getMainLooper()).post(() -> cb.onAutoFocus(true, camera));
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
			// The shutter and raw callbacks are never called; only the JPEG callback gets data.
			new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(JPEG.clone(), camera));
		}
	}

	/**
	 * The recorder hears a loud sound and leaves its bytes in the output file when stopped. Like a device's, it starts
	 * only once prepared, and cannot prepare while refused (no room, a size it lacks).
	 */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		/**
		 * Static, because Robolectric creates the shadow instances itself; tests set it before a
		 * recording and reset it in setUp.
		 */
		static boolean refused;

		@Implementation
		protected void prepare() {
			if (refused) {
				throw new IllegalStateException("prepare failed");
			}
			super.prepare();
		}

		@Implementation
		protected void start() {
			// A screen that calls start without a successful prepare, for example after a refused
			// prepare, gets an exception here.
			if (getState() != STATE_PREPARED) {
				throw new IllegalStateException("start called in an invalid state");
			}
			super.start();
		}

		@Implementation
		protected int getMaxAmplitude() {
			// A constant 16384 while recording and 0 otherwise, so the sound screen's meter has a
			// known input.
			return getState() == STATE_RECORDING ? 16384 : 0;
		}

		@Implementation
		protected void stop() {
			// The bytes go to the output path the screen set, and the stream is closed before the
			// base stop runs.
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(RECORDED);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			super.stop();
		}
	}

	private MasterActivity master;
	// Kept so returnAndUpload can send the result back under the same intent.
	private Intent request; // the last screen opened for a result
	private ActivityController<?> shown; // and its lifecycle

	@Before
	public void setUp() throws Exception {
		// Static state outlives each test, so every test starts with a recorder that prepares.
		DeviceRecorder.refused = false;
		master = TransferRig.home(TransferRig.start(USER));
	}

	@After
	public void tearDown() {
		TransferRig.stop();
	}

	/** Opens the tab and picks the item from its title-bar menu; returns the tab's screen. */
	private Activity pick(String tab, String item) throws Exception {
		Activity screen = TransferRig.tab(master, tab);
		TransferRig.popup(master, item);
		return screen;
	}

	private <T extends Activity> T open(Activity from, Class<T> cls, int requestCode) {
		// Consumes the next intent started for a result, then checks its target class and request
		// code before building the screen.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		request = started.intent;
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		ActivityController<T> c = Robolectric.buildActivity(cls, started.intent).setup();
		shown = c;
		return c.get();
	}

	/** The device's part: the surface behind the preview comes up. */
	private static void surfaceCreated(Activity a, int id) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(a.findViewById(id))).getFakeSurfaceHolder();
		// Callbacks are copied into an array first, so one that adds or removes a callback does
		// not disturb the loop.
		for (SurfaceHolder.Callback cb : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			cb.surfaceCreated(holder);
		}
	}

	/** Hands the result back to the screen that asked; the upload lands in the folder it shows, which lists it. */
	private void returnAndUpload(final Activity screen, Activity done, String folder, File file, byte[] bytes) throws Exception {
		assertTrue(done.isFinishing());
		// The finishing screen must have set RESULT_OK before its result is handed back.
		assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(done).getResultIntent());
		// Waits for one upload to finish, then compares the server's file byte for byte with what
		// the device produced.
		TransferRig.waitForUploads(1);
		assertTrue(Arrays.equals(bytes, Files.readAllBytes(TransferRig.remote(USER, folder + "/" + file.getName()).toPath())));
		// The tab's folder was empty before, so a count of one means the upload shows in the list.
		TestHost.waitFor(() -> TransferRig.list(screen).getAdapter().getCount() == 1, 20000);
	}

	@Test
	public void takePhotoAgainFlashAndUpload() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// With an accelerometer present, the camera screen registers an orientation listener.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Activity photos = pick("Photo", "拍照上传");
		CameraActivity cam = open(photos, CameraActivity.class, 1);
		surfaceCreated(cam, R.id.take_photo_VideoView);

		// The orientation sensor is let go while the screen is away and heard again when it is back.
		assertEquals(1, shadowOf(sensors).getListeners().size());
		shown.pause();
		// Pausing the screen unregisters the listener; resuming registers it again.
		assertEquals(0, shadowOf(sensors).getListeners().size());
		shown.resume();
		assertEquals(1, shadowOf(sensors).getListeners().size());

		// The flash cycles off, on, auto, with its icon and toast.
		int[] icons = { R.drawable.camera_take_photo_setting_flash_off, R.drawable.camera_take_photo_setting_flash_on,
				R.drawable.camera_take_photo_setting_flash };
		int[] toasts = { R.string.camera_flash_off_meg, R.string.camera_flash_on_meg, R.string.camera_flash_auto_meg };
		ImageView flash = (ImageView) cam.findViewById(R.id.take_photo_flashmode_setting_button);
		for (int i = 0; i < 3; i++) {
			// Each tap moves the flash to the next mode, and both the icon and the toast follow.
			cam.findViewById(R.id.camera_take_photo_setting_flash_relativelayout).performClick();
			assertEquals(icons[i], shadowOf(flash.getDrawable()).getCreatedFromResId());
			assertEquals(cam.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}

		// A shot saved under DCIM/tpan; "again" deletes it and brings the shutter back.
		cam.findViewById(R.id.take_photo_button_relativelayout).performClick();
		// Idling runs the posted JPEG callback, which saves the shot.
		shadowOf(Looper.getMainLooper()).idle();
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/tpan");
		// The folder holds only this shot at this point, so the first entry is it.
		File first = dir.listFiles()[0];
		assertTrue(first.getName().endsWith(".jpg"));
		assertTrue(Arrays.equals(JPEG, Files.readAllBytes(first.toPath())));
		// The "again" button deletes the saved shot and shows the shutter again.
		cam.findViewById(R.id.take_photo_complete_relativelayout2).performClick();
		assertFalse(first.exists());
		assertEquals(View.VISIBLE, cam.findViewById(R.id.take_photo_button_relativelayout).getVisibility());
		assertEquals(View.GONE, cam.findViewById(R.id.take_photo_complete_relativelayout1).getVisibility());

		cam.findViewById(R.id.take_photo_button_relativelayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File shot = dir.listFiles()[0];
		// Confirming sets the shot's path as the result data and inserts it into the media store
		// with that path as _data.
		cam.findViewById(R.id.take_photo_complete_relativelayout1).performClick();
		assertEquals(shot.getAbsolutePath(), shadowOf(cam).getResultIntent().getDataString());
		assertEquals(shot.getAbsolutePath(), TransferRig.INSERTED.get(0).getAsString("_data"));
		returnAndUpload(photos, cam, "picture", shot, JPEG);

		// A shot that cannot be written, to a folder that is not there, is not offered; the shutter is back.
		CameraActivity lost = Robolectric.buildActivity(CameraActivity.class,
				new Intent(request).putExtra(MediaStore.EXTRA_OUTPUT, new File(dir, "gone/x.jpg").getPath())).setup().get();
		surfaceCreated(lost, R.id.take_photo_VideoView);
		lost.findViewById(R.id.take_photo_button_relativelayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(lost.getString(R.string.error_sdcard_access), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, lost.findViewById(R.id.take_photo_complete_relativelayout1).getVisibility());
		assertEquals(View.VISIBLE, lost.findViewById(R.id.take_photo_button_relativelayout).getVisibility());
	}

	@Test
	public void recordVideoAndUpload() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// One back-facing camera with id 0, paired below with a low-quality 3GP profile at
		// 176x144, so the screen has a size to record in.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(30,
				CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.VideoEncoder.H263, 64000,
				15, 176, 144, MediaRecorder.AudioEncoder.AMR_NB, 12200, 8000, 1));

		Activity videos = pick("Video", "录像上传");
		CameraActivity cam = open(videos, CameraActivity.class, 2);
		surfaceCreated(cam, R.id.record_video_VideoView);
		View record = cam.findViewById(R.id.recode_video_stopbegin_relativelayout);
		// A recording the device cannot prepare does not start, and says so.
		DeviceRecorder.refused = true;
		record.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Reset before asserting, so a failed assertion does not leave the next prepare refused.
		DeviceRecorder.refused = false;
		assertEquals(cam.getString(R.string.camera_record_video_unsupport_setting_message), ShadowToast.getTextOfLatestToast());
		// The next one starts once focused; till then the button cannot stop it.
		record.performClick();
		// The button stays disabled until the posted focus callback has run and the recording has
		// started.
		assertFalse(record.isEnabled());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(record.isEnabled());
		assertEquals(cam.getString(R.string.camera_record_video_begin_message), ShadowToast.getTextOfLatestToast());
		// The second tap stops the recording and shows the complete button.
		record.performClick();
		assertEquals(View.VISIBLE, cam.findViewById(R.id.record_video_complete_relativelayout1).getVisibility());

		cam.findViewById(R.id.record_video_complete_relativelayout1).performClick();
		File clip = new File(shadowOf(cam).getResultIntent().getDataString());
		assertTrue(clip.getName().endsWith(".3gp"));
		// The clip is inserted into the external video table of the media store.
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, TransferRig.INSERTED_INTO.get(0));
		returnAndUpload(videos, cam, "video", clip, RECORDED);
	}

	@Test
	public void recordSoundAndUpload() throws Exception {
		Activity music = pick("Music", "录音上传");
		SoundRecorderActivity rec = open(music, SoundRecorderActivity.class, 3);
		VUMeter meter = (VUMeter) rec.findViewById(R.id.uvMeter);
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		// Nothing can be uploaded before anything has been recorded.
		assertFalse(rec.findViewById(R.id.upload_button).isEnabled());

		// While recording the needle follows the sound; once stopped it rests.
		rec.findViewById(R.id.record_button).performClick();
		meter.draw(canvas);
		// While recording, the shadow's amplitude of 16384 sets the needle to 90.
		assertEquals(90f, (Float) ReflectionHelpers.getField(meter, "mCurrentAngle"), 0.01f);
		rec.findViewById(R.id.record_button).performClick();
		meter.draw(canvas);
		// Once stopped the amplitude is 0 and the needle rests at 50.
		assertEquals(50f, (Float) ReflectionHelpers.getField(meter, "mCurrentAngle"), 0.01f);

		rec.findViewById(R.id.upload_button).performClick();
		// The sound screen returns its file's path in the file_path extra, not as the result data.
		File clip = new File(shadowOf(rec).getResultIntent().getStringExtra("file_path"));
		assertTrue(clip.getName().endsWith(".amr"));
		returnAndUpload(music, rec, "music", clip, RECORDED);
	}
}
