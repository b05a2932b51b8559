/*
 * Downloads remote files into the app's external storage one at a time, so that a later request
 * can resume an interrupted transfer or skip a file that is already current. do_svr_action either
 * starts a LoadFileTask at once or, while the static bloading flag shows a download running, adds
 * the request to the queue v. Each task downloads on a pool thread and reports progress through
 * local broadcasts. On completion it can also post a Handler message. Its onPostExecute clears
 * bloading, takes the oldest queued request and passes it back to do_svr_action, so the queue
 * drains in arrival order.
 */
package com.bravivex.lib;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileAsync 
{
    protected boolean post_method=false;
    /**
     * Receives a Message whose what is the request's cmdid when a download ends; it is only used
     * when cmdid is greater than zero.
     */
    public Handler mHandler=null;
    /**
     * Records the last source started by do_svr_action; within this class it is only written and
     * logged.
     */
    public String current_uri="";
    private String TAG="fileAsync";
    /**
     * Requests made while another download runs, oldest first; each entry's obj is the JSONObject
     * built in do_svr_action and is read back field by field in onPostExecute.
     */
    public Vector<ActifQueue> v= new Vector<ActifQueue>();

    public final Lock _mutex = new ReentrantLock(true);

    protected Context context;
    public static String UserID="";
    /**
     * Static, so a task running from any FileAsync instance makes every instance queue new
     * requests instead of starting them.
     */
    public static boolean bloading=false;
    
    public FileAsync(Context context ,Handler h)
    {
    	this.context=context;
        mHandler=h;
    }

    /**
     * The shorter overloads fill the missing arguments with defaults: local_svr false and cmdid,
     * size and ftime all 0.
     */
    public boolean do_svr_action(String tag,String id,String file,String sync_id, String sync_date,String suffix)
    {
        return do_svr_action(tag,id,file,sync_id,sync_date,suffix,false,0,0,0);
    }
    public boolean do_svr_action(String tag,String id,String file,String sync_id, String sync_date,String suffix,boolean local_svr)
    {
        return do_svr_action(tag,id,file,sync_id,sync_date,suffix,local_svr,0,0,0);
    }
    public boolean do_svr_action(String tag,String id,String file,String sync_id, String sync_date,String suffix,boolean local_svr,int cmdid)
    {
        return do_svr_action(tag,id,file,sync_id,sync_date,suffix,local_svr,cmdid,0,0);
    }
    public boolean do_svr_action(String tag,String id,String file,String sync_id, String sync_date,String suffix,boolean local_svr,int cmdid, long size)
    {
        return do_svr_action(tag,id,file,sync_id,sync_date,suffix,local_svr,cmdid,size,0);
    }

    /**
     * Supplies "uploads" as the folder that doInBackground prefixes to the local file path.
     */
    public boolean do_svr_action(String tag,String id,String file,String sync_id, String sync_date,String suffix,boolean local_svr,int cmdid, long size,long ftime)
    {
        return do_svr_action(tag,id,file,sync_id,sync_date, suffix,local_svr,cmdid, size, ftime, "uploads");
    }

    /**
     * Always returns true, whether the request was started, queued, found already queued or
     * dropped by a JSON error.
     */
    public boolean do_svr_action(String tag,String id,String uri,String file,String sync_id, String sync_date,boolean local_svr,int cmdid, long size, long ftime, String uploads)
    {
        JSONObject j1;

        Log.d(TAG,tag+": sync_data: id:"+id+", 1. uri:"+uri+" file:"+file+" sync_id:"+sync_id+" sync_date:"+sync_date+" loading:"+ bloading+ " local_svr:"+local_svr+" size:"+size);
        if(!bloading) {

            // Both branches start the same task and differ only in what is recorded as
            // current_uri: uri plus file for a local server, uri alone otherwise.
            if(local_svr) {
                // The flag is set on the calling thread before the task starts, so a second call
                // made straight after this one queues instead of starting a parallel download.
                bloading = true;
                Log.d(TAG, tag + ": " + id + ", 2. uri:" + uri + " file:" + file + " sync_id:" + sync_id + " sync_date:" + sync_date + " size:"+size+" current_uri:"+current_uri);
                current_uri=uri+file;

                LoadFileTask load = new LoadFileTask(context, tag, id, mHandler, uri, file, sync_id, sync_date, local_svr, cmdid, size, ftime, uploads);
                // THREAD_POOL_EXECUTOR lets the download overlap other AsyncTasks instead of
                // waiting on the default serial executor.
                load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
            }else{
                bloading = true;
                Log.d(TAG, tag + ": " + id + ", 3. uri:" + uri + " file:" + file + " sync_id:" + sync_id + " sync_date:" + sync_date +" current_uri:"+current_uri);
                current_uri=uri;

                LoadFileTask load = new LoadFileTask(context, tag, id, mHandler, uri, file, sync_id, sync_date, local_svr, cmdid, size, ftime, uploads);
                load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
            }
        }else {
            Log.d(TAG,tag+": "+ id+", 4. uri:"+uri+" file:"+file+" sync_id:"+sync_id+" sync_date:"+sync_date);

            // check already exist or not
            for(int k=0;k<v.size();k++){
                if(((JSONObject)v.get(k).obj).optString("id").equals(id)){
                    Log.d(TAG, tag+": already exist =" + id + " queue size="+String.valueOf(v.size()));
                    return true;
                }
            }

            try {
                // The keys written here are the ones onPostExecute reads back when it replays the
                // request.
                j1 = new JSONObject();
                j1.put("id", id);
                j1.put("uri", uri);
                j1.put("filename", file);
                j1.put("sync_date", sync_date);
                j1.put("sync_id", sync_id);
                j1.put("local_svr", local_svr);
                j1.put("cmdid", cmdid);
                j1.put("tag", tag);
                j1.put("size", size);
                j1.put("ftime", ftime);
                j1.put("uploads", uploads);

                Log.d(TAG,tag+": "+ id+" 5 uri:"+uri+" file:"+file+" sync_id:"+sync_id+" sync_date:"+sync_date);
                ActifQueue queue = new ActifQueue(0, j1, null);
                v.add(queue);
                Log.d(TAG, tag+": "+id + " uri:"+uri+" file:" + file + " sync_id:" + sync_id + " sync_date:" + sync_date);
            }catch (JSONException e) {
                ;
            }
        }
        return true;
    }

    /**
     * Performs one download: doInBackground runs _download_file on a pool thread, then
     * onPostExecute runs on the main thread to save the sync date and start the next queued
     * request.
     */
    class LoadFileTask extends AsyncTask <Context, Void, Boolean> 
    {
        private String id;
        private Handler mHandler = null;
	 	protected String mUri = null;
        private String tag = "filesync";
        protected Context context;
        private String fileloc;
        private String sync_id;
        private String sync_date;
        DatabaseHandler mOpenHelper;
        protected boolean cached=false;
        private String uploads="uploads";
 		private boolean local_svr=false;
 		private long total_size=0, ftime=0;
        public int cmdid=0;

		/**
		 * Broadcast action and extra keys used for progress and completion notices; receivers
		 * register for this action with LocalBroadcastManager.
		 */
		public static final String NOTIFICATION = "DOWNLOAD_PROGRESS";
	    public static final String FILEPATH = "filepath";   	 
	    public static final String RESULT = "result";

    	public LoadFileTask(Context context, String tag, String id,Handler h, String uri, String fileloc,String sync_id, String sync_date, boolean local_svr, int cmdid, long size, long ftime, String uploads) 
    	{
    		this.context = context;
            mHandler=h;
    		mUri = uri;
    		this.id = id;
    		this.tag = tag;
    		total_size = size;
     		this.ftime = ftime;
            this.fileloc = fileloc;

            this.sync_date = sync_date;
            this.sync_id = sync_id;
            this.local_svr=local_svr;
            this.cmdid=cmdid;
            this.uploads=uploads;
            cached = true;
            // The helper stores the sync_id/fileloc to temporary-file-name mapping that allows an
            // interrupted download to resume.
            mOpenHelper = BravivexApplication.getHelper(context);
    	}
 
    	@Override
    	protected Boolean doInBackground(Context... params) 
    	{
    		boolean result = false;

            // The local path is built by plain concatenation, so fileloc needs its own leading
            // separator: "uploads" plus "/a.mp4" gives "uploads/a.mp4".
            result = download_file(uploads+fileloc, mUri, total_size, ftime);
    		return result;
    	}
    	
    	 /**
    	  * Result codes sent in this class are 150 for progress with a known size, 250 for
    	  * progress without one and 350 at the end of a transfer or on an error; KEY holds the
    	  * temporary file name, or "" on errors.
    	  */
    	 private void publishResults(String key, String filepath, int result, int progress, float d_rogress) {
    	        Intent intent = new Intent(NOTIFICATION);
    	        intent.putExtra(FILEPATH, filepath);
    	        intent.putExtra(RESULT, result);
                intent.putExtra("PROGRESS", progress);
                intent.putExtra("download_progress", d_rogress);
                intent.putExtra("KEY", key);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    	    }

    	boolean download_file(String filename, String uri,long fsize, long ftime)
    	{
     		return _download_file(filename, uri, fsize, ftime);
    	}

    	boolean download_file(String filename, String uri,long fsize)
    	{
    		return _download_file(filename, uri, fsize,0);
    	}

    	/**
    	 * Returns true when no download is needed, rename_success after a download, and false on
    	 * an invalid path or an exception; only the download path touches the network.
    	 */
    	boolean _download_file(String filename, String uri,long fsize, long ftime)
    	{
    		File filepath = BravivexApplication.get_external_path();
 
    		String tmp_name = uri;
    		Log.d(TAG,tag+": _download_file: 1. remote file:"+uri);

    		File file=new File(filepath, filename);
			// Canonical comparison rejects a filename containing ".." that would resolve outside
			// the storage directory.
			if (!is_within(filepath, file)) {
				Log.d(TAG, tag + ": _download_file: invalid local path:" + filename);
				return false;
			}
			long filetime=0;
			long flocalsize=0;
   			boolean proceed=false;
			if(file.exists()) {
				// A directory at the target path has its plain files deleted and is then itself
				// deleted, which File.delete only manages if no subdirectories remain. proceed
				// stays false here, so the method then returns true without downloading.
				if (file.isDirectory()) {
					String[] children = file.list();
					for (int i = 0; i < children.length; i++) {
						File subfile = (new File(file, children[i]));
						if (subfile.isDirectory())
							continue;
						else {
							Log.d(TAG, tag + ": _download_file: Delete File" + subfile.getPath());
							boolean deleted = subfile.delete();

							if (!deleted) {
								Log.d(TAG, tag + ": _download_file: DELETE FAIL");
							}
						}
					}
					file.delete();
				} else {
					// A time check and a size check each apply only when both values are positive.
					// For example, ftime 0, fsize 5000 and local length 4000 triggers a download,
					// while matching or unknown values keep the existing file.
					filetime = file.lastModified();
					flocalsize = file.length();
					if (ftime > 0 && filetime> 0) {
						if (ftime != filetime) {
							proceed = true;
						}
					}
					if (!proceed && fsize > 0 && flocalsize > 0) {
						if (fsize != flocalsize) {
							proceed = true;
						}
					}
				}
			}else {
                Log.d(TAG, tag + ": _download_file: file no exist:" + file.getAbsolutePath());
                proceed = true;
            }

            Log.d(TAG, tag + ": _download_file: fsize:"+ fsize + " flocalsize:"+ flocalsize+ " filetime:" + ftime + " lftime:"+filetime + " proceed:"+proceed+ " remote file:" + uri);

			if(proceed) {
				// Creates missing parent directories so that the rename of the finished temporary
				// file into place has a target directory.
				if (!file.getParentFile().exists()) {
					String parent = file.getParent() + "/";
					File f = new File(parent);
					f.mkdirs();
				}

				if(local_svr) {
					// For a local server, uri is taken as the host, and fileloc and cmdid are put
					// into the query string as they are, without URL encoding.
					tmp_name = "http://"+uri+"/actif/actif_functions.php?id=4001&subid=40&file="+fileloc+"&cmdid="+cmdid;
				}else {
                    tmp_name = uri;
                }
				Log.d(tag, tag+": _download_file: 3. remote file:" + tmp_name + " local:" + local_svr );

	       		context.getCacheDir();

                Log.d(TAG, tag + ": _download_file: remote file:" + tmp_name );

    	        String fileName = id;
    			int count;
	            InputStream input = null;
	            OutputStream output = null;
	            File temp_file= null;
                URL url = null;
    	    	try   
    			{  
	    	    	String actual_url=tmp_name;
    		    	// On API 18 and below every occurrence of "https" in the string becomes
    		    	// "http", not just the scheme.
    		    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2){
    		    		actual_url = tmp_name.replace("https", "http");
    		    	}

                    // The stored name, when present, points at a partial file left by an earlier
                    // attempt for the same sync_id and fileloc.
                    fileName = mOpenHelper.get_meta_data(sync_id, fileloc);
                    Log.d(TAG, tag + ": _download_file: "+ actual_url+ " fileName:"+fileName);

                    File mfile=new File(filepath, fileName);

                    // resume from the partially downloaded file recorded in the meta data
                    long resume=0;
                    // Resumes from the partial file's length, but only within a known size. For
                    // example, fsize 1000 with a 400-byte partial sends a Range request from byte
                    // 400, while a partial larger than fsize is deleted and restarted from 0.
                    if(mfile.exists() && fileName.length()>0 && !mfile.isDirectory()){
                        resume = mfile.length();
                        if (fsize == 0)
                            mfile.delete();

                        if (resume > fsize) {
                            mfile.delete();
                            resume = 0;
                        }
                    }else{
                        // A fresh temporary name, based on the current time in milliseconds, is
                        // saved immediately so that a crash mid-transfer still leaves it findable
                        // next time.
                        fileName = System.currentTimeMillis()+".prefix";
                        mOpenHelper.save_meta_data(sync_id, fileloc, fileName);
                        resume = 0;
                    }
                    temp_file = new File(filepath, fileName );
                    // download the file
                    if (fsize == 0) {
                        if (temp_file.exists() == true)
                            temp_file.delete();
                    }
                    // Only spaces are percent-encoded; other characters pass through unchanged.
                    actual_url = actual_url.replace(" ", "%20");
                    HttpURLConnection urlConnection=null;
                    Log.d(TAG, tag + ": _download_file: Start downloading..."+ actual_url+" resume:"+resume+" temfile:"+temp_file.getAbsolutePath());

                    url = new URL(actual_url);
                    urlConnection  = (HttpURLConnection) url.openConnection();
                    // Each blocking read may wait up to 120 seconds before the connection throws.
                    urlConnection.setReadTimeout(120000);
                    urlConnection.setRequestMethod("GET");
                    // Range is requested only when resuming toward a known size; otherwise the
                    // full body is asked for.
                    if(resume>0 && fsize>0){
                        urlConnection.setRequestProperty("Range", "bytes=" + resume + "-");

                    }
                    urlConnection.setDoOutput(false);
                    Log.d(TAG, tag + ": _download_file: Start downloading...1.."+ actual_url+ " fileName:"+fileName);
                    urlConnection.connect();
                    Log.d(TAG, tag + ": _download_file: Start downloading...2.."+ actual_url+ " fileName:"+fileName);
                    input = urlConnection.getInputStream();
                    // Appends only if the server answered 206 Partial Content. Any other response,
                    // such as a full 200 body, overwrites the file and resets resume, so the total
                    // counts from zero.
                    if(resume>0 && fsize>0 && urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                        output = new FileOutputStream(temp_file.getPath(), true);
                    }else{
                        resume = 0;
                        output = new FileOutputStream(temp_file.getPath());
                    }

                    byte data[] = new byte[4096];
                    long total = resume;
                    boolean failed=false;
                    long start_time=System.currentTimeMillis();
                    long watchdog = System.currentTimeMillis(), elapsed_time=0;
                    boolean first=false;
                    // The watchdog time is reset at every progress report, so failed is set only
                    // when more than 120 seconds pass since the last report, e.g. after one very
                    // slow read.
                    while ((count = input.read(data)) > 0) {
                        output.write(data, 0, count);
                        total += count;
                        elapsed_time = System.currentTimeMillis() - watchdog;
                        if (elapsed_time > 120000) {//timeout
                            failed=true;
                            break;
                        }
                        // The first chunk always reports, then at most about once a second. For
                        // example, 250000 of 1000000 bytes gives progress 0.25 and pro 25.
                        if(elapsed_time>1000 || !first) {
                            first=true;
                            watchdog = System.currentTimeMillis();//progress bar feedback
                           
                            if (fsize > 0) {
                                elapsed_time = System.currentTimeMillis();
                                elapsed_time = elapsed_time - start_time;

                                double progress= (double) total / (double) fsize;
                                int pro=(int)(100*progress);
                                float download_progress=(float)progress;
                                publishResults(fileName, file.getAbsolutePath(),150, pro, download_progress);
                                // Free space is only logged, not checked against the remaining
                                // bytes.
                                long available_space=BravivexApplication.get_external_path().getUsableSpace();
				    Log.d(TAG, tag + ": _download_file: progress: size:"+ total+"/"+fsize+" len:"+count+" available space:"+available_space + " time_lapse:"+elapsed_time+" source:"+actual_url);
                                start_time=System.currentTimeMillis();

                            }else {
                                Log.d(TAG, tag + ": _download_file: size:"+total+" len:"+count+" current_uri:"+current_uri);
                                publishResults(fileName, file.getAbsolutePath(),250,0,0);
                            }
                        }
                    }
                    // Sent once the loop ends, whether the transfer finished or the watchdog
                    // stopped it.
                    publishResults(fileName, file.getAbsolutePath(),350,0,0);
                    Log.d(TAG, tag+": _download_file: close:"+ total);
                    output.close();
                    boolean rename_success=false;
                    // On failure the temporary file and its stored name are kept, so the next call
                    // for the same sync_id and fileloc resumes from it.
                    if(failed){
                        Log.d(TAG, tag+": _download_file: error: delete:"+ total);
                    }else {
                        Log.d(TAG, tag+": _download_file: download:"+ total);
                        // Completion with a known size means at least fsize bytes were received,
                        // e.g. 900 of 1000 is incomplete and the temporary file is kept. With an
                        // unknown size, any end of stream counts as complete.
                        if(fsize>0) {
                            Log.d(TAG, tag+": _download_file: download:"+ total+"/"+fsize);
                            if(total>=fsize)
                                rename_success=true;
                        }else{
                            rename_success=true;
                        }
                        if(rename_success) {
                            Log.d(TAG, tag+": _download_file: download:" + total + "/" + fsize +" rename: "+ mfile.getAbsolutePath() +" to:"+  file.getAbsolutePath());
                            // Any old target file is removed first, and the outcome of renameTo is
                            // judged by the existence check below.
                            if(file.exists())
                                file.delete();
                            temp_file.renameTo(file);
                        }
                    }

                    if(file.exists() == false) {
                        Log.d(TAG, tag+": _download_file: rename_failed:"+ total);
                    }else{
                        // Stamping the remote time onto the file lets the time check above match
                        // on the next call, so an unchanged file is not fetched again.
                        if (ftime != 0) {
                            file.setLastModified(ftime);
                        }
                        filetime = file.lastModified();
                        flocalsize = file.length();
                        Log.d(TAG, tag+": _download_file: rename_success: fsize:"+fsize+" flocalsize:"+flocalsize+" filetime:" + ftime + " lftime:"+filetime+ " size:"+total);
                    }
                    // Posts what = cmdid, obj = {"id": id} and arg1 = 100 whether or not the
                    // rename succeeded; the Handler delivers it on its own looper thread.
                    if (mHandler != null && cmdid>0) {
                        if (cmdid > 0) {
                            Message m = new Message();
                            m.what = cmdid;
                            JSONObject j2 = new JSONObject();
                            j2.put("id", id);
                            m.obj = j2;
                            m.arg1 = 100;
                            mHandler.sendMessage(m);
                        }
                    }

                    // Requests with cmdid 103, 104 or 121 also broadcast RESULT 1000, with no file
                    // path or key.
                    if (cmdid == 103) {
                        Intent intent = new Intent(NOTIFICATION);
                        intent.putExtra(RESULT, 1000);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    } else if (cmdid == 104) {
                        Intent intent = new Intent(NOTIFICATION);
                        intent.putExtra(RESULT, 1000);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else if (cmdid == 121) {
                        Intent intent = new Intent(NOTIFICATION);
                        intent.putExtra(RESULT, 1000);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    return rename_success;
   				}
    	    	catch(IOException e)  
    	    	{  
    	    		Log.d(TAG, tag+": _download_file: error1:" + e.getStackTrace()+" current_uri:"+tmp_name);
    	    		publishResults("", file.getAbsolutePath(), 350, 0, 0);
    	    		if (cmdid == 400) {
    	    			BravivexApplication.getHelper(context).delete_meta_data_entry("local_video_content_"+sync_id, id);
    	    		}

                    if(temp_file != null) {
                        if (temp_file.exists() == true);
                    }
    	    		return false;  
    	    	}
    	    	catch(Exception ex)  
    	    	{  
    	    		Log.d(TAG, tag+": _download_file: error2:" + ex.getStackTrace()+" current_uri:"+current_uri);
    	    		publishResults("", file.getAbsolutePath(), 350, 0, 0);

                    if(temp_file != null) {
                        if (temp_file.exists() == true);
                    }
    	    		return false;  
    	    	}
    	    	finally
    	    	{
    	    		// Closes whatever streams were opened; closing the output stream again after
    	    		// the close above has no effect on a FileOutputStream.
    	    		if(input!=null)
    	    			try {
    	    				input.close();
    	    			} catch (IOException e) {
    	    				Log.d(TAG, tag+": _download_file: error3:" + e.getStackTrace()+" current_uri:"+current_uri);
                            publishResults("", file.getAbsolutePath(), 350, 0, 0);
                            if(temp_file!=null) {
                                if (temp_file.exists() == true) ;
                            }

                        }
    	    		if(output!=null)
    	    			try {
    	    				output.close();
    	    			} catch (IOException e) {
    	    				Log.d(TAG, tag+": _download_file: error4:" + e.getStackTrace()+" current_uri:"+current_uri);
                            publishResults("", file.getAbsolutePath(), 350, 0, 0);
                            if(temp_file != null) {
                                if (temp_file.exists() == true);
                            }

                        }
    	    	}
			}
			else {
				// The target exists and its time and size checks found no difference, so the
				// method returns true without downloading.
				Log.d(TAG, tag+": _download_file: local file exist:"+ file.getAbsolutePath());
			}
	    	return true;
    	}

    	/**
    	 * Resolving both paths canonically removes ".." and symbolic links before the comparison.
    	 * The added trailing separator keeps a sibling such as "/sd/app2" from matching base
    	 * "/sd/app". The base itself never matches, and an IOException gives false.
    	 */
    	private boolean is_within(File base, File f)
    	{
    		try {
    			File b = (base != null) ? base : new File("");
    			String basePath = b.getCanonicalPath();
    			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    			return f.getCanonicalPath().startsWith(prefix);
    		} catch (IOException e) {
    			return false;
    		}
    	}

	   	/**
	   	 * Copies in 1024-byte chunks and logs the running total once more than 81920 bytes have
	   	 * gathered, e.g. after 81 full reads of 82944 bytes.
	   	 */
	   	public void copy(File src, File dst) throws IOException {
    	    InputStream in = new FileInputStream(src);
	   	            OutputStream out = new FileOutputStream(dst);

	   	            byte[] data = new byte[1024];

	   	            int count;
	   	            long total=0;
	   	            int size=0;

	   	            while((count = in.read(data)) > 0) {
	   	            	out.write(data, 0, count);
	   	            	size+=count;

	   	            	if(size > 80*1024) {
	   	            	        total += size;
                            Log.d(TAG, tag+": size:"+total);
	   	            		size=0;
	   	            	}
	   	            }

	   	            in.close();
	   	            out.close();
	   }
	   	
   	    /**
   	     * Sends str as a form-encoded POST body and returns the response body parsed as a
   	     * JSONArray. The result is null for any status other than 200, an unparseable body, or an
   	     * I/O failure.
   	     */
   	    protected JSONArray get_post_method(String url, String str)
   	    {
	    	StringBuilder response  = new StringBuilder();
	    	JSONArray j = null;
	    	HttpURLConnection conn = null;
	        try {  
	    		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2){
	    			url = url.replace("https", "http");
	    		}
	    		byte[] postData       = str.getBytes( );
	    	    int  postDataLength = postData.length;
	    		
	    		URL Url = new URL(url);  
	    		conn = (HttpURLConnection) Url.openConnection();

		    	conn.setDoOutput(true);
				// Redirects are not followed, so a 3xx answer counts as a non-200 status and
				// yields null.
				conn.setInstanceFollowRedirects(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("charset", "utf-8");
				// The length is the byte count of the encoded body, which differs from the
				// character count for non-ASCII input.
				conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
				conn.setUseCaches(false);

				Log.d(TAG, tag+": "+url+str);
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

		    	wr.write(postData);

		    	int httpResult = conn.getResponseCode();
		        String r= conn.getResponseMessage();

		        Log.i(TAG, tag+": HTTP Response is : "+ r + ": " + httpResult);
		        wr.flush();
				wr.close(); 
				        
		        if(httpResult == 200) {//HTTP_OK
		            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf-8"));

		            String line = null;
		            
		            while ((line = br.readLine()) != null) {
		            	// Lines are joined back with "\n"; the JSON parser ignores this
		            	// whitespace.
		            	response.append(line + "\n");
		            	Log.d(TAG, tag+": "+ line);
		            }
		            br.close();

		            try {
			            Log.d(TAG, tag+": f="+response.toString());

			            j = new JSONArray(response.toString());
		        	} catch (JSONException e1) {
		                Log.e(TAG, tag+": Error parsing data "+e1.toString());
		    		}
		            System.out.println(""+response.toString());
		        }else {
		            System.out.println(conn.getResponseMessage());
		        }
	        } catch (MalformedURLException e) {  
	            e.printStackTrace();  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        } finally {  
	        	if (conn != null)
	        		conn.disconnect();
        	}
	        return j;
   	    }

        /**
         * Runs on the main thread after doInBackground. It clears bloading before replaying a
         * queued request, so that do_svr_action starts that request instead of queueing it again.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            bloading = false;
            // The sync date is stored under key "sync_date" and sync_id only after a successful
            // result with a non-empty date.
            if (result && sync_date.length() > 0) {
                mOpenHelper.save_meta_data("sync_date", sync_id, sync_date);
            }
            // start the next queued download
            if (v.size() > 0 && !bloading) {
                // Removing the head before replaying keeps the order first-in, first-out; each
                // finished task starts the next, until the queue is empty.
                ActifQueue queue = v.get(0);
                v.remove(0);
                JSONObject j = (JSONObject) queue.obj;
                Log.d(TAG, tag+": do queue action id="+j.optString("id"));
                // Entries lacking these keys get the same defaults as the shorter do_svr_action
                // overloads.
                long size = j.has("size") ? j.optLong("size") : 0;
                long ftime = j.has("ftime") ? j.optLong("ftime") : 0;
                String uploads = j.has("uploads") ? j.optString("uploads") : "uploads";
                do_svr_action(j.optString("tag"), j.optString("id"), j.optString("uri"), j.optString("filename"), j.optString("sync_id"), j.optString("sync_date"), j.optBoolean("local_svr"), j.optInt("cmdid"), size, ftime, uploads);
            }
        }
   	}
}
