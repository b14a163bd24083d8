/*
 * Turns an ad server's XML reply into a list of AdItem objects, keeps the user id the server
 * returns in a record store, and hands one chosen ad to the midlet. response() accepts only HTTP
 * 200 replies whose request id is CODE_PARSE_ADS, and then either tells the midlet no ads were
 * found or calls parseAds. parseAds rebuilds the ads vector, calls load(this) on each item as it
 * is finished, and then tries to show an ad straight away. Ads are chosen through findNextAdIndex
 * and takeNextAd, which mark the chosen ad as expired. The ads vector, userId and midlet are
 * shared by all of these calls, and midlet must be set before a response arrives.
 */
package unnamed;

import hello.HelloMIDlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public final class AdController implements ResponseHandler {
	
	/**
	 * Only resetStoreWithUser opens this store, so it stays null until the server first sends a
	 * user id that differs from userId.
	 */
	private RecordStore recordStore;
    
    /**
     * A new Vector is assigned on every parse, holding the ads in document order. Selection and
     * the all-displayed check read it afterwards.
     */
    public Vector ads;
	public String userId;
    public HelloMIDlet midlet;
    
    /**
     * The store is closed before it is deleted because an open record store cannot be deleted.
     * After reopening, the current user id is written as the new store's record. On the first call
     * recordStore is still null, so closeStore's exception is caught and printed and the remaining
     * steps still run.
     */
    private void resetStoreWithUser() {
        closeStore();
        deleteStore();
        openStore();
        writeRecord(""+userId);
    }
    
	private void openStore() { 
		// Open up a record store
		try {
			// Passing true creates the store when it does not exist yet.
			recordStore = RecordStore.openRecordStore("com.prologinc.expensedataadstore", true);
		} catch (Exception e) {
			System.out.println("Exception in open store "+e.getMessage());
		}
	}
	
    public final void closeStore() {
		// Now we are done, close our RecordStore
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	private void writeRecord(String str) {
		// getBytes uses the platform's default encoding.
		byte[] rec = str.getBytes();

		try {
			recordStore.addRecord(rec, 0, rec.length);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void deleteStore() {
		// listRecordStores returns null when this suite owns no stores, so the delete is attempted
		// only when some store exists. A missing store still throws, and that exception is caught
		// below.
		if (RecordStore.listRecordStores() != null) {
			try {
				RecordStore.deleteRecordStore("com.prologinc.expensedataadstore");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    
    
    /**
     * Reads tag by tag until the closing response tag, dispatching each top-level start tag: ads,
     * user, status, event-response, or any other tag, which is skipped. Any IOException passes to
     * response(), where it is reported to the midlet as no ads.
     */
    private void parseAds(InputStream is)
            throws IOException {
        String adId;
        String adType;
        String actionTarget = null;
        String adRefresh;
        String adCaching;
        String adPriority;
        
        ads = new Vector();
        InputStreamReader isr = new InputStreamReader(is);
        
        XmlParser parser = new XmlParser(isr);
        parser.reset();
        Tag t;
        parser.require(Tag.START_TAG, null, "response");

        boolean ready = true; 
        AdItem currentItem = null;
        // When a branch below finishes, t is the branch's closing tag or the last token it read,
        // so the check at the bottom ends the loop only on the closing response tag.
        while (ready) {
            t = parser.nextTag();
            
            if (t.type == Tag.START_TAG) {
                String tag = t.getName();
                System.out.println("Name is "+tag);
                if (tag.equals("ads")) {
                    boolean next = true;
                    // last text read from a link, action or adtext tag
                    String lastText = null;
                    while (next) {
                        // On the first pass t is the opening ads tag, so this check succeeds only
                        // after an inner loop leaves t at the closing ads tag.
                        if (t.type == Tag.END_TAG && t.getName().equals(tag)) {
                            next = false;
                            break;
                        }
                

                        t = parser.nextTag();
                        if (t.type == Tag.START_TAG && t.getName().equals("ad")) {
                            // An ad is added to the vector and loaded only when the next ad tag
                            // starts, because only then are all of its child elements known to
                            // have been read.
                            if(currentItem == null){
                                new AdItem();
                            }else{
                                ads.addElement(currentItem);
                                currentItem.load(this);
                            }
                            currentItem = new AdItem();
                            // The id, type, refresh, caching and priority attributes are read from
                            // each ad tag, and priority must parse as a decimal int.
                            Attribute id = t.getAttribute("id");
                            adId =  id.value;
                            System.out.println("Ad id is "+adId);
                            Attribute type = t.getAttribute("type");
                            adType = type.value;
                            System.out.println("adtype is "+adType);
                            currentItem.contentType = adType; 
                            Attribute refresh = t.getAttribute("refresh");
                            adRefresh = refresh.value;
                            System.out.println("adrefresh is "+adRefresh);
                            Attribute caching = t.getAttribute("caching");
                            adCaching = caching.value;
                            System.out.println("adcaching is "+adCaching);
                            if(adCaching.equals("true")){ // caching is not handled
                                
                            }
                            Attribute priority = t.getAttribute("priority");
                            adPriority = priority.value;
                            System.out.println("adpriority is "+adPriority);
                            int currentPriority = Integer.parseInt(adPriority);
                            System.out.println("start of an ad ");
                            
                                // Loops until the closing ad tag, so the enclosing while then
                                // reads the next ad or the closing ads tag.
                                while ((t.type != Tag.END_TAG || !t.getName().equals("ad"))) {
                                    t = parser.nextTag();
                                    // Each child element's content is taken from the token read
                                    // right after its start tag. For example, <link> a.png </link>
                                    // yields the trimmed text "a.png" as the image URL.
                                    if (t.type == Tag.START_TAG
                                            && t.getName().equals("log-id")) {
                                        t = parser.nextTag();
                                        String log = t.text;
                                        System.out.println("log-id is: "+log);
                                    } else if (t.type == Tag.START_TAG
                                            && t.getName().equals("valid")) {
                                        // The start and end attributes must parse as longs and
                                        // become minAge and maxAge. The max attribute must parse
                                        // as an int.
                                        Attribute validStart = t.getAttribute("start");
                                        String start =  validStart.value;
                                        System.out.println("Start time i "+ start);
                                        //the min
                                        currentItem.minAge = Long.parseLong(start);
                                        Attribute validEnd = t.getAttribute("end");
                                        String end =  validEnd.value;
                                        System.out.println("end time i "+ end);
                                        //the max
                                        currentItem.maxAge = Long.parseLong(end);
                                        Attribute max = t.getAttribute("max");
                                        String maxString = max.value;
                                        System.out.println("max:  "+maxString);
                                        int maxInt = Integer.parseInt(maxString);
                                        t = parser.nextTag();
                                        String validText = t.text;
                                        System.out.println("valid text is: "+validText);
                                    } else if (t.type == Tag.START_TAG
                                            && t.getName().equals("link")) {
                                        
                                        t = parser.nextTag();
                                        String link = t.text;
                                        if(link != null)
                                        	link = link.trim();
                                        lastText = link;
                                        
                                        currentItem.imageUrl = link;
                                        System.out.println("link is: "+link);
                                    }else if (t.type == Tag.START_TAG
                                            && t.getName().equals("action")) {
                                        
                                        // The target attribute becomes the item's label, which
                                        // showNextAd later passes to the midlet as the URL.
                                        Attribute ac = t.getAttribute("target");
                                        actionTarget = ac.value;
                                        currentItem.label = actionTarget;
                                        t.getAttribute("type");
                                        t.getAttribute("acc");
                                        t = parser.nextTag();
                                        String action = t.text;
                                        lastText = action;
                                        System.out.println("action is: "+action);
                                        System.out.println("targetlink is: "+actionTarget);
                                    }else if (t.type == Tag.START_TAG
                                            && t.getName().equals("adtext")) {
                                        
                                        t = parser.nextTag();
                                        String adtext = t.text;
                                        lastText = adtext;
                                        System.out.println("adtext is: "+adtext);
                                    }else if (t.type == Tag.START_TAG
                                            && t.getName().equals("beacons")) {
                                        
                                        // Each beacons element replaces the list. This loop reads
                                        // up to the closing beacons tag and adds the text after
                                        // every beacon start tag.
                                        currentItem.beacons = new Vector();
                                        String beacon;
                                        System.out.println("inside beacons: "+lastText);
                                        // Beacon texts are appended in document order until the
                                        // closing beacons tag.
                                        while(t.type != Tag.END_TAG || !t.getName().equals("beacons")){
                                            t = parser.nextTag();
                                            System.out.println("NAMEEEEEEEEEEEE:  "+t.getName());
                                            if(t.type == Tag.START_TAG && t.getName().equals("beacon")){
                                                t = parser.nextTag();
                                                beacon = t.text;
                                                currentItem.beacons.addElement(beacon);
                                                System.out.println("beacon id "+t.text);
                                                System.out.println("beacon is: "+beacon);
                                            }
                                        }
                                    }
                                }
                            // After the inner loop t is the closing ad tag, so the next pass of
                            // the ads loop reads on to the next ad or to the closing ads tag.
                            next = true;
                        }
                    }
                } else if (tag.equals("user")) {
                    System.out.println("*****************ADS*******************");
                    boolean next = true;
                    String name = null;
                    int count = 0;
                    while (next) {
                        if (t.type == Tag.END_TAG && t.getName().equals(tag)) {
                            next = false;
                            break;
                        }

                        t = parser.nextTag();
                        System.out.println("NAMEEEEEEEEEEEE:  "+t.getName());
                        if (t.type == Tag.START_TAG
                                && t.getName().equals("id")) {
                            t = parser.nextTag();
                            System.out.println("user id "+t.text);
                            
                            String uid = t.text;
                            // A null or empty id leaves userId and the store unchanged. The store
                            // is rebuilt only when the id differs from the stored one, so
                            // repeating the same id causes no write.
                            if(uid != null && !uid.equals("")){
                                if(!uid.equals(userId)){
                                  userId = uid;
                                  resetStoreWithUser();
                                }
                                userId = uid;
                            }
                            // The id branch logs ownid only if an ownid element came before the id
                            // element.
                            System.out.println("name is: " + name + " count: " + count);

                        }else if (t.type == Tag.START_TAG
                                && t.getName().equals("ownid")) {
                            t = parser.nextTag();
                            String ownid = t.text;
                            name = ownid;
                            System.out.println("ownid is: " + ownid);
                        }
                        next = true;
                    }
                } else if (tag.equals("status")) {
                    // Only one token after the status start tag is read, and the outer loop then
                    // continues from there.
                    t = parser.nextTag();
                    String status = t.text;
                    System.out.println("status is : "+status);
                } else if (tag.equals("event-response")) {
                    // The first token after the start tag is logged as a link, and everything else
                    // up to the closing tag is skipped.
                    t = parser.nextTag();
                    String link = t.text;
                    System.out.println("link is : "+link);
                    boolean next = true;
                    while (next) {
                        if (t.type == Tag.END_TAG && t.getName().equals(tag)) {
                            next = false;
                            break;
                        }

                        t = parser.nextTag();
                    }
                } else {
                    // skip any other tag up to its end
                    boolean next = true;
                    while (next) {
                        if (t.type == Tag.END_TAG && t.getName().equals(tag)) {
                            next = false;
                            break;
                        }

                        t = parser.nextTag();
                    }
                }
            }
            // This also ends the loop when a branch above happened to leave t on the closing
            // response tag.
            if (t.type == Tag.END_TAG && t.getName().equals("response")) {
                break;
            }
        }
        // The last ad is never followed by another ad start tag, so it is added and loaded here.
        if(currentItem != null){
            ads.addElement(currentItem);
            currentItem.load(this);
        }
        // One ad is offered to the midlet as soon as parsing finishes.
        showNextAdUnlessDone();
        System.out.println("done parsing *****************************************SIZE OF VECTOR IS:"+ads.size());
    }
    /**
     * Replies with any code other than HTTP_OK, and request ids other than the three codes, return
     * without any effect.
     */
    public final void response(int responseCode, int requestId, String response) {
        System.out.println("HELLO WORLD"+response+" response code "+responseCode);
        if (responseCode == HttpConnection.HTTP_OK) {
            if (requestId == ResultCodes.CODE_SKIP_FIRST) {
                return;
            } else if (requestId == ResultCodes.CODE_SKIP_SECOND) {
                return;
            } else if (requestId == ResultCodes.CODE_PARSE_ADS) {
                
                try {
                    // A body starting with "no ads" skips parsing entirely. In that case the
                    // previous ads vector is kept.
                    if(response.startsWith("no ads")){
                    	midlet.soma_noAdsFound();
                    	return;
                    }
                    parseAds(new ByteArrayInputStream(response.getBytes()));
                } catch (IOException e) {
                    e.printStackTrace();
                    midlet.soma_noAdsFound();
                }
            }
        }
    }
    
    /**
     * Finds the index of the loaded, fresh and not yet shown ad with the
     * lowest index value, or -1 if there is none.
     */
    private int findNextAdIndex() {
        // Only loaded, fresh, non-dirty, non-expired items with index at most 500 are eligible.
        // Because the test is <=, ties go to the later position. For example, indices 2, 1, 1 at
        // positions 0, 1, 2 give result 2.
        int size = ads.size();
        int result = -1;
        int current = 500; // make this some high value (the ads will only get lower)
        AdItem temp;
        for (int i = 0; i < size; i++) {
            temp = (AdItem) ads.elementAt(i);
            if (temp.state == temp.STATE_LOADED) {
                if (temp.isFresh() && !temp.dirty && !temp.expired && temp.index <= current) {
                    current = temp.index;
                    result = i;
                }
            }
        }
        return result;
    }
    
    /**
     * Finds the next Ad that should be displayed and marks it as displayed
     *
     * @return the Next Ad to display
     */
    private AdItem takeNextAd() {
        AdItem returnValue = null;
        if (ads.size() > 0) {
            int index = findNextAdIndex();
            if (index == -1) {
                return null;
            }
            returnValue = (AdItem) ads.elementAt(index);
            // Raising index lowers this ad's priority, and setting expired excludes it from
            // findNextAdIndex while the flag stays set.
            returnValue.index++; //increase the index so the other ads get preferences
            returnValue.expired = true;
            ads.setElementAt(returnValue, index);
        }
        return returnValue;
    }
    
    /**
     * Indicates if all ads have been displayed
     */
    private boolean allAdsDisplayed() {
        // Only expired flags are counted. An empty vector gives 0 >= 0 and returns true, so
        // nothing is shown.
        int size = ads.size();
        int cnt = 0;
        AdItem temp;
        for (int i = 0; i < size; i++) {
            temp = (AdItem) ads.elementAt(i);
            if (temp.expired) {
                cnt++;
            }
        }
        System.out.println("in is all displayed count is : " + cnt + " size of vector is " + size);
        if (cnt >= size) {
            return true;
        } else {
            return false; // some ads not displayed
        }
    }
    
    /**
     * Takes the next ad to show and passes it to the midlet, unless every
     * ad has been displayed already.
     */
    private void showNextAdUnlessDone() {
        // An ad that is not expired can still be ineligible, for example when it is not loaded
        // yet, so takeNextAd can still return null after this check.
        if (allAdsDisplayed()) {
            return; // we dont have any ads left to show
        }
        AdItem nextAd = takeNextAd();
        if (nextAd == null) { // nothing to show
            return;
        }
        // The label, which comes from the action target, is passed along as the URL.
        String url = nextAd.label;
        midlet.soma_adWillShow(nextAd, url);
    }
    
    /**
     * Takes the next ad that can be shown, if any, and passes it to the midlet.
     */
    public final void showNextAd(){
        // Unlike showNextAdUnlessDone this skips the all-displayed check, but takeNextAd returns
        // null both when ads is empty and when no ad is eligible, so the result is the same.
        AdItem nextAd = takeNextAd();
        if (nextAd == null) { // nothing to show
            return;
        }
        String url = nextAd.label;
        midlet.soma_adWillShow(nextAd, url);
    }
}
