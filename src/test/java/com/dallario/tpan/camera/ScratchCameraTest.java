package com.dallario.tpan.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.VideoView;

import com.dallario.tpan.R;
import com.dallario.tpan.soundrecord.SoundRecorderActivity;
import com.dallario.tpan.soundrecord.VUMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ScratchCameraTest.DeviceCamera.class, ScratchCameraTest.DeviceRecorder.class })
public class ScratchCameraTest {
	static final byte[] JPEG = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xff, (byte) 0xd9 };

	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		@RealObject Camera camera;

		@Implementation
		protected void autoFocus(final Camera.AutoFocusCallback cb) {
			new Handler(Looper.getMainLooper()).post(() -> cb.onAutoFocus(true, camera));
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
			new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(JPEG, camera));
		}
	}

	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		@Implementation
		protected int getMaxAmplitude() {
			return getState() == STATE_RECORDING ? 16384 : 0;
		}

		@Implementation
		protected void stop() {
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write("#!AMR\n....".getBytes());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			super.stop();
		}
	}

	static void surfaceCreated(Activity a, int id) {
		VideoView v = (VideoView) a.findViewById(id);
		ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(v)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : h.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
			cb.surfaceCreated(h);
	}

	@Test
	public void photo() {
		Intent i = new Intent().putExtra("iscapture", true);
		CameraActivity a = Robolectric.buildActivity(CameraActivity.class, i).setup().get();
		surfaceCreated(a, R.id.take_photo_VideoView);
		a.findViewById(R.id.camera_take_photo_setting_flash_relativelayout).performClick();
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.take_photo_button_relativelayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.take_photo_complete_relativelayout1).getVisibility());
		a.findViewById(R.id.take_photo_complete_relativelayout1).performClick();
		assertTrue(a.isFinishing());
		Intent r = shadowOf(a).getResultIntent();
		System.out.println("result " + r.getDataString() + " " + new File(r.getDataString()).length());
	}

	@Test
	public void video() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW,
				ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_LOW, 1, 1, 64000, 15, 176, 144, 1, 12200, 8000, 1));
		Intent i = new Intent().putExtra("iscapture", false);
		CameraActivity a = Robolectric.buildActivity(CameraActivity.class, i).setup().get();
		surfaceCreated(a, R.id.record_video_VideoView);
		a.findViewById(R.id.recode_video_stopbegin_relativelayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.recode_video_stopbegin_relativelayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.record_video_complete_relativelayout1).performClick();
		Intent r = shadowOf(a).getResultIntent();
		System.out.println("result " + r.getDataString() + " " + new File(r.getDataString()).length());
	}

	@Test
	public void sound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent i = new Intent().setType("audio/amr");
		SoundRecorderActivity a = Robolectric.buildActivity(SoundRecorderActivity.class, i).setup().get();
		VUMeter vu = (VUMeter) a.findViewById(R.id.uvMeter);
		a.findViewById(R.id.record_button).performClick();
		vu.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888)));
		System.out.println("angle " + ReflectionHelpers.getField(vu, "mCurrentAngle"));
		a.findViewById(R.id.record_button).performClick();
		vu.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888)));
		System.out.println("angle " + ReflectionHelpers.getField(vu, "mCurrentAngle"));
		System.out.println("timer " + ((android.widget.TextView) a.findViewById(R.id.timerView)).getText());
		a.findViewById(R.id.play_button).performClick();
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.upload_button).performClick();
		Intent r = shadowOf(a).getResultIntent();
		String p = r.getStringExtra("file_path");
		System.out.println("result " + p + " " + new File(p).length());
	}
}
