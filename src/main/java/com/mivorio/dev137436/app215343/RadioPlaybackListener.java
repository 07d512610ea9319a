/*
 * ItemResolver callback for one item on the radio screen: a resolved stream is shown as track
 * info, and html from status -3 or -1 is kept in lastBadHtml.
 */
package com.mivorio.dev137436.app215343;

final class RadioPlaybackListener implements ItemResolver.Listener {
	final Radio10303 radio;
	final AudioItem item;

	RadioPlaybackListener(Radio10303 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onItemResolved(StreamInfo resolvedItem) {
		this.radio.showTrackInfo(this.item, resolvedItem);
	}

	@Override
	public final void onStatusChanged(String html, int status) {
		switch (status) {
		default:
			break;
		// Only these two statuses store html; every other status is ignored.
		case -3:
		case -1:
			this.radio.lastBadHtml = html;
		}
	}
}
