package com.lanmetra.sdk;

import android.os.AsyncTask;

/**
 * Class to control the audio loop, registered as AsyncTask , broken out of time
 * 
 */
class NBLoopControl extends AsyncTask<Void, Void, Void> {
	/**
	 * Milliseconds to sleep between passes while the loop is paused.
	 */
	private final int sleepBackgroundCheck = 1000;

	public static volatile boolean isPaused;
	/**
	 * Shared with NBRecord, which raises errNBRecordCount each time creating its AudioRecord
	 * fails; reaching this count drops the recorder.
	 */
	static final int MAX_REC_ERR_COUNT = 40;
	static int errNBRecordCount = 0;

	private static NBLoopControl __m_TTMLoopControl__ = null;

	private Thread lastTTMRecordThread = null, lastTTMPlayThread = null;
	private volatile boolean isDestroy = false;
	public boolean isExecuted = false;
	private volatile NBRecord mTTMRecord = null;
	private volatile NBPlay mTTMPlay = null;
	private int errRecordCount = 0;
	/**
	 * 
	 * Runnable that stops the loop and clears the shared instance
	 * 
	 * @see NBLoopControl#destroy()
	 */
	private Runnable mRunnableOnDestroy = new Runnable() {
		// isDestroy is set before cancel so the while loop in doInBackground exits on its next
		// check.
		public void run() {
			LanmeTra.debug_d("loop - onDestroy");
			isDestroy = true;
			cancel(true);

			// Clearing the shared slot makes the next shared() build a new loop.
			__m_TTMLoopControl__ = null;
		}
	};

	/**
	 * Description : Creates the loop, destroying any previous shared instance
	 * 
	 * @return void
	 * @see AsyncTask
	 */
	public NBLoopControl() {
		LanmeTra.debug_d("loop - create");

		// A new loop first tears down the shared one, which also destroys the shared NBRecord.
		if (NBLoopControl.__m_TTMLoopControl__ != null) {
			LanmeTra.error_d("loop - loop instace wasn't null (constructor)");
			NBLoopControl.__m_TTMLoopControl__.destroy();
		}
	}

	/**
	 * Creation Daemon and assigning true isExecuted
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		isExecuted = true;
		isPaused = false;

		LanmeTra.debug_d("loop - OnPreExecute");
	}

	/**
	 * @return null
	 */
	@Override
	protected Void doInBackground(Void... arg0) {
		LanmeTra.debug_d("loop - doInBackground");
		while (!isDestroy) {
			// Only status 1 (paused) sleeps; status 0 goes straight to the next pass, and status 2
			// only occurs once destroyed, which also ends the loop.
			if (NBLoopControl.this.execLoop() == 1) { 
				// hold...
				try {
					Thread.sleep(sleepBackgroundCheck);
				} catch (InterruptedException e) {
				}
			}
		}

		return null;
	}

	private int execLoop() {
		// Starts at 2 so a destroyed loop reports "completely out".
		int retLoop = 2;
		/*
		 * STATUS LOOP: 0: running 1: hold 2: completely out
		 */

		if (!isDestroy) {
			if (isPaused) {
				// While paused, the recorder's flags are cleared so its read loop ends after the
				// current read.
				if (mTTMRecord != null) {
					NBRecord.shared().isRecording = false;
					NBRecord.shared().isRunning = false;
					if (lastTTMRecordThread != null) {
						try {
							lastTTMRecordThread.interrupt();
						} catch (Exception e) {
							LanmeTra.warn_d("loop - Thread::stop(); "
									+ "//record (1)");
						}
						lastTTMRecordThread = null;
					}
				}
				if (!isDestroy)
					retLoop = 1;
			} else {
				try {
					// Recorder creation has failed MAX_REC_ERR_COUNT times and nothing is
					// recording: drop the recorder and reset both counters instead of retrying.
					if (mTTMRecord != null && !mTTMRecord.isRunning
							&& errNBRecordCount >= MAX_REC_ERR_COUNT) {
						mTTMRecord = null;
						NBRecord.shared().destroy();
						errNBRecordCount = 0;
						errRecordCount = 0;
					} else if (mTTMRecord != null && !mTTMRecord.isRunning) {
						// isRunning is set before the thread starts so the next pass does not
						// start a second record thread.
						NBRecord.shared().isRunning = true;
						lastTTMRecordThread = new Thread(new Runnable() {
							public void run() {
								try {
									if (mTTMRecord != null)
										NBRecord.shared().inBackground();
									// A pass that returns normally resets the consecutive failure
									// count.
									errRecordCount = 0;
								} catch (Exception e) {
									errRecordCount++;
									// 40 failures in a row destroy the recorder and report error
									// 1.
									if (errRecordCount >= MAX_REC_ERR_COUNT) { // 40
										mTTMRecord = null;
										NBRecord.shared().destroy();
										errRecordCount = 0;
										errNBRecordCount = 0;
										LanmeTra.anErrorOccurred(1);
									}
									LanmeTra
											.error_d("loop - Error on record."
													+ e.getLocalizedMessage());
								}
							}
						});
						lastTTMRecordThread.start();
					}
				} catch (NullPointerException e) {
					LanmeTra.warn_d("loop - NullPointerException on record");
				}

				try {
					if (mTTMPlay != null && !mTTMPlay.isRunning) {
						// Marked running before the thread starts, so each NBPlay is played by one
						// thread only.
						mTTMPlay.isRunning = true;
						lastTTMPlayThread = new Thread(new Runnable() {
							public void run() {
								try {
									if (mTTMPlay != null)
										mTTMPlay.inBackground();
								} catch (Exception e) {
									LanmeTra.error("loop - Error on play."
											+ e.getLocalizedMessage());
								}
							}
						});
						lastTTMPlayThread.start();
					}
				} catch (NullPointerException e) {
					LanmeTra.warn_d("loop - NullPointerException on play");
				}
				// Status 0: the caller polls again at once, with no sleep.
				retLoop = 0;
			}
		}

		return retLoop;
	}

	/**
	 * Called when the loop finishes
	 */
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		LanmeTra.debug_d("loop - OnPostExecute");
	}

	/**
	 * Description : Gets the unique instance of this class, a Singleton pattern
	 * 
	 * @return The NBLoopControl TTMLoopControl returns
	 * @see NBLoopControl#shared(boolean)
	 */
	public static NBLoopControl shared() {
		return shared(false);
	}

	/**
	 * Description : Gets the unique instance of this class, a Singleton pattern
	 * 
	 * @param forceContext
	 *            when true, no new instance is created
	 * 
	 * @return The NBLoopControl TTMLoopControl returns
	 * @see NBLoopControl
	 */
	public static NBLoopControl shared(boolean forceContext) {

		// With forceContext true this returns null when no loop exists, letting callers check
		// without creating one.
		if (NBLoopControl.__m_TTMLoopControl__ == null) {
			if (!forceContext) {
				NBLoopControl.__m_TTMLoopControl__ = new NBLoopControl();
			}
		}
		return NBLoopControl.__m_TTMLoopControl__;
	}

	/**
	 * Description : its definitions of destroy
	 * 
	 * @return void
	 */
	public void destroy() {
		// The runnable stops the loop and clears the shared slot; the shared recorder is then
		// destroyed as well.
		this.mRunnableOnDestroy.run();
		if (NBRecord.shared() != null) {
			LanmeTra.warn_d("loop - stop record on destroy");
			NBRecord.shared().destroy();
			this.mTTMRecord = null;
		}
	}

	/**
	 * Description : Trans instance of thread to listen record
	 * 
	 * @param record
	 *            NBRecord
	 * 
	 * @return void
	 * 
	 * @see Thread#interrupt()
	 */
	public void setRecord(NBRecord record) {
		if (lastTTMRecordThread != null) {
			try {
				lastTTMRecordThread.interrupt();
			} catch (Exception e) {
				LanmeTra.warn_d("loop - Thread::stop(); //record (2)");
			}

			lastTTMRecordThread = null;
		}
		// On the next unpaused pass the loop starts a record thread for this recorder if it is not
		// running.
		this.mTTMRecord = record;
	}

	/**
	 * Description : Switching the instance of thread to listen play
	 * 
	 * @param play
	 *            NBPlay
	 * 
	 * @return void
	 * 
	 * @see Thread#interrupt()
	 */
	public void setPlay(NBPlay play) {
		if (lastTTMPlayThread != null) {
			try {
				lastTTMPlayThread.interrupt();
			} catch (UnsupportedOperationException e) {
				LanmeTra
						.warn_d("loop - Thread::stop(); //play UNSUPPORTEDOPERATION");
			} catch (Exception e) {
				LanmeTra.warn_d("loop - Thread::stop(); //play");
			}
			lastTTMPlayThread = null;
		}
		// On the next unpaused pass the loop starts a play thread for this player if it is not
		// running.
		this.mTTMPlay = play;
	}

	/**
	 * Description : Pauses or resumes the loop
	 * 
	 * @param isPaused
	 *            boolean
	 * 
	 * @return void
	 */
	public void setPause(boolean isPaused) {
		// Static, so it applies to every loop instance; onPreExecute of a new loop resets it to
		// false.
		NBLoopControl.isPaused = isPaused;
		if (NBLoopControl.isPaused)
			LanmeTra.debug_d("loop - Update status to pause");
		else
			LanmeTra.debug_d("loop - Update status to resume");
	}

}
