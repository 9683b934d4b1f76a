/*
 * Keeps a shared list of cache pages loaded from a record store named per client and profile,
 * where each page holds a tiled image and frames parsed from a binary record. loadStore parses
 * every record in id order and matches each page's access time against the name and time pairs in
 * MXit.accessTimes. It then calls prepareImages, which turns the raw bytes into tiled images and
 * maps each frame key to an image index in indexByKey. getIndex and applyCacheFlag read that map,
 * while removeRecord rebuilds the whole store without one record. The static pages vector,
 * indexByKey and MXit.accessTimes are shared state that all of these methods change.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class CachePage 
{
  //Image properties
  public byte[] imageData;
  /**
   * Tile counts across and down the page image; prepareImages divides the bitmap width and height
   * by them to get the tile size.
   */
  private int columns;
  private int rows;
  
  //general properties
  public String name;
  /**
   * Stays 0 when field 135 is absent from the record, and getLimit then falls back to 100.
   */
  private int limit;
  
  //child elements
  private Vector pendingFrames = new Vector();
  public CacheFrame[] frames = null;
  
  //the reader for parsing the record data
  private DataReader reader;
  
  //the id of this record
  public int recordId;
  
  //the prepared image of this page
  public IconSet image;
  
  /**
   * The last access time of this page, kept in the global access table
   */
  public long lastAccess;
  
  public static Vector pages;
  
  /**
   * Maps frame key strings to Integer image indexes. prepareImages fills it, unindexFrames and
   * reset remove entries, and getIndex and applyCacheFlag read it.
   */
  public static Hashtable indexByKey = new Hashtable();
  
  /**
   * Maps an emoticon code to the Integer icon id it was first inserted with; entries are only added.
   */
  public static Hashtable usage = new Hashtable();
  
  static {
    init();
  }
  
  public static void init()
  {
    pages = new Vector();
  }
  
  /**
   * Parses a cache page from its stored record
   * @param data
   */
  public CachePage(byte[] data)
  {
    reader = new DataReader(data);
    parse();
  }
  
  /**
   * Reads in a fixed order: header, block 108, image bytes, columns, rows, then the optional
   * fields 133, 166 and 135, each checked against the end of the main block.
   */
  private void parse()
  {
    //read the object header
    reader.readHeader(4);
    
    //read main block for cache page
    int mainEnd = reader.beginBlock(108);
    
    //read parameters
    reader.beginParameters();
    imageData = reader.readBytes();
    // An empty byte array is stored as null, so prepareImages builds no page image for it.
    if (imageData.length == 0) imageData = null;
    columns = reader.readInt();
    rows = reader.readInt();
    if (reader.hasField(133,mainEnd)) name = reader.readString(133);
    if (reader.hasField(166,mainEnd)) {
      // Each CacheFrame.parse advances reader.position, and the loop stops once it reaches the end
      // of block 166.
      int framesEnd = reader.beginBlock(166);
      //parse child elements
      while (reader.position < framesEnd) {
        //read the frame and add to collection
        CacheFrame frame = new CacheFrame(this);
        frame.parse(reader);
        pendingFrames.addElement(frame);
      }
      reader.endBlock(framesEnd);
    }
    if (reader.hasField(135,mainEnd)) limit = reader.readIntField(135);
    
    //finalise the frames
    frames = new CacheFrame[pendingFrames.size()];
    for (int i = 0; i < frames.length; i++) frames[i] = (CacheFrame)pendingFrames.elementAt(i);
    pendingFrames.removeAllElements();
    pendingFrames = null;
  }
  
  /**
   * Any limit that is zero or negative, including one that was never read, gives 100.
   */
  public final int getLimit()
  {
    if (limit > 0) return limit;
    return 100;
  }
  
  /**
   * Removes this page's frame keys from the shared index, for example before the page is dropped.
   */
  public final void unindexFrames()
  {
    int i = frames.length;
    while (i-- > 0) indexByKey.remove(frames[i].code);
  }
  
  /**
   * Linear scan that returns the first page with an equal name, or null when no page matches.
   */
  public static Object findByName(String name)
  {
    for (int i = 0; i < pages.size(); i++) {
      CachePage page = (CachePage)pages.elementAt(i);
      if (name == null ? page.name == null : name.equals(page.name)) return page;
    }
    return null;
  }
  
  public static void loadStore()
  {
    // The built-in emoticon page (/emoticons.bin, a record of the same form) is always the first.
    if (pages.isEmpty()) pages.addElement(new CachePage(Theme.readResource("/emoticons.bin")));
    //try to open the cache store
    RecordStore store = null;
    try {
      //open cache store
      store = RecordStore.openRecordStore("cemostore" + MXit.storePrefix + MXit.profile.id, true);
      int numRecords = store.getNumRecords();
      
      //iterate through the records
      for (int i = 0; i < numRecords; i++) {
        //get the record and parse it to a cache page
        CachePage page = new CachePage(store.getRecord(i+1));
        page.recordId = i + 1;
        
        //try to find a matching access time global
        int index;
        // accessTimes is a flat list of name and time-string pairs, so the time sits right after
        // the name. A page not yet listed has its current lastAccess, 0 by default, appended.
        if ((index = MXit.accessTimes.indexOf(page.name)) >= 0) {
          page.lastAccess = Long.parseLong((String)MXit.accessTimes.elementAt(index+1));
        }
        else {
          MXit.accessTimes.addElement(page.name);
          MXit.accessTimes.addElement(Long.toString(page.lastAccess));
        }
        
        pages.addElement(page);
      }
      
      //do lazy preparation on the images and frames
      prepareImages();
      
      //save the changed access table
      MXit.saveSettings();
    }
    catch (Exception e) {
      return;
    }
    finally {
      MXit.closeStore(store);
    }
  }
  
  /**
   * Lazy and repeatable: it touches only pages whose image is unset and frames whose image is
   * null, so it can run again after new pages are added. Example: a 200x100 bitmap with 4 columns
   * and 2 rows gives 50x50 tiles.
   */
  public static void prepareImages()
  {
    //now prepare the pages
    Enumeration en = pages.elements();
    while (en.hasMoreElements()) {
      //get the page to prepare
      CachePage page = (CachePage)en.nextElement();
      
      //check if the page has prepared it's static image
      if (page.imageData != null && page.image == null) {
        Image bitmap = MXit.createImage(page.imageData);
        //blank the image data
        page.imageData = null;
        //prepare image, split into tiles of columns x rows
        IconSet image = new IconSet(bitmap, bitmap.getWidth() / page.columns, bitmap.getHeight() / page.rows, false);
        image.prepare();
        page.image = image;
      }
      
      //check if the page's frames have been prepared
      CacheFrame[] frames = page.frames;
      // Counts only frames prepared in this pass that are not singleFrame. Example: new frames A,
      // B and C with baseIndex 10, where only B is singleFrame, are indexed as A=10, B=10 and
      // C=11.
      int frameIndex = 0;
      for (int i = 0; i < frames.length; i++) {    
        if (frames[i].image == null) {
          //check is the frame has a specific image
          if (frames[i].imageData != null) {
            //prepare image
            Image bitmap = frames[i].createImage();
            IconSet image = new IconSet(bitmap, bitmap.getWidth() / frames[i].columns, bitmap.getHeight() / frames[i].rows, true);
            image.frameOrder = frames[i].getFrameData();
            image.prepare();
            frames[i].image = image;
          }
          //assign the page's image
          else frames[i].image = page.image;
          
          indexByKey.put(frames[i].code, new Integer(frames[i].image.baseIndex + (frames[i].singleFrame ? 0 : frameIndex++)));  
        }
      }
    }  
  }
  
  private static int renumberRecord(int oldId, int newId)
  {
    for (int i = 0; i < pages.size(); i++) {
      CachePage page = (CachePage)pages.elementAt(i);
      if (page.recordId == oldId) {
        page.recordId = newId;
        return newId;
      }
    }
    return 0;
  }
  
  /**
   * Each key runs from ".{" through the closing "}". Bit 0x400 ends up set only if every key is
   * indexed, and one missing key clears it. Example: "a.{x}.{y}" with only x indexed clears the
   * bit. With no keys the flags are returned unchanged, and an unclosed ".{" stops the scan.
   */
  public static int applyCacheFlag(String url, int partFlags)
  {
    //check if the url contains any cachepages
    int start = url.indexOf(".{", 0);
    boolean missing = false;
    while (start != -1) {
      int end = url.indexOf("}", start + ".{".length());
      if (end == -1) break;
      //check if the cache key exists
      String key = url.substring(start, end + "}".length());
      if (indexByKey.get(key) != null) partFlags |= 0x400;
      else missing = true;
      start = url.indexOf(".{", end + 1);
    }
    
    //if the cache is missing...
    if (missing) partFlags &= ~0x400;
    
    return partFlags;
  }
  
  /**
   * Copies every other record into memory before the store is deleted and recreated. addRecord
   * then hands out new ids, and renumberRecord moves each page to its new id, in ascending order
   * of the old ids, so that no page is moved onto an id that another page still holds.
   */
  public static void removeRecord(CachePage page) throws RecordStoreException
  {
    //open the current record store
    RecordStore store = RecordStore.openRecordStore("cemostore" + MXit.storePrefix + MXit.profile.id, true);
    
    //create a temporary hashtable to store cache page records in
    Hashtable records = new Hashtable();
    
    //Iterate through all the cache pages except the record to be removed
    {
      //Get a RecordEnumeration of all available records
      RecordEnumeration recordEnum = store.enumerateRecords(null, null, false);
      while (recordEnum.hasNextElement()) {
        //Get the record id
        int id = recordEnum.nextRecordId();
        //compare the record id
        if (id != page.recordId) records.put(new Integer(id), store.getRecord(id));
      }
    }
    
    //try to remove the record name
    {
      // Steps two at a time, one step at the end of the body and one in the loop header, so only
      // names are compared. On a match both removals use index i, because the time shifts down
      // into the name's place.
      for (int i = 0; i < MXit.accessTimes.size(); i++) {
        String pageName = (String)MXit.accessTimes.elementAt(i);
        if (pageName.equals(page.name)) {
          MXit.accessTimes.removeElementAt(i);
          MXit.accessTimes.removeElementAt(i++);
          break;
        }
        i++;
      }
    }
    
    //close the record store
    MXit.closeStore(store);
    
    //delete the cemostore file
    MXit.deleteStore("cemostore" + MXit.storePrefix + MXit.profile.id);
    
    //open a new cemostore file
    store = RecordStore.openRecordStore("cemostore" + MXit.storePrefix + MXit.profile.id, true);
    
    //try to save all the modified records
    for (int i = 1; !records.isEmpty(); i++) {
      Integer id = new Integer(i);
      byte[] buffer = (byte[])records.remove(id);
      if (buffer == null) continue;
      renumberRecord(id.intValue(), store.addRecord(buffer,0,buffer.length));
    }
    
    MXit.closeStore(store);
    
    //save the changed access table
    MXit.saveSettings();
  }
  
  public static void reset()
  {
    //delete the file
    MXit.deleteStore("cemostore" + MXit.storePrefix + MXit.profile.id);
    
    // Only the first page stays in memory; the store file and the access table are cleared.
    Object first = pages.firstElement();
    for (int i = pages.size(); i-- > 1;) ((CachePage)pages.elementAt(i)).unindexFrames();
    pages.removeAllElements();
    pages.addElement(first);
    
    //clear and save the access table
    MXit.accessTimes.removeAllElements();
    MXit.saveSettings();
  }
  
  public static int getIndex(String key)
  {
    Integer index = (Integer)indexByKey.get(key);
    // Returns -1 when the key has not been indexed.
    return index == null ? -1 : index.intValue();
  }
  
  /**
   * Drops the page's frame codes from the index before the page is deleted.
   */
  public static void release(CachePage page)
  {
    page.unindexFrames();
  }
  
  /**
   * Removes this page's record from the store and its access time from the table.
   */
  public final void delete() throws RecordStoreException
  {
    removeRecord(this);
  }
  
  public static Object find(String name)
  {
    return findByName(name);
  }
  
  /**
   * Saves the access table after the page list changed.
   */
  public static void save()
  {
    MXit.saveSettings();
  }
  
  /**
   * Clears every cached page (see reset); with no page loaded there is nothing to clear.
   */
  public static void clearAll()
  {
    if (!pages.isEmpty()) reset();
  }
}
