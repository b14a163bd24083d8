package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageDownloadListener {
    // This method is called when the loading of the image is complete

    public void imagedownloadComplete(Image img,int id);
}
