/*
 * Animates a parrot that repeats what the microphone hears. A background task records once the
 * sound level rises above a calibrated noise floor and, when the sound falls away again, plays it
 * back at twice the recording rate while talking frames cycle. A touch plays a hurt animation with
 * a sound, and a shake starts a looped dance for nine frame cycles. Timer tasks and async tasks
 * share flags and currentFrame and post empty messages, and the UI handler picks the picture from
 * those flags. onStart starts the timers, the sensor and frame loading, and loading then starts
 * recording; onStop halts them.
 */
package com.km.life.realparrot.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dexati.adclient.AdManager;
import com.km.audio.SoundPlayer;
import com.km.life.realparrot.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Player extends Activity implements SensorEventListener {

	int recordRate = 11025;
	/**
	 * Playback runs at twice the recording rate, so a recording plays in half its time and an
	 * octave higher. Both values are replaced together when recording falls back to
	 * detectSampleRate.
	 */
	int playbackRate = recordRate * 2;
	int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	
	int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Loop condition of RecordTask. It is set at the end of frame loading and cleared in onStop,
	 * after which the loop finishes its current pass and releases the microphone.
	 */
	boolean capturing = false;
	
	/**
	 * Set when a quiet buffer (level below 10) arrives during recording. The next quiet buffer,
	 * whether or not loud ones come between, ends the recording and starts playback.
	 */
	boolean talkPending = false;
	/**
	 * True from the buffer that starts a recording until a later loud buffer. A quiet buffer in
	 * that window discards the recording as a short noise.
	 */
	boolean talkStarting = false;
	/**
	 * Zero selects the first frame sets and listen picture. Any other value selects the
	 * alternative sets, which have fewer hurt and dance frames.
	 */
	public static int variant = 1;
    File recordingFile;
    /**
     * Set by RecordTask just before playback starts and cleared by PlayTask when it ends. While it
     * is set, the recorder sleeps and the handler shows talking frames.
     */
    public static boolean talkingActive = false;
    /**
     * When set, the idle timer's next run clears it and requests the default picture.
     */
    public static boolean refreshRequested = false;
    public static boolean hurtActive = false;
    public static boolean danceActive = false;    
    public static boolean boredActive = false;    
    
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private float prevX, prevY, prevZ;  // accelerometer values of the previous sample
    private float currX, currY, currZ;  // accelerometer values of the current sample
    private float shakeForce;
    
    /**
     * time when the dance sound last completed, or was stopped, after a dance ended
     */
    public static long lastPlaybackTime = System.currentTimeMillis();
    /**
     * Set by DanceTimerTask when a dance ends. SoundPlayer clears it when it stamps
     * lastPlaybackTime, and the recorder sleeps while it is set.
     */
    public static boolean danceFinished = false;
	
	private final int modeZero = 0;
	private final int modeOne = 1;
	private  final int modeTwo = 2;
	
    ImageView parrotView;
    SoundPlayer danceSound;
    SoundPlayer ouchSound;
    
    int[] talkFrameResIds = { R.drawable.talking1, R.drawable.talking2,
    									R.drawable.talking3, R.drawable.talking4 };
    
    int[] talkAltFrameResIds = { R.drawable.talk11, R.drawable.talk12,
				R.drawable.talk13, R.drawable.talk14 };
    
				
	int frameNext = 0;								
	Bitmap talkingFrames[];	
	Bitmap hurtFrames[];
	Bitmap danceFrames[];
	
	int[] hurtFrameResIds = {  R.drawable.hurt1, R.drawable.hurt2,
										R.drawable.hurt3,R.drawable.hurt4 };
	
	int[] hurtAltFrameResIds = {  R.drawable.hurt11, R.drawable.hurt12 };
	
	int[] danceFrameResIds = {  R.drawable.dance1, R.drawable.dance2, R.drawable.dance3,R.drawable.dance4,
	                                     R.drawable.dance5, R.drawable.dance6 };
	
	int[] danceAltFrameResIds = {  R.drawable.dance11, R.drawable.dance12, R.drawable.dance13,R.drawable.dance14 };
	
	
	Bitmap listenBitmap;
	Bitmap defaultBitmap;
	
	/**
	 * Background noise level in decibels, at most zero. Zero means not yet calibrated, so
	 * RecordTask calibrates on its next pass.
	 */
	int minAmplitude = 0;
	
	boolean needsRedraw = false;
	
	/**
	 * True from onStart until all frames are loaded. The handler draws frames, and touches start
	 * the hurt animation, only once it is false.
	 */
	boolean loading = true;
	/**
	 * Index into whichever frame array the active state uses. The timer tasks advance or reset it,
	 * and the handler reads it.
	 */
	int currentFrame = 0;
	/**
	 * Recreated in onStart because a cancelled Timer accepts no new tasks. animTimer runs the idle
	 * and dance tasks on one thread; hurtTimer runs the hurt task.
	 */
	Timer animTimer;
	Timer hurtTimer;
	/**
	 * Counts full passes over the dance frames; it is reset to zero when a dance ends.
	 */
	int danceCycles = 0;
	
	/**
	 * Exceptions from the constructor reach onCreate, which logs them and leaves the sound field
	 * null.
	 */
	protected SoundPlayer createSound(int resID) {
			return new SoundPlayer(this,resID);		
	}	
	/**
	 * True while microphone buffers are written to recordingFile; the handler shows listenBitmap
	 * during that time.
	 */
	boolean recording = false;
	/**
	 * One-shot request for the default picture. The handler honours it only when no talking,
	 * recording, hurt or dance state is active, and clears it after drawing.
	 */
	boolean resetRequested = false;
	private long lastFrameTime = System.currentTimeMillis();	
	/**
	 * End of the last playback. The recorder does not read the microphone until a second has
	 * passed since this time.
	 */
	private long lastTalkEnd = System.currentTimeMillis();
	
	/**
	 * UI thread handler
	 */
	Handler frameHandler = null;
	
	@Override
	public void onBackPressed() {
		 // Shows an ad when one is ready, then leaves with the normal back behaviour.
		 if (AdManager.isAdReady(getApplication())) {
			 AdManager.showAd();
		 } 		 
		super.onBackPressed();
	}
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.player);
        
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC);
        // Flag 0 raises the music stream to its maximum without showing the volume panel.
        audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC
                  , maxVolume
                  , 0);
        
        parrotView = (ImageView) findViewById(R.id.bottomRightView);
        
        try {
			// One temporary file in the cache directory holds the current recording. Each new
			// recording truncates it by opening a fresh FileOutputStream.
			recordingFile = File.createTempFile("recording", ".pcm", getCacheDir());
		} catch (IOException e) {
			throw new RuntimeException("Couldn't create file on SD card", e);
		}
        
        
      //Initialize the Handler
	      frameHandler = new Handler() {
	    	  @Override
	          public void handleMessage(Message msg) {
	    		  // needsRedraw is set in onStart so the view is shown again after onStop hid it, once
	    		  // LoadFramesTask has the idle picture again.
	    		  if(needsRedraw && defaultBitmap != null) {
	    			  if(parrotView.getVisibility() != View.VISIBLE) parrotView.setVisibility(View.VISIBLE);
	    			  parrotView.setImageBitmap(defaultBitmap);
	    			  parrotView.invalidate();
	    			  needsRedraw = false;
	    		  } 
	    		  if(!loading) {
	    			  Log.i("KM","currentFrame ="+currentFrame+", talkingActive="+talkingActive+", hurtActive="+hurtActive+", danceActive= "+danceActive+" ,boredActive="+boredActive+" ,recording="+recording+", reset="+resetRequested);
		    		  try {
		    			  // The branch order sets the priority: talking over recording over hurt
		    			  // over dance, with a reset only when none of these is active.
		    			  // Exceptions, such as an index past the end of a frame array, are
		    			  // printed and the picture is left as it was.
		    			  if(talkingActive) {
		    				  parrotView.setImageBitmap(talkingFrames[currentFrame]);		    				  
		    				  parrotView.invalidate();
		    			  } else if(recording) {
		    				  parrotView.setImageBitmap(listenBitmap);
		    				  parrotView.invalidate();
		    			  }  else if(hurtActive){
		    				  Log.i("KM","Showing Hurt Animation");
		    				  parrotView.setImageBitmap(hurtFrames[currentFrame]);
		    				  parrotView.invalidate();
		    			  } else if(danceActive) {
		    					  parrotView.setImageBitmap(danceFrames[currentFrame]);
		    					  parrotView.invalidate();
		    			  } else if(resetRequested) {
		    				  parrotView.setImageBitmap(defaultBitmap);
		    				  parrotView.invalidate();
		    				  resetRequested = false;		    				  
		    			  }		    			  
					} catch (Exception e) {
						e.printStackTrace();
					}
	    		  }
	          }
	      };
	      
	      parrotView.setOnTouchListener(new View.OnTouchListener() {
	    	    @Override
	    	    public boolean onTouch(View v, MotionEvent event) {
	    	        // Only ACTION_DOWN is handled, and returning true consumes the gesture. A
	    	        // touch is refused while talking, dancing, recording or loading; hurtActive is
	    	        // not checked, so a touch during a hurt animation schedules another task
	    	        // starting from frame 0.
	    	        switch (event.getAction()) {
	    	            case MotionEvent.ACTION_DOWN:
	    	            	if(!talkingActive && !danceActive && !recording && !loading) {
		    	            	boredActive = false;
		    	            	hurtActive = true;
		    	            	currentFrame = 0;	            	    	                
		    	                Log.i("KM", "Height ="+parrotView.getHeight()+ " Y=" +event.getY());
		    	                // Runs at once and then every 350 ms. Each run first advances
		    	                // currentFrame, so with four frames the runs show frames 1, 2 and
		    	                // 3; the fourth run, at 4, ends the animation and requests the
		    	                // default picture.
		    	                hurtTimer.schedule(
		    	        				new HurtTimerTask(), new Date(),350); 
		    	                		    	            	                
		    	            	try {
			    	            	// A null or failing sound is ignored, so the animation still
			    	            	// plays.
			    	            	ouchSound.play();
		    	            	} catch(Exception e) {
		    	            	}
		    	                return true;
	    	            	} else return false;
	    	        }
	    	        return false;
	    	    }
	    	});
	        
	        // A failure leaves danceSound null; each later use of it is wrapped in its own try
	        // block.
	        try {
	        	 danceSound = createSound( R.raw.dance);
	        } catch(Throwable e) {
	        	Log.i("KM","Error Creating Sounds",e);
	        }
		
			try {
		        ouchSound = createSound( R.raw.ouch);
	        } catch(Throwable e) {
	        	Log.i("KM","Error Creating Sounds",e);
	        }
	        
			sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE); 
	        // Only the first accelerometer is used. With none, onStart registers no listener and
	        // shaking has no effect.
	        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
	        if (sensors.size() > 0) {
	        	 accelerometer = sensors.get(0);
	        }
	        if (AdManager.isAdReady(getApplication())) {
    	    	AdManager.showAd();
    	    }
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	private long lastSampleTime = -1;
	private long lastActivityTime = -1;
	@Override
	public void onSensorChanged(SensorEvent event) {
	       if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
	       {
	          // Samples are ignored while any other state is active, so a dance can start only
	          // from idle and cannot restart itself.
	          if(event.values.length >= 3 && !talkingActive && !hurtActive && !recording && !danceActive) {
	        	  lastActivityTime = System.currentTimeMillis();
	        	  // sample at most every 100 ms
	        	  if(lastActivityTime-lastSampleTime > 100) {
	        		  // On the first sample lastSampleTime is -1, so duration is the whole clock
	        		  // value and the force comes out near zero. That sample only fills in prevX
	        		  // to prevZ.
	        		  long duration = lastActivityTime - lastSampleTime;
	         	      lastSampleTime = lastActivityTime;
	         	      
	         	      currX = event.values[0];
	         	      currY = event.values[1];
	         	      currZ = event.values[2];
	        	
	         	      // change of the summed acceleration per time unit, a strong shake starts the dance
			          shakeForce = Math.abs(currX + currY + currZ - prevX - prevY - prevZ) / duration * 10000;          
			                	  
		        	  	// Example: if x+y+z changes by 15 between samples 110 ms apart, 15 / 110 *
		        	  	// 10000 is about 1364, which is above 1300, so the dance starts.
		        	  	if(shakeForce > 1300) {
		        	  		boredActive = false;
		        	  		currentFrame = 0;
		        	  		danceActive = true;
		        	  		try {
		        	  			danceSound.playLooped();
		        	  		} catch(Exception e) {
		        	  		}
		        	  	}		        	  		
		        	  // The previous values advance on every accepted sample, whether or not it
		        	  // was a shake.
		        	  prevX = currX;
			          prevY = currY;
			          prevZ = currZ;  
	        	  }		        	  
		       }	          
	       }
	}
	
	/**
	 * Streams recordingFile to an AudioTrack. The file holds big-endian 16-bit samples written by
	 * RecordTask's DataOutputStream, and DataInputStream reads them back in the same order.
	 */
	private class PlayTask extends AsyncTask<Void, Void, Void> {
		private final boolean useExecutor = (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB);
		protected Void playRecording(Void... params) {
			Log.v("KM","Talking start...");
			
			AudioTrack audioTrack = null;
		    try {	
		    int minBufferSize = AudioTrack.getMinBufferSize(
						 		  playbackRate
								, channelConfig
								, audioFormat);												
			
			// getMinBufferSize counts bytes, so a chunk of minBufferSize / 4 shorts fills half the
			// track buffer; for 4096 bytes that is 1024 samples.
			int chunkLength = minBufferSize / 4;
			short[] dataBuffer = new short[chunkLength];		

			DataInputStream inputStream = new DataInputStream(
			        new BufferedInputStream(
			          new FileInputStream(recordingFile)));
			
		    audioTrack = new AudioTrack(
					  AudioManager.STREAM_MUSIC
					, playbackRate
				    , channelConfig
					, audioFormat
					, minBufferSize
				    , AudioTrack.MODE_STREAM);
			
		    audioTrack.play();
		    
		    // running is cleared in onStop, which ends playback after the current chunk.
		    while (inputStream.available() > 0 && running) {
		    	int i = 0;
				// The last chunk may be only partly filled, so only the i samples read are written.
				while (inputStream.available() > 0 && i < dataBuffer.length){
					dataBuffer[i] = inputStream.readShort();
					i++;
				}
				
	            audioTrack.write(dataBuffer, 0, i);
	            lastActivityTime = System.currentTimeMillis();
	            Log.v("KM","Talking still...");
	        }
		    
		    try {
		    	 inputStream.close();
			} catch (Exception e) {
				
			}
			
			// Stamped when the last chunk has been written, before the track finishes sounding;
			// the recorder's one-second wait counts from here.
			lastTalkEnd = System.currentTimeMillis();
			 try {
					Thread.sleep(100);
				} catch (Exception e) {
					
				}
			 
		} catch (Throwable t) {
			// Every failure is caught here, so the flags below are reset and the parrot leaves the
			// talking state even when playback breaks.
			Log.e("KM","Playback Failed");
		}
		talkingActive = false;
		// With talkingActive already cleared, the handler reaches the reset branch and shows the
		// default picture.
		resetRequested = true;
		frameHandler.sendMessage(frameHandler.obtainMessage());
		
		try {
			  // audioTrack is null if the failure came before it was built; that exception is
			  // swallowed.
			  audioTrack.stop();
			  audioTrack.release();
		  } catch (Throwable t) {
			  
		  }
		  
		  return null;
		}

		@Override
		protected Void doInBackground(Void... params) {			
			return playRecording(params);
		}
	}
	
	/**
	 * Runs every 250 ms on animTimer. While talking, it advances the talking frame and posts a
	 * message. Otherwise it turns refreshRequested into a reset, returns a leftover frame index to
	 * 0 when everything is idle, and keeps posting while recording so the listen picture is shown.
	 */
	private class IdleTimerTask extends TimerTask {

		@Override
		public void run() {
			if(refreshRequested) {
				 refreshRequested = false;
				resetRequested = true;
				frameHandler.sendMessage(frameHandler.obtainMessage());
			}
			else if(talkingActive == false && hurtActive == false && danceActive == false && !recording && !boredActive && currentFrame != 0) {			
				Log.e("KM","reset in talking=");
					currentFrame = 0;								
					frameHandler.sendMessage(frameHandler.obtainMessage());
			} else if(talkingActive == false) {
				if(hurtActive == false && danceActive == false && !recording && !boredActive && currentFrame != 0) {
					Log.e("KM","reset in talking=");
					currentFrame = 0;									
					frameHandler.sendMessage(frameHandler.obtainMessage());
				}				
				if(recording) {
					frameHandler.sendMessage(frameHandler.obtainMessage());
				}
			} else {
				lastFrameTime = System.currentTimeMillis();
	              currentFrame++;
	              // Both talking sets have four frames, so the index cycles from 0 to 3.
	              if(currentFrame == talkFrameResIds.length	) {
	            	  currentFrame = 0;
	              }	              
	              frameHandler.sendMessage(frameHandler.obtainMessage());
			}					
		}							
	}	
	
	/**
	 * Runs every 250 ms; each full pass over the loaded dance frames is one cycle and nine cycles end
	 * the dance.
	 */
	private class DanceTimerTask extends TimerTask {

		@Override
		public void run() {
			if(danceActive == true) {															
				lastFrameTime = System.currentTimeMillis();
				currentFrame++;
              
              // Wraps at the number of dance frames loaded: six in the first set, four in the other.
              if(currentFrame == danceFrames.length	) {
            	  currentFrame = 0;
            	  danceCycles++;
              }	              
              
              // A cycle is one frame per 250 ms tick. Nine cycles therefore last 54 ticks (13.5 s)
              // with six frames and 36 ticks (9 s) with four.
              if(danceCycles >= 9) {
            	  danceActive = false;
            	  danceCycles = 0;
            	  // Set so the dance sound's stop() records the end time for the recorder's
            	  // one-second wait.
            	  danceFinished = true;
  				try {
						// Pausing first clears isPlaying, so stop only ends the loop and records
						// the end time.
						danceSound.pause();
					} catch(Throwable t) {
						
					}
					try {
						danceSound.stop();
					} catch(Throwable t) {
						
					}
  				
  				// danceActive is already false, so the handler takes the reset branch and shows
  				// the default picture.
  				resetRequested = true;
  			}     
	              frameHandler.sendMessage(frameHandler.obtainMessage());
		}
		}
	}		
	
	private class HurtTimerTask extends TimerTask {

		@Override
		public void run() {
			 // The null check covers the time before the hurt frames are first loaded.
			 if(hurtActive == true && hurtFrames != null) {
				currentFrame++;							       
				lastFrameTime = System.currentTimeMillis();
				Log.v("KM","Hurt:"+hurtFrames);
			  
			  if(hurtActive && currentFrame >= hurtFrames.length) {
				  // Cancelling stops only this task; hurtTimer stays usable for the next touch.
				  cancel();
				 hurtActive = false;
				 resetRequested = true;
			  }
			  frameHandler.sendMessage(frameHandler.obtainMessage());
			 }
			}
		}
	
	
	////////////////////////////////////////////////////Audio Recording Section
	
	private int detectSampleRate() {
		// Tries the listed rates in order and returns the first for which getMinBufferSize reports
		// a positive size, or -1 when none does.
		int sampleRates[] = new int[] {	 84100			
										,88200
										,50400
										,50000
										,48000
										,47250
										,44100
										,44056  
										,37800
										,32000
										,22050
										,16000
										,11025  
										,8000};

		int ret = -1;
		for(int i=0; i<sampleRates.length; i++) {                    
			int bufferSize = AudioRecord.getMinBufferSize(
								  sampleRates[i]
								, channelConfig
								, audioFormat);
			
			if(bufferSize != AudioRecord.ERROR && bufferSize != AudioRecord.ERROR_BAD_VALUE && bufferSize > 0) {
				
				ret = sampleRates[i];
			     break;
			}
		}  
		
		return ret;
	}
    
	/**
	 * Average level of the samples in decibels relative to full scale.
	 */
	int amplitudeDb(short[] buffer, int bufferReadResult) {
           // Divides the mean absolute sample by Short.MAX_VALUE and takes 20 log10 of it: a mean
           // of 3277 gives 0.1 and -20 dB, and full scale gives 0 dB. An all-zero buffer gives
           // log10(0), negative infinity, which the int cast turns into Integer.MIN_VALUE; a count
           // of zero gives NaN, which casts to 0.
           double amplVal = 0;
          double max = 0;
          double val = 0.0D;
           for(int i=0; i<bufferReadResult; i++) {
                val = Math.abs(buffer[i]);
                if(val > max) {
                     max = val;
                }                                   
                amplVal = amplVal+val;
            } 
           
           amplVal = amplVal/bufferReadResult;
           amplVal = amplVal / Short.MAX_VALUE;
           amplVal = 20.0D * Math.log10(amplVal);
           return (int)amplVal;
	}
            
		 /**
		  * Runs the microphone loop. It measures each buffer against the noise floor and starts
		  * writing buffers to recordingFile when the level rises. After the sound dies down it
		  * hands the file to PlayTask, and it keeps listening until capturing is cleared.
		  */
		 private class RecordTask extends AsyncTask<Void, Void, Void> {
			 @SuppressLint("NewApi")
			 protected Void recordAudio(Void... params) {
	         try {               
	              int recBufferSize;
	              AudioRecord record;
	              // The default rate is tried first. If building the recorder throws, a detected
	              // rate replaces both recordRate and playbackRate for this run and later ones.
	              try {
	                   recBufferSize = AudioRecord.getMinBufferSize(recordRate, channelConfig, audioFormat);
	                   record = new AudioRecord(MediaRecorder.AudioSource.MIC, recordRate, channelConfig, audioFormat, recBufferSize);
	              } catch(Exception ex) {
	                   recordRate = detectSampleRate();                         
	                   playbackRate = recordRate * 2;
	                   recBufferSize = AudioRecord.getMinBufferSize(recordRate, channelConfig, audioFormat);
	                   record = new AudioRecord(MediaRecorder.AudioSource.MIC, recordRate, channelConfig, audioFormat, recBufferSize);                              
	              }               
	              
	              // getMinBufferSize returns bytes, so a buffer of that many shorts holds twice
	              // the minimum.
	              short[] buffer = new short[recBufferSize];
	              record.startRecording();
	              DataOutputStream out = null;
	              
	              while(capturing) {
	                  // The loop sleeps a second and reads nothing while any animation runs, while
	                  // a finished dance has not yet been stamped, or within a second of the last
	                  // playback or dance sound. This keeps the parrot's own sounds out of the
	                  // recording.
	                  if(talkingActive || hurtActive || danceActive || danceFinished || (System.currentTimeMillis()-lastTalkEnd) < 1000 || (System.currentTimeMillis()-lastPlaybackTime) < 1000) {
                		  try {
							Thread.sleep(1000);
						} catch (Throwable e) {
							
						}	                		  
	                	  	continue;
	                  }
	                      
	                      int bufferReadResult = record.read(buffer, 0, buffer.length);
	                      
	                      int amplVal = amplitudeDb(buffer,bufferReadResult);
	                      
	                      // first pass: calibrate the background noise level
	                      if(minAmplitude == 0) {
	                           // Calibration reads and drops four buffers, then averages the
	                           // levels of the next five. The average replaces the earlier value
	                           // of amplVal.
	                           bufferReadResult = record.read(buffer, 0, buffer.length);
	                           bufferReadResult = record.read(buffer, 0, buffer.length);
	                           bufferReadResult = record.read(buffer, 0, buffer.length);
	                           bufferReadResult = record.read(buffer, 0, buffer.length);
	                           bufferReadResult = record.read(buffer, 0, buffer.length);
	                           
	                           amplVal =  amplitudeDb(buffer,bufferReadResult);
	                           
	                           bufferReadResult = record.read(buffer, 0, buffer.length);
	                           amplVal =  amplVal + amplitudeDb(buffer,bufferReadResult);
	                           bufferReadResult = record.read(buffer, 0, buffer.length);
	                           amplVal =  amplVal +amplitudeDb(buffer,bufferReadResult);
	                           bufferReadResult = record.read(buffer, 0, buffer.length);
	                           amplVal =  amplVal+amplitudeDb(buffer,bufferReadResult);
	                           bufferReadResult = record.read(buffer, 0, buffer.length);
	                           amplVal =  amplVal+amplitudeDb(buffer,bufferReadResult);
	                                amplVal = amplVal/5;
	                               Log.v("KM","amplVal="+amplVal);
	                                // Levels are at most zero, so the first average above -100
	                                // replaces the starting 0. An average at or below -100 leaves
	                                // minAmplitude at 0, and calibration runs again on the next
	                                // pass; averages of -40, for example, set the floor to -40.
	                                if(minAmplitude > amplVal && amplVal > -100) {
	                                          minAmplitude = amplVal;
	                                }                                   
	                           }
	                      
	                      // Example: with a floor of -40 dB, a buffer at -24 dB gives 16, enough
	                      // to start a recording, while a buffer at -45 dB gives 5 and counts as
	                      // quiet.
	                      int currentLevel = Math.abs(amplVal - minAmplitude);
	                      Log.v("KM","Minimum="+minAmplitude+", Diff="+currentLevel);
	                      
	                      // Three thresholds apply: above 14 starts a recording, above 12 writes
	                      // the buffer, and below 10 counts as quiet. A buffer from 10 to 12 is
	                      // neither written nor counted as quiet.
	                      if(!danceActive && !hurtActive) {
	                    	  boolean startedNow = false;
		                  	if(!recording && currentLevel > 14) {
		                  			recording = true;
		                  			talkPending = false;
		                  			talkStarting = true;
		                  			startedNow = true;
											try {
												// Opening the stream truncates the previous
												// recording. If opening fails, out keeps its old
												// value and later writes fail silently.
												out = new DataOutputStream(
												        new BufferedOutputStream(
												          new FileOutputStream(recordingFile)));
											} catch (Exception e) {
											}
		                      }
		                      
		                      // sound dropped right after starting: discard it
		                      if(talkStarting && currentLevel < 10) {
		                    	  recording = false;
		                    	  talkStarting = false;
		                    	  
		                           try {
									out.close();
								} catch (Exception e1) {
								}
		                           
		                          // Shows the default picture in place of the listen picture.
		                          resetRequested = true;
		                          frameHandler.sendMessage(frameHandler.obtainMessage());
		                          continue;
		                      }
		                      
		                      if(recording && currentLevel > 12) {
		                    	  // The starting buffer leaves talkStarting set, so only a loud
		                    	  // buffer after it confirms the recording. The starting buffer
		                    	  // itself is still written, since its level is above 12.
		                    	  if(!startedNow) {
		                    		  talkStarting = false;
		                    	  }
		                    	  for(int i=0; i<bufferReadResult; i++) {
		                    		  try {
		                    			  out.writeShort(buffer[i]);
		                    		  } catch (Exception e) {
		                    		  }
		                    	  }
		                      }
		                      
		                      if(talkPending && recording && currentLevel < 10) {
		                    	  recording = false;
		                                                 
		                            try {
										out.close();
									} catch (Exception e1) {
									}
		                    		// Set before the task starts, so the loop above sleeps through
		                    		// playback and the handler switches to talking frames at once.
		                    		talkingActive = true;
		                    		PlayTask playTask = new PlayTask();
		            				
		            				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
		            					// run concurrently on the shared thread pool
		            					playTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		            				} else {						
		            					playTask.execute();
		            				}
		                    		Log.v("KM","Invoked Talking ...");
		                      } else if(recording && currentLevel < 10){
		                    	  talkPending = true;
		                      }
		                      
		                      lastActivityTime = System.currentTimeMillis();
	                  }           
	                 }
	                 
	                 // out is null when no recording was ever started; that exception, like a
	                 // repeated close, is ignored.
	                 try {
	                	 out.close();
	                 } catch (Exception e) {
	                 }
	                 
	                 // Stopping and releasing frees the microphone for the RecordTask started
	                 // after the next reload.
	                 record.stop();
	                 
	                 record.release();
	              
	         } catch (Throwable e) {
				Log.e("KM", "Recording Failed:", e);
			}
	     	
		return null;
	}
			
		@SuppressLint("NewApi") @Override
		protected Void doInBackground(Void... params) {
			return recordAudio(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the loop ends; onRecordFinished does nothing here.
			onRecordFinished(result);
		}
		
		protected void onRecordFinished(Void result) {
		}
	}
	
    @Override
	public void onStart() {
		super.onStart();
				
		needsRedraw = true;		
		loading = true;
		running = true;
		
		animTimer = new Timer();
		hurtTimer = new Timer();
		// A hurt animation cut short by onStop finishes now, or hurtActive would stay set.
		if(hurtActive) {
			hurtTimer.schedule(new HurtTimerTask(), new Date(),350);
		}

		// Both tasks share animTimer's single thread, so they never run at the same moment.
		animTimer.schedule(
				new IdleTimerTask(), new Date(),250);  

        animTimer.schedule(
				new DanceTimerTask(), new Date(),250);
        
        if (accelerometer != null) {
            // SENSOR_DELAY_GAME delivers samples faster than the 100 ms spacing that
            // onSensorChanged keeps.
            sensorManager.registerListener(this, accelerometer,
					SensorManager.SENSOR_DELAY_GAME);
        }
        
        currentFrame = 0;
        // Frames are decoded off the UI thread, and recording starts only when loading finishes.
        new LoadFramesTask().execute();
	}
   
    @Override
	public void onStop() {
		super.onStop();
		
		// Clearing running stops a playback in progress after its current chunk. Clearing
		// capturing ends the recorder loop on its next check.
		running = false;
		capturing = false;
		
		try {
			animTimer.cancel();
		} catch (Throwable t) {
			
		}
		
		try {
			hurtTimer.cancel();
		} catch (Throwable t) {
			
		}
		
		try {
            sensorManager.unregisterListener(this);
		} catch (Throwable t) {
			
		}
		
		try {
            // Pause, then stop, ends looping; if a dance had just finished, stop also records its
            // end time.
            danceSound.pause();
		} catch (Throwable t) {
			
		}
		try {
            danceSound.stop();
		} catch (Throwable t) {
			
		}
		
		try {
            parrotView.setVisibility(View.GONE);
		} catch (Throwable t) {
			
		}
        
        // defaultBitmap is one of the talking frames recycled below, so it is dropped first to
        // keep the handler from drawing it.
        defaultBitmap = null;

        // Each array has its own try block, so a missing array, as when loading never finished,
        // does not stop the others from being recycled.
        try {
        	for(int i=0; i < talkingFrames.length; i++) {
        	    	talkingFrames[i].recycle();
        	    	talkingFrames[i] = null;
        	 }//recycling bitmaps
        } catch(Throwable t) {}	
        
        try {
        	for(int i=0; i < hurtFrames.length; i++) {
            	hurtFrames[i].recycle();
            	hurtFrames[i] = null;
           }//recycling bitmaps
        } catch(Throwable t) {}
        
        try {
        	for(int i=0; i < danceFrames.length; i++) {
        		danceFrames[i].recycle();
        		danceFrames[i] = null;
        	}//recycling bitmaps
        } catch(Throwable t) {}
        
        try {
        	listenBitmap.recycle();
        	listenBitmap = null;
        } catch (Exception e) {
		}
	}
    
    /**
     * Checked by PlayTask between chunks; it is set in onStart and cleared in onStop.
     */
    boolean running = true;  
    
    /**
     * Decodes frames in the background. Talking frames come first, followed by a message, so the
     * idle picture can appear before the dance and hurt frames load. Clearing loading last enables
     * drawing and touches; onPostExecute, on the UI thread, then starts the recorder.
     */
    private class LoadFramesTask extends AsyncTask<String, Void, String> {
    	
        protected String loadFrames(String... params) {
        	  if(variant == 0) {	  
        	  	talkingFrames = new Bitmap[talkFrameResIds.length];
        	  	for(int i=0; i < talkFrameResIds.length; i++) {
        	    	talkingFrames[i] = BitmapFactory.decodeResource(getResources(),talkFrameResIds[i]);
        	    } //loading bitmaps
        	  } else {
        		  talkingFrames = new Bitmap[talkAltFrameResIds.length];
            	  	for(int i=0; i < talkAltFrameResIds.length; i++) {
            	    	talkingFrames[i] = BitmapFactory.decodeResource(getResources(),talkAltFrameResIds[i]);
            	  	} //loading bitmaps	
        	  }
        	    // The fourth talking frame doubles as the idle picture; both talking sets have
        	    // four frames.
        	    defaultBitmap = talkingFrames[3];
        	     
        	    Log.i("KM","Loaded Normal");
        	    
        	    frameHandler.sendMessage(frameHandler.obtainMessage());
        	  
        	    Log.i("KM","Loaded Talking");
           
        	  if(variant == 0) {     
        		  danceFrames = new Bitmap[danceFrameResIds.length];
        		  for(int i=0; i < danceFrameResIds.length; i++) {
        			  danceFrames[i] = BitmapFactory.decodeResource(getResources(),danceFrameResIds[i]);
        		  }
        	  } else {
              	 danceFrames = new Bitmap[danceAltFrameResIds.length];
        		  for(int i=0; i < danceAltFrameResIds.length; i++) {
        			  danceFrames[i] = BitmapFactory.decodeResource(getResources(),danceAltFrameResIds[i]);
        		  }        		  
        	  }
        	  
        	  Log.i("KM","Loaded dance");
        	  if(variant == 0) {     
					hurtFrames = new Bitmap[hurtFrameResIds.length];

					for(int i=0; i < hurtFrameResIds.length; i++) {
						hurtFrames[i] = BitmapFactory.decodeResource(getResources(),hurtFrameResIds[i]);
					}
        		  
        	  } else {
              	  hurtFrames = new Bitmap[hurtAltFrameResIds.length];
        		   
        		  for(int i=0; i < hurtAltFrameResIds.length; i++) {
        			  hurtFrames[i] = BitmapFactory.decodeResource(getResources(),hurtAltFrameResIds[i]);
        		  }   
        	  }
        	  
        	  Log.i("KM","Loaded Hurt");

        	  if(variant == 0) {    		  
        	      listenBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.listen);
                } else {
                	 listenBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.listen2);
                }
        	  
				// The recorder flags are reset before loading clears, so a recording cut short by
				// onStop is not resumed.
				capturing = true;
				talkPending = false;
				talkStarting = false;
				recording = false;
				lastFrameTime = System.currentTimeMillis();
            loading = false;
        	return null;
        }       	
        
        protected void onFramesLoaded(String result) {        	        	
        	// On versions where execute runs tasks one at a time, this task holds that queue until
        	// capturing ends.
        	new RecordTask().execute();
        }
        
        @Override
    	protected String doInBackground(String... params) {
            return loadFrames(params);
        }
        
        @Override
        protected void onPostExecute(String result) {
        	onFramesLoaded(result);
        }
    }
}
