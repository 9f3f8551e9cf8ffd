/*
 * Loads, styles, caches and stores avatar images and chat pictures for contact views. Avatar files
 * live in a per-user folder on external storage derived from the signed-in jid, named by
 * MD5.encryptStr of owner jid plus contact jid. saveVCardAvator writes these files and drops the
 * in-memory copies. The loadVCardCache family decodes them, rounds them (and greys the offline
 * variant), and keeps soft references keyed by jid. The view type passed around is a drawable
 * resource id that both selects the style and serves as the placeholder. Message pictures are read
 * from a local folder first; otherwise they are downloaded on ThreadPoolManager, saved as JPEG and
 * shown through the view's handler.
 */
package com.pelvevik.mobile.util;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
import com.pelvevik.mobile.dao.EmDBOperator;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smackx.packet.VCard;

public class ImageUtils {
	/**
	 * Styled avatar bitmaps by jid, held softly so the collector can reclaim them; a hit is only
	 * used when VCardImageUtils.cachedHeadVariant records the same view type for that jid, since
	 * this key carries no style.
	 */
	protected static HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Avatar drawables for backgrounds by jid; unlike bitmapCache, no view type is checked on
	 * lookup.
	 */
	protected static HashMap<String, SoftReference<Drawable>> drawableCache = new HashMap<String, SoftReference<Drawable>>();
	/**
	 * Message picture drawables keyed by file name alone, without the folder.
	 */
	protected static HashMap<String, SoftReference<Drawable>> messagePicCache = new HashMap<String, SoftReference<Drawable>>();

	/**
	 * Returns a new ARGB copy with radius-5 rounded corners and all saturation removed. The round
	 * rectangle is drawn first as a mask; SRC_IN then keeps the source only where that mask has
	 * alpha, and the colour filter greys the source as it is drawn.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap)
	{
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		float roundPx = 5;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);

		// grayscale filter
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);

		paint.setColor(0xFFFF0000);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// Must be set after the mask is drawn, or the mask itself would be composited against the
		// empty output and nothing would show.
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static Bitmap effectRoundedCorner(Bitmap bitmap)
	{
		// Uses the same 5-pixel radius as getRoundedCornerBitmap but keeps colour.
		return ImageUtils.effectRoundedCorner(bitmap, 5);
	}

	/**
	 * Colour version of the rounded-corner mask: the grey fill only supplies alpha for SRC_IN, so
	 * its colour never appears in the output.
	 */
	public static Bitmap effectRoundedCorner(Bitmap bitmap, float roundPx)
	{
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Writes b as JPEG to path/fileName, creating the folder and replacing any existing file. A
	 * null or empty name returns without writing; any other failure is printed and swallowed, so
	 * callers cannot tell whether the file exists afterwards.
	 */
	public static void saveBitmap(String path, String fileName, Bitmap b)
	{
		if ((fileName == null) || (fileName.length() <= 0))
		{
			return;
		}

		try
		{
			File pathfile = new File(path);
			if (pathfile != null && !pathfile.exists())
			{
				pathfile.mkdirs();
			}

			File file = new File(path, fileName);

			if (file != null && file.exists())
			{
				file.delete();
			}

			file.createNewFile();

			FileOutputStream stream = new FileOutputStream(file);
			b.compress(CompressFormat.JPEG, 100, stream); // JPEG image quality
			stream.flush();
			stream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the cached drawable for fileName if its soft reference still holds one, else decodes
	 * path + fileName and caches the result. The two strings are joined directly, so path must end
	 * with a separator. A decode that returns null is cached as a null reference, which the next
	 * call treats as a miss and retries.
	 */
	public static Drawable loadBitmapDrawable(String path, String fileName)
	{
		Drawable drawable = null;
		if (messagePicCache.containsKey(fileName))
		{
			drawable = messagePicCache.get(fileName).get();
		}
		if (drawable == null)
		{
			if ((fileName == null) || (fileName.length() <= 0))
			{
				return null;
			}

			try
			{
				drawable = Drawable.createFromPath(path + fileName);
				messagePicCache.put(fileName, new SoftReference<Drawable>(drawable));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return drawable;
	}

	/**
	 * Reads the stored avatar for jid into memory and wraps the bytes in a VCardCache with an
	 * empty second field; returns null when no file exists, though the folder is still created.
	 * For an owner jid such as a#b@c the folder part is a@b: the text before the last '@' with '#'
	 * turned into '@'. Read errors propagate to the caller.
	 */
	public static VCardCache getVCardHeadImage(String jid) throws Exception
	{
		String ownerjid = EmNetManager.getInstance().getUserJid();
		String headName = MD5.encryptStr(ownerjid + jid);
		String savejid = ownerjid.substring(0, ownerjid.lastIndexOf("@"));
		savejid = savejid.replace("#", "@");

		File sdcardDir = Environment.getExternalStorageDirectory();
		File mSDCardPath = new File(sdcardDir, ".263EM/" + savejid + "/head");
		if (!mSDCardPath.exists())
		{
			mSDCardPath.mkdirs();
		}

		File file = new File(mSDCardPath, headName + ".png");
		if (file.exists())
		{
			InputStream is = new FileInputStream(file);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];

			int len = 0;
			while (-1 != (len = is.read(buffer)))
			{
				baos.write(buffer, 0, len);
			}
			is.close();

			byte[] bytes = baos.toByteArray();
			return new VCardCache(bytes, "");
		}
		return null;
	}

	/**
	 * Decodes the stored avatar for jid, or returns null when BitmapFactory cannot read the file.
	 * The owner jid must contain '@' or the substring call throws.
	 */
	public static Bitmap loadVCardHeadImage(String jid)
	{
		String ownerjid = EmNetManager.jid;
		Pattern pattern = Pattern.compile("[a-zA-Z]+");
		if (!TextUtils.isEmpty(ownerjid))
		{
			Matcher isNum = pattern.matcher(String.valueOf(jid.charAt(0)));
			// When the first character of jid is an ASCII letter, the lookup uses the signed-in
			// user's jid instead, so such a call reads the user's own avatar file.
			if (isNum.matches())
			{
				jid = EmNetManager.getInstance().getUserJid();
				EmNetManager.jid = ownerjid;
			}
		}
		String savejid = ownerjid.substring(0, ownerjid.lastIndexOf("@"));
		savejid = savejid.replace("#", "@");

		File sdcardDir = Environment.getExternalStorageDirectory();
		File mSDCardPath = new File(sdcardDir, ".263EM/" + savejid + "/head");
		if (!mSDCardPath.exists())
		{
			mSDCardPath.mkdirs();
		}

		// The name must be built exactly as saveVCardHeadImage builds it, or saved avatars are not
		// found.
		String headName = MD5.encryptStr(ownerjid + jid);
		String filePath = mSDCardPath + "/" + headName + ".png";

		return BitmapFactory.decodeFile(filePath);
	}

	/**
	 * Same lookup as loadVCardHeadImage, step for step.
	 */
	public static Bitmap loadVCardHeadImg(String jid)
	{
		String ownerjid = EmNetManager.jid;
		Pattern pattern = Pattern.compile("[a-zA-Z]+");
		if (!TextUtils.isEmpty(ownerjid))
		{
			Matcher isNum = pattern.matcher(String.valueOf(jid.charAt(0)));
			if (isNum.matches())
			{
				jid = EmNetManager.getInstance().getUserJid();
				EmNetManager.jid = ownerjid;
			}
		}
		String savejid = ownerjid.substring(0, ownerjid.lastIndexOf("@"));
		savejid = savejid.replace("#", "@");

		File sdcardDir = Environment.getExternalStorageDirectory();
		File mSDCardPath = new File(sdcardDir, ".263EM/" + savejid + "/head");
		if (!mSDCardPath.exists())
		{
			mSDCardPath.mkdirs();
		}

		String headName = MD5.encryptStr(ownerjid + jid);
		String filePath = mSDCardPath + "/" + headName + ".png";

		return BitmapFactory.decodeFile(filePath);
	}

	/**
	 * Writes the raw avatar bytes unchanged to the hashed .png name in mSDCardPath, replacing any
	 * earlier file; the folder must already exist. Null or empty data writes nothing, and write
	 * errors are printed, with the stream closed in finally either way.
	 */
	public static void saveVCardHeadImage(File mSDCardPath, String ownerjid, String jid, byte[] Avatar)
	{
		if (Avatar == null || Avatar.length == 0)
		{
			return;
		}

		String headName = MD5.encryptStr(ownerjid + jid);
		File file = new File(mSDCardPath, headName + ".png");
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			out.write(Avatar);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Saves new avatar bytes for jid into the signed-in user's head folder, then drops jid from
	 * both in-memory caches so the next load decodes the new file instead of a stale styled copy.
	 */
	public static void saveVCardAvator(String jid, byte[] Avatar)
	{
		if (Avatar == null || Avatar.length <= 0)
		{
			return;
		}

		String ownerjid = EmNetManager.getInstance().getUserJid();
		String savejid = ownerjid.substring(0, ownerjid.lastIndexOf("@"));
		savejid = savejid.replace("#", "@");

		File sdcardDir = Environment.getExternalStorageDirectory();
		File mSDCardPath = new File(sdcardDir, ".263EM/" + savejid + "/head");
		if (!mSDCardPath.exists())
		{
			mSDCardPath.mkdirs();
		}

		saveVCardHeadImage(mSDCardPath, ownerjid, jid, Avatar);

		if (bitmapCache.containsKey(jid))
			bitmapCache.remove(jid);

		if (drawableCache.containsKey(jid))
			drawableCache.remove(jid);
	}

	/**
	 * Shows the avatar for jid in headView on the calling thread. photo_main yields a rounded
	 * colour bitmap and contact_list_item_offline a rounded grey one; any other type finds no
	 * style, so the resource itself is shown. The service jid always shows installicon. A fresh
	 * result is cached with its view type, and the decoded source is recycled since only the
	 * styled copy is kept.
	 */
	public static void loadVCardCache(String jid, ImageView headView, int viewType)
	{
		if (null == headView)
			return;

		if (jid.equals(EmMainActivity.serviceJid))
		{
			loadBlank(headView, R.drawable.installicon);
			return;
		}

		Bitmap bitmap = null;
		// A cached bitmap styled for another view type is ignored, e.g. an offline grey copy is
		// not reused when photo_main is asked for.
		if (bitmapCache.containsKey(jid) && Integer.valueOf(viewType).equals(VCardImageUtils.cachedHeadVariant.get(jid)))
		{
			bitmap = bitmapCache.get(jid).get();
		}
		if (bitmap == null)
		{
			Bitmap bt = null;
			boolean success = false;
			try
			{
				bt = loadVCardHeadImage(jid);
				if (null != bt)
				{
					switch (viewType)
					{
						case R.drawable.photo_main:
						{
							bitmap = effectRoundedCorner(bt);
							success = true;
							break;
						}
						case R.drawable.contact_list_item_offline:
						{
							bitmap = getRoundedCornerBitmap(bt);
							success = true;
							break;
						}
					}
				}
			}
			catch (OutOfMemoryError memo)
			{
				// try to free memory after a failed decode
				System.gc();
				System.runFinalization();
			}

			// Runs after an OutOfMemoryError too; success stays false then, so nothing is cached
			// and the placeholder is shown.
			recycleOldBitmap(bt);

			if (success)
			{
				VCardImageUtils.cachedHeadVariant.put(jid, viewType);
				bitmapCache.put(jid, new SoftReference<Bitmap>(bitmap));
			}
		}

		if (bitmap != null)
		{
			headView.setImageBitmap(bitmap);
		}
		else
		{
			// Fallback when there is no file, no style or no memory: viewType is shown as the
			// placeholder drawable.
			headView.setImageDrawable(headView.getResources().getDrawable(viewType));
		}
	}

	/**
	 * Same lookup, styling and caching as loadVCardCache, but the view change is posted to
	 * EmMainActivity.handler instead of made directly, so decoding can run on the calling thread
	 * while the view is set on the handler's thread.
	 */
	public static void loadVCardCacheImg(String jid, final ImageView headView, final int viewType)
	{
		if (null == headView)
			return;

		if (jid.equals(EmMainActivity.serviceJid))
		{
			loadBlankImg(headView, R.drawable.installicon);
			return;
		}

		Bitmap bitmap = null;
		if (bitmapCache.containsKey(jid) && Integer.valueOf(viewType).equals(VCardImageUtils.cachedHeadVariant.get(jid)))
		{
			bitmap = bitmapCache.get(jid).get();
		}
		if (bitmap == null)
		{
			Bitmap bt = null;
			boolean success = false;
			try
			{
				bt = loadVCardHeadImage(jid);
				if (null != bt)
				{
					switch (viewType)
					{
						case R.drawable.photo_main:
						{
							bitmap = effectRoundedCorner(bt);
							success = true;
							break;
						}
						case R.drawable.contact_list_item_offline:
						{
							bitmap = getRoundedCornerBitmap(bt);
							success = true;
							break;
						}
					}
				}
			}
			catch (OutOfMemoryError memo)
			{
				// try to free memory after a failed decode
				System.gc();
				System.runFinalization();
			}

			recycleOldBitmap(bt);

			if (success)
			{
				VCardImageUtils.cachedHeadVariant.put(jid, viewType);
				bitmapCache.put(jid, new SoftReference<Bitmap>(bitmap));
			}
		}

		if (bitmap != null)
		{
			EmMainActivity.handler.post(new SynchLoadBitmapThread(headView, bitmap));
		}
		else
		{
			EmMainActivity.handler.post(new SynchLoadDrawableThread(headView, headView.getResources().getDrawable(viewType)));
		}

	}

	/**
	 * Sets the styled avatar as headView's background through drawableCache. Because that cache
	 * ignores viewType, the first style cached for a jid is reused for every later view type until
	 * saveVCardAvator evicts it. This path has no OutOfMemoryError handling.
	 */
	public static void loadVCardCacheToBackground(String jid, ImageView headView, int viewType)
	{
		if (null == headView)
			return;

		Drawable d = null;
		if (drawableCache.containsKey(jid))
		{
			d = drawableCache.get(jid).get();
		}
		if (d == null)
		{
			Bitmap bt = loadVCardHeadImage(jid);
			boolean success = false;
			Bitmap bitmap = null;
			if (null != bt)
			{
				switch (viewType)
				{
					case R.drawable.photo_main:
					{
						bitmap = effectRoundedCorner(bt);
						success = true;
						break;
					}
					case R.drawable.contact_list_item_offline:
					{
						bitmap = getRoundedCornerBitmap(bt);
						success = true;
						break;
					}
				}

				// Recycled only inside the null check, since bt may be absent.
				recycleOldBitmap(bt);
			}

			if (success)
			{
				d = new BitmapDrawable(bitmap);
				drawableCache.put(jid, new SoftReference<Drawable>(d));
			}
		}

		if (d == null)
		{
			Resources res = headView.getContext().getResources();
			d = res.getDrawable(viewType);
		}
		headView.setBackgroundDrawable(d);
	}

	/**
	 * Shows the viewType resource directly as a placeholder; a null view is ignored.
	 */
	public static void loadBlank(ImageView headView, int viewType)
	{
		if (null == headView)
			return;

		Resources res = headView.getContext().getResources();
		Drawable d = res.getDrawable(viewType);
		headView.setImageDrawable(d);
	}

	/**
	 * Posts the same placeholder change to EmMainActivity.handler, for callers not on that
	 * handler's thread.
	 */
	public static void loadBlankImg(final ImageView headView, final int viewType)
	{
		if (null == headView)
			return;

		EmMainActivity.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Resources res = headView.getContext().getResources();
				Drawable d = res.getDrawable(viewType);
				headView.setImageDrawable(d);
			}
		});

	}

	/**
	 * Decodes the image at bitmapURL downsampled so its longer side is near maxSize. The first
	 * pass reads only the bounds; the stream is then reopened for the real decode, since the first
	 * one has been consumed. Any open or decode error is logged and null returned. maxSize must be
	 * positive: zero throws ArithmeticException once a side exceeds it.
	 */
	public static Bitmap GetBitmapBySize(Uri bitmapURL, int maxSize, ContentResolver cr)
	{
		Bitmap bm = null;
		int scale;

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		try
		{
			InputStream is = cr.openInputStream(bitmapURL);
			BitmapFactory.decodeStream(is, null, o);
			is.close();
		}
		catch (Exception e)
		{
			LogTool.out("GetBitmapBySize(" + bitmapURL + "," + String.valueOf(maxSize) + ")", e.toString());
			return bm;
		}
		int h = o.outHeight;
		int w = o.outWidth;
		// Integer division, then +0.5 and rounding, gives longer/maxSize + 1: a 1000x600 image
		// with maxSize 300 gives 1000/300 = 3, round(3.5) = 4. Ties go to width, and a longer side
		// not above maxSize means scale 1.
		if ((w > maxSize) && (w >= h))
			scale = (int) Math.round((w / maxSize) + 0.5);
		else if ((h > maxSize) && (h > w))
			scale = (int) Math.round((h / maxSize) + 0.5);
		else
			scale = 1;

		try
		{
			InputStream is = cr.openInputStream(bitmapURL);
			// An inSampleSize of 4 asks the decoder for about a quarter of each side, e.g. 250x150
			// from the example above.
			if (scale > 1)
			{
				o = new BitmapFactory.Options();
				o.inSampleSize = scale;
				bm = BitmapFactory.decodeStream(is, null, o);
			}
			else
			{
				bm = BitmapFactory.decodeStream(is);
			}
			is.close();
		}
		catch (Exception e)
		{
			LogTool.out("GetBitmapBySize(" + bitmapURL + "," + String.valueOf(maxSize) + ")", e.toString());
		}

		return bm;
	}

	/**
	 * Hands the whole avatar and signature update for vcardView to a ThreadPoolManager task.
	 */
	public static void showVCardViewOnline(VCardView vcardView)
	{
		ThreadPoolManager.getInstance().addTask(new SynchLoadVcardImgThread(vcardView));
	}

	/**
	 * Fills vcardView at once from the locally held PersonInfo. If the avatar may be outdated, it
	 * then fetches a fresh VCard in the background and repaints on EmMainActivity.uiHandler.
	 * Without network an empty VCard is used and the view is marked offline, so the grey style and
	 * an empty signature apply. Unknown jids are ignored.
	 */
	public static void showVCardViewOffline(final VCardView vcardView)
	{
		if (vcardView == null)
		{
			return;
		}

		PersonInfo pInfo = EmMainActivity.getPerson(vcardView.jid);
		if (pInfo == null)
		{
			return;
		}

		VCard vcard = pInfo.getSmackVCard();

		if (!NetUtils.enableNetwork(EmMainActivity.instance))
		{
			vcard = new VCard();
			vcardView.isOnline = false;
		}

		vcardView.vcard = vcard;

		if (vcard != null)
		{
			SetVCardViewOffLine(vcardView);
		}
		else
		{
			SetBlankViewOffLine(vcardView);
		}


		boolean post = false;
		// Equivalent to vcard == null or the head image not yet updated; the network fetch is
		// further gated by EmMainActivity.isGetVCardImg().
		if ((vcard == null) || (vcard != null && !pInfo.isHeadImageUpdated()))
		{
			post = true;
		}

		if (post && EmMainActivity.isGetVCardImg())
		{
			Runnable task = new Runnable()
			{
				public void run()
				{
					// Runs on a pool thread; a null result leaves the view as already drawn.
					VCard vcard = EmMainActivity.updatePersonVCard(vcardView.jid);
					if (vcard != null)
					{
						vcardView.vcard = vcard;
						if (null != vcardView.headView)
						{
							EmMainActivity.uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									SetVCardViewOffLine(vcardView);
								}
							});
						}
					}
				}
			};
			ThreadPoolManager.getInstance().addTask(task);
		}
	}

	/**
	 * Threaded counterpart of SetVCardViewOffLine: every view change goes through
	 * EmMainActivity.handler, and the signature is the VCard description as is, with no stored
	 * fallback.
	 */
	protected static void SetVCardView(final VCardView vcardView)
	{
		if (null == vcardView)
			return;

		if (!TextUtils.isEmpty(vcardView.jid) && vcardView.jid.equals(EmMainActivity.serviceJid))
		{
			// loadVCardCacheImg itself turns the service jid into the installicon placeholder.
			loadVCardCacheImg(vcardView.jid, vcardView.headView, R.drawable.installicon);
		}
		else if (vcardView.isOnline)
		{
			loadVCardCacheImg(vcardView.jid, vcardView.headView, R.drawable.photo_main);
		}
		else
		{
			loadVCardCacheImg(vcardView.jid, vcardView.headView, R.drawable.contact_list_item_offline);
		}

		if (null != vcardView.signView)
		{
			if (vcardView.vcard != null)
			{
				String tempSign = vcardView.vcard.getDescription();
				EmMainActivity.handler.post(new SynchSetSignThread(vcardView.signView, tempSign));
			}
			else
			{
				EmMainActivity.handler.post(new SynchSetSignThread(vcardView.signView, ""));

			}
		}
	}

	/**
	 * Picks the style from vcardView.isOnline and sets the avatar and signature directly, so it
	 * must run where the views may be changed; the background path in showVCardViewOffline posts
	 * it to EmMainActivity.uiHandler for that reason.
	 */
	protected static void SetVCardViewOffLine(VCardView vcardView)
	{
		if (null == vcardView)
			return;

		if (!TextUtils.isEmpty(vcardView.jid) && vcardView.jid.equals(EmMainActivity.serviceJid))
		{
			loadVCardCache(vcardView.jid, vcardView.headView, R.drawable.installicon);
		}
		else if (vcardView.isOnline)
		{
			loadVCardCache(vcardView.jid, vcardView.headView, R.drawable.photo_main);
		}
		else
		{
			loadVCardCache(vcardView.jid, vcardView.headView, R.drawable.contact_list_item_offline);
		}

		if (null != vcardView.signView)
		{
			if (vcardView.vcard != null)
			{
				String tempSign = vcardView.vcard.getDescription();
				// An empty description falls back to the signature stored through EmDBOperator for
				// the same jid, if any.
				if (TextUtils.isEmpty(tempSign))
				{
					PersonInfo personInfo = EmDBOperator.getInstance().getPerson(vcardView.jid);
					if (personInfo != null)
					{
						tempSign = personInfo.getSign();
					}
				}
				vcardView.signView.setText(tempSign);
			}
			else
			{
				vcardView.signView.setText("");
			}
		}
	}

	/**
	 * Placeholder counterpart of SetVCardView for when no VCard is known: only the service jid
	 * goes through the avatar cache, the rest show the resource, and the signature is cleared via
	 * EmMainActivity.handler.
	 */
	protected static void SetBlankView(final VCardView vcardView)
	{
		if (null == vcardView)
			return;

		if (!TextUtils.isEmpty(vcardView.jid) && vcardView.jid.equals(EmMainActivity.serviceJid))
		{
			loadVCardCacheImg(vcardView.jid, vcardView.headView, R.drawable.installicon);
		}
		else if (vcardView.isOnline)
		{
			loadBlankImg(vcardView.headView, R.drawable.photo_main);
		}
		else
		{
			loadBlankImg(vcardView.headView, R.drawable.contact_list_item_offline);
		}

		if (null != vcardView.signView)
		{
			EmMainActivity.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					vcardView.signView.setText("");
				}
			});
		}
	}

	/**
	 * Direct, same-thread version of SetBlankView.
	 */
	protected static void SetBlankViewOffLine(VCardView vcardView)
	{
		if (null == vcardView)
			return;

		if (!TextUtils.isEmpty(vcardView.jid) && vcardView.jid.equals(EmMainActivity.serviceJid))
		{
			loadVCardCache(vcardView.jid, vcardView.headView, R.drawable.installicon);
		}
		else if (vcardView.isOnline)
		{
			loadBlank(vcardView.headView, R.drawable.photo_main);
		}
		else
		{
			loadBlank(vcardView.headView, R.drawable.contact_list_item_offline);
		}

		if (null != vcardView.signView)
		{
			vcardView.signView.setText("");

		}
	}

	/**
	 * Skips null and already recycled bitmaps, so callers may pass whatever they hold without
	 * checks.
	 */
	public static void recycleOldBitmap(Bitmap oldBitmap)
	{
		if (oldBitmap != null && !oldBitmap.isRecycled())
		{
			oldBitmap.recycle();
		}
	}

	/**
	 * Shows the chat picture guid in imageView. The file is named guid#picType.jpg, e.g.
	 * abc#1.jpg, in an images folder for the signed-in user, and is shown at once if
	 * loadBitmapDrawable finds it. Otherwise a pool task downloads and saves it, then posts a
	 * reload from the saved file to the view's own handler, which also hides loadingProgressBar. A
	 * failed download leaves the progress bar showing.
	 */
	public static void loadMessagePicture(final ImageView imageView, final ProgressBar loadingProgressBar, String chatjid, final String guid, final int picType)
	{
		final String upLoader = ImageUtils.ObtainJID(chatjid);
		final String downLoader = ImageUtils.ObtainJID(EmNetManager.getInstance().getUserJid());

		final String picSavePath = "/mnt/sdcard/.263EM/" + downLoader.replace('#', '@') + "/images/";
		final String fileName = guid + "#" + String.valueOf(picType) + ".jpg";
		final Drawable bitmapDrawable = loadBitmapDrawable(picSavePath, fileName);
		Log.i("loadMessagePicture", "picSavePath=" + picSavePath + ";fileName=" + fileName);
		if (bitmapDrawable != null)
		{
			imageView.setImageDrawable(bitmapDrawable);
			loadingProgressBar.setVisibility(View.GONE);
			Log.i("loadMessagePicture", "bitmap != null");
		}
		else
		{
			Runnable task = new Runnable()
			{
				public void run()
				{
					Bitmap bitmap = EmNetManager.downloadPic("http://images.chat.example/fileupload/uploadpic.do", guid, upLoader, downLoader, picType);
					Log.i("loadMessagePicture", "downloadPic");
					if (bitmap != null)
					{
						saveBitmap(picSavePath, fileName, bitmap);
						// The downloaded bitmap is freed right after saving; the view gets a
						// drawable decoded again from the file, which also lands in
						// messagePicCache.
						ImageUtils.recycleOldBitmap(bitmap);
						Log.i("loadMessagePicture", "saveBitmap");
						// getHandler() is null while the view is detached, in which case the file
						// is saved but nothing is shown.
						if (null != imageView && null != imageView.getHandler())
						{
							imageView.getHandler().post(new Runnable()
							{

								@Override
								public void run()
								{
									loadingProgressBar.setVisibility(View.GONE);
									Drawable bitmapDrawable = ImageUtils.loadBitmapDrawable(picSavePath, fileName);
									imageView.setImageDrawable(bitmapDrawable);
									Log.i("loadMessagePicture", "post message");
								}
							});
						}
					}

				}
			};
			ThreadPoolManager.getInstance().addTask(task);
		}
	}

	/**
	 * Returns the part before the first '@': user#corp@server gives user#corp, and a string with
	 * no '@' comes back whole. An empty string, or one that splits into no parts, gives null.
	 */
	public static String ObtainJID(String fullJID)
	{
		String[] JID;
		if (fullJID.length() > 0)
		{
			JID = fullJID.split("@");
			if (JID.length > 0)
			{
				return JID[0];
			}
		}
		return null;
	}

	/**
	 * Grey rounded copy with radius 5, like getRoundedCornerBitmap; the mask's default paint
	 * colour does not matter because SRC_IN uses only its alpha.
	 */
	public static Bitmap drawAhade(Bitmap source)
	{
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
		final RectF rectF = new RectF(rect);

		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);

		paint.setAntiAlias(true);
		canvas.drawRoundRect(rectF, 5, 5, paint);

		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(source, rect, rect, paint);
		return output;
	}

	/**
	 * Renders drawable at its intrinsic size into a new bitmap, choosing RGB_565 when the drawable
	 * reports itself opaque and ARGB_8888 otherwise. A drawable without an intrinsic size reports
	 * -1, which Bitmap.createBitmap rejects, so such drawables cannot be passed.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable)
	{
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888 : Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Clears the message picture cache and deletes the saved pictures.
	 */
	public static void clearPics()
	{
		// The memory cache is emptied first, so no cached drawable outlives its deleted file.
		messagePicCache.clear();
		String ownerjid = EmNetManager.getInstance().getUserJid();
		String savejid = ownerjid.substring(0, ownerjid.lastIndexOf("@"));
		savejid = savejid.replace("#", "@");

		File sdcardDir = Environment.getExternalStorageDirectory();
		File mSDCardPath = new File(sdcardDir, ".263EM/" + savejid + "/images");
		if (mSDCardPath != null && mSDCardPath.exists() && mSDCardPath.isDirectory())
		{
			// Only plain files at the top level are deleted; subfolders and the folder itself
			// stay.
			File[] files = mSDCardPath.listFiles();
			for (File file : files)
			{
				if (file.isFile())
				{
					file.delete();
				}
			}
		}
	}
}
