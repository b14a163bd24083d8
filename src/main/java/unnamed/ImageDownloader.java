/*
 * Downloads one image on its own thread and passes it to an ImageDownloadListener with the request
 * id the caller chose. A 302 answer is followed once to its Location. An exception ends in a
 * callback with a null image, so the listener hears back on failure as well as success.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class ImageDownloader implements Runnable {
	
	public String url;

	public int requestId;

	public ImageDownloadListener callback;

	public ImageDownloader(String url, int requestId, ImageDownloadListener l) {
		this.url = url;
		this.requestId = requestId;
		this.callback = l;
		Thread t = new Thread(this);
		t.start();
	}

	public final void run() {
		InputStream is = null;
		HttpConnection c = null;
		try {
	        c = (HttpConnection)Connector.open(url);
	        c.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
	        
	        int rc = c.getResponseCode();
	        System.out.println("response code " + rc);
			String redirect = null;
	        
	        // Only a 302 leads to a second request; any other status goes straight to reading the
	        // stream.
	        if (c.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP) {

	        	redirect = c.getHeaderField("Location");
	            System.out.println("Redirect url is "+redirect);
	        }

	        if (redirect != null) {
	        	c.close();
	        	c = (HttpConnection) Connector.open(redirect);
	        	c.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
	        }
			
	        is = c.openInputStream();
			Image i = Image.createImage(is);
			is.close();
			c.close();

			callback.imagedownloadComplete(i, requestId);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed download releases its stream and connection too.
			try {
				if (is != null)
					is.close();
				if (c != null)
					c.close();
			} catch (Exception x) {
			}
			// A null image tells the listener the download failed.
			callback.imagedownloadComplete(null, requestId);
		}
	}
}
