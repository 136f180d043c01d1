/*
 * Drives MainActivity under Robolectric through its lifecycle and button touches, checking the
 * camera flash mode, the light status, the button background and the posted notification. Each
 * test sets up the device with flash() where needed, then calls launch(), which stores the
 * controller and activity that touch(), cam(), background() and notification() all read, so launch
 * must run before any helper. Tests needing device-like camera failures swap in DeviceCamera
 * through @Config.
 */
package de.mivivik.flashlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;

	/**
	 * A camera that acts as a device may: it rejects the next parameters once when told to, refuses
	 * autoFocus after release, and delivers a pending focus result as it is released.
	 */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Static so a test can arm it without holding the shadow instance.
		 */
		static boolean rejectOnce;
		/**
		 * The Camera this shadow stands for, handed to the focus callback that release() delivers.
		 */
		@RealObject Camera real;

		@Implementation
		protected void setParameters(Camera.Parameters params) {
			if (rejectOnce) {
				// Cleared before throwing so only the next call fails: in
				// failedSwitchOffCanBeRetried the first off-touch is rejected and the second
				// succeeds.
				rejectOnce = false;
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(params);
		}

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			if (isReleased()) throw new RuntimeException("Method called after release()");
			super.autoFocus(callback);
		}

		@Implementation
		protected void release() {
			// Releases first and then delivers any pending focus result, so the callback sees a
			// released camera; if it asks to focus again, the autoFocus override above throws and
			// the test fails.
			super.release();
			if (hasRequestedAutoFocus()) invokeAutoFocusCallback(true, real);
		}
	}

	@Before
	public void runTasksInLine() {
		// Runs AsyncTask work inline on the calling thread, so any such work the activity starts
		// is done before the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Gives the device a camera flash; with torch, camera 0 lists the torch mode too. */
	void flash(boolean torch) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		if (torch) {
			// Opens camera 0 only to set its supported modes, then releases it so the activity can
			// open it; touchSetsTorchMode relies on the activity seeing these modes.
			Camera camera = Camera.open();
			Camera.Parameters params = camera.getParameters();
			shadowOf(params).setSupportedFlashModes("torch", "on", "off");
			camera.setParameters(params);
			camera.release();
		}
	}

	void launch() {
		// Uses the package's launch intent so the activity starts as from the launcher; setup()
		// carries it through to resumed.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("de.mivivik.flashlight");
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
	}

	void touch() {
		// Sends a single ACTION_DOWN at (0,0) with no ACTION_UP; each call counts as one press in
		// the tests below.
		activity.findViewById(R.id.button).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	Camera cam() {
		// Re-read after each step because the activity may replace this camera, as when it
		// releases and reopens one.
		return ReflectionHelpers.getField(activity, "cam");
	}

	int background() {
		View button = activity.findViewById(R.id.button);
		// Compares by the resource id the background drawable was inflated from.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	Notification notification() {
		// Notification id 0; null once the activity has cancelled it.
		return shadowOf(activity.nm).getNotification(0);
	}

	@Test
	public void startShowsOffButtonAndPreviewsOnTheSurface() {
		launch();
		assertEquals(R.drawable.off_button, background());
		assertTrue(shadowOf(cam()).isPreviewing());
		// The fake holder never fires its callbacks itself, so surfaceCreated is invoked by hand
		// before checking the preview display.
		for (SurfaceHolder.Callback callback : ((FakeSurfaceHolder) activity.holder).getCallbacks()) {
			callback.surfaceCreated(activity.holder);
		}
		assertSame(activity.holder, shadowOf(cam()).getPreviewDisplay());
	}

	@Test
	public void touchSetsTorchMode() {
		flash(true);
		launch();
		touch();
		assertEquals("torch", cam().getParameters().getFlashMode());
		assertEquals(MainActivity.LightStatus.ON, activity.status);
		assertEquals(R.drawable.on_button, background());
	}

	@Test
	@Config(shadows = DeviceCamera.class)
	public void withoutTorchFlashOnKeepsAutofocusingAndOffRestartsCamera() {
		flash(false);
		launch();
		touch();
		Camera camera = cam();
		assertEquals("on", camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		// cancelAutoFocus clears the shadow's request flag and stored callback, so the callback is
		// saved first; delivering it afterwards and finding a new request shows focusing is
		// requested again.
		Camera.AutoFocusCallback callback = ReflectionHelpers.getField(shadowOf(camera), "autoFocusCallback");
		camera.cancelAutoFocus();
		callback.onAutoFocus(true, camera);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		touch();
		// Without torch support, switching off releases the camera and a fresh, previewing one
		// takes its place.
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(MainActivity.LightStatus.OFF, activity.status);
		assertNotSame(camera, cam());
		assertTrue(shadowOf(cam()).isPreviewing());
	}

	@Test
	public void secondTouchSwitchesOffAndCancelsNotification() {
		flash(true);
		launch();
		touch();
		// Posted by hand so the next touch can be shown to cancel it.
		activity.nm.notify(0, activity.light_on);
		touch();
		assertEquals("off", cam().getParameters().getFlashMode());
		assertEquals(MainActivity.LightStatus.OFF, activity.status);
		assertEquals(R.drawable.off_button, background());
		assertNull(notification());
	}

	@Test
	@Config(shadows = DeviceCamera.class)
	public void failedSwitchOffCanBeRetried() {
		flash(true);
		launch();
		touch();
		// Makes the switch-off attempt fail, so status must stay ON and a further touch must still
		// work.
		DeviceCamera.rejectOnce = true;
		touch();
		assertEquals(MainActivity.LightStatus.ON, activity.status);
		touch();
		assertEquals(MainActivity.LightStatus.OFF, activity.status);
		assertEquals("off", cam().getParameters().getFlashMode());
	}

	@Test
	public void leavingWithLightOnKeepsCameraAndNotifies() {
		flash(true);
		launch();
		touch();
		Camera camera = cam();
		controller.pause();
		assertFalse(shadowOf(camera).isReleased());
		Notification n = notification();
		assertEquals("flashlight on", n.tickerText.toString());
		assertEquals("flashlight on", shadowOf(n).getContentTitle().toString());
		assertEquals("Click to turn off", shadowOf(n).getContentText().toString());
		assertEquals(R.drawable.sun, n.icon);
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.hasExtra("de.mivivik.flashlight.info"));

		// Resuming with the light on keeps the same camera and torch mode instead of reopening.
		controller.resume();
		assertSame(camera, cam());
		assertEquals("torch", camera.getParameters().getFlashMode());
	}

	@Test
	public void leavingWithLightOffReleasesAndReopensCamera() {
		launch();
		Camera camera = cam();
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		controller.resume();
		assertNotSame(camera, cam());
		assertTrue(shadowOf(cam()).isPreviewing());
	}

	@Test
	public void notificationIntentFinishesAndDestroyReleasesCamera() {
		flash(true);
		launch();
		touch();
		controller.pause();
		// An intent without the notification's extra must not finish the activity.
		controller.newIntent(new Intent());
		assertFalse(activity.isFinishing());

		controller.newIntent(shadowOf(notification().contentIntent).getSavedIntent());
		assertTrue(activity.isFinishing());
		assertNull(notification());
		Camera camera = cam();
		controller.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	@Config(shadows = DeviceCamera.class)
	public void destroyWithoutTorchReleasesCameraWithoutRefocusing() {
		flash(false);
		launch();
		touch();
		Camera camera = cam();
		// Releasing with a focus request pending makes DeviceCamera deliver the result; a refocus
		// attempt then would throw.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void optionsMenuIsCreated() {
		launch();
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu()));
	}

	@Test
	public void withoutFlashTouchLeavesLightOff() {
		launch();
		// No flash feature is set here, so the mode before the touch must survive it.
		String mode = cam().getParameters().getFlashMode();
		touch();
		assertEquals(mode, cam().getParameters().getFlashMode());
		assertEquals(MainActivity.LightStatus.OFF, activity.status);
	}
}
