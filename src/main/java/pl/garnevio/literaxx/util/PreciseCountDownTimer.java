package pl.garnevio.literaxx.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * @see {@link CountDownTimer}
 */
public abstract class PreciseCountDownTimer {
	private long mStopTimeInFuture;
	private long mNextTick;
	private long mCountdownInterval;
	private boolean isPrecise = true;
	private boolean isCanceled = false;

	private static final int MSG = 1;

	/**
	 * Cancel the countdown.
	 */
	public final void cancel() {
		// The flag also stops the chain when cancel() runs inside onTick, after that tick's
		// message has already left the queue.
		mHandler.removeMessages(MSG);
		isCanceled = true;
	}

	public PreciseCountDownTimer start(long countDownInterval) {
		// A negative duration makes the stop time Long.MAX_VALUE, so ticks continue until
		// cancel().
		return start(-1, countDownInterval);
	}

	/**
	 * Start the countdown. Post first tick immediately.
	 */
	public synchronized PreciseCountDownTimer start(long millisInFuture, long countDownInterval) {
		isCanceled = false;
		mCountdownInterval = countDownInterval;
		long time = SystemClock.elapsedRealtime();
		// Aligns ticks to the end time: 2500 ms at a 1000 ms interval ticks at once, then at
		// +1500, and finishes at +2500.
		mNextTick = time + (millisInFuture % mCountdownInterval);
		mStopTimeInFuture = millisInFuture < 0 ? Long.MAX_VALUE : time + millisInFuture;


		mHandler.removeMessages(MSG);
		mHandler.sendMessage(mHandler.obtainMessage(MSG));
		return this;
	}

	/**
	 * Callback fired on regular interval.
	 * @param millisUntilFinished The amount of time until finished.
	 */
	public abstract void onTick(long millisUntilFinished);

	/**
	 * Callback fired when the time is up.
	 */
	public void onFinish() {}

	public boolean isPrecise() {
		return isPrecise;
	}

	public void setPrecise(boolean isPrecise) {
		this.isPrecise = isPrecise;
	}

	/**
	 * @return Time when the timer has/will stop in milliseconds (as per {@link SystemClock#elapsedRealtime()}).
	 *         Returns -1, if the timer has already stopped or has no more ticks.
	 */
	public long getStopTime() {
		// Only a pending message counts as running, so this gives -1 while onTick is executing and
		// after the finish.
		return mHandler.hasMessages(MSG) ? mStopTimeInFuture : -1;
	}

	/**
	 * Shifts the end time by one interval; the next tick keeps its time.
	 */
	protected void rewindTick() {
		// Lengthens the remaining time by one interval without changing the tick phase.
		mStopTimeInFuture += mCountdownInterval;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Shares the lock with start(), so a restart cannot change these fields halfway
			// through a tick.
			synchronized (PreciseCountDownTimer.this) {
				final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

				if (millisLeft <= 0) {
					onFinish();
				} else {
					onTick(millisLeft);

					if (isCanceled) {
						return;
					}
					// take into account user's onTick taking time to execute
					long delay;
					if (isPrecise) {
						long lastTickStart = SystemClock.elapsedRealtime();
						mNextTick += mCountdownInterval;
						// Clamped so the last tick is scheduled exactly at the stop time and
						// onFinish fires on time.
						mNextTick = Math.min(mNextTick, mStopTimeInFuture);
						// If onTick ran past the next tick, the message is posted at once instead
						// of with a negative delay.
						delay = Math.max(mNextTick - lastTickStart, 0);
					} else {
						// Ignores how long onTick took, so the ticks drift later by that amount.
						delay = mCountdownInterval;
					}

					sendMessageDelayed(obtainMessage(MSG), delay);
				}
			}
		}
	};
}
