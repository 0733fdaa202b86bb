/*
 * Loads thumbnail bitmaps for ImageViews in the background. It checks an in-memory map first, then
 * a file cache on disk, then the network. displayImage either sets a cached bitmap at once or
 * shows a placeholder and pushes a request onto a shared stack. A single loader thread, started on
 * the first request, pops requests, fetches and caches each bitmap, and posts it back to its view
 * on the UI thread. The stack is the only hand-off between the two threads and is guarded by its
 * own monitor with wait and notifyAll. Callers must set each view's tag to its URL before calling
 * displayImage, because the loader only delivers a bitmap to a view whose tag still equals the
 * requested URL.
 */
package com.belnoro.playtube2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import com.belnoro.utlis.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ImageLoader 
	{
		// Synchronized: the loader thread fills it while the UI thread reads it.
		private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		
	    /**
	     * Directory holding downloaded image files, one per URL; the constructor creates it if it
	     * does not exist.
	     */
	    private File cacheDir;
	    
	    /**
	     * A color resource id, passed to setImageResource as the image shown while loading or when
	     * no bitmap could be fetched.
	     */
	    final int placeholderColor = R.color.black;
	     
	    /**
	     * Builds the queue and the loader thread but does not start the thread; enqueue starts it
	     * on the first request.
	     */
	    public ImageLoader(Context context)
	    	{
	           requestQueue = new RequestQueue();
	           loaderThread = new LoaderThread();
	           loaderThread.setPriority(Thread.NORM_PRIORITY);
	           
	           // Uses a PlayTube/Temp folder on external storage when that storage is mounted, and
	           // the app's private cache directory otherwise.
	           if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	           	{
	        	   cacheDir=new File(Environment.getExternalStorageDirectory() + "/PlayTube" ,"Temp");
	        	 }
	           else
	           {
	               cacheDir=context.getCacheDir();
	           }
	           
	           if(!cacheDir.exists())
	              cacheDir.mkdirs();
	        }
	     
	   /**
	    * Decodes an image file at reduced size. A bounds-only pass reads its dimensions, then a
	    * second decode uses a sample size that grows by one for each halving that keeps both sides
	    * at 70 or more. Returns null if the file is missing or unreadable, which fetchBitmap
	    * treats as a cache miss.
	    */
	   private Bitmap decodeSampled(File file)
	   	{
		   
		   	Bitmap bitmap = null;
		   
		   try
		   {
		   	
	        int size = 1;
	       
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
	        // stream has to be reopened for the real decode.
	        options.inJustDecodeBounds = true;
	       
	        FileInputStream inputStream = new FileInputStream(file);
	        BitmapFactory.decodeStream(inputStream, null, options);
	        inputStream.close();
	       
	        int width = options.outWidth;
	        int height = options.outHeight;
	       
	        // Example: a 500x400 image halves to 250x200 (size 2) and then 125x100 (size 3); the
	        // next halving gives 62, below 70, so size 3 is used.
	        while (true)
	        {
		        if (width / 2 < 70 || height / 2 < 70)
		        {
		        	
		        	break;
		        }
		       
		        width /= 2;
		        height /= 2;
		        size++;
	        }
	       
	       BitmapFactory.Options options2 = new BitmapFactory.Options();
	       options2.inSampleSize = size;
	       FileInputStream inputStream2 = new FileInputStream(file);
	       bitmap = BitmapFactory.decodeStream(inputStream2, null, options2);
	       inputStream2.close();
		   
		   }
		   catch(Exception e)
		   	{
		   		
		   	}
	       
	       return bitmap;
	    }
	    
	    /**
	     * Returns the bitmap for a URL from the disk cache if it can be decoded, otherwise
	     * downloads it into the cache file and decodes that; any failure yields null.
	     */
	    private Bitmap fetchBitmap(String url) 
	    	{
	       
	       
	    	Bitmap bitmap = null;
	    	
	    	try
	    	    {
	    	
	            // The cache file name is the decimal hash code of the URL, so the same URL maps to
	            // the same file on every run.
	            String filename = String.valueOf(url.hashCode());
	            File file = new File(cacheDir, filename);
	           
	            bitmap = decodeSampled(file);
	         
	            if(bitmap != null) 
	                return bitmap;
	           
	            try 
	            	{
		                InputStream is=new URL(url).openStream();
		                OutputStream os = new FileOutputStream(file);
		                AppUtils.copyStream(is, os);
		                os.close();
		                is.close();
		                // Decoding from the written file rather than from the stream leaves the
		                // downloaded copy on disk for later cache hits.
		                bitmap = decodeSampled(file);
		                return bitmap;
	                
	            	} 
	            catch (Exception ex)
	            	{
	            		 ex.printStackTrace();
		                return null;
		            }
	           
	    	   }
	    	catch(Exception e)
	    	    {
	    		  return null;
	    	    }
	        }
	    
	    /**
	     * Pending requests are kept on a stack, so the most recently pushed request is served
	     * first.
	     */
	    class RequestQueue
	        {
	           private Stack<LoadRequest> pending = new Stack<LoadRequest>();
	          
	           /**
	            * Removes every pending request aimed at the given view, so a recycled view waits
	            * only for its newest URL. Removing at index i without advancing keeps the element
	            * that shifts into that slot from being skipped.
	            */
	           public void cancelRequests(ImageView view)
	        	   {
	        		   try
	        		   {
		                   int i = 0;
		                   while(i < pending.size())
		                   {
		                      if(pending.get(i).view==view)
		                      {
		                         pending.remove(i);
		                         continue;
		                      }
		                      i++;
		                   }
	               
	        		   }
	        		   catch(Exception e)
					    	{
					    	 
					    	}
	            }
	        }
	     
	    RequestQueue requestQueue;
	   
	    /**
	     * Replaces any earlier pending request for the view with one for this URL and wakes the
	     * loader thread waiting on the stack. notifyAll must be called while holding the stack's
	     * monitor, hence the synchronized block.
	     */
	    private void enqueue(String url, Activity activity, ImageView view)
	    	{
	           try
	               {
		           requestQueue.cancelRequests(view);
		           LoadRequest request=new LoadRequest(url,view);
		           synchronized (requestQueue.pending) 
		           {
		               requestQueue.pending.push(request);
		               requestQueue.pending.notifyAll();
		           }
		          
		           // A thread can be started only once, so it is started only while still in the
		           // NEW state.
		           if(loaderThread.getState()==Thread.State.NEW)
		              loaderThread.start();
	               }
				    catch(Exception e)
				    	{
				    	 
				    	}
	       }
	   
	    private class LoadRequest 
	    	{
	       public String url;
	       public ImageView view;
	      
	       public LoadRequest(String url, ImageView view)
		       {
		           this.url = url;
		           this.view = view;
		       }
	    	 }
	   
	    /**
	     * Entry point for the adapters. A URL already in the memory cache is shown at once;
	     * otherwise the view gets the placeholder now and the real bitmap later from the loader
	     * thread.
	     */
	    public void displayImage(String url, Activity activity, ImageView view)
	    	{

	    	try 
		    	{
		    	
	            // containsKey rather than a null check: a failed fetch is stored as null, so such
	            // a URL is found here and sets a null bitmap instead of being requested again.
	            if(memoryCache.containsKey(url))
	                {
	            		
		                view.setImageBitmap(memoryCache.get(url));
	                }
	            else 
	                {
		                enqueue(url,activity,view);
		                view.setImageResource(placeholderColor);
	                }
	    		}
			catch(Exception e)
		    	{
			    	 
			    }
	      
	    }
	  
	    LoaderThread loaderThread;
	   
	    /**
	     * Runs on the UI thread to hand a loaded bitmap to its view, falling back to the
	     * placeholder when the fetch returned null.
	     */
	    class ImageSetter implements Runnable
	    	{

			Bitmap bitmap;
			ImageView view;
			
			public ImageSetter(Bitmap bitmap, ImageView view)
				{
					super();
					this.bitmap = bitmap;
					this.view = view;
				}
			
			public void run() 
				{
				  try
					{
						if(bitmap != null)
							view.setImageBitmap(bitmap);
						else 
							view.setImageResource(placeholderColor);
					}
				  catch(Exception e)
				    {
				    
				    }
				}
	    	}
	   
	    /**
	     * The single worker sleeps on the stack while it is empty and otherwise pops one request
	     * at a time, so images load one after another.
	     */
	    class LoaderThread extends Thread 
	    	{
	       public void run() 
		       {
		    	   try
		    	   {
			       while (true) 
			       {
	               
		              	 synchronized (requestQueue.pending) 
		               	{
		               // wait releases the stack's monitor until enqueue pushes and calls
		               // notifyAll; an InterruptedException here ends the thread through the outer
		               // catch.
		               if (requestQueue.pending.size() == 0)
		                   requestQueue.pending.wait();
		               	}
	               
		               if (requestQueue.pending.size() != 0) 
		               {
		            	   LoadRequest currentRequest;
		            	   
		            	   synchronized (requestQueue.pending) 
		                   {
		                       // cancelRequests may have emptied the stack since the check above.
		                       if (requestQueue.pending.size() == 0)
		                           continue;
		                       currentRequest = requestQueue.pending.pop();
		                   }

		                   Bitmap bmp = fetchBitmap(currentRequest.url);
		                   // The bitmap is cached before the tag check, so it is reused even when
		                   // the view has since moved on to another URL.
		                   memoryCache.put(currentRequest.url, bmp);
		                   String tag=(String)currentRequest.view.getTag();
		                   
		                   // The view may have been recycled for another row while the fetch ran,
		                   // so only a view whose tag still equals this URL receives the bitmap.
		                   if (tag.equals(currentRequest.url))
		                   {
		                	   ImageSetter bmpSetter = new ImageSetter(bmp, currentRequest.view);
		                	   // Views may only be touched on the UI thread, so the bitmap is
		                	   // posted through the view (its context need not be an Activity).
		                	   currentRequest.view.post(bmpSetter);
		                   }
		               }
		              // Checked after each pass, so an interrupt ends the loop even while requests
		              // keep arriving.
		              if (Thread.interrupted()) 
		              {
		            	  break;
		              }
		              }
		               
		    	   }
		    	   catch(InterruptedException e)
		    	   {
		    		
		    	   }
	           }
	       }
	}
