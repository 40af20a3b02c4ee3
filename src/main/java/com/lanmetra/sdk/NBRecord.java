package com.lanmetra.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Class to manage the audio records using sdk
 * 
 */
class NBRecord {
	private static final String DEBUG_TAG = "NBRecord";

	public static boolean DEBUG_MODE = false;

	/**
	 * audio channel, encoding and source used for recording
	 */
	private final int aChannel = AudioFormat.CHANNEL_IN_MONO;
	private final int aEncode = AudioFormat.ENCODING_PCM_16BIT;
	private final int aSource = MediaRecorder.AudioSource.DEFAULT;

	/**
	 * the recorder in use
	 */
	private AudioRecord record = null;
	
	/**
	 * boolean responsible for turning the audio status
	 */
	public boolean isRecording = false, recordingError = false, 
			isRunning = false;
	private NBDetect mDetect = NBDetect.shared();
	
	/**
	 * sample rate in Hz
	 */
	public int aRateHz;
	public boolean isDestroy = false;
	public boolean feed = true;

	private int countSize = 0;
	private int minBuffSize;
	private static NBRecord __m_nbrecord__ = null;

	/**
	 * Description : get the unique instance of this audio;
	 * 
	 * @param multiplyFactor
	 *            sample rate in Hz
	 * @return NBRecord __m_nbrecord__
	 * @see NBRecord#shared()
	 */
	public static synchronized NBRecord shared(int multiplyFactor) {
		// Synchronized; the first call fixes the sample rate and the arguments of later calls are
		// ignored.
		if (NBRecord.__m_nbrecord__ == null) {
			NBRecord.__m_nbrecord__ = new NBRecord(multiplyFactor);
		}
		return NBRecord.__m_nbrecord__;
	}

	/**
	 * Description : Instance of this unique audio
	 * 
	 * @return NBRecord NBRecord.__m_nbrecord__
	 */
	public static NBRecord shared() {
		// Null before shared(int) is first called and after stop() or destroy().
		return NBRecord.__m_nbrecord__;
	}

	/**
	 * Description : Class constructor , star some variables and resources
	 * 
	 * @param multiplyFactor
	 *            sample rate in Hz, 8000 when not positive
	 * 
	 * @see AudioRecord#getMinBufferSize(int, int, int)
	 */
	public NBRecord(int multiplyFactor) {
		LanmeTra.debug_d("record - create");
		this.aRateHz = multiplyFactor;
		// A rate of 0 or below falls back to 8000 Hz.
		this.aRateHz = (aRateHz > 0) ? aRateHz : 8000;

		// This is in bytes; inBackground uses it as a count of 16-bit samples, so each read asks
		// for up to twice the minimum buffer.
		this.minBuffSize = AudioRecord.getMinBufferSize(
				this.aRateHz, this.aChannel, this.aEncode) * 1;
	}


	/**
	 * Description : Cancel action recording, if there is action I will leak
	 * resources
	 * 
	 * @return void
	 * 
	 * @see AudioRecord#stop()
	 * 
	 * @exception Exception
	 */
	void cancel() {
		LanmeTra.debug_d("record - cancel()");
		// Stopped and released only when initialized; the reference and flags are cleared either
		// way.
		if (this.record != null) {
			if (this.record.getState() == AudioRecord.STATE_INITIALIZED) {
				LanmeTra.debug_d("record - cancel() -> rec not null");
				try {
					if (this.record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
						this.record.stop();
						LanmeTra.debug_d("record - cancel() -> rec was recording");
					}
				} catch (Exception e) {
					LanmeTra.error_d("record - error trying stop() , "
							+ e.getLocalizedMessage());
				}
				try {
					this.record.release();
				} catch (Exception e) {
					LanmeTra.error_d("record - error trying release() , "
							+ e.getLocalizedMessage());
				}
			}
		}
		this.record = null;
		this.isRecording = false;
		this.isRunning = false;
	}

	/**
	 * Description : start the thread with the recording operation
	 * 
	 * @return void
	 * 
	 * @see AudioRecord#startRecording()
	 * @see AudioRecord#getState()
	 * 
	 * @exception Exception
	 */
	public void inBackground() {
		// Set first so NBLoopControl does not start another record thread meanwhile.
		this.isRunning = true;
		/* emulate asynctask */
		if (this.onPreExecute()) {
			LanmeTra.debug_d("record - [INIT]:doInBackground");

			try {
				this.record.startRecording();
				LanmeTra.debug_d("record - in thread record "
						+ this.record.getState());
			} catch (Exception e) {
				LanmeTra.error_d("record - erro on startRecording(): "
						+ e.getLocalizedMessage());
				// cancel clears isRecording, so the read loop below is skipped.
				this.cancel();
			}

			short[] audioShort = new short[this.minBuffSize];
			// Ends when isRecording is cleared by a pause, stop() or cancel(), or when destroyed.
			while (this.isRecording && !this.isDestroy) {
				int bufferReadResult = this.record.read(audioShort, 0,
						this.minBuffSize);
				// A read of 0 samples ends the loop and flags recordingError.
				if (bufferReadResult == 0) {
					LanmeTra.debug_d("record - recording error");
					this.isRecording = false;
					this.recordingError = true;
				} else {
					// passa o audio para o codigo nativo fazer a deteccao
					setShort(audioShort, bufferReadResult, 1);
					
					/* chama detectar */
					mDetect.detect();
					
				}
			}
			LanmeTra.debug_d("record - RECORD.stop");
			try {
				this.record.stop();
			} catch (Exception e) {
			}
			this.onPostExecute();
		} else {
			this.cancel();
		}
		
	}

	/**
	 * Description : Definitions requested before the start of the recording
	 * artists
	 * 
	 * @return boolean
	 * 
	 * @see AudioRecord#AudioRecord(int, int, int, int, int)
	 * @see AudioRecord#getState()
	 * @see AudioRecord#STATE_UNINITIALIZED
	 * @see AudioRecord#RECORDSTATE_RECORDING
	 */
	private boolean onPreExecute() {
		LanmeTra.debug_d("record - [INIT]:onPreExecute");
		try {
			if (this.record != null) {
				LanmeTra.warn_d("record - record wasn't null");
				// A recorder left from an earlier run is stopped and released before a new one is
				// built.
				if (this.record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
					this.record.stop();

				this.record.release();
			}
			this.record = new AudioRecord(this.aSource, this.aRateHz,
					this.aChannel, this.aEncode, this.minBuffSize);

			if (this.record.getState() == AudioRecord.STATE_UNINITIALIZED) {
				LanmeTra.error_d("record - !!!! UNINITIALIZED");
				// The count is shared with NBLoopControl, which resets it; error 3 is reported
				// once, when it reaches exactly 40.
				if (++NBLoopControl.errNBRecordCount == NBLoopControl.MAX_REC_ERR_COUNT) // 40
					LanmeTra.anErrorOccurred(3);
				return false;
			}

		} catch (Exception e) {
			LanmeTra.error_d("record - Exception '"
					+ e.getLocalizedMessage()
					+ "' , "
					+ NBLoopControl.errNBRecordCount);

			// Exceptions while building the recorder count toward the same limit, reported as
			// error 2.
			if (++NBLoopControl.errNBRecordCount == NBLoopControl.MAX_REC_ERR_COUNT) // 40
				LanmeTra.anErrorOccurred(2);
			return false;
		}
		// Set only after creation succeeds; it drives the read loop.
		this.isRecording = true;
		return true;
	}

	/**
	 * Description : Finish the thread
	 * 
	 * @return void
	 * 
	 * @see NBRecord#cancel()
	 */
	private void onPostExecute() {
		LanmeTra.debug_d("record - [INIT]:onPostExecute");
		if (this.recordingError) {
			LanmeTra.debug_d("record - RECORDING ERROR");
		}
		// After destroy, destroy() has already cancelled.
		if (!this.isDestroy)
			this.cancel();
	}

	private native void setShort(short[] buffer, int read, int countSize);

	/**
	 * Description : Stop the recording
	 * 
	 * @return void
	 */
	public void stop() {
		// Clears the shared slot so the next shared(int) builds a new recorder; the read loop ends
		// after its current read.
		NBRecord.__m_nbrecord__ = null;
		this.isRecording = false;
	}

	/**
	 * Description : Completely removes the shared record instance
	 * 
	 * @return void
	 * 
	 * @see NBRecord#cancel()
	 */
	public void destroy() {
		LanmeTra.debug_d("record - destroy");
		// Acts on the shared instance rather than this one, so the slot must still be set.
		NBRecord.__m_nbrecord__.isDestroy = true;
		NBRecord.__m_nbrecord__.cancel();
		NBRecord.__m_nbrecord__ = null;
	}
}
