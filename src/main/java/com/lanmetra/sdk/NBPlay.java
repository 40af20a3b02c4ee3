package com.lanmetra.sdk;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

/**
 * Class playing sounds , make sure the conditions of sound playback
 *
 */
class NBPlay {
	
	// makes audio manager
	private AudioManager audioManager;
	
	/**
	 * boolean setted when playing sound
	 */
	private boolean isPlaying = false;
	
	/**
	 * variable set when running
	 */
	public boolean isRunning = false;
	
	/**
	 * variable to hold the last set current volume before you start to play any sound,
	 * to be used to recover the original volume set by the user after the half - duplex mode sound.
	 */
	private int lastStreamVolume;
	
	/**
	 * notification stream volume held before configurePlay changes it
	 */
	private int lastNotificationVolume;
	
	/**
	 * set once the track is ready to be played
	 */
	private volatile boolean isok = false;
	
	/**
	 * set when the track could not be built, so the wait for isok ends
	 */
	private volatile boolean isFailed = false;
	
	/**
	 * variable to get the type of Stream that is being played, declare it with the media music to play
	 */
	private int mStreamType = AudioManager.STREAM_MUSIC;		// current stream type
	
	/**
	 * volume to play the audio sound size from 1 to 100
	 */
	private int vol = 100;										//play volume 1~100
	
	/**
	 * sound to play
	 * @see short
	 */
	private short[] music;
	
	/**
	 * lanmetra to create the listener
	 * @see LanmeTra
	 */
	private LanmeTra MainInstance;
	
	/**
	 * length of the sound to play
	 */
	private int musicLength;								//music length
	
	/**
	 * object AduioTrack to play sounds
	 */
	CustomAudioTrack audioTrack;
	
	/**
	 * listener used when requesting the audio focus (android 2.2+)
	 */
	private Object mAudioFocusListener;				// audiofocus for api >= 8

	
	/**
	 * Class constructor receives the lanmetra and the audio volume to be used in reproduction
	 * @param LanmeTra instanceMain
	 * @param int volume
	 */
    public NBPlay(LanmeTra instanceMain,int volume){
    	
		// A volume of 0 keeps the default 100; any other value is used as given, on a 1 to 100
		// scale.
		this.vol = (volume == 0)? this.vol: volume ;
		this.isok = false;
    	this.MainInstance = instanceMain;
    	// Counts NBPlay objects; stop() decrements it, and rollbackConf restores system volume
    	// only when it is 0 or below.
    	this.MainInstance.playSoundController++;
    	
    	// Volume that LanmeTra captured before playback, restored by rollbackConf.
    	this.lastStreamVolume = MainInstance.lastStreamVolume;
    	this.audioManager = MainInstance.mAudioManager;
    			
		LanmeTra.debug_d("play - count:" + this.MainInstance.playSoundController);
		
		// configura listener para audio focus
		if(Build.VERSION.SDK_INT >= 8){
			mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) {
					LanmeTra.debug_d("play - onAudioFocusChange:" + focusChange);
				}
			};
		}
    }
    
    /**
     * method to play a sound specified by an array of pcm data in sound (short type),
     * with sr sample rate; with st_speaker == 1 and a headset connected the sound is routed to the speaker
     * @param sr_rate
     * @param audioShort
     * @param st_speaker
     */
    public void runShort(int sr_rate, short[] audioShort, int st_speaker){
    	this.isok = false;
    	this.isFailed = false;
    	this.isPlaying = true;
    	
    	// se modo alto falante e fone conectado, redireciona
    	if(st_speaker == LanmeTra.PLAY_MODE_FLAG_SPEAKER){
    		// With headphones in, the sound moves to the notification stream and is routed to the
    		// speaker.
    		if(this.isHeadPhoneOn()){
    			LanmeTra.debug_d(isHeadPhoneOn() + "");
    			this.mStreamType = AudioManager.STREAM_NOTIFICATION;
    			this.audioManager.setMode(AudioManager.MODE_NORMAL);
    			this.audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    			this.audioManager.setSpeakerphoneOn(true);
    			this.audioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_SPEAKER , -1);
    			if(MainInstance != null) MainInstance.toastShort("Disconnect your Headphone");
    		}
    	}else{
    		this.audioManager.setMode(AudioManager.MODE_NORMAL);
    		// Not in speaker mode with headphones in: play at full volume.
    		if(this.isHeadPhoneOn()) this.vol = 100;
    	}
    		
    	try{
    		// bufferSizeInBytes receives the sample count; in MODE_STREAM the data is fed later by
    		// write().
    		this.audioTrack = new CustomAudioTrack(
    				this.mStreamType, 
    				sr_rate, 
    				AudioFormat.CHANNEL_CONFIGURATION_MONO, 
    				AudioFormat.ENCODING_PCM_16BIT, 
    				audioShort.length, 
    				AudioTrack.MODE_STREAM);
    	}catch(Exception e){
    		LanmeTra.warn("play - error :" + e.getLocalizedMessage());
    		// endSound lets LanmeTra finish the play cycle; isok stays false.
    		this.isFailed = true;
    		this.endSound();
    		return;
    	}

        if(this.audioTrack.getState() != AudioTrack.STATE_INITIALIZED){
				LanmeTra.warn("play - error not initialized");
    			this.isFailed = true;
    			this.endSound();
    			return;
    	}

        // fim de musica
        LanmeTra.debug_d("play - 6.>" + audioShort.length);
        // Mono, so one frame is one sample; the marker sits at the last sample and TestStatus then
        // stops and ends the sound.
        this.audioTrack.setNotificationMarkerPosition(audioShort.length);
        this.audioTrack.setPlaybackPositionUpdateListener(new TestStatus( audioShort.length, this ));
        
        this.configurePlay();
        
        LanmeTra.debug_d("play - " + audioShort.length);
        
        // These must be set before isok, since isok true releases the wait in inBackground.
        this.music = audioShort;
        this.musicLength = audioShort.length;
        this.isok = true;
    }
    
    /**
     * method set the sound level to ensure the division of sound, but if headphones are connected, the sound is set to maximum volume
     */
    void configurePlay(){
    	// Track gain p is the chosen stream's max volume over the music stream's: 1.0 on
    	// STREAM_MUSIC, 7/15 ≈ 0.47 if notification max is 7 and music max 15.
    	if(this.audioManager != null){
    		// p := porcentage variation - corresponde ao volume do sistema
    		float p = (float) audioManager.getStreamMaxVolume(mStreamType) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    		// ajusta volume para play un stereo beisic !
    		if(audioTrack !=null)audioTrack.setStereoVolume(p, p);
    		
    		// Scales vol to the stream's range: max 15 at vol 70 gives 10.5, rounded to 11.
    		float v_con = (float) audioManager.getStreamMaxVolume(mStreamType) * this.vol / 100;
    		int newVolume = Math.round(v_con);
    		// Never below 1, so the sound stays audible at a very low vol.
    		if(newVolume <= 0)newVolume = 1;
    		LanmeTra.debug_d("configurePlay => " + audioManager.getStreamMaxVolume(mStreamType) + "," +
    				this.vol + "/100" + 
    				" - "
    				+  newVolume + ", old:" +(audioManager.getStreamMaxVolume(mStreamType) * this.vol/100) + " , volume:" + v_con + ", p:" + p);
    		if(this.mStreamType == AudioManager.STREAM_NOTIFICATION) this.lastNotificationVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    		// FLAG_REMOVE_SOUND_AND_VIBRATE keeps the change silent.
    		this.audioManager.setStreamVolume(this.mStreamType, newVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    	}
    }
    
    /**
     * method to rollback the setting the volume of the device , suppose your press to 70%, after using half duplex 
     * the volume setting the maximum , this method repairs this behavior 
     */
    void rollbackConf(){	// recupera configuracoes do antigo som
    	if(this.audioManager != null){
	    	LanmeTra.debug_d("play - rollback " + this.lastStreamVolume);
	    	
	    	// Restored only once no other NBPlay is still counted as playing.
	    	if(MainInstance.playSoundController <= 0){

	    		LanmeTra.debug_d("play - VolumeSound back to:" + this.lastStreamVolume);
    		
	    		// Only STREAM_MUSIC, STREAM_RING and STREAM_NOTIFICATION are restored; other stream
	    		// types keep the volume set by configurePlay.
	    		if(this.mStreamType == AudioManager.STREAM_NOTIFICATION)
	    				this.audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
	    						this.lastNotificationVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );
	    		
	    		if(this.mStreamType == AudioManager.STREAM_MUSIC)
	    				this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,					// modo de stream para tocar a musica
	    						lastStreamVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE ); // stream, int , flags )
	    		
	    		if(this.mStreamType == AudioManager.STREAM_RING)
	    		{
	    				this.audioManager.setStreamVolume(AudioManager.STREAM_RING,					// modo de stream para tocar a musica
	    						MainInstance.lastRingStreamVolume,
	    						AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE ); // stream, int , flags 
	    			
	    				this.audioManager.setRingerMode(MainInstance.lastRingStreamMode);
	    		}
	    		this.audioManager.setMode(AudioManager.MODE_NORMAL);
	    	}
    	}
    }
    
    /**
     * checks if it is connected to a headset device
     * @return true if it is connected to a headset, false otherwise
     */
    boolean isHeadPhoneOn(){
    	if(this.audioManager == null) return false;
    	
    	boolean headPhoneOn = false;
    	
    	// isWiredHeadsetOn is only called from API 5.
    	if(Build.VERSION.SDK_INT >= 5) headPhoneOn = this.audioManager.isWiredHeadsetOn();
    	
    	// Bluetooth A2DP or SCO also count as headphones.
    	if(!headPhoneOn && this.audioManager.isBluetoothA2dpOn()) headPhoneOn = true;
    	if(this.audioManager.isBluetoothScoOn()) headPhoneOn = true;

    	return headPhoneOn;
    }
    
    /**
     * method to stop to play the current sound, rollbacks the configuration.
     * @see NBPlay#rollbackConf()
     */
    public void stop(){
    	// The guard makes stop run once per playback, so the counter drops once per runShort.
    	if(!this.isPlaying) return;
    	
    	this.isPlaying = false;
    	
    	// Decremented before rollbackConf, which reads the counter.
    	this.MainInstance.playSoundController--;
    	
    	this.rollbackConf();
    	try{
    		this.audioTrack.stop();
        }catch(Exception e){
        	LanmeTra.warn("play - erro on stop:" + e.getLocalizedMessage());
        }
        
        try{
        	this.audioTrack.release();
        }catch(Exception e){
        	LanmeTra.warn("play - erro on release:" + e.getLocalizedMessage());
        }
        
        try{
        	this.audioTrack.flush();
        }catch(Exception e){
        	LanmeTra.warn("play - erro on flush:" + e.getLocalizedMessage());
        }
        
        LanmeTra.debug_d("play - STOP");
    }
    
    /**
     * method responsible for endplay and loop after listener
     * @see LanmeTra#endPlaySound()
     */
    public void endSound(){
    	this.MainInstance.endPlaySound();
    }
	
    /**
     * method responsible for processing the creation of preExecute in asyncTask manner emulator
     */
    public void onPreExecute(){
		LanmeTra.debug_d("play - onPreExecute");
		this.isRunning = true;
    }

    /**
     * method responsible for running the audio as a story in asyncTask manner emulator
     */
    public void inBackground(){
    	this.onPreExecute();
    	LanmeTra.debug_d("play - doInBackground");
    	
    	// Spins until runShort has built the track and set isok, or failed to build it.
    	while(!this.isok && !this.isFailed){LanmeTra.debug_d("play - WAIT!");}
    	if(this.isFailed){ this.onPosExecute(); return; }
    	
    	LanmeTra.debug_d("play - Play do in background");
		try {
			// play() first, then write(), which in stream mode blocks until every sample is
			// queued.
			audioTrack.play();
			audioTrack.write(music, 0, musicLength);
		} catch (Exception e) { }
		
		this.onPosExecute();
    }
    
    /**
     * method responseible for ending the execution of the thread on AsyncTask manner emulator
     */
	public void onPosExecute(){
		LanmeTra.debug_d("play - onPosExecute");
	}

	/**
	 * method responsible for the use of the audio focus to ensure that the audio being played was right
	 */
	@SuppressLint("InlinedApi")
	public void audioFocus(){
		if(audioManager != null) {
			// Transient focus on the voice call stream; below API 8 the listener is null.
			audioManager.requestAudioFocus(
				(AudioManager.OnAudioFocusChangeListener) this.mAudioFocusListener, 
				AudioManager.STREAM_VOICE_CALL, 
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		
			LanmeTra.debug_d("play - GAIN AUDIOFOCUS");
		}
	}
	
	/**
	 * method responsible for ending the use of thread audio focus
	 */
	public void audioUnfocus(){
		if(audioManager != null){
			audioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) this.mAudioFocusListener);
			LanmeTra.debug_d("play - ABANDON AUDIOFOCUS");
		}
	}
}
