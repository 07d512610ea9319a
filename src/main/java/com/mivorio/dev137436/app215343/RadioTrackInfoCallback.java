package com.mivorio.dev137436.app215343;

final class RadioTrackInfoCallback implements TrackInfoListener {
	final Radio10303 radio;
	final AudioItem item;

	RadioTrackInfoCallback(Radio10303 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(Radio10303.DIALOG_GETTING_TRACK_INFO);
		this.radio.cancelTrackInfoRequest();
		this.radio.trackInfoTitle = this.item.title;
		// Null track info leaves artist, album and year empty instead of null; title and
		// description always come from the item.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// All fields are set before the dialog is updated and the track info dialog is shown, so
		// it shows this item.
		this.radio.updateTrackInfoDialog();
		this.radio.showingTrackInfo = true;
		this.radio.resetTrackInfoState();
		this.radio.showDialog(Radio10303.DIALOG_TRACK_INFO);
	}
}
