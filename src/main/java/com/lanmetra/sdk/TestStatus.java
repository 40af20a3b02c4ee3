package com.lanmetra.sdk;

import android.media.AudioTrack;

/**
 * Ends playback when the marker set by runShort is reached; the int argument is not kept.
 */
class TestStatus implements AudioTrack.OnPlaybackPositionUpdateListener {
	private NBPlay KPlaySoundInst = null;

	/**
	 * fim de musica
	 */	
	TestStatus(int s, NBPlay KPlaySoundInstance) {
		this.KPlaySoundInst = KPlaySoundInstance;
	}

	@Override
	public void onMarkerReached(AudioTrack arg0) {
		LanmeTra.debug_d("play - END STOP");
		// stop() first so volume rollback and track release happen before LanmeTra ends the
		// cycle.
		KPlaySoundInst.stop();
		KPlaySoundInst.endSound();
	}

	@Override
	public void onPeriodicNotification(AudioTrack arg0) {
	}
}
