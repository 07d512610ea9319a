/*
 * Runnable that closes the getting-track-info dialog on the radio screen and shows a long toast
 * saying the track info could not be fetched.
 */
package com.mivorio.dev137436.app215343;

import android.widget.Toast;

final class RadioTrackInfoErrorTask implements Runnable {
	final Radio10303 radio;

	RadioTrackInfoErrorTask(Radio10303 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(Radio10303.DIALOG_GETTING_TRACK_INFO);
		// The getting-track-info dialog is dismissed first.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
