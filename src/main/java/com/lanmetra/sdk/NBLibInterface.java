package com.lanmetra.sdk;

/**
 * Class to implement a NDK interface and java
 *
 */
class NBLibInterface {

	/**
	 * Static so the static callbacks below, called from native code, can reach it; it holds
	 * whichever LanmeTra constructed an interface last.
	 */
	private static LanmeTra __m_instance__ = null;
	
	
	/**
	 * Method for init library NBLib
	 * @param sampleRate sample rate
	 */
	native void libInit(int sampleRate);
	
	/**
	 * Method to registerKey
	 * @return int
	 */
	native int libRegisterKey(String apiKey, int mRate, String mPlayCode);
	
	/**
	 * send Method
	 * @return None
	 */
	native void libSend(byte[] mCode, int mVolume, int mRate, int mTrys, int mTag);
	
	/**
	 * Call when an audio has been reproduced
	 * @return None
	 */
	native void libSoundPlayed();
	
	/**
	 * Call when reset the library
	 * @return None
	 */
	native void libReset();
	
	/**
	 * @param timeout timeout to ask
	 * Method for set the time to ask
	 */	
	native void libSetAskTimeout(int timeout);


	/**
	 * Constructor
	 * @param instance LanmeTra instance
	 */	
	NBLibInterface(LanmeTra instance){
		__m_instance__ = instance;
	}

	/**
	 * The data is handed to a new thread, so the native caller returns without waiting for
	 * OnReceiveData.
	 */
	static void ndkOnReceiveData(final byte[] _data){
		new Thread(new Runnable() {
			public void run() {
				__m_instance__.OnReceiveData(_data);
			}
		}).start();
	}
	
	/**
	 * Like data, errors are delivered on a new thread each time.
	 */
	static void ndkOnReceiveError(final int _code,final String _error){
		new Thread(new Runnable() {
			public void run() {
				__m_instance__.OnReceiveError(_code, _error);
			}
		}).start();
	}

	/**
	 * @ingroup Public
	 * Method to get device model
	 */  
	static String ndkGetDeviceModel(){
		return LanmeTra.DEVICE_MODEL;
	}
	
	/**
	 * @ingroup Public
	 * Method to get device brand
	 */ 
	static String ndkGetDeviceBrand(){
		return LanmeTra.DEVICE_BRAND;
	}
	
	/**
	 * Method to stop record
	 */ 
	static void ndkStopRecord(){
		// Unlike the data, error and play callbacks, this runs on the native caller's own thread.
		__m_instance__.stopRecord();
	}
	
	/**
	 * Method to start record
	 */ 
	static void ndkStartRecord(){
		__m_instance__.startRecord();
	}
	
	/**
	 * Method to set short array and play it
	 * @param short array / int vol
	 */
	static void setShortAndPlay(final short[] _arr, final int _vol) {
		// Playback is started on a new thread so the native caller is not blocked while the sound
		// plays.
		new Thread(new Runnable() {
			public void run() {
				__m_instance__.runShort(_arr, _vol);
			}
		}).start();
	}
	
	/**
	 * Method to get /conf file data
	 */	
	static String ndkGetConfFileData(){
		return __m_instance__.getConfFileData();
	}
}
