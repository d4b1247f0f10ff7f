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
	static final byte[] JPEG = jpeg();
	static final byte[] RECORDED = "#!AMR\n recorded".getBytes();

	/** A small picture as a camera's JPEG encoder gives it. */
	private static byte[] jpeg() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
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
				out.write(RECORDED);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			super.stop();
		}
	}

	private MasterActivity master;
	private Intent request; // the last screen opened for a result

	@Before
	public void setUp() throws Exception {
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
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		request = started.intent;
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

	/** Hands the result back to the screen that asked; the upload lands in the folder it shows, which lists it. */
	private void returnAndUpload(final Activity screen, Activity done, String folder, File file, byte[] bytes) throws Exception {
		assertTrue(done.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(done).getResultIntent());
		TransferRig.waitForUploads(1);
		assertTrue(Arrays.equals(bytes, Files.readAllBytes(TransferRig.remote(USER, folder + "/" + file.getName()).toPath())));
		TestHost.waitFor(() -> TransferRig.list(screen).getAdapter().getCount() == 1, 20000);
	}

	@Test
	public void takePhotoAgainFlashAndUpload() throws Exception {
		Activity photos = pick("Photo", "拍照上传");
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
		assertEquals(shot.getAbsolutePath(), TransferRig.INSERTED.get(0).getAsString("_data"));
		returnAndUpload(photos, cam, "picture", shot, JPEG);
	}

	@Test
	public void recordVideoAndUpload() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(30,
				CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.VideoEncoder.H263, 64000,
				15, 176, 144, MediaRecorder.AudioEncoder.AMR_NB, 12200, 8000, 1));

		Activity videos = pick("Video", "录像上传");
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
		returnAndUpload(videos, cam, "video", clip, RECORDED);
	}

	@Test
	public void recordSoundAndUpload() throws Exception {
		Activity music = pick("Music", "录音上传");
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
		returnAndUpload(music, rec, "music", clip, RECORDED);
	}
}
