/*
 * Stores, loads and shapes contact head images and chat pictures kept on external storage, and
 * draws them into Android views. Head images are written as raw bytes under a per-account head
 * folder, named from MD5.encryptStr of the account JID joined to the contact JID. loadVCardCache
 * and loadVCardCacheToBackground decode such a file, give it rounded corners (grayscale for the
 * offline placeholder, colour for photo_main), and keep the result in ImageUtils' soft-reference
 * caches. showVCardView draws the cached vCard at once and may fetch a fresh one on
 * ThreadPoolManager, then redraws through EmMainActivity.uiHandler. Chat pictures follow the same
 * pattern: disk or cache first, otherwise a pooled download that is saved and then shown on the
 * view's handler.
 */
package com.pelvevik.mobile.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.VCardCache;
import com.pelvevik.mobile.bean.VCardView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smackx.packet.VCard;

public class VCardImageUtils {
    // Remembers which placeholder variant each cached head bitmap was processed for (ImageUtils too).
    static final Map<String, Integer> cachedHeadVariant = new HashMap<String, Integer>();

    /**
     * Makes a grayscale copy clipped to rounded corners of radius 5; loadVCardCache uses it for
     * the offline look.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent so pixels outside the rounded rectangle stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        ColorMatrix cm = new ColorMatrix(); 
        cm.setSaturation(0); 
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        // The saturation-0 filter stays on the paint, so the later drawBitmap also renders the
        // source in gray.
        paint.setColorFilter(f);
        paint.setColor(Color.RED);
        // Only the alpha of this rounded rectangle matters; it acts as the mask for the SRC_IN
        // draw below, which keeps source pixels only where the mask is opaque.
        canvas.drawRoundRect(rectF, 5, 5, paint);

        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
    
    /**
     * Uses a corner radius of 5, the same as the grayscale variant, so online and offline heads
     * have the same outline.
     */
    public static Bitmap effectRoundedCorner(Bitmap bitmap) {
    	return effectRoundedCorner(bitmap, 5);
    }
    
    /**
     * Same mask-then-SRC_IN steps as getRoundedCornerBitmap, but with no colour filter, so the
     * colours are kept; the input bitmap is left untouched and the caller may recycle it.
     */
    public static Bitmap effectRoundedCorner(Bitmap bitmap, float roundPx) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Writes the bitmap as JPEG at quality 100, replacing any existing file; a null or empty
     * fileName does nothing and any exception is only printed.
     */
    public static void saveBitmap(String path, String fileName, Bitmap bitmap) {
        if (fileName != null && fileName.length() > 0) {
            try {
                File savePath = new File(path);
                if (!savePath.exists()) {
                    savePath.mkdirs();
                }
                File image = new File(path, fileName);
                // Refuses any fileName whose canonical path ends up outside path, for example one
                // containing "../"; in that case the method returns without writing.
                if (!isInsideFolder(new File(path, "."), image)) {
                    return;
                }
                if (image.exists()) {
                    image.delete();
                }
                image.createNewFile();
                FileOutputStream fos = new FileOutputStream(image);
                bitmap.compress(CompressFormat.JPEG, 100, fos);

                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a trailing separator before the prefix test, so a folder "/x/img" does not accept
     * "/x/img2/a.jpg"; both paths are made canonical first, so "." and ".." parts are resolved.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * The cache is keyed by fileName alone, and path is joined without a separator, so path must
     * end with one.
     */
    public static Drawable loadBitmapDrawable(String path, String fileName) {
    	Drawable drawable = null;
        if (ImageUtils.drawableCache.containsKey(fileName)) {
        	drawable = ImageUtils.drawableCache.get(fileName).get();
        }
        // A soft reference may have been cleared by the collector, so a null from it also leads to
        // a reload from disk.
        if (drawable == null) {
            if (fileName != null && fileName.length() > 0) {
                try {
                    // createFromPath gives null for a missing or undecodable file; that null is
                    // cached too, and the next call sees null and tries again.
                    drawable = Drawable.createFromPath(path + fileName);
                    ImageUtils.drawableCache.put(fileName, new SoftReference<Drawable>(drawable));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return drawable;
    }

    /**
     * Returns the stored head file's raw bytes wrapped in a VCardCache, or null when no file
     * exists for this contact.
     */
    public static VCardCache getVCardHeadImage(String jid) throws Exception {
        String userJID = EmNetManager.getInstance().getUserJid();
        String fileName = MD5.encryptStr(userJID + jid);

        // Folder name is the account JID before its last "@", with "#" turned into "@": "a#b@c"
        // becomes "a@b"; the JID must contain "@".
        String savePath = userJID.substring(0, userJID.lastIndexOf("@")).replace("#", "@");

        File file = new File(Environment.getExternalStorageDirectory(), ".263EM/"
                + savePath + "/head");
        if (!file.exists()) {
            file.mkdirs();
        }

        file = new File(file, fileName + ".png");
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Copies the file in 1024-byte chunks until read returns -1, so files of any length
            // are read whole.
            while ((len = in.read(buffer)) > -1) {
                out.write(buffer, 0, len);
            }
            return new VCardCache(out.toByteArray(), "");
        }

        return null;
    }

    /**
     * Decodes the contact's head file under the same naming as saveVCardHeadImage; gives null if
     * the file is missing or cannot be decoded.
     */
    public static Bitmap loadVCardHeadImage(String jid) {
    	String userJID = EmNetManager.jid;
    	Pattern p=Pattern.compile("[a-zA-Z]+");
    	if(!TextUtils.isEmpty(userJID))
    	{
	    	// When the first character of jid is an ASCII letter, jid is replaced by the account
	    	// JID from EmNetManager, so the file looked up is the one stored for that JID; jid
	    	// must not be empty here.
	    	Matcher matcher=p.matcher(String.valueOf(jid.charAt(0)));
			if(matcher.matches())
			{
			    jid = EmNetManager.getInstance().getUserJid();
			    EmNetManager.jid=userJID;
			}
    	}
        String savePath = userJID.substring(0, userJID.lastIndexOf("@")).replace("#", "@");

        File file = new File(Environment.getExternalStorageDirectory(), ".263EM/"
                + savePath + "/head");
        if (!file.exists()) {
            file.mkdirs();
        }

        String fileName = MD5.encryptStr(userJID + jid);
        Bitmap b=BitmapFactory.decodeFile(file+"/"+fileName+".png");
        
        return b;
    }
    /**
     * Writes the bytes unchanged under the ".png" name, with no decoding or check of format; null
     * or empty head writes nothing. The finally block closes the stream even when the write fails.
     */
    public static void saveVCardHeadImage(File file, String userJID, String jid,
            byte[] head) {
        if (head != null && head.length != 0) {
            // save to png
            String fileShortName = MD5.encryptStr(userJID + jid);
            File saveFile = new File(file, fileShortName + ".png");

            OutputStream saveStream = null;
            try {
            saveStream = new FileOutputStream(saveFile);
            saveStream.write(head);
            }catch(FileNotFoundException e){
            	e.printStackTrace();
            }catch(IOException e){
            	e.printStackTrace();
            }finally{
            	if(saveStream!=null){
            		try {
            			saveStream.close();
            		} catch (IOException e) {
            			e.printStackTrace();
            		}
            	}
            }
        }
    }

    /**
     * Stores a new avatar under the same folder and name rule used by loadVCardHeadImage.
     */
    public static void saveVCardAvator(String jid, byte[] avator) {
        if (avator != null && avator.length > 0) {
        	String userJID = EmNetManager.getInstance().getUserJid();

            String savePath = userJID.substring(0, userJID.lastIndexOf("@")).replace("#", "@");
            File file = new File(Environment.getExternalStorageDirectory(),
                    ".263EM/" + savePath + "/head");
            if (!file.exists()) {
                file.mkdirs();
            }
            saveVCardHeadImage(file, userJID, jid, avator);
            // Removing both cache entries forces the next loadVCardCache or
            // loadVCardCacheToBackground call to decode the new file instead of showing the old
            // image.
            ImageUtils.bitmapCache.remove(jid);
            ImageUtils.drawableCache.remove(jid);
        }
    }

    /**
     * jid must be non-null. The service account always gets the install icon. Other contacts get a
     * shaped head from cache or disk, or the photoImg resource when none can be made.
     */
    public static void loadVCardCache(final String jid, final ImageView headView, final int photoImg) {
        if (headView != null) {
            if (jid.equals(EmMainActivity.serviceJid)) {
                loadBlank(headView, R.drawable.installicon);
            } else {
                Bitmap head = null;
                if (ImageUtils.bitmapCache.containsKey(jid)
                        && Integer.valueOf(photoImg).equals(cachedHeadVariant.get(jid))) {
                    head = ImageUtils.bitmapCache.get(jid).get();
                }
                if (head == null) {
                    boolean isPutToCache = false;
                    Bitmap bt = null;
                    try {
                        bt = VCardImageUtils.loadVCardHeadImage(jid);
                        if (bt != null) {
                            // Only these two resource ids produce a shaped head; any other
                            // photoImg leaves head null, caches nothing and falls through to
                            // showing the resource.
                            switch (photoImg) {
	                            case R.drawable.contact_list_item_offline:
	                                head = VCardImageUtils.getRoundedCornerBitmap(bt);
	                                isPutToCache = true;
	                                break;
	                            case R.drawable.photo_main:
	                                head = VCardImageUtils.effectRoundedCorner(bt);
	                                isPutToCache = true;
	                                break;
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        Log.e("loadVCardCache", e.toString());
                        System.gc();
                        System.runFinalization();
                    }
                    // The shaped head is a separate bitmap, so the decoded source can be recycled
                    // at once, even after an OutOfMemoryError.
                    VCardImageUtils.recycleOldBitmap(bt);
                    if (isPutToCache) {
                        cachedHeadVariant.put(jid, photoImg);
                        ImageUtils.bitmapCache.put(jid, new SoftReference<Bitmap>(head));
                    }
                }
                if (head != null) {
                    headView.setImageBitmap(head);
                } else {
                    headView.setImageDrawable(headView.getResources().getDrawable(photoImg));
                }
            }
        }
    }
    
    /**
     * Works like loadVCardCache but sets the view's background and caches a Drawable by jid; there
     * is no variant record here, so the first cached variant for a jid is returned for any
     * photoImg.
     */
    public static void loadVCardCacheToBackground(final String jid, final ImageView headView,
            final int photoImg) {
    	if (headView != null) {
	    	Drawable drawable = null;
	        if (ImageUtils.drawableCache.containsKey(jid)) {
		    	drawable = ImageUtils.drawableCache.get(jid).get();
		    }
	        if (drawable == null) {
		        boolean isPutToCache = false;
		        Bitmap bt= VCardImageUtils.loadVCardHeadImage(jid);
	        	Bitmap head=null;
	        	if (bt != null) {
	            	switch (photoImg) {
	                	case R.drawable.contact_list_item_offline:
	                    	head = VCardImageUtils.getRoundedCornerBitmap(bt);
	                    	isPutToCache = true;
	                    	break;
	                	case R.drawable.photo_main:
	                    	head = VCardImageUtils.effectRoundedCorner(bt);
	                    	isPutToCache = true;
	                    	break;
		        	}
	        		// The source is recycled only after it has been drawn into the shaped copy
	        		// that the BitmapDrawable wraps.
	        		VCardImageUtils.recycleOldBitmap(bt);
	            }
		        if (isPutToCache) {
		        	drawable = new BitmapDrawable(head);
		            ImageUtils.drawableCache.put(jid, new SoftReference<Drawable>(drawable));
		        }
	        }
	        
	        // Reached when no file exists or photoImg is neither shaped variant; the plain
	        // resource is then used as background.
	        if (drawable == null) {
	        	drawable = headView.getContext().getResources().getDrawable(photoImg);
	        }
	        headView.setBackgroundDrawable(drawable);
    	}
    }

    public static void loadBlank(ImageView headView, int resid) {
        if (headView != null) {
            headView.setImageDrawable(headView.getContext().getResources().getDrawable(resid));
        }
    }
    
    /**
     * Opens the URI twice: first to read only the size, then to decode with subsampling. Returns
     * null when the first open fails. maxSize must be positive, or the division throws.
     */
    public static Bitmap GetBitmapBySize(Uri bitmapURL,int maxSize,ContentResolver cr){  
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();  
        Bitmap bitmap = null;
        bitmapOptions.inJustDecodeBounds=true;  
        try {
        	// With inJustDecodeBounds set, the decoder fills only outWidth and outHeight and
        	// returns null, so bitmap stays null until the second decode.
        	bitmap = BitmapFactory.decodeStream(cr.openInputStream(bitmapURL),null,  bitmapOptions);
        }catch(Exception e){
    		Log.e("GetBitmapBySize("+bitmapURL+","+String.valueOf(maxSize)+")", e.toString());
    		return null;
    	}
        int heightRatio = 1;
        int widthRatio = 1;
        int imageHeight=bitmapOptions.outHeight;  
        int imageWidth=bitmapOptions.outWidth;  

        // Only the longer side is compared with maxSize. Worked example: 1000x600 with maxSize 300
        // gives 1000/300 = 3; the ternary keeps 3 because the division is integer; round(3.5)
        // gives 4.
        if(imageWidth>maxSize&&imageWidth>=imageHeight){  
            int widthRatio0=(int)(imageWidth/maxSize);  
            int widthRatio2=((imageWidth/maxSize)<=widthRatio0)?widthRatio0:(widthRatio0+1);  
            // Math.round(n + 0.5) equals n + 1 for any integer n, so the factor is always
            // floor(side/maxSize) + 1.
            widthRatio=(int)Math.round(widthRatio2+0.5);
        }else if(imageHeight>maxSize&&imageHeight>imageWidth){  
            int heightRatio0=(int)(imageHeight/maxSize);  
            int heightRatio2=((imageHeight/maxSize)<=heightRatio0)?heightRatio0:(heightRatio0+1);  
            heightRatio=(int)Math.round(heightRatio2+0.5);
        }

        int sampleRatio = 1;
        boolean bProcessed = false;
        
        if(sampleRatio<heightRatio){
        	sampleRatio=heightRatio;
        	bProcessed=true;
        }
        if(sampleRatio<widthRatio){
        	sampleRatio=widthRatio;
        	bProcessed=true;
        }
        // bProcessed is set exactly when sampleRatio rises above 1, so this test amounts to
        // sampleRatio > 1; an image within maxSize on both sides is decoded at full size.
        if(sampleRatio>1&&bProcessed){
            try {
            	BitmapFactory.Options bitmapOptions1 = new BitmapFactory.Options();
            	// With the 1000x600 example the factor 4 gives a bitmap of about 250x150, within
            	// the 300 limit.
            	bitmapOptions1.inSampleSize=sampleRatio;
            	bitmap=BitmapFactory.decodeStream(cr.openInputStream(bitmapURL), null, bitmapOptions1);
	        }catch(Exception e){
	    		Log.e("GetBitmapBySize("+bitmapURL+","+String.valueOf(maxSize)+")", e.toString());
	    	}
        }else{
            try {
            	bitmap = BitmapFactory.decodeStream(cr.openInputStream(bitmapURL)); 
	        }catch(Exception e){
	    		Log.e("GetBitmapBySize("+bitmapURL+","+String.valueOf(maxSize)+")", e.toString());
	    	}
        }
        
        return bitmap;  
    }  
    
    /**
     * Does nothing when the view or its PersonInfo is missing. Otherwise it first draws whatever
     * vCard PersonInfo holds, then may refresh it in the background.
     */
    public static void showVCardView(final VCardView vcardView) {
        if (vcardView != null) {
            PersonInfo pInfo = EmMainActivity.getPerson(vcardView.jid);
            if (pInfo != null) {
                VCard temp = pInfo.getSmackVCard();
                vcardView.vcard = temp;
                if (vcardView.vcard != null) {
                    SetVCardView(vcardView);
                } else {
                    SetBlankView(vcardView);
                }

                // A background fetch runs only when there is no vCard or the head image has not
                // been updated, and EmMainActivity.isGetVCardImg allows fetching.
                if ((vcardView.vcard == null || !pInfo.isHeadImageUpdated())
                        && EmMainActivity.isGetVCardImg()) {
                    
                    Runnable mUpdate = new Runnable() {
                        @Override
                        public void run() {
                            // Runs on a pool thread. When the fetch gives null, the view keeps
                            // what was drawn first.
                            VCard result = EmMainActivity.updatePersonVCard(vcardView.jid);

                            if (result != null) {
                                // update vCard
                                vcardView.vcard = result;

                                // update ui
                                if (vcardView.headView != null) {
                                    // View updates must happen on the UI thread, so the redraw is
                                    // posted to uiHandler instead of being run here.
                                    EmMainActivity.uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SetVCardView(vcardView);
                                        }
                                    });
                                }
                            }
                        }
                    };

                    ThreadPoolManager.getInstance().addTask(mUpdate);
                }
            }
        }
    }

    /**
     * The shape follows presence: online uses photo_main (colour), offline uses
     * contact_list_item_offline (grayscale); the service account goes to loadVCardCache, which
     * shows the install icon.
     */
    protected static void SetVCardView(VCardView vcardView) {
        if (vcardView != null) {
            if (!TextUtils.isEmpty(vcardView.jid) && vcardView.jid.equals(EmMainActivity.serviceJid)) {
                VCardImageUtils
                        .loadVCardCache(vcardView.jid, vcardView.headView, (R.drawable.installicon));
            } else if (vcardView.isOnline) {
                VCardImageUtils.loadVCardCache(vcardView.jid, vcardView.headView,
                        R.drawable.photo_main);
            } else {
                VCardImageUtils.loadVCardCache(vcardView.jid, vcardView.headView,
                        R.drawable.contact_list_item_offline);
            }

            if (vcardView.signView != null) {
                if (vcardView.vcard != null) {
                    // The signature line shows the vCard description, or is cleared when there is
                    // no vCard.
                    vcardView.signView.setText(vcardView.vcard.getDescription());
                } else {
                	vcardView.signView.setText("");
                }
            }
        }
    }

    /**
     * Used when no vCard is known: non-service contacts get only the presence placeholder, with no
     * disk read.
     */
    protected static void SetBlankView(VCardView vcardView) {
        if (vcardView != null) {
            if (!TextUtils.isEmpty(vcardView.jid) && vcardView.jid.equals(EmMainActivity.serviceJid)) {
                VCardImageUtils.loadVCardCache(vcardView.jid, vcardView.headView,
                        (R.drawable.installicon));
            } else if (vcardView.isOnline) {
                VCardImageUtils.loadBlank(vcardView.headView, R.drawable.photo_main);
            } else {
                VCardImageUtils.loadBlank(vcardView.headView, R.drawable.contact_list_item_offline);
            }

            if (vcardView.signView != null) {
                vcardView.signView.setText("");
            }
        }
    }

    /**
     * Recycling twice is avoided by the isRecycled check; null is ignored.
     */
    public static void recycleOldBitmap(Bitmap oldBitmap) {
        if (oldBitmap != null && !oldBitmap.isRecycled()) {
            oldBitmap.recycle();
        }
    }

    /**
     * File name is guid + "#" + picType + ".jpg" in the account's images folder; with a cache or
     * disk hit the picture shows at once, otherwise a pooled download fills it in later.
     */
    public static void loadMessagePicture(final ImageView imageView, final ProgressBar loadingProgressBar, String chatjid, final String guid, final int picType) {
    	String upLoader = ObtainJID(chatjid);
    	// ObtainJID strips everything from the first "@", then "#" becomes "@", so "a#b@c" gives
    	// the folder "a@b".
    	final String downLoader = ObtainJID(EmNetManager.getInstance().getUserJid());
    	final String picSavePath = "/mnt/sdcard/.263EM/" + downLoader.replace('#', '@') + "/images/";
    	final String fileName = guid + "#" + String.valueOf(picType) + ".jpg";
    	final String uploader = upLoader;
    	Drawable bitmap = loadBitmapDrawable(picSavePath, fileName);
    	Log.i("loadMessagePicture", "picSavePath=" + picSavePath + ";fileName=" + fileName);
        if (bitmap != null) {
        	imageView.setImageDrawable(bitmap);
        	loadingProgressBar.setVisibility(View.GONE);
        	Log.i("loadMessagePicture", "bitmap != null");
        } else {
        	Runnable downLoadImage = new Runnable() {
                @Override
                public void run() {
                	Bitmap bitmap = null;
                	final String fromURL = "http://pic.messenger.example/fileupload/uploadpic.do";
                	bitmap = EmNetManager.downloadPic(fromURL, guid, uploader, downLoader, picType);
                	Log.i("loadMessagePicture", "downloadPic");
                	if(bitmap != null){
                		// The saved file becomes the source for display, so the downloaded bitmap
                		// is recycled right after it is written.
                		saveBitmap(picSavePath, fileName, bitmap);
                		recycleOldBitmap(bitmap);
                		Log.i("loadMessagePicture", "saveBitmap");
                		// getHandler is null once the view is detached; then the picture is saved
                		// but not shown. If the download gives null, the progress bar stays
                		// visible.
                		if (imageView != null && imageView.getHandler() != null)
                        {
                            imageView.getHandler().post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                        	loadingProgressBar.setVisibility(View.GONE);
                                        	// Reloads from disk instead of using the recycled
                                        	// bitmap; loadBitmapDrawable caches the result under
                                        	// fileName.
                                        	Drawable bitmap = loadBitmapDrawable(picSavePath, fileName);
                                        	imageView.setImageDrawable(bitmap);
                                        	Log.i("loadMessagePicture", "post message");
                                        }
                                    });
                        }
                	}
                }
        	};
        	ThreadPoolManager.getInstance().addTask(downLoadImage);
        }
    	
    }
    
    /**
     * Returns the part before the first "@": "a#b@c" gives "a#b". An empty string gives null, and
     * "@" alone splits into no parts and also gives null; fullJID must not be null.
     */
    public static String ObtainJID(String fullJID){
    	String jid = null;
    	if(fullJID.length() > 0){
    		String[] list = fullJID.split("@");
    		if(list.length > 0){
    			jid = list[0];
    		}
    	}
    	return jid;
    }
    
    /**
     * Same grayscale rounded copy as getRoundedCornerBitmap; here the mask uses the paint's
     * default opaque colour, which works the same because SRC_IN reads only alpha.
     */
    public static Bitmap drawAhade(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        ColorMatrix cm = new ColorMatrix(); 
        cm.setSaturation(0); 
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        paint.setAntiAlias(true);
        canvas.drawRoundRect(rectF, 5, 5, paint);

        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
    
    /** 
     * 将Drawable转化为Bitmap 
     */  
    public static Bitmap drawableToBitmap(Drawable drawable) {  
  
        // Needs positive intrinsic sizes; drawables that report -1 make createBitmap throw.
        int width = drawable.getIntrinsicWidth();   
        int height = drawable.getIntrinsicHeight();  
       
        Bitmap bitmap = Bitmap.createBitmap(width, height,  
        		drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888  
                        : Config.RGB_565);  
        Canvas canvas = new Canvas(bitmap);  
        // This resets the drawable's own bounds as a side effect, which matters if it is also
        // shown in a view.
        drawable.setBounds(0, 0, width, height);  
        drawable.draw(canvas);  
          
        return bitmap;  
    }    
    
    /**
     * Deletes only plain files directly inside the account's images folder under external storage;
     * subfolders and the folder itself stay.
     */
    public static void clearPics(){
    	String userJID = EmNetManager.getInstance().getUserJid();

        // Folder name follows the same rule as the head folder: text before the last "@", with "#"
        // turned into "@".
        String savePath = userJID.substring(0, userJID.lastIndexOf("@")).replace("#", "@");
        File file = new File(Environment.getExternalStorageDirectory(),
                ".263EM/" + savePath + "/images");
    	
        if (file.exists() && file.isDirectory()) {
	    	File[] files = file.listFiles();
	    	for (File temp : files) {
	    		if(temp.isFile()){
	    			temp.delete();
	    		}
	    	}
	    }
    }
}
