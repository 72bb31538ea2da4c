package com.lanlanix.totalfootballnews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Stack;

/**
 * Loads images on one background thread and keeps decoded bitmaps in a map of soft references
 * keyed by URL. The VM may clear those references under memory pressure, and the next display of
 * that URL then loads it again.
 */
public class ImageManager {
	SoftReference<Bitmap> bitmapRef = null;
	HashMap<String,SoftReference<Bitmap>> bitmapMap;
	private Thread imageLoaderThread = new Thread(new ImageQueueManager());
	private ImageQueue imageQueue = new ImageQueue();
	/**
	 * Static, so it is shared by every instance; each constructor assigns it again.
	 */
	static File cacheDir;
	static boolean save=true;
	public HashMap<String,SoftReference<Bitmap>> getBitmapMap() {
		return bitmapMap;
	}
	public ImageManager (Context context){
        if (bitmapMap == null) {
        	bitmapMap = new HashMap<String,SoftReference<Bitmap>>();
        }
        this.imageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
        // Make background threads low priority, to avoid hogging the CPU.
        
        if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) 
            cacheDir=new File(android.os.Environment.getExternalStorageDirectory(),"data/tfn/images");
        else
            cacheDir=context.getCacheDir();
        if(!cacheDir.exists())
            cacheDir.mkdirs();
	}
	// Load an image in display
	public void displayImage(String url, Activity activity, ImageView imageView) {
		Bitmap bm=null;
		// A local reference, so the loader thread's writes to the field can't swap the image.
		SoftReference<Bitmap> bitmapRef = null;
		if (bitmapMap != null)
			synchronized (bitmapMap) { bitmapRef = bitmapMap.get(url); }
		if (bitmapRef != null) {
			bm = bitmapRef.get();
		}
		if (bm != null) {
			imageView.setImageBitmap(bm);
		} else {
			// The icon stays as a placeholder until the loader thread delivers the image.
			imageView.setImageResource(R.drawable.icon);
			queueImage(url, activity, imageView);
		}
	}
	/**
	 * Requests go on a stack, so the most recently requested image is loaded first. The thread can
	 * be started only once, so it is started only while still in state NEW.
	 */
	public void queueImage(String url, Activity activity, ImageView imageView) {
		// This ImageView might have been used for other images, so we clear
		// the queue of old tasks before starting.
		imageQueue.clean(imageView);
		
		ImageRef p = new ImageRef(url, imageView);
		synchronized(imageQueue.imageRefs) {
			imageQueue.imageRefs.push(p);
			imageQueue.imageRefs.notifyAll();
		}
		// Start thread if it's not started yet
		if (imageLoaderThread.getState() == Thread.State.NEW){
			imageLoaderThread.start();
		}
	}

	// Helper classes

	private class ImageQueueManager implements Runnable {
		@Override
		public void run() {
			try {
				while (true) {
					// Thread waits until there are images in the
					// queue to be retrieved
					// The check is made under the monitor, so a push between it and wait() is not missed.
					synchronized(imageQueue.imageRefs) {
						if (imageQueue.imageRefs.size() == 0) {
							// wait() must hold the monitor of the object it waits on; it releases
							// that monitor while waiting.
							imageQueue.imageRefs.wait();
						}
					}

					// When we have images to be loaded
					if (imageQueue.imageRefs.size() != 0) {
						ImageRef imageToLoad;

						synchronized(imageQueue.imageRefs) {
							imageToLoad = imageQueue.imageRefs.pop();
						}

						// This may be null; a null result is still cached, and the view then shows
						// the icon.
						Bitmap bmp = this.getBitmap(imageToLoad.url);
						bitmapRef = new SoftReference<Bitmap>(bmp);
						try {
							synchronized (bitmapMap) { bitmapMap.put(imageToLoad.url,bitmapRef); }
						} catch (NullPointerException e) {
							e.printStackTrace();
							break;
						}	
						
						Object tag = imageToLoad.imageView.getTag();

						// Make sure we have the right view - thread safety defender
						if (tag != null && ((String)tag).equals(imageToLoad.url)) {
							BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, imageToLoad.imageView);
							// The view's context must be an Activity so the bitmap can be posted
							// to the UI thread.
							Activity a = (Activity)imageToLoad.imageView.getContext();
							a.runOnUiThread(bmpDisplayer);
						}
					}
					
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
			imageLoaderThread = null;
		}

		// Load the image from the cache or download it, save it to the filesystem and return it
		private Bitmap getBitmap(String url) {
			// Umlauts are replaced before hashing, so the cache file name and the download URL
			// both use the plain letter: "münchen" becomes "munchen".
			url=url.replace("ü", "u");
			url=url.replace("ö", "o");

			// An empty key or the literal "null" returns null without touching disk or network.
			if(url.length()==0||url.compareTo("null")==0){
				return null;
			}
			// The key is lowercased before hashing, so keys that differ only in case share one
			// cache file.
			File f=new File(cacheDir, Utility.md5sum(url.toLowerCase()));
			//from SD cache
			Bitmap bitmap = null;
			if(f.exists()) 
				bitmap = BitmapFactory.decodeFile(f.getPath());
			if(bitmap!=null) {
				return bitmap;
			}
			//from web
			try {
				// A bare name such as "milan" is expanded to a path ending in "milan_scud.png".
				// The cache file was named from the bare name.
				if(!url.startsWith("http"))
					url="http://images.example/tfn//img/"+url+"_scud.png";				
				// bitmapLoad closes the download and throws when it holds no image, and the catch
				// below then returns null.
				Bitmap b2 =  Utility.bitmapLoad(url);
				if (save)	writeFile(b2,f);
				return b2;
			} catch (Exception ex){
				// Any network or decode failure returns null, because bitmap is still null here.
				return bitmap;
			}

		}
		
		private void writeFile(Bitmap bmp,File f) {
		  FileOutputStream out = null;
		  try {			
		    out = new FileOutputStream(f);
		    // PNG is lossless, so Android ignores the quality value.
		    bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
		  } catch (Exception e) {
		    e.printStackTrace();
		  } finally {
		    try { if (out != null ) out.close(); }
		    catch(Exception ex) {} 
		  }
		}

		 // Used to display bitmap in the UI thread
		private class BitmapDisplayer implements Runnable{
		    Bitmap bitmap;
		    ImageView imageView;
		    public BitmapDisplayer(Bitmap b, ImageView i){bitmap=b;imageView=i;}
		    public void run() {
		        if(bitmap!=null)
		            imageView.setImageBitmap(bitmap);
		        else
		            imageView.setImageResource(R.drawable.icon);
		    }
		 }
	}

	
	private class ImageRef {
		public String url;
		public ImageView imageView;

		public ImageRef(String u, ImageView i) {
			url = u;
			imageView = i;
		}
	}

	public class ImageQueue {
		private Stack<ImageRef> imageRefs = new Stack<ImageRef>();

		// Removes all instances of this ImageView
		public void clean(ImageView view) {
			// The index advances only when nothing was removed, because remove() shifts later
			// entries down. Views are matched by identity. The loader pops under the same lock.
			synchronized (imageRefs) {
				for (int i = 0; i < imageRefs.size();) {
					if (imageRefs.get(i).imageView == view)
						imageRefs.remove(i);
					else ++i; 
				}
			}
		}
	}
}
