/*
 * Stand-in for the phone's com.siemens.mp.media.control.VolumeControl.
 */
package com.siemens.mp.media.control;

public interface VolumeControl {
	int setLevel(int level);
}
