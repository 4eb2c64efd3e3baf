/*
 * Stand-in for the phone's com.siemens.mp.media.Controllable.
 */
package com.siemens.mp.media;

public interface Controllable {
	Object getControl(String controlType);
}
