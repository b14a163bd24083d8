package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class AdItem implements ImageDownloadListener {

	public String contentType;

	public long minAge;

	public long maxAge;

	public String imageUrl;

	public String label;

	public int STATE_IDLE = 0;

	public int STATE_LOADING = 1;

	public int STATE_LOADED = 2;

	public Image image;

	public Vector beacons;

	public int index = 0;

	public int state;

	public AdController listener;

	public long loadTime;

	public boolean expired = false;
	
	public boolean dirty = false;

	public AdItem() {
		state = STATE_IDLE;
		loadTime = new Date().getTime();
	}

	/**
	 * Fresh while the seconds since construction stay below maxAge - minAge; e.g. maxAge 60 and
	 * minAge 10 keep an ad fresh for 50 s.
	 */
	public boolean isFresh() {
		long currentTime = new Date().getTime();
		int timePassed = (int)(currentTime - loadTime) / 1000;
		if (timePassed < (maxAge - minAge))
			return true;
		return false;
	}

	/**
	 * Text ads and ads without an image URL are marked loaded at once, with no callback.
	 * Otherwise showNextAd runs on the download thread when it finishes, even if the image is
	 * null.
	 */
	public void load(AdController listener) {
		this.listener = listener;

		if (contentType.equalsIgnoreCase("TXT")) {
			state = STATE_LOADED;
		} else {
			if (imageUrl == null || imageUrl.equals("")) {
				state = STATE_LOADED;
			} else {
				state = STATE_LOADING;
				new ImageDownloader(imageUrl, 0, this);
			}
		}
	}

	public void imagedownloadComplete(Image src, int requestId) {
		this.image = src;
		state = STATE_LOADED;
		listener.showNextAd();
	}

}
