package com.mivorio.dev137436.app215343;

final class RadioTrackLoadTask implements Runnable {
	final Radio10303 radio;
	final AudioItem item;

	RadioTrackLoadTask(Radio10303 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(Radio10303.DIALOG_GETTING_TRACK_INFO);
		this.radio.cancelTrackInfoRequest();
		this.radio.resetTrackInfoState();
		// Only title and description come from the item; the other fields are cleared before
		// the track info dialog is shown.
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoDialog();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(Radio10303.DIALOG_TRACK_INFO);
	}
}
