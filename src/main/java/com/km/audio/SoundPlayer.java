/*
 * Plays one sound resource through a MediaPlayer and keeps an isPlaying flag, so play and pause
 * act only when they change something. Looped playback restarts the sound from the completion
 * listener while looping is set, and stop clears that flag. Both completion and stop record a
 * finished dance in Player's shared static fields, which the recorder reads to wait a second
 * before listening again.
 */
package com.km.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.km.life.realparrot.ui.Player;

public class SoundPlayer {	
	private MediaPlayer mediaPlayer;
	private boolean isPlaying = false;
	private boolean looping = false;

	/**
	 * MediaPlayer.create returns an already prepared player, so start can be called without a
	 * prepare step. A null result makes the next line throw, which Player's onCreate catches and
	 * logs.
	 */
	public SoundPlayer(Context context,int resId) {
		mediaPlayer = MediaPlayer.create(context, resId);
		mediaPlayer.setVolume(1.0f, 1.0f);
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				if (Player.danceFinished) {
					Player.danceFinished = false;
					Player.lastPlaybackTime = System.currentTimeMillis();
				}
				// Stays set while the loop restarts below, so pause() and stop() can silence it.
				isPlaying = looping;
				if (looping) {
					player.start();
				}
			}
		});
	}

	public synchronized void play() {		
		if (!isPlaying && mediaPlayer != null) {
			isPlaying = true;
			mediaPlayer.start();			
		}
	}
	
	public synchronized void pause() {
		if (isPlaying && mediaPlayer != null) {
			isPlaying = false;
			mediaPlayer.pause();	
		}
	}
	
	/**
	 * Stopping is done with pause rather than MediaPlayer.stop, which keeps the player prepared so
	 * a later play or playLooped can start it again. Any exception is only logged.
	 */
	public synchronized void stop() {
		try {
			this.looping = false;
			if (isPlaying) {
				isPlaying = false;
				mediaPlayer.pause();					
			}
			// A silenced tune does not complete, so the end of a dance is recorded here.
			if (Player.danceFinished) {
				Player.danceFinished = false;
				Player.lastPlaybackTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			Log.v("KM","Audio Stop failed",e);
		}		
	}
	
	/**
	 * Unlike play there is no isPlaying guard. Setting the flag lets a later pause or stop take
	 * effect.
	 */
	public synchronized void playLooped() {
		looping = true;
		isPlaying = true;
		mediaPlayer.start();
	}
}
