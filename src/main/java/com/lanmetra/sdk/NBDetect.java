package com.lanmetra.sdk;

/**
 * Class responsible for detecting a sound of the buffer and ensure the consistency of information, this is to avoid possible errors in the reading
 *
 */

class NBDetect {
	/**
	 * Created lazily by shared(); every later call returns the same object.
	 */
	private static NBDetect  __m_nbdetect__ = null;
	public  boolean detecting = true, isRunning = false;
	private boolean isDetecting = false;
	
	
	/**
	 * @ingroup Object
	 * Description : Get instance static NBDetect
	 * @return NBDetect (singleton)
	 */
	public static NBDetect shared(){
		if(__m_nbdetect__ == null) __m_nbdetect__ = new NBDetect();
		return __m_nbdetect__;
	}
	
	/**
	 * @ingroup Public
	 * Description : Calls detect on the thread
	 */
	public void inBackground(){
		// The flag is cleared only after detect() returns or throws, so a call made while one is
		// running is dropped with a warning instead of nesting.
		if(isDetecting){
			LanmeTra.warn("detect - OVERFLOW PREVENTED");
			return;
		}
		isDetecting = true;
		
		try{
			detect();
		}catch(Exception e){
			LanmeTra.error("detect - error on detect : " + e.getLocalizedMessage() + " - " + e.getCause());
		}
		 
		isDetecting = false;
	}
	
	/**
	 * @ingroup Public
	 * @param msg string for debug
	 * Description : Debug hook, currently does nothing
	 */
	public static void debug(String msg){
	}
	
	/**
	 * @ingroup Private
	 * Description : Calls the native code to detect
	 */
	native void detect();
}
