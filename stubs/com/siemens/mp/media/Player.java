/*
 * Stand-in for the phone's sound player (com.siemens.mp.media.Player): it plays nothing, but
 * goes through a player's states, so whether a sound was started can be seen.
 */
package com.siemens.mp.media;

public class Player implements Controllable {
	public static final int REALIZED = 200;

	public static final int PREFETCHED = 300;

	public static final int STARTED = 400;

	int state = 100;

	public void realize() {
		this.state = Math.max(this.state, REALIZED);
	}

	public void prefetch() {
		this.state = Math.max(this.state, PREFETCHED);
	}

	/**
	 * The count is ignored here, while an MMAPI Player repeats its media that many times.
	 */
	public void setLoopCount(int count) {
	}

	public void start() {
		this.state = STARTED;
	}

	public void stop() {
		if (this.state == STARTED)
			this.state = PREFETCHED;
	}

	public int getState() {
		return this.state;
	}

	/** Has no controls, as the code allows: a null VolumeControl is skipped. */
	public Object getControl(String controlType) {
		return null;
	}
}
