/*
 * Runs one HTTP GET on its own thread, which the constructor starts, and hands the status code,
 * the caller's request id and the body text to a ResponseHandler. The body is read only for a 200
 * response, either by the declared length or byte by byte to end of stream, and is decoded with
 * the platform's default encoding. On any other status, or after a caught IOException, the handler
 * is still called with a null body. If the failure comes before a status arrives, the code passed
 * is 0.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpGetTask implements Runnable {
    
    public String url;
    public int responseCode = 0;
    public String body = null;
    public ResponseHandler listener;
    public int requestId = 0;
    	
    public HttpGetTask(String url, ResponseHandler l, int requestId) {
        this.url = url;
        this.listener = l;
        this.requestId = requestId;
        // The thread starts inside the constructor, so every field is assigned first; run may
        // reach the handler before the constructor's caller continues.
        Thread t = new Thread(this);
        t.start();
    }
    
    public final void run() {
        HttpConnection c = null;
        InputStream is = null;
        try {
           
            c = (HttpConnection)Connector.open(url);
            c.setRequestMethod(HttpConnection.GET);
			c.setRequestProperty("Connection", "close");
			c.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            
            System.out.println("Status Line Code: " + c.getResponseCode() + " User-Agent: " +c.getRequestProperty("User-Agent"));
            System.out.println("Status Line Message: " + c.getResponseMessage());
            
            // The code was already fetched for the log line above; this copy is what the handler
            // receives.
            responseCode = c.getResponseCode();
            
            if (responseCode == HttpConnection.HTTP_OK) {
                System.out.println(c.getHeaderField(0) + " " + c.getHeaderFieldKey(0));
                System.out.println("Header Field Date: " + c.getHeaderField("date"));
                
                is = c.openInputStream();
                int len = (int)c.getLength();
                
                String response;
                
                if (len != -1) {
                    byte[] data = new byte[len];
                    // A body may arrive in pieces: readFully waits for all len bytes.
                    new DataInputStream(is).readFully(data);
                    response = new String(data);
                } else {
                    // Without a Content-Length header, getLength returns -1 and the stream is read
                    // one byte at a time until it ends.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int ch;
                    while ((ch = is.read()) != -1) {
                        baos.write(ch);
                    }
                    response = new String(baos.toByteArray());
                    baos.close();
                }
                body = response;

                System.out.println(response);
            }
        } catch (IOException e) {
             System.out.println("Caught IOException: " + e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) { }
            }
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) { }
            }
        }
        
        // Reached after the finally block has closed the stream and connection, both on success
        // and after a caught IOException.
        listener.response(responseCode, requestId, body);
    }       

}
