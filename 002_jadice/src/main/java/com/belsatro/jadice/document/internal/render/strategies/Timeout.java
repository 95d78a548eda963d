package com.belsatro.jadice.document.internal.render.strategies;

import java.util.concurrent.TimeUnit;

/**
 * Simple time-out handling construct:
 * It stores an end time, computed on {@link #start()} from the duration,
 * and is able to calculate the time remaining until that end time.
 */
public class Timeout {
	
	private long endTime;

	private long duration;
	
	public Timeout(long duration) {
		setDuration(duration);
		// The countdown begins at construction. Call start() again to restart it from the current
		// time.
		start();
	}

	public Timeout(long duration, TimeUnit unit) {
		setDuration(unit.toMillis(duration));
		start();
	}	
	
	/**
	 * Calculates the end time {@link #endTime} from the current system time {@link System#currentTimeMillis()} and the {@link #duration}.
	 */
	public void start(){
		// Restarts the countdown. Every holder of this instance sees the new end time.
		endTime = System.currentTimeMillis() + getDuration();
	}
	
	public long getEndTime(){
		return endTime;
	}
	
	/**
	 * Calculates the remaining time by subtracting the current system time
	 * {@link System#currentTimeMillis()} from the end time {@link #endTime}; never negative.
	 */
	public long getRemainingTime() {
		return Math.max(0,endTime-System.currentTimeMillis());
	}
	
	public boolean isExpired() {
		// Uses a strict comparison. At exactly the end time this returns false, while
		// getRemainingTime is already 0 and toString reports EXPIRED.
		return System.currentTimeMillis() > endTime;
	}
	
	/**
	 * Sets this {@link Timeout}'s duration in [ms].
	 */
	public void setDuration(final long duration) {
		this.duration = duration;	
	}
	
	/** @return This {@link Timeout}'s duration in [ms]. */
	public long getDuration() {
		return duration;
	}
	
	@Override
	public String toString() {
		final long remainingTime = getRemainingTime();
		
		// A remaining time of 0 counts as expired here.
		if(remainingTime > 0) {
			return "" + remainingTime + " ms";
		} else {
			return "EXPIRED";
		}
	}
	
}
