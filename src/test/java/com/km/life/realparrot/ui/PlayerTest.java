/*
 * Robolectric tests that drive the Player activity through its microphone, touch, accelerometer
 * and lifecycle, then check which bitmap its parrot view shows and what it writes to audio. A
 * custom AudioRecord source returns half-second reads of quiet noise, or loud samples for a set
 * number of reads, and keeps those loud samples. A shadow AudioTrack copies written samples into a
 * shared static list and sleeps as long as they would play. Because this work runs off the test
 * thread, waitFor polls a condition while advancing the main looper's clock. launch resets the
 * shared statics and Player's static flags before building each activity.
 */
package com.km.life.realparrot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.km.life.realparrot.R;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.ShadowPlayedAudioTrack.class)
public class PlayerTest {
	/**
	 * Static because the static shadow class has no reference to the test instance; it is cleared
	 * in launch so no samples carry over between tests.
	 */
	static final List<Short> played = Collections.synchronizedList(new ArrayList<Short>());
	/**
	 * Volatile so the test thread sees the rate set by whichever thread writes the track.
	 */
	static volatile int playedRate;
	/**
	 * When set, every write throws, as if the output device had vanished mid-playback.
	 */
	static volatile boolean playbackFails;

	final Microphone microphone = new Microphone();
	SensorManager sensorManager;
	ActivityController<Player> controller;
	Player player;

	/** The host's part: an accelerometer, media info for the two sounds and a microphone. */
	@Before
	public void launch() {
		Application app = RuntimeEnvironment.getApplication();
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Without an accelerometer, Player would have no sensor to listen to and shakes would
		// never reach it.
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		for (int id : new int[] { R.raw.dance, R.raw.ouch }) {
			// Registers a one-second clip with no preparation delay under each raw sound's
			// resource URI, so the shadow MediaPlayer can load both sounds.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id), new MediaInfo(1000, 0));
		}
		ShadowAudioRecord.setSource(microphone);
		played.clear();
		playbackFails = false;
		// These flags are static and outlive the activity, so a test that ended mid-animation
		// would otherwise leak its state into the next one.
		Player.talkingActive = Player.hurtActive = Player.danceActive = Player.danceFinished = false;
		controller = Robolectric.buildActivity(Player.class).setup();
		player = controller.get();
		// Each test starts only once the idle picture is up.
		waitFor(() -> shows(R.drawable.talk14));
	}

	@After
	public void stop() {
		controller.pause().stop();
	}

	@Test
	public void launchShowsIdlePictureAtFullVolume() {
		assertTrue(shows(R.drawable.talk14));
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void talkBackPlaysTheRecordingHigherThenIdles() {
		speak(4);
		waitFor(() -> shows(R.drawable.listen2));
		waitFor(() -> shows(R.drawable.talk12));
		waitFor(() -> shows(R.drawable.talk14) && !Player.talkingActive);
		assertEquals(22050, playedRate);
		assertEquals(microphone.voice.size(), played.size());
		// Every loud sample comes back in order, and no background noise is mixed in.
		assertTrue(played.equals(microphone.voice));
		// A write that throws must still let the activity return to idle and listen again.
		playbackFails = true;
		speak(4);
		waitFor(() -> shows(R.drawable.listen2));
		waitFor(() -> shows(R.drawable.talk14) && !Player.talkingActive);
	}

	@Test
	public void talkBackIsTwiceTheRateTheRecorderFallsBackTo() {
		controller.pause().stop();
		// Set between stop and restart so the restarted activity records at this rate; playback is
		// then expected at 2.
		player.recordRate = 1;
		controller.restart().resume();
		speak(4);
		waitFor(() -> !played.isEmpty());
		assertEquals(2 * player.recordRate, playedRate);
	}

	@Test
	public void soundDroppingAtOnceIsDiscarded() {
		speak(1);
		waitFor(() -> microphone.voiceReads == 0);
		// At least four further quiet reads (about two seconds) must pass with nothing played
		// after a one-read sound.
		int readsAfterVoice = microphone.reads + 3;
		waitFor(() -> microphone.reads > readsAfterVoice);
		assertTrue(played.isEmpty());
		assertTrue(shows(R.drawable.talk14));
	}

	@Test
	public void touchPlaysHurtFramesThenIdles() {
		// A snapshot of the threads, so any new "Timer-" thread, the default name of
		// java.util.Timer threads, still alive after the hurt animation counts as leaked.
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		assertTrue(player.parrotView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		waitFor(() -> shows(R.drawable.hurt12));
		waitFor(() -> shows(R.drawable.talk14));
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-") && !threads.contains(t)));
	}

	@Test
	public void strongShakeDancesToTheTuneThenListensAgain() {
		// Each axis moving by 0.5 is too weak to start a dance; 40 is strong enough.
		shake(0.5f);
		assertFalse(Player.danceActive);
		shake(40);
		// A touch during the dance is not consumed.
		assertFalse(player.parrotView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		for (int frame : new int[] { R.drawable.dance11, R.drawable.dance12, R.drawable.dance13, R.drawable.dance14 }) {
			waitFor(() -> shows(frame));
		}
		// A one-element array lets the lambda keep the highest frame index seen until the idle
		// picture returns.
		int[] highestFrame = { 0 };
		waitFor(() -> {
			highestFrame[0] = Math.max(highestFrame[0], player.currentFrame);
			return shows(R.drawable.talk14);
		});
		assertEquals(3, highestFrame[0]);
		// The tune's MediaPlayer is read through reflection and must be stopped once the dance
		// ends.
		assertFalse(((MediaPlayer) ReflectionHelpers.getField(player.danceSound, "mediaPlayer")).isPlaying());
		speak(3);
		waitFor(() -> shows(R.drawable.listen2));
	}

	@Test
	public void shakeDancesWithoutATuneThatFailedToLoad() {
		controller.pause().stop();
		// Any later activity that loads the dance tune gets an IOException, yet the dance frames
		// must still play.
		ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://" + player.getPackageName() + "/" + R.raw.dance), new IOException());
		controller = Robolectric.buildActivity(Player.class).setup();
		player = controller.get();
		waitFor(() -> shows(R.drawable.talk14));
		shake(40);
		waitFor(() -> shows(R.drawable.dance12));
	}

	@Test
	public void backClosesTheActivity() {
		player.onBackPressed();
		assertTrue(player.isFinishing());
	}

	@Test
	public void stopHidesTheParrotAndRestartListensAgain() {
		controller.pause().stop();
		assertEquals(View.GONE, player.parrotView.getVisibility());
		controller.restart().resume();
		waitFor(() -> player.parrotView.getVisibility() == View.VISIBLE && shows(R.drawable.talk14));
		speak(3);
		waitFor(() -> shows(R.drawable.listen2));
		int readsBeforeLeaving = microphone.reads;
		controller.pause().stop();
		// Lets a read already in progress finish before the leftover voice is cleared, so none
		// reaches the restarted activity.
		waitFor(() -> microphone.reads > readsBeforeLeaving);
		microphone.voiceReads = 0;
		controller.restart().resume();
		int readsAfterReturn = microphone.reads + 4;
		waitFor(() -> microphone.reads > readsAfterReturn);
		// A recording cut off by stopping is never played back after the return.
		assertTrue(played.isEmpty() && shows(R.drawable.talk14));
		assertTrue(player.parrotView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		controller.pause().stop();
		controller.restart().resume();
		speak(3);
		waitFor(() -> shows(R.drawable.listen2));
	}

	@Test
	public void amplitudeIsTheMeanLevelOfTheSamplesRead() {
		// Only the first two samples count; the test expects their mean magnitude, 3200, which is
		// about a tenth of the full scale 32767, to give -20 dB.
		assertEquals(-20, player.amplitudeDb(new short[] { 3200, -3200, 32767 }, 2));
	}

	/** A voice lasting the given number of reads, once the noise floor is measured. */
	void speak(int reads) {
		// Voice starts only once Player has set minAmplitude from the background noise.
		waitFor(() -> player.minAmplitude != 0);
		microphone.voiceReads = reads;
	}

	/** One sample from the accelerometer after the previous, 200 ms apart, each axis moved by the given amount. */
	void shake(float move) {
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Sends 0 and then the move, so the change between the two samples is the size of the
		// shake.
		for (float value : new float[] { 0, move }) {
			pause(200);
			shadowOf(sensorManager).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { value, value, value }).build());
		}
	}

	boolean shows(int resId) {
		Drawable drawable = player.parrotView.getDrawable();
		// Compares pixels with a fresh decode, since the view's drawable is a different object
		// from any newly loaded resource.
		return drawable instanceof BitmapDrawable
				&& ((BitmapDrawable) drawable).getBitmap().sameAs(BitmapFactory.decodeResource(player.getResources(), resId));
	}

	/** Polls with generous bounds, letting the main looper and its clock run meanwhile. */
	static void waitFor(BooleanSupplier condition) {
		// At most 2000 rounds of 10 ms of looper time plus 10 ms of sleep, about 20 seconds in
		// all; the final assert fails the test if the condition still does not hold.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			pause(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void pause(long millis) {
		try {
			// An interrupt only cuts the sleep short.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/** Background noise, but for voiceReads loud reads, each read taking half a second like a real microphone's. */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		final List<Short> voice = Collections.synchronizedList(new ArrayList<Short>());
		volatile int reads;
		volatile int voiceReads;

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
			pause(500);
			boolean loud = voiceReads > 0;
			for (int i = 0; i < size; i++) {
				// Loud samples alternate in sign with magnitudes from 8000 to 8999 that vary by
				// read and index; for example, read 0 at index 1 gives -8001. Noise is ±100.
				data[offset + i] = (short) ((i % 2 == 0 ? 1 : -1) * (loud ? 8000 + (reads * 7 + i) % 1000 : 100));
				if (loud) {
					voice.add(data[offset + i]);
				}
			}
			if (loud) {
				voiceReads--;
			}
			// Counts loud and quiet reads alike; tests use it to wait for a given number of reads.
			reads++;
			return size;
		}
	}

	/** Keeps what is written to an AudioTrack, taking as long as playing it would. */
	@Implements(AudioTrack.class)
	public static class ShadowPlayedAudioTrack extends ShadowAudioTrack {
		@RealObject
		AudioTrack track;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking) {
			// The rate is recorded before the failure check, so even a write that throws reports
			// it.
			playedRate = track.getSampleRate();
			if (playbackFails) {
				throw new IllegalStateException("The audio device is gone");
			}
			for (int i = 0; i < size; i++) {
				played.add(data[offset + i]);
			}
			// Sleeps size*1000/rate milliseconds; for example, 22050 samples at 22050 Hz take 1000
			// ms.
			pause(size * 1000L / playedRate);
			return size;
		}
	}
}
