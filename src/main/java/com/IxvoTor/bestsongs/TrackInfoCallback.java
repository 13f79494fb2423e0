/*
 * Delivers a track's looked-up tags; the handlers treat null as blank.
 */
package com.IxvoTor.bestsongs;

public interface TrackInfoCallback {

	void onTrackInfo(TrackDetails details);
}
