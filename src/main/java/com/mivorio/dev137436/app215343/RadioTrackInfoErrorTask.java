package com.mivorio.dev137436.app215343;

import android.widget.Toast;

final class RadioTrackInfoErrorTask implements Runnable {
	final Radio10303 radio;

	RadioTrackInfoErrorTask(Radio10303 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
