/*
 * Runs a data-over-sound SDK whose shared instance sends and receives byte payloads through a
 * native library, plays and records audio through loop, play and record helpers, and checks its
 * licence with a server in the background. Construction validates the app id and key, checks
 * permissions, restores blocked state and limits from SharedPreferences, starts a registration
 * thread, and starts the shared loop. Each send or receive adds to counters and a timestamp log in
 * preferences; once half the limit is reached, a background sync posts them and applies the
 * server's reply (counter reset, new limit, config file, block flag). Static helpers turn
 * primitives to and from big-endian byte arrays.
 */
package com.lanmetra.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class LanmeTra {
	static final boolean DEBUG_MODE_DEV = false;
	static final String DEBUG_TAG = "LanmeTra";

	/**
	 * METHOD_FLAG_DEFAULT and METHOD_FLAG_SOUND share the value 1, so passing either selects the
	 * same method; the value is stored in mMethod as given.
	 */
	public static final int METHOD_FLAG_DEFAULT = 1;
	public static final int METHOD_FLAG_SOUND = 1;
	public static final int METHOD_FLAG_NFC = 2;

	/**
	 * Public error codes a listener may receive through OnReceiveError; they are forwarded from
	 * the native layer rather than produced in this class.
	 */
	public static final int NB_ERROR_UNDEFINED = 0;
	public static final int NB_ERROR_EXCEEDED_RETRIES = 1;
	public static final int NB_ERROR_ASK_TIMEOUT = 2;
	public static final int NB_ERROR_INVALID_ID = 3;
	public static final int NB_ERROR_READ_ERROR = 4;

	private static final int DEFAULT_SAMPLE_RATE = 44100;
	/**
	 * Registration endpoint, read once at class load from the "lanmetra.url_post" system property,
	 * with a loopback default when the property is unset.
	 */
	private static final String DEFAULT_URL_POST = System.getProperty("lanmetra.url_post", "http://127.0.0.1/nbstat/");
	private static final String DEFAULT_TOAST_MSG_APP_INIT = "Powered by audiosdk.example";
	private static final String DEFAULT_TOAST_MSG_APP_INIT_TEST = "LanmeTra Test SDK Developer mode http://audiosdk.example";
	private static final String DEFAULT_TOAST_MSG_APP_SEND = "LanmeTra: sending data";
	private static final String DEFAULT_TOAST_MSG_APP_RECEIVE = "LanmeTra: data received";
	private static final String DEFAULT_TOAST_MSG_APP_ISBLOCKED = "LanmeTra SDK Blocked";
	/**
	 * Preference keys; all but NB_LBL_CHECKED at one read site are combined with labelPrefix() so
	 * each app id and device pair has its own counters and flags.
	 */
	private static final String NB_LBL_SEND_COUNT = "NB_LBL_SEND_COUNT";
	private static final String NB_LBL_RECEIVE_COUNT = "NB_LBL_RECEIVE_COUNT";
	private static final String NB_LBL_RW_TIMESTAMP = "NB_LBL_RW_TIMESTAMP";
	private static final String NB_LBL_RW_MAXLIMIT = "NB_LBL_RW_MAXLIMIT";
	private static final String NB_LBL_ERRORS_OCCURRED = "NB_LBL_ERR_OCCURRED";
	private static final String NB_LBL_FIRSTPING = "NB_LBL_FIRSTPING";
	private static final String NB_LBL_CHECKED = "NB_LBL_CHECKED";
	private static final String NB_LBL_ISBLOCKED = "NB_LBL_ISBLOCKED";
	/**
	 * Private file under the app's files directory that holds the fourth field of the server
	 * reply; getConfFileData reads it back.
	 */
	private static final String NB_CONF_FILE = "conf.bin";
	private static final String SPECIAL_LBL_ALREADY_SEND = "special_lbl_sended";
	private static final String NB_VERSION = "1.7.4";
	private static final String NB_PRIVATE_ALERT_TITLE = "Alert";
	
	private static final String NB_PRIVATE_ERROR_TITLE= "LanmeTra";
	private static final String NB_PRIVATE_ERROR_MSG_OTHERRECORDERROR= "An error occurred while trying to record audio!\n(CODE:1)";
	private static final String NB_PRIVATE_ERROR_MSG_CREATEAUDIORECORD= "An error occurred while trying to record audio!\n(CODE:2)";
	private static final String NB_PRIVATE_ERROR_MSG_INITIALIZEAUDIORECORD= "An error occurred while trying to record audio!\n(CODE:3)";
	
	/**
	 * Internal record-failure codes passed to anErrorOccurred, which maps each one to a short tag
	 * for the error log and to one of the three alert messages above.
	 */
	static final int NB_PRIVATE_ERROR_OTHERRECORDERROR = 1;
	static final int NB_PRIVATE_ERROR_CREATEAUDIORECORD = 2;
	static final int NB_PRIVATE_ERROR_INITIALIZEAUDIORECORD = 3;
	

	public static final int PLAY_MODE_FLAG_AUTO = 0;
	public static final int PLAY_MODE_FLAG_SPEAKER = 1;

	public static final int DEFAULT_TIMEOUT = 1000; // milliseconds
	public static final int DEFAULT_ASK_TIMEOUT = 5000; // milliseconds
	public static final int DEFAULT_RETRIES = 4;
	public static final int DEFAULT_APPID_TEST = 0;

	/**
	 * Results of libRegisterKey: ERROR rejects the key, OK is a normal licence, PREMIUM turns on
	 * SPECIAL_MODE, and any other value is rejected too.
	 */
	private static final int NB_REGISTER_ERROR = 0;
	private static final int NB_REGISTER_OK = 1;
	private static final int NB_REGISTER_PREMIUM = 2;

	private static final int CHAR_BYTE_SIZE = 2;
	private static final int SHORT_BYTE_SIZE = 2;
	private static final int INT_BYTE_SIZE = 4;
	private static final int LONG_BYTE_SIZE = 8;
	private static final int FLOAT_BYTE_SIZE = 4;
	private static final int DOUBLE_BYTE_SIZE = 8;
	/**
	 * Flags passed to libSend: HANGUP ends the exchange, WAITANSWER keeps it open for a reply,
	 * NONE sends an answer without ending.
	 */
	private static final int SEND_FLAG_NONE = 0;
	private static final int SEND_FLAG_WAITANSWER = 1;
	private static final int SEND_FLAG_HANGUP = 2;

	@SuppressLint("DefaultLocale") public static final String DEVICE_MODEL = Build.MODEL.toUpperCase();
	@SuppressLint("DefaultLocale") public static final String DEVICE_BRAND = Build.BRAND.toUpperCase();	

	/**
	 * Every permission here must be granted before configuration finishes; missing ones are joined
	 * with commas into a single NBException message.
	 */
	private static final String[] REQUIRED_PERMISSIONS = { "android.permission.RECORD_AUDIO",
			"android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.READ_PHONE_STATE", "android.permission.INTERNET",
			"android.permission.ACCESS_NETWORK_STATE" };
	/**
	 * Threshold for the send plus receive total; it starts at 10 and is replaced by the stored
	 * limit at configuration and by the fifth field of a server reply.
	 */
	private static int DEFAULT_LIMIT_SEND_AND_RECEIVE = 10;
	static boolean DEBUG_MODE_USER = false;

	private static boolean mAppIsRegistred = false;
	private static boolean mAppIsTester = false;
	private static boolean mAppIsBlocked = false;
	// -1 = desconhecida, 0 = ruim, 1 = bom
	private static int internetPermission = -1;

	/**
	 * Set only when the key registers as premium; it skips toasts and counting, and records the
	 * app id and package path so later checks can compare them.
	 */
	private boolean SPECIAL_MODE = false;
	private int SPECIAL_ID = -1;
	private String SPECIAL_PATH = "";

	private String prefixAppLBLMd5 = "";

	/**
	 * Cached counts, with -1 meaning not yet loaded; the check methods load them lazily from
	 * preferences before comparing.
	 */
	private int send_count = -1;
	private int receive_count = -1;

	/**
	 * Callback surface for the host app; both methods are invoked on the UI thread through
	 * runOnUiThread, and exceptions thrown by them are caught.
	 */
	public interface LanmeTraListener {
		public void OnReceiveData(final byte[] data);

		public void OnReceiveError(final int errorCode, final String errorDescription);
	}

	static {
		System.loadLibrary("LanmeTra");
	}

	/**
	 * Only one instance is live: configuring a new one destroys the previous one first, and
	 * onDestroy or destroy clear this reference.
	 */
	private static LanmeTra __m_instance__ = null;
	private static NBLibInterface mLibInterface = null;
	private static Activity mActivity;
	static int mAppId;
	static int mMethod = METHOD_FLAG_SOUND;
	static int mPlayMode = PLAY_MODE_FLAG_AUTO;
	static int mRetries = DEFAULT_RETRIES;
	static int mTimeout = DEFAULT_TIMEOUT;
	static int mAskTimeout = DEFAULT_ASK_TIMEOUT;
	private LanmeTraListener mNearByteListener = null;
	AudioManager mAudioManager;

	private boolean willRunStartRecord = false;
	
	/**
	 * Time of the last toast in milliseconds, shared by toast and toastShort so a long toast also
	 * holds back short ones and the reverse.
	 */
	private long lastToastTimestamp = -1;
	private NBPlay playInst;

	/**
	 * Test constructor: app id 0 with an empty key, which also sets tester mode during
	 * configuration.
	 */
	public LanmeTra(Activity activity) throws NBException {
		configureLanmeTra(activity, DEFAULT_APPID_TEST, "", LanmeTra.METHOD_FLAG_DEFAULT);
	};

	public LanmeTra(Activity activity, int appid, String key) throws NBException {
		configureLanmeTra(activity, appid, key, LanmeTra.METHOD_FLAG_DEFAULT);
	};

	public LanmeTra(Activity activity, int appid, String key, int method) throws NBException {
		configureLanmeTra(activity, appid, key, method);
	};

	/*************************************************************************************
	 * static methods
	 *************************************************************************************/

	// Returns the shared LanmeTra instance.
	public static LanmeTra shared() {
		return __m_instance__;
	};

	// LanmeTra version.
	public static String version() {
		return NB_VERSION;
	};

	/*************************************************************************************
	 * LanmeTra methods
	 *************************************************************************************/

	private void configureLanmeTra(Activity activity, int appid, String key, int method) throws NBException {
		// Configuration steps run in order; the previous instance is torn down before this one
		// becomes the shared instance, so callbacks reaching __m_instance__ land here from then
		// on.
		info("Create LanmeTra");
		info("-Version: " + NB_VERSION);

		if (__m_instance__ != null) {
			warn("destroy the last lanmetra instance");
			__m_instance__.onDestroy();
		}

		__m_instance__ = this;

		LanmeTra.mActivity = activity;

		// A negative app id fails before any native registration; zero is allowed and means tester
		// mode further down.
		if (appid < 0) {
			throw new NBException("Invalid appid");
		} else {
			LanmeTra.mAppId = appid;
			LanmeTra.mMethod = method;

			mLibInterface = new NBLibInterface(__m_instance__);
			// The native library checks the key against the app id and package path; the result
			// decides between normal, premium and rejected.
			int result = mLibInterface.libRegisterKey(getPath(), LanmeTra.mAppId, key);

			debug_d("REGISTER " + result + "KEY: " + key);

			if (result == NB_REGISTER_ERROR) {
				throw new NBException("INVALID APPKEY");
			} else {
				if (result == NB_REGISTER_PREMIUM) {
					SPECIAL_MODE = true;
					SPECIAL_PATH = getPath();
					SPECIAL_ID = LanmeTra.mAppId;
				} else if (result != NB_REGISTER_OK) {
					throw new NBException("Error undefined on appkey");
				}
			}

			// Collects every missing permission rather than stopping at the first, e.g. missing
			// RECORD_AUDIO and INTERNET gives
			// "android.permission.RECORD_AUDIO,android.permission.INTERNET".
			String error = "";
			String p;
			for (String permission : LanmeTra.REQUIRED_PERMISSIONS) {
				p = permission;
				if (LanmeTra.mActivity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					error += error.equals("") ? "" : ",";
					error += p;
				}
			}

			if (!error.equals("")) {
				throw new NBException("You need the follow permissions: " + error);
			}
		}

		// TESTER MODE
		if (LanmeTra.mAppId == 0) {
			mAppIsTester = true;
		}

		// ler se APP foi bloqueado:
		LanmeTra.mAppIsBlocked = getPreferences().getBoolean(labelPrefix() + NB_LBL_ISBLOCKED,
				false);

		// ler o limite de operações(R/W) do arquivo de preferencia & check
		DEFAULT_LIMIT_SEND_AND_RECEIVE = getPreferences().getInt(labelPrefix() + NB_LBL_RW_MAXLIMIT,
				DEFAULT_LIMIT_SEND_AND_RECEIVE);
		// Loads the send and receive counters into the fields; the boolean result is ignored here.
		checkNumberOfSendAndReceive();

		// Inicia checagem no server
		final boolean first = true;
		// The first registration check runs off the UI thread because it posts over the network;
		// its toast or alert is posted back to the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				checkRegister(first);
			}
		}).start();

		// Premium mode requires the app id and package path saved at registration to still match
		// at this point.
		if (SPECIAL_MODE) {
			if (SPECIAL_ID != LanmeTra.mAppId) {
				throw new NBException("S: WRONG APPID");
			} else {
				if (!SPECIAL_PATH.equals(getPath())) {
					throw new NBException("S: WRONG PATH");
				}
			}
		}

		// The native library is initialised only after all checks have passed, and it gets the
		// current ask timeout right away.
		mLibInterface.libInit(LanmeTra.mAppId);
		mLibInterface.libSetAskTimeout(LanmeTra.mAskTimeout);

		// The shared loop is started once per process and resumed if an earlier onPause left it
		// paused.
		if (!NBLoopControl.shared().isExecuted) {
			NBLoopControl.shared().execute();
		}

		if (NBLoopControl.isPaused) {
			NBLoopControl.shared().setPause(false);
		}

		// Captures the current stream volumes and ringer mode; onPause and onDestroy put the ring
		// and notification volumes back to these values if they changed.
		mAudioManager = (AudioManager) LanmeTra.mActivity.getSystemService(Context.AUDIO_SERVICE);
		this.lastStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		this.lastRingStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
		this.lastNotificationVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		this.lastRingStreamMode = mAudioManager.getRingerMode();

	}
	
	/**
	 * Does nothing when no instance is live, because both the preference log and the alert need
	 * one.
	 */
	static void anErrorOccurred(int error){
		debug_d("lanmetra - anErrorOccurred(" + error +")");
		
		if(LanmeTra.__m_instance__ != null){
			String thisLBL = LanmeTra.__m_instance__.labelPrefix()
					+ LanmeTra.NB_LBL_ERRORS_OCCURRED;
			SharedPreferences myPreferences = LanmeTra.__m_instance__.getPreferences();
			String ErrorsOccurred = myPreferences.getString(thisLBL, "");			
						
			String currentError = "undefined";
			
			if(error == LanmeTra.NB_PRIVATE_ERROR_OTHERRECORDERROR) currentError = "OTHER_REC";
			else if(error == LanmeTra.NB_PRIVATE_ERROR_CREATEAUDIORECORD) currentError = "CREATE_REC";
			else if(error == LanmeTra.NB_PRIVATE_ERROR_INITIALIZEAUDIORECORD) currentError = "INIT_REC";
						
			
			// Entries are joined with ";" and each is a tag followed directly by Unix seconds,
			// e.g. after two failures the value reads "OTHER_REC<t1>;CREATE_REC<t2>"; unknown
			// codes are logged as "undefined" and show no alert.
			ErrorsOccurred += (ErrorsOccurred.equals("") ? "" : ";");
			ErrorsOccurred += currentError;
			ErrorsOccurred += (System.currentTimeMillis() / 1000L);
			
			SharedPreferences.Editor myEditor = myPreferences.edit();		
			
			myEditor.putString(thisLBL, ErrorsOccurred);
			myEditor.commit();
			
			if(error == LanmeTra.NB_PRIVATE_ERROR_OTHERRECORDERROR)
				LanmeTra.__m_instance__.showAlertErrMessage(LanmeTra.NB_PRIVATE_ERROR_MSG_OTHERRECORDERROR);
			else if(error == LanmeTra.NB_PRIVATE_ERROR_CREATEAUDIORECORD)
				LanmeTra.__m_instance__.showAlertErrMessage(LanmeTra.NB_PRIVATE_ERROR_MSG_CREATEAUDIORECORD);
			else if(error == LanmeTra.NB_PRIVATE_ERROR_INITIALIZEAUDIORECORD)
				LanmeTra.__m_instance__.showAlertErrMessage(LanmeTra.NB_PRIVATE_ERROR_MSG_INITIALIZEAUDIORECORD);
			
		}
		
	}

	/**
	 * Returns "" when no activity is set; otherwise the package name from PackageManager, falling
	 * back to getPackageName() if the lookup fails or gives an empty name.
	 */
	private static String getPath() {
		String path = "";
		if (mActivity == null) {
			return path;
		}

		try {
			PackageInfo packageinfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			path = packageinfo.packageName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		if (path == null || path.equals(""))
			path = mActivity.getPackageName();

		return path;
	}
	
	/**
	 * Builds a cancelable dialog on the UI thread with one OK button that dismisses it; nothing
	 * happens without an activity.
	 */
	private void showAlertErrMessage(final String msg){
		if(mActivity != null){
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					final AlertDialog a = new AlertDialog.Builder(mActivity).create();
			        a.setTitle(NB_PRIVATE_ERROR_TITLE);
					a.setMessage(msg);
			        a.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                if (a != null) {
			                    a.dismiss();
			                }
			            }
			        });
			        a.setCancelable(true);	        
			        a.show();					
				}				
			});
		}
	}

	/**
	 * Drops any toast requested within 1200 ms of the last one; e.g. with the last toast at
	 * t=10000, calls up to t=11200 are ignored and t=11201 is shown.
	 */
	void toastShort(final String msg) {
		long tsLong = System.currentTimeMillis();		
		if(lastToastTimestamp != -1 && (lastToastTimestamp+1200) >= tsLong) return;
		
		if (mActivity != null) {
			lastToastTimestamp = tsLong;
			
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(LanmeTra.mActivity, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Throttled to one per 3000 ms; unlike toastShort it calls Toast directly, so callers in this
	 * class wrap it in runOnUiThread.
	 */
	private void toast(final String msg) {
		long tsLong = System.currentTimeMillis();
		if(lastToastTimestamp != -1 && (lastToastTimestamp+3000) >= tsLong) return;
		
		lastToastTimestamp = tsLong;
		Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Same dialog shape as showAlertErrMessage but with the generic alert title; used for the
	 * tester-mode start message.
	 */
	private void alert(final String msg) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					final AlertDialog a = new AlertDialog.Builder(mActivity).create();
			        a.setTitle(NB_PRIVATE_ALERT_TITLE);
					a.setMessage(msg);
			        a.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                if (a != null) {
			                    a.dismiss();
			                }
			            }
			        });	        
			        a.setCancelable(true);
			        a.show();
				}
			});
		}
	}

	/**
	 * Stored for later libSend calls; unlike the ask timeout it is not pushed to the native
	 * library now.
	 */
	public void setTimeout(int timeout) {
		debug("Timeout:" + timeout);
		LanmeTra.mTimeout = timeout;
	};

	/**
	 * Pushes the value to the native library immediately as well, so it needs configuration to
	 * have created mLibInterface.
	 */
	public void setAskTimeout(int timeout) {
		debug("AskTimeout:" + timeout);
		LanmeTra.mAskTimeout = timeout;
		mLibInterface.libSetAskTimeout(LanmeTra.mAskTimeout);
	};

	public void setRetries(int retries) {
		debug("Retries:" + retries);
		LanmeTra.mRetries = retries;
	};

	/**
	 * Any value other than PLAY_MODE_FLAG_SPEAKER is stored as PLAY_MODE_FLAG_AUTO.
	 */
	public void setPlayMode(int mode) {
		LanmeTra.mPlayMode = (PLAY_MODE_FLAG_SPEAKER == mode ? PLAY_MODE_FLAG_SPEAKER : PLAY_MODE_FLAG_AUTO);
	}

	public void setLanmeTraListener(LanmeTraListener d) {
		this.mNearByteListener = d;
	}

	private SharedPreferences getPreferences() {
		return mActivity.getSharedPreferences("com.lanmetra.sdk", Context.MODE_PRIVATE);
	}

	/**
	 * Checks registration with the server; firstTime is true only for the configuration thread,
	 * while sync calls pass false.
	 */
	private void checkRegister(boolean firstTime) {
		// In tester mode only the first call goes on; later sync calls return here.
		if (mAppId == 0) {
			mAppIsTester = true;
			
			if (!firstTime) return;
		}

		// In premium mode the server is contacted only once per app and device: on the first call,
		// and only if no earlier reply has been saved as sent.
		boolean special_sended = getPreferences().getBoolean(labelPrefix() + SPECIAL_LBL_ALREADY_SEND, false);
		if (SPECIAL_MODE && (special_sended || !firstTime))
			return;

		debug_d("CheckRegister");
		
		// Offline non-premium apps still show the start toast or tester alert on the first call,
		// but send nothing.
		if (!SPECIAL_MODE && ! isConnected()) {
			// msg
			if (firstTime) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (LanmeTra.mAppIsTester) {
							alert(DEFAULT_TOAST_MSG_APP_INIT_TEST);
						} else {
							toast(DEFAULT_TOAST_MSG_APP_INIT);
						}

					}
				});
			}
			
			debug_d("Without internet permission or Not Connected");
			return;		
			
		} else {			
			debug_d("--isConnected");

			// On the first call, a device that already pinged and is marked checked skips the post
			// unless it is a tester or in premium mode; otherwise the ping is recorded before
			// posting.
			if (firstTime) {
				SharedPreferences myPreferences = getPreferences();
				boolean firstping = myPreferences.getBoolean(labelPrefix() + NB_LBL_FIRSTPING,
						false);
				boolean checked = myPreferences.getBoolean(NB_LBL_CHECKED, false);

				if (firstping && checked) {
					if (!SPECIAL_MODE)
						if (LanmeTra.mAppIsTester) {
						} else {
							// app caiu aqui, já pingou e já recebeu resposta;
							return;
						}
				} else {
					SharedPreferences.Editor myEditor = myPreferences.edit();

					myEditor.putBoolean(labelPrefix() + NB_LBL_FIRSTPING, true);
					myEditor.commit();
				}
			}

			// The body carries the version, app id, package, hashed device id, model, the R/W
			// timestamp log and the error log.
			String postData = getPostData(firstTime);

			debug_d("--res-enviando:" + postData);
			String val = NBPostData.postData(DEFAULT_URL_POST, postData);
			debug_d("--res:" + val + ".");

			// The reply is a ";"-separated list: field 1 "1" means authorized, field 2 "1" means
			// blocked, field 3 is config text, field 4 a new limit; fewer than 3 fields counts as
			// no answer.
			String[] valarray = val.split(";");

			int len = valarray.length;

			// Any reply with at least 3 fields resets both counters, the timestamp log and the
			// error log, e.g. "a;1;0;cfg;20" zeroes the counts and sets the limit to 20.
			if (len >= 3) {
				SharedPreferences myPreferences = getPreferences();
				SharedPreferences.Editor myEditor = myPreferences.edit();
				myEditor.putString(labelPrefix() + NB_LBL_ERRORS_OCCURRED, "");
				myEditor.putInt(labelPrefix() + NB_LBL_RECEIVE_COUNT, 0);
				myEditor.putInt(labelPrefix() + NB_LBL_SEND_COUNT, 0);
				myEditor.putString(labelPrefix() + NB_LBL_RW_TIMESTAMP, "");
				
				if(len >= 5 && ( ! valarray[4].equals("") ) ){
					debug_d("--NB_LBL_RW_MAXLIMIT R4 : " + valarray[4]);
					// A non-numeric fifth field makes Integer.parseInt throw
					// NumberFormatException, which is not caught here.
					myEditor.putInt(labelPrefix() + NB_LBL_RW_MAXLIMIT, Integer.parseInt(valarray[4]));
					DEFAULT_LIMIT_SEND_AND_RECEIVE = Integer.parseInt(valarray[4]);
				}
				
				myEditor.commit();
				send_count = 0;
				receive_count = 0;
			}

			// A block reply sets the flag in memory and in preferences; send, receive, reset and
			// startListening then return early.
			if (len >= 3 && valarray[2].equals("1")) {
				LanmeTra.mAppIsBlocked = true;
				SharedPreferences myPreferences = getPreferences();
				SharedPreferences.Editor myEditor = myPreferences.edit();
				myEditor.putBoolean(labelPrefix() + NB_LBL_ISBLOCKED, true);
				myEditor.commit();
				
			} else if (len >= 3) {
				// The config file is written and overwritten with field 3, or emptied when the
				// reply has only 3 fields; write failures are ignored.
				try {
					FileOutputStream fos = mActivity.openFileOutput(NB_CONF_FILE, Context.MODE_PRIVATE);
					fos.write((len >= 4 ? valarray[3] : "").getBytes());
					fos.close();
				} catch (Exception e) {
				}

				try {
					SharedPreferences myPreferences = getPreferences();
					SharedPreferences.Editor myEditor = myPreferences.edit();
					myEditor.putBoolean(labelPrefix() + NB_LBL_ISBLOCKED, false);
					debug_d("--res Length:" + len);
					LanmeTra.mAppIsBlocked = false;
					// Only the exact string "1" authorizes; the saved checked flag later decides
					// whether send and receive show their toasts.
					if (valarray[1].equals("1")) {
						debug_d("--Authorized by Server!");
						myEditor.putBoolean(labelPrefix() + NB_LBL_CHECKED, true);
						LanmeTra.mAppIsRegistred = true;
					} else {
						debug_d("--Not authorized by Server!");
						myEditor.putBoolean(labelPrefix() + NB_LBL_CHECKED, false);
						LanmeTra.mAppIsRegistred = false;
					}

					// Marks the one-time premium report as done, but only if the app id and path
					// still match those recorded at registration.
					if (valarray[1].equals("1") && SPECIAL_MODE) {
						debug_d("--- Authorized by Server , special_mode");
						if (mAppId == SPECIAL_ID && getPath().equals(SPECIAL_PATH)) {
							debug_d("--- save, special_mode");
							myEditor.putBoolean(labelPrefix() + SPECIAL_LBL_ALREADY_SEND, true);
						}
					}

					myEditor.commit();

					// The start toast or tester alert is shown only on the first call and never in
					// premium mode.
					if (!SPECIAL_MODE && firstTime) {
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								if (LanmeTra.mAppIsTester) {
									alert(DEFAULT_TOAST_MSG_APP_INIT_TEST);
								} else {
									toast(DEFAULT_TOAST_MSG_APP_INIT);
								}
							}
						});
					}
				} catch (Exception e) {
					debug_d("error: on write file. " + e.getLocalizedMessage());
				}
			} else {
				// Covers replies with fewer than three fields, which the first call treats the
				// same as being offline.
				debug_d("Server not found / Connection Timeout! " + len);
				if (!SPECIAL_MODE && firstTime) {
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							if (LanmeTra.mAppIsTester) {
								alert(DEFAULT_TOAST_MSG_APP_INIT_TEST);
							} else {
								toast(DEFAULT_TOAST_MSG_APP_INIT);
							}
						}
					});
				}
			}

		}
	}

	/**
	 * The parameter becomes the "s" field, 1 or 0; the device id comes from TelephonyManager with
	 * ANDROID_ID as a fallback when it is null or empty, and is sent only as an MD5 hash.
	 */
	private String getPostData(boolean send) {

		String deviceId = ((TelephonyManager) mActivity.getSystemService("phone")).getDeviceId();
		if (deviceId == null || deviceId.equals("")) {
			deviceId = Secure.getString(mActivity.getContentResolver(), Secure.ANDROID_ID);
		}
		SharedPreferences myPreferences = getPreferences();
		String val = "";
		val += "v=" + NB_VERSION;
		val += "&appid=" + mAppId;
		val += "&path=" + getPath();
		val += "&i=" + NBPostData.md5(deviceId);
		val += "&m=" + DEVICE_MODEL;

		String nbErrors = myPreferences.getString(labelPrefix() + NB_LBL_RW_TIMESTAMP, "");
		String errs = myPreferences.getString(labelPrefix() + NB_LBL_ERRORS_OCCURRED, "");

		val += "&rw=" + nbErrors;
		val += "&s=" + (send ? "1" : "0");
		val += "&e=" + errs;

		return val;

	}

	/**
	 * Syncs with the server only for non-tester apps that are online and have reached half the
	 * limit.
	 */
	private void sendReceiveAndSendCounters() {
		if (LanmeTra.mAppIsTester || !isConnected() || !checkNumberOfSendAndReceive())
			return;
		checkRegister(false);
	}

	/**
	 * Returns true once the total reaches half the limit rounded up, e.g. limit 10 gives 5 and
	 * limit 7 gives ceil(3.5) = 4.
	 */
	private boolean checkNumberOfSendAndReceive() {

		if (send_count == -1 || receive_count == -1) {
			SharedPreferences myPreferences = getPreferences();

			receive_count = myPreferences.getInt(labelPrefix() + NB_LBL_RECEIVE_COUNT, 0);
			send_count = myPreferences.getInt(labelPrefix() + NB_LBL_SEND_COUNT, 0);
		}

		debug_d("send_count:" + send_count + ",receive_count:" + receive_count + ", default_limit:"
				+ DEFAULT_LIMIT_SEND_AND_RECEIVE + "/" + 2);
		if (send_count + receive_count >= Math.ceil((DEFAULT_LIMIT_SEND_AND_RECEIVE / 2.0F))) {
			return true;
		}
		return false;
	}

	/**
	 * Same lazy load, but compares the total against the full limit, e.g. 10 with the default.
	 */
	private boolean checkNumberOfSendAndReceiveOutLimit() {

		if (send_count == -1 || receive_count == -1) {
			SharedPreferences myPreferences = getPreferences();

			receive_count = myPreferences.getInt(labelPrefix() + NB_LBL_RECEIVE_COUNT, 0);
			send_count = myPreferences.getInt(labelPrefix() + NB_LBL_SEND_COUNT, 0);
		}

		if (send_count + receive_count >= DEFAULT_LIMIT_SEND_AND_RECEIVE) {
			return true;
		}
		return false;
	}

	/**
	 * When the condition holds, the prefix is recomputed as the MD5 of the app id joined to the
	 * telephony device id; otherwise the cached field is returned as is.
	 */
	private String labelPrefix() {
		if (prefixAppLBLMd5 == null || !prefixAppLBLMd5.equals("")) {
			String deviceId = ((TelephonyManager) mActivity.getSystemService("phone")).getDeviceId();
			prefixAppLBLMd5 = NBPostData.md5(mAppId + deviceId);

			debug_d("APP LabelPrefix:" + prefixAppLBLMd5);
		}
		return prefixAppLBLMd5;
	}

	/**
	 * Caches the result in the static tri-state, so the check runs once per process; both INTERNET
	 * and ACCESS_NETWORK_STATE must be granted.
	 */
	private boolean hasInternetPermission() {
		if (internetPermission != -1) {
			return (internetPermission == 1);
		}

		if (mActivity.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED
				&& mActivity.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
			internetPermission = 1;
		} else {
			internetPermission = 0;
		}

		return (internetPermission == 1);
	}

	/**
	 * True only when the permissions are granted and there is an active network that is both
	 * available and connected; an exception while asking counts as not connected.
	 */
	private boolean isConnected() {
		if (!hasInternetPermission())
			return false;

		ConnectivityManager connectivityManager = (ConnectivityManager) mActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			try {
				return (networkInfo.isAvailable() && networkInfo.isConnected());
			} catch (Exception e) {
				debug_d("ERROR: on isConnected():" + e.getLocalizedMessage());
			}
		}

		return false;
	}

	/**
	 * Reads the saved checked flag and also copies it into mAppIsRegistred as a side effect.
	 */
	private boolean checkFileRegister() {

		SharedPreferences myPreferences = getPreferences();
		boolean checked = myPreferences.getBoolean(labelPrefix() + NB_LBL_CHECKED, false);

		boolean ret = checked;
		LanmeTra.mAppIsRegistred = ret;
		return ret;
	}

	/**
	 * Called with data decoded by the native side; a blocked app drops it before the listener is
	 * called or any counter changes.
	 */
	void OnReceiveData(final byte[] data) {
			if (LanmeTra.mAppIsBlocked) {
				return;
			}

			debug("receive data");
			if (this.mNearByteListener != null) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							__m_instance__.mNearByteListener.OnReceiveData(data);
						} catch (Exception e) {
							LanmeTra.error("Error on call OnReceiveData:" + e.getLocalizedMessage());
						}
					}
				});
			}

			// Non-premium apps show a receive toast when unregistered, in tester mode, or at or
			// over the full limit.
			if (!SPECIAL_MODE) {
				if (!checkFileRegister() || LanmeTra.mAppIsTester || checkNumberOfSendAndReceiveOutLimit()) {
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							toast(DEFAULT_TOAST_MSG_APP_RECEIVE);
						}
					});
				}
			}

			// Counts the receive in preferences and adds "R" plus Unix seconds to the log, then
			// syncs in the background; premium and tester apps are not counted.
			if (!SPECIAL_MODE && !LanmeTra.mAppIsTester) {

				SharedPreferences myPreferences = getPreferences();
				SharedPreferences.Editor myEditor = myPreferences.edit();
				myEditor.putInt(labelPrefix() + NB_LBL_RECEIVE_COUNT, receive_count + 1);
				String nbErrors = myPreferences.getString(labelPrefix() + NB_LBL_RW_TIMESTAMP, "");
				String separator = ";";
				nbErrors += (nbErrors.equals("") ? "" : separator);
				nbErrors += "R" + (System.currentTimeMillis() / 1000L);
				myEditor.putString(labelPrefix() + NB_LBL_RW_TIMESTAMP, nbErrors);
				myEditor.commit();

				receive_count++;
				new Thread(new Runnable() {
					public void run() {
						sendReceiveAndSendCounters();
					}
				}).start();
			}
	}

	/**
	 * Errors are dropped while blocked; otherwise the code and message go to the listener on the
	 * UI thread.
	 */
	void OnReceiveError(final int code, final String error) {
		if (LanmeTra.mAppIsBlocked) {
			return;
		}

		debug("receive error.  MSG:'" + error + "', CODE:'" + code + "'");

		if (this.mNearByteListener != null) {
			final String msg = error;
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						__m_instance__.mNearByteListener.OnReceiveError(code, msg);
					} catch (Exception e) {
						LanmeTra.error("Error on call OnReceiveError:" + e.getLocalizedMessage());
					}
				}
			});
		}
	}

	/**
	 * Starting is refused while blocked, but stopListening still works, so audio can always be
	 * stopped.
	 */
	public void startListening() {
		if (LanmeTra.mAppIsBlocked) {
			return;
		}

		debug("startListening");
		startRecord();
	}

	/**
	 * Stops any playback first and then recording.
	 */
	public void stopListening() {

		debug("stopListening");
		forceStopPlay();
		forceStopRecord();

	}

	public void reset() {
		if (LanmeTra.mAppIsBlocked) {
			return;
		}

		mLibInterface.libReset();
	}

	/**
	 * Resets the native state before sending and hangs up after it, so each call is a one-shot
	 * transmission.
	 */
	public void send(byte[] data) {
		reset();
		send(data, SEND_FLAG_HANGUP);

		debug("send");
	}

	/**
	 * Sends without resetting and keeps the exchange open for the native side to wait for a reply.
	 */
	public void ask(byte[] data) {
		send(data, SEND_FLAG_WAITANSWER);
		debug("ask");
	}

	public void answer(byte[] data) {
		answer(data, false);
	}

	/**
	 * With end true this answer also hangs up; otherwise the exchange stays open.
	 */
	public void answer(byte[] data, boolean end) {
		send(data, end ? SEND_FLAG_HANGUP : SEND_FLAG_NONE);
		debug("answer " + (end ? " + hangup" : ""));
	}

	/**
	 * Common send path; it refuses while a sound is playing so two transmissions never overlap.
	 */
	private void send(final byte[] data, final int flag) {
		if (playInst != null) {
			warn("Sound already playing");
			return;
		}

		if (LanmeTra.mAppIsBlocked) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					toast(DEFAULT_TOAST_MSG_APP_ISBLOCKED);
				}
			});

			return;
		}

		debug_d("send:  timeout:" + mTimeout + ", retries:" + mRetries);

		// Null or empty payloads are refused before anything is counted.
		if (data == null || data.length <= 0) {
			error("You're trying to send null");
			return;
		}

		// The native send runs on its own thread so the caller is not held up by timeouts and
		// retries.
		new Thread(new Runnable() {
			public void run() {
				mLibInterface.libSend(data, data.length, flag, mTimeout, mRetries);
			}
		}).start();

		// Toast and counting follow the same rules as receiving, with "W" entries in the timestamp
		// log.
		if (!SPECIAL_MODE) {
			if (!checkFileRegister() || LanmeTra.mAppIsTester || checkNumberOfSendAndReceiveOutLimit()) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						toast(DEFAULT_TOAST_MSG_APP_SEND);
					}
				});
			}
		}

		if (!SPECIAL_MODE && !LanmeTra.mAppIsTester) {

			SharedPreferences myPreferences = getPreferences();
			SharedPreferences.Editor myEditor = myPreferences.edit();
			myEditor.putInt(labelPrefix() + NB_LBL_SEND_COUNT, send_count + 1);
			String nbErrors = myPreferences.getString(labelPrefix() + NB_LBL_RW_TIMESTAMP, "");
			String separator = ";";
			nbErrors += (nbErrors.equals("") ? "" : separator);
			nbErrors += "W" + (System.currentTimeMillis() / 1000L);
			myEditor.putString(labelPrefix() + NB_LBL_RW_TIMESTAMP, nbErrors);
			myEditor.commit();

			send_count++;
			new Thread(new Runnable() {
				public void run() {
					sendReceiveAndSendCounters();
				}
			}).start();
		}
	}
		
	/**
	 * Replaces any sound in progress; a null buffer only stops the current one.
	 */
	private void RunShortArray(final short[] recordBuffer, final int bufferLen) {		
		debug_d("volume " + bufferLen);
		if (this.playInst != null) {
			debug_d("force stop");
			this.playInst.stop();
			NBLoopControl.shared().setPlay(null);
			this.playInst = null;
		}
		if (recordBuffer == null) {
			return;
		}

		// Audio focus is requested only on API level 8 and above, before playback starts at 44100
		// Hz in the current play mode.
		this.playInst = new NBPlay(__m_instance__, bufferLen);
		if (android.os.Build.VERSION.SDK_INT >= 8) {
			this.playInst.audioFocus();	
		}
		this.playInst.runShort(DEFAULT_SAMPLE_RATE, recordBuffer, mPlayMode);
		NBLoopControl.shared().setPlay(this.playInst);
	}

	// Tocar audio

	void runShort(final short[] recordBuffer, final int bufferLen) {
		// Entry point for playback requests; the work runs on a new thread.
		new Thread(new Runnable() {
			public void run() {
				RunShortArray(recordBuffer, bufferLen);	
			}
		}).start();
	};
	
	/**
	 * Volumes and ringer mode captured at configuration; only the ring and notification values are
	 * written back on pause and destroy.
	 */
	int playSoundController;
	int lastStreamVolume;
	int lastRingStreamVolume;
	int lastNotificationVolume;
	int lastRingStreamMode;

	/**
	 * Detaches the sound from the loop, sets the audio mode back to normal and drops focus; a
	 * missing sound raises a NullPointerException that is caught.
	 */
	void endPlaySound() {
		debug_d("endPlaySound");
		try {
			NBLoopControl.shared().setPlay(null);
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				this.playInst.audioUnfocus();
			}
			this.playInst.stop();
			this.playInst = null;
		} catch (NullPointerException e) {
			warn_d("end play sound -> NULL Pointer exception");
		}
		// Tells the native side playback has ended even if the cleanup above failed.
		mLibInterface.libSoundPlayed();
		debug_d("-endPlaySound end code");
	}

	// Gravar audio

	boolean forceStopRecord() {
		// Returns true when a shared recorder exists; stopping it happens on another thread, so it
		// may still be running when this returns.
		if (NBRecord.shared() != null) {
			stopRecord();
			return true;
		}

		return false;
	}

	boolean forceStopPlay() {
		if (this.playInst != null) {
			NBLoopControl.shared().setPlay(null);
			this.playInst.stop();
			this.playInst = null;
			return true;
		}

		return false;
	}

	/**
	 * The guard flag keeps repeated calls from starting another thread while one is still pending;
	 * the recorder is created once and handed to the loop.
	 */
	void startRecord() {
		if(willRunStartRecord) return;
		willRunStartRecord = true;
		
		new Thread(new Runnable() {
			public void run() {
				debug_d("startRecord " + DEFAULT_SAMPLE_RATE);
				
				if (NBRecord.shared() == null) {
					NBRecord.shared(DEFAULT_SAMPLE_RATE);
					NBLoopControl.shared().setRecord(NBRecord.shared());
				}
				willRunStartRecord = false;
			}
		}).start();
	}

	/**
	 * Detaches the recorder from the loop before stopping it; a NullPointerException from a
	 * recorder that disappeared is caught.
	 */
	void stopRecord() {
		new Thread(new Runnable() {
			public void run() {
				debug_d("stopRecord");
				try {
					if (NBRecord.shared() != null) {
						NBLoopControl.shared().setRecord(null);
						NBRecord.shared().stop();
						debug_d("stopRecord (2)");
					}
				} catch (NullPointerException e) {
					debug_d("stop error");
				}
			}
		}).start();
	}

	// Destruir instancia.

	void destroy() {
		// Stops audio and clears the shared reference without destroying the loop, unlike
		// onDestroy.
		stopListening();
		LanmeTra.__m_instance__ = null;
	}

	/**
	 * Resumes the loop when one exists; the host activity should forward its lifecycle calls here.
	 */
	public synchronized void onResume() {
		debug("onResume");
		NBLoopControl control = NBLoopControl.shared(true);
		if (control != null) {
			control.setPause(false);
		}
	}

	/**
	 * Puts the ring and notification volumes back to the values captured at configuration, then
	 * pauses the loop if one exists.
	 */
	public synchronized void onPause() {
		debug("onPause");
		
		
		// Only restores when the current value differs, passing 8 as the setStreamVolume flags
		// argument.
		if(LanmeTra.this.mAudioManager != null && 
				this.mAudioManager.getStreamVolume(AudioManager.STREAM_RING) != this.lastRingStreamVolume
				){
			int flag = 8;
			LanmeTra.this.mAudioManager.setStreamVolume(AudioManager.STREAM_RING, this.lastRingStreamVolume, flag);
		}
		
		if(LanmeTra.this.mAudioManager != null && 
				this.mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != this.lastNotificationVolume
				){
			int flag = 8;
			LanmeTra.this.mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, this.lastNotificationVolume, flag);
		}
		
		
		NBLoopControl control = NBLoopControl.shared(true);
		if (control != null) {
			control.setPause(true);
		}
	}

	/**
	 * Restores volumes like onPause, destroys the shared loop and clears the shared instance;
	 * configuring a new instance calls this on the old one.
	 */
	public synchronized void onDestroy() {
		debug("onDestroy");
		
		if(LanmeTra.this.mAudioManager != null && 
				this.mAudioManager.getStreamVolume(AudioManager.STREAM_RING) != this.lastRingStreamVolume
				){
			int flag = 8;
			LanmeTra.this.mAudioManager.setStreamVolume(AudioManager.STREAM_RING, this.lastRingStreamVolume, flag);
		}
		
		if(LanmeTra.this.mAudioManager != null && 
				this.mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != this.lastNotificationVolume
				){
			int flag = 8;
			LanmeTra.this.mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, this.lastNotificationVolume, flag);
		}
		
		
		// Logs "loop is null" instead when there is no loop to destroy.
		if (NBLoopControl.shared(true) != null) {
			NBLoopControl.shared(true).destroy();
		} else {
			debug_d("loop is null");
		}
		LanmeTra.__m_instance__ = null;
	}

	// Debug.
	public void debugMode() {
		LanmeTra.DEBUG_MODE_USER = true;
	}


	/**
	 * Mirrors the compile-time developer flag, which is false here.
	 */
	static final boolean IS_DEV_MODE = DEBUG_MODE_DEV;

	// UTILS:

	static void debug(String str) {
	}

	static void info(String str) {
	}

	static void warn(String str) {
	}

	static void error(String str) {
	}

	static void debug_d(String str) {
	}

	static void info_d(String str) {
	}

	static void warn_d(String str) {
	}

	static void error_d(String str) {
	}

	String getAppPath() {
		return getPath();
	}

	/**
	 * Returns the contents of the config file, or "" if it is missing or a read fails; it reads
	 * one byte at a time and turns each byte into its own String.
	 */
	String getConfFileData() {

		FileInputStream fin = null;
		try {
			fin = mActivity.openFileInput(NB_CONF_FILE);
		} catch (FileNotFoundException e) {
			debug_d("getConfFileData::FILE NOT FOUND! " + e.getLocalizedMessage());
			return "";
		}
		int c;
		StringBuffer temp = new StringBuffer("");
		byte[] bd = { '0' };
		try {
			while ((c = fin.read(bd)) != -1) {
				temp.append(new String(bd));
			}
		} catch (IOException e) {
			debug_d("getConfFileData::FILE IO ERROR! " + e.getLocalizedMessage());
			return "";
		} finally {
			try {
				fin.close();
			} catch (IOException e) {
			}
		}

		return temp.toString();
	}

	/**
	 * static method to convert strings and numeric values to byte arrays
	 */
	public static byte[] stringToBytes(String theData) {
		// Uses the platform default charset; bytesToString is the inverse.
		return theData.getBytes();
	}

	public static byte[] longToBytes(long theData) {
		// All numeric helpers use ByteBuffer's default big-endian order, e.g. intToBytes(1) gives
		// {0,0,0,1}.
		return ByteBuffer.allocate(LONG_BYTE_SIZE).putLong(theData).array();
	}

	public static byte[] doubleToBytes(double theData) {
		return ByteBuffer.allocate(DOUBLE_BYTE_SIZE).putDouble(theData).array();
	}

	public static byte[] intToBytes(int theData) {
		return ByteBuffer.allocate(INT_BYTE_SIZE).putInt(theData).array();
	}

	public static byte[] floatToBytes(float theData) {
		return ByteBuffer.allocate(FLOAT_BYTE_SIZE).putFloat(theData).array();
	}

	public static byte[] shortToBytes(short theData) {
		return ByteBuffer.allocate(SHORT_BYTE_SIZE).putShort(theData).array();
	}

	public static byte[] charToBytes(char theData) {
		return ByteBuffer.allocate(CHAR_BYTE_SIZE).putChar(theData).array();
	}

	/**
	 * Accepts a byte[] and converts it to a String format
	 */
	public static String bytesToString(byte[] theData) {
		return new String(theData);
	}

	/**
	 * static method to convert byte[] to numeric values
	 */
	public static long bytesToLong(byte[] b) {
		return bytesToLong(b, 0);
	}

	/**
	 * static method to convert byte[] to numeric values
	 */
	public static long bytesToLong(byte[] b, int offset) {
		// Reads 8 bytes from the offset; fewer remaining bytes throw IndexOutOfBoundsException.
		// The other readers follow the same rule with their own sizes.
		return ByteBuffer.wrap(b).getLong(offset);
	}

	/**
	 * static method to convert byte[] to numeric values
	 */
	public static double bytesToDouble(byte[] b) {
		return bytesToDouble(b, 0);
	}

	/**
	 * static method to convert byte[] to numeric values
	 */
	public static double bytesToDouble(byte[] b, int offset) {
		return ByteBuffer.wrap(b).getDouble(offset);
	}

	/**
	 * static method to convert byte[] to numeric values
	 */
	public static int bytesToInt(byte[] b) {
		return bytesToInt(b, 0);
	}

	/**
	 * static method to convert byte[] to numeric values
	 */
	public static int bytesToInt(byte[] b, int offset) {
		return ByteBuffer.wrap(b).getInt(offset);
	}

	/**
	 * static method to convert byte[] to numeric values
	 */
	public static float bytesToFloat(byte[] b) {
		return bytesToFloat(b, 0);
	}

	/**
	 * static method to convert byte[] to numeric values
	 */
	public static float bytesToFloat(byte[] b, int offset) {
		return ByteBuffer.wrap(b).getFloat(offset);
	}

	/**
	 * static method to convert byte[] to numeric values
	 */
	public static short bytesToShort(byte[] b) {
		return bytesToShort(b, 0);
	}

	/**
	 * static method to convert byte[] to numeric values
	 */
	public static short bytesToShort(byte[] b, int offset) {
		return ByteBuffer.wrap(b).getShort(offset);
	}

	/**
	 * static method to convert byte[] to numeric values
	 */
	public static char bytesToChar(byte[] b) {
		return bytesToChar(b, 0);
	}

	/**
	 * static method to convert byte[] to numeric values
	 */
	public static char bytesToChar(byte[] b, int offset) {
		return ByteBuffer.wrap(b).getChar(offset);
	}

	/*************************************************************************************
	 * LANMETRA EXCEPTION CLASS
	 *************************************************************************************/

	public static class NBException extends Exception {
		private static final long serialVersionUID = 1L;

		private String message;

		public NBException(String msg) {
			super();
			this.message = msg;
		}

		@Override
		public String getLocalizedMessage() {
			return message;
		}

		@Override
		public String getMessage() {
			return message;
		}

	}

	/*************************************************************************************
	 * END LANMETRA EXCEPTION CLASS
	 *************************************************************************************/
};
