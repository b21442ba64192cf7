package com.km.life.realparrot.ui;

import static org.junit.Assert.assertEquals;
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
import android.os.Looper;

import com.km.life.realparrot.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	final Microphone microphone = new Microphone();
	ActivityController<Player> controller;
	Player player;

	/** The host's part: an accelerometer, media info for the two sounds and a microphone. */
	@Before
	public void launch() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		for (int id : new int[] { R.raw.dance, R.raw.ouch }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id), new MediaInfo(1000, 0));
		}
		ShadowAudioRecord.setSource(microphone);
		controller = Robolectric.buildActivity(Player.class).setup();
		player = controller.get();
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

	boolean shows(int resId) {
		Drawable drawable = player.parrotView.getDrawable();
		return drawable instanceof BitmapDrawable
				&& ((BitmapDrawable) drawable).getBitmap().sameAs(BitmapFactory.decodeResource(player.getResources(), resId));
	}

	/** Polls with generous bounds, letting the main looper and its clock run meanwhile. */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			pause(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/** Background noise, but for voiceReads loud reads, paced like a real microphone. */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		final List<Short> voice = Collections.synchronizedList(new ArrayList<Short>());
		volatile int reads;
		volatile int voiceReads;

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
			pause(size * 1000L / 11025);
			boolean loud = voiceReads > 0;
			for (int i = 0; i < size; i++) {
				data[offset + i] = (short) ((i % 2 == 0 ? 1 : -1) * (loud ? 8000 + (reads * 7 + i) % 1000 : 100));
				if (loud) {
					voice.add(data[offset + i]);
				}
			}
			if (loud) {
				voiceReads--;
			}
			reads++;
			return size;
		}
	}
}
