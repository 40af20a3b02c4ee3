package com.lanmetra.sdk;

import android.media.AudioTrack;

/**
 * Implementa AudioTrack com o intuito de expor algumas variaveis importantes
 * 
 */
class CustomAudioTrack extends AudioTrack {

	/**
	 * Description : constructor for AudioTrack
	 * 
	 * @see AudioTrack
	 */
	public CustomAudioTrack(int streamType, int sampleRateInHz,
			int channelConfig, int audioFormat, int bufferSizeInBytes, int mode)
			throws IllegalArgumentException {
		super(streamType, sampleRateInHz, channelConfig, audioFormat,
				bufferSizeInBytes, mode);
	}

	/**
	 * Description : returns nativeframe count
	 * 
	 * @return int
	 */
	public int getFrameCount() {
		// getNativeFrameCount is protected in AudioTrack; this override makes it reachable from
		// the rest of the package.
		return getNativeFrameCount();
	}
}
