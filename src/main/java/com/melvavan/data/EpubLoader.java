/*
 * Opens a product's EPUB in the reader, downloading it into a local cache first when needed.
 * doInBackground unarchives the user's product if needed, records it as last read and looks for
 * <DIR>/<id>.epub. If the file is missing, it reads Content-Length, streams the body through
 * CountingInputStream into a .part file and renames it into place. onBookLoaded then starts
 * ReaderActivityPager. Progress travels as (message, percent) pairs to a lazily created
 * ProgressDialog, and failures funnel into onError, which shows only the first.
 */
package com.melvavan.data;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.actions.BaseAction;
import com.melvavan.actions.ProductAction;
import com.melvavan.actions.UserProductAction;
import com.melvavan.activity.ReaderActivityPager;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.android.IActivity;
import com.ixdedor.util.conn.ConnUtilsCallback;
import com.ixdedor.util.conn.Header;
import com.ixdedor.util.conn.Headers;
import com.ixdedor.util.exception.NetworkException;
import com.ixdedor.util.exception.NotConnectedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public abstract class EpubLoader extends AsyncTask<Long, Pair<String,Integer>, String> {
	private static Logger logger = Logger.getLogger(EpubLoader.class);
	public static final String DIR = App.get().getAppDataDir()+"/epub-cache";
	
	/**
	 * Raised before the download request and cleared by its callback; doInBackground polls it so
	 * the task does not end while the callback is still writing, and volatile makes a write from
	 * another thread visible to that loop.
	 */
	volatile boolean downloadInProgress = false;
	boolean errorOccured = false;
	
	/**
	 * Created by the first onProgressUpdate; onError, onBookLoaded and onPostExecute each dismiss
	 * it only if it exists.
	 */
	private ProgressDialog pd;
	IActivity ctx;
	long productID;
	
	String title;
	String author;
	
	public EpubLoader(IActivity a){
		if (logger.isDebug()){
			logger.debug("creating EpubLoader");
		}
		this.ctx = a;
		
		File d = new File(DIR);
		if (!d.exists()){
			if(logger.isDebug())
				logger.debug("making directory "+d);
			
			boolean made = d.mkdirs();
			
			if(logger.isDebug())
				logger.debug("directory made: "+made);
		}
	}
	
	@Override
	protected String doInBackground(Long... params) { 
		if (logger.isDebug()){
			logger.debug("doing in background...");
		}
		
		int p = 0;
		publishProgress(R.string.progress_loading, p);
		
		if (logger.isDebug()){
			logger.debug("doInBackground("+Printer.print(params)+")");
		}
		
		try{		    
			productID = params[0];
			
			//load title out of product table...
			UserProductAction upa = UserProductAction.get();
			
			UserProduct up = upa.getUserProduct(productID);
			
			if (up != null){
				if (logger.isDebug()){
					logger.debug("checking archived status: "+up.isArchived());
				}
				
				if (up.isArchived()){
					if (logger.isDebug()){
						logger.debug("this is archived! We need to set it to current...");
					}
					
					p += 10;
					publishProgress(R.string.progress_unarchiving, p);
					
					upa.setArchived(false, productID);
				}
				
				upa.setLastRead(productID);
				
				title = up.getProduct().getTitle();
				author = up.getProduct().getWriter();
			}
			
			String url = BaseAction.getBaseURL()+"/products/"+productID+"/content";
			
			if (logger.isDebug()){
				logger.debug("checking cache for EPub from url: "+url);
			}
			
			String filename = getCacheFile(productID);
			final File cached = new File(filename);
			p = 15;
			
			if (!cached.exists()){
				if (logger.isDebug()){
					logger.debug("no cached epub found");
				}
				
				publishProgress(R.string.progress_downloading, p);
				
				final long fileSizeTemp;
				{
					// Stays -1 unless a Content-Length header is present, matched without regard
					// to case, and the last such header wins; a non-numeric value throws
					// NumberFormatException, caught below.
					long fileSizeTemp2=-1;
					Headers headers = ProductAction.get().getHead(url);
					Enumeration<Header> headerEnum = headers.iterator();
					while (headerEnum.hasMoreElements()){
						Header header = headerEnum.nextElement();
						if (header.getLabel().equalsIgnoreCase("Content-Length")){
							fileSizeTemp2 = Long.parseLong(header.getValue());
						}
					}
					fileSizeTemp = fileSizeTemp2;
				}
				
				// Without a known size, the download is reported as NotConnectedException and
				// never started.
				if (fileSizeTemp == -1){
					throw new NotConnectedException("Cannot download story when offline");
				}
				
				if (logger.isDebug()){
					logger.debug("found file at "+url+" with size "+GenUtils.readableSize(fileSizeTemp));
				}
				
				final long fileSize = fileSizeTemp;
				final int preLoadTotalProg = p;
				// Example: with p at 15, percentLeft is 60, so the download fills the range 15 to
				// 75.
				final int percentLeft = 75-p;
				downloadInProgress = true;
				
				App.get().getConnUtils().getInputStream(url, ProductAction.getStandardHeaders("GET", url), new ConnUtilsCallback<InputStream>(){
					public void onSuccess(InputStream connIs, com.ixdedor.util.conn.Headers headers, int responseCode, boolean fromCache){
						// Bytes go to <id>.epub.part and are renamed only once complete, so the
						// exists check above never finds a half-written book; an IOException
						// deletes the part file.
						final File part = new File(cached.getPath()+".part");
						try{
							InputStream is = new CountingInputStream(connIs, new ProgressListener(){
				        		 public void transferred(long num){
				        			     
				        			 // Example: 600,000 of 1,200,000 bytes gives 0.5, published as
				        			 // 15 + (int)(60 * 0.5) = 45; publishProgress caps any value
				        			 // above 100.
				        			 float progress = ((float)num)/fileSize;
				        			 
				        			 if(logger.isDebug())
				        				 logger.debug("download progress("+progress+") num("+num+") fileSize("+fileSize+")");
				        			 
				        			 publishProgress(R.string.progress_downloading, preLoadTotalProg + (int)(percentLeft*(progress)));
				        		 }
				        	 });
							
							if(logger.isDebug())
								logger.debug("writing to "+cached);
							
							FileOutputStream os = new FileOutputStream(part);
							
							try{
								byte[] buffer = new byte[256];
								for (int n; (n = is.read(buffer)) != -1;)
									os.write(buffer, 0, n);
							}finally{
								os.flush();
								
								os.close();
								is.close();
							}
							
							if (!part.renameTo(cached)){
								throw new IOException("Couldn't move download to "+cached);
							}
							
							onBookLoaded(cached.toString());
							
							downloadInProgress = false;
						}catch (IOException e){
							part.delete();
							error(e);
						}
					}
					// Clears the flag so the wait loop ends, then reports through the task's own
					// onError, reached via EpubLoader.this because the callback has an onError of
					// its own.
					public void onError(NetworkException e, int responseCode){
						super.onError(e, responseCode);
						
						if (logger.isDebug()){
			        		logger.warn("error calling getString("+url+") with similar to: ("+BaseAction.getStandardHeaders("GET", url)+")");
			        	}
						
						downloadInProgress = false;
						logger.error("Error downloading book!");
						
						EpubLoader.this.onError(null, e);
					}
				});
			}else{
				onBookLoaded(cached.toString());
			}
		}catch (Exception e){
			onError(null, e);
			downloadInProgress = false;
		}
		
		// Polls every 500 ms; if sleep is interrupted, the outer loop resumes waiting, so this
		// returns only once the flag is false.
		while(downloadInProgress){
			try{
				while(downloadInProgress){
					if (logger.isDebug()){
						logger.debug("waiting for download to finish...");
					}
					Thread.sleep(500);
				}
			}catch (Exception e){
				logger.error(e.getMessage(), e);
			}
		}
		
		return null; 
	}
	
	/**
	 * Resolves the string resource and clamps the percent to 0..100 before passing the pair to
	 * AsyncTask's publishProgress; 120 becomes 100 and -5 becomes 0.
	 */
	protected void publishProgress(int msgResID, int prog){
		if (logger.isDebug()){
			logger.debug("publishProgress("+msgResID+","+prog+")");
		}
		
		publishProgress(new Pair<String, Integer>(Langs.get(ctx.getCtx(), msgResID), Math.max(Math.min(prog, 100), 0)));
	}
	
	public static String getCacheFile(long productID){
		return DIR+"/"+productID+".epub";
	}
	
	protected abstract void showError(String msg, Exception e);
	
	/**
	 * Only the first call shows anything; NetworkException and NotConnectedException are not
	 * logged at error level, and the dialog is dismissed before showError runs.
	 */
	protected void onError(String msg, Exception e){
		if (errorOccured){
			logger.warn("we've already shown an error - not showing this: "+msg, e);
		}else{
			errorOccured = true;
			
			if (!(e instanceof NetworkException) && !(e instanceof NotConnectedException)){
				logger.error(msg, e);
			}
			
			if (pd != null){
				pd.dismiss();
			}
			
			showError(msg, e);
		}
	}
	
	@Override
	protected void onProgressUpdate(Pair<String, Integer>... values){
		for (int i=0;i<values.length;i++){
			Pair<String, Integer> value = values[i];
			String msg = value.first;
			int prog = value.second;
			
			if (pd == null){
				pd = ProgressDialog.show(ctx.getCtx(), Langs.get(ctx.getCtx(), R.string.progress_dialog_title), msg, true, true);
				pd.setMax(100);
				
			}else{
				pd.setMessage(msg);
			}
			pd.setProgress(prog);
		}
	}
	
	@Override
	protected void onPostExecute(String s){
		if (logger.isDebug()){
			logger.debug("onPostExecute("+s+")");
		}
		
		if (pd != null){
			pd.dismiss();
		}
	}
	
	/**
	 * A null or missing path, or any failure while launching, goes to onError with the localized
	 * exception title; otherwise the dialog closes, the product is marked opened and the reader
	 * gets FileName, Writer, Title and ID extras.
	 */
	private void onBookLoaded(String s){
		if (logger.isDebug()){
    		logger.debug("onBookLoaded("+s+")");
    	}
		
    	try{
	    	if (s == null || !(new File(s).exists())){
	    		throw new Exception("Couldn't load title! (ID: "+productID+")");
	    	}else{
	    		if (pd != null){
	    			pd.dismiss();
	    		}
		        
		        if (logger.isDebug()){
		        	logger.debug("going to reader...");
		        }
		        
		        Intent in = new Intent(ctx.getCtx(), ReaderActivityPager.class);
		        in.putExtra("FileName", s);
		        in.putExtra("Writer", author);
		        in.putExtra("Title", title);
		        in.putExtra("ID", productID);
		        
		        ProductAction.get().markProductOpened(productID);
		        
		        startActivity(in);
	    	}
    	}catch (Exception e){
    		onError(Langs.get(ctx.getCtx(), R.string.exception_title), e);
        }
	}
	
	/**
	 * Reports the running byte total after every read call, including the end-of-stream call that
	 * leaves it unchanged; FilterInputStream.read(byte[]) delegates to the three-argument read, so
	 * bulk reads are counted.
	 */
	public static class CountingInputStream extends FilterInputStream {

	    private final ProgressListener listener;
	    private long transferred;

	    public CountingInputStream(InputStream out, ProgressListener listener) {
	        super(out);
	        this.listener = listener;
	        this.transferred = 0;
	    }

		@Override
	    public int read() throws IOException {
	        int result = super.read();
	        if (result != -1) {
	            this.transferred++;
	        }
	        this.listener.transferred(this.transferred);
	        return result;
	    }

	    @Override
	    public int read(byte[] buffer, int offset, int len) throws IOException {
	        int result = super.read(buffer, offset, len);
	        if (result > 0) {
	            this.transferred += result;
	        }
	        this.listener.transferred(this.transferred);
	        return result;
	    }

	}
	
	/**
	 * Receives the cumulative byte count, not the size of the latest read.
	 */
	public interface ProgressListener {
	    void transferred(long up);
	}
	
	public void startActivity(Intent in){
		this.ctx.getCtx().startActivity(in);
	}
}
