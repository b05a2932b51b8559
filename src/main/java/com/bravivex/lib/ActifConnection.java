/*
 * Downloads one document over a raw TCP connection and appends it to a partial file, resuming from
 * that file's current length. openConnection sends a line-based request through sendMessage, which
 * fills writeBuffer in prepWriteBuffer and drains it in channelWrite. It then reads a reply block
 * whose status gives the total size, and decodes the Base64 payload lines that follow into the
 * partial file. Progress goes out as local broadcasts through publishResults. When the received
 * byte count reaches the announced size and there is enough free space, the partial file replaces
 * the final file. readBuffer, writeBuffer and the decoder are reused on every read and write, so
 * one instance should not run two transfers at once.
 */
package com.bravivex.lib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class ActifConnection
{
	/**
	 * Used for the local broadcasts and for the helper lookup that deletes a metadata entry.
	 */
	private Context context;
	public BufferedReader reader;
	public final static String FILEPATH = "filepath";
	public final static String RESULT = "result";
	public final static String NOTIFICATION = "DOWNLOAD_PROGRESS";
	/**
	 * Fixed port; neither constructor changes it.
	 */
	private int TcpPort=4082;
	private String IPAddress="127.0.0.1";
	/**
	 * Sent as the TX line of the request and used as the KEY extra of every broadcast.
	 */
	private String file_path;
	/**
	 * Partial file: its length is the resume offset, received bytes are appended to it, and on
	 * success it is renamed to the final file.
	 */
	private File output;
	private File file;
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Each channel read takes at most 4096 bytes, so a reply can span many reads; the parsers keep
	 * leftovers in a text buffer or a carried fragment.
	 */
	private ByteBuffer readBuffer;
	private ByteBuffer writeBuffer;
	private SocketChannel sChannel;
	/**
	 * A decoder from newDecoder reports bytes above 127 as malformed input instead of replacing
	 * them, so that IOException ends the transfer with false.
	 */
	private CharsetDecoder asciiDecoder;
	/**
	 * Sent as the FR line when not empty.
	 */
	public String UserID="";
	/**
	 * id and sync_id are used only when cmdid is 400 and the status is not 1, to delete the
	 * metadata entry keyed "local_video_content_" plus sync_id.
	 */
	public String id="";
	public String sync_id="";
	private int cmdid;
	/**
	 * Pause in milliseconds after each channel write call.
	 */
	private static final long CHANNEL_WRITE_SLEEP = 10;
	
	/**
	 * Same as the other constructor with a command id of 0.
	 */
	public ActifConnection(Context context,String host,String document,File outfile,File final_file)
	{
		this.context=context;
		IPAddress=host;
		file_path=document;
		output=outfile;
		cmdid=0;
		file=final_file;
		writeBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		readBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		asciiDecoder = Charset.forName("US-ASCII").newDecoder();
	}
	public ActifConnection(Context context,String host,String document,File outfile,File final_file,int cmd_id)
	{
		this.context=context;
		IPAddress=host;
		file_path=document;
		output=outfile;
		cmdid=cmd_id;
		file=final_file;
		writeBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		readBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		asciiDecoder = Charset.forName("US-ASCII").newDecoder();
	}
	private void sendMessage(SocketChannel sChannel, String message)
	{
		prepWriteBuffer(message);
		channelWrite(sChannel, writeBuffer);
	}
	
	/**
	 * Every call in this class passes 150 as the result code; pPROGRESS is a whole percent and
	 * fdownload_progress the same value as a fraction from 0 to 1.
	 */
	private void publishResults(String key,String filepath, int result,int pPROGRESS,float fdownload_progress)
	{
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(FILEPATH,filepath);
        intent.putExtra(RESULT, result);
        intent.putExtra("PROGRESS",pPROGRESS);
        intent.putExtra("download_progress",fdownload_progress);
        intent.putExtra("KEY",key);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
    /**
     * Returns true only after the byte count reaches a non-zero announced size and free space
     * exceeds it; every other path, including all exceptions, returns false.
     */
    public boolean openConnection() 
    {
    	long fileSize=0;
    	// The request always uses command 99, whatever cmdid holds.
    	Chattext chat=new Chattext("");
    	chat.command_id=99;
    	chat.Fromid=UserID;
    	chat.Text=file_path;
    	long lapsedSize=0;
    	// Resume offset: with 1000000 bytes already in the partial file the request carries "TO
    	// 1000000"; with no file it carries "TO 0".
    	if (output.exists())
   		{
    		lapsedSize=output.length();
    		chat.To=String.valueOf(lapsedSize);
   		}
    	else
   			chat.To="0";
    	Log.d("actif.connection", "progress:"+IPAddress+":"+file_path+" offset:"+lapsedSize);
    	
    	FileOutputStream fo = null;
    	InetSocketAddress remoteAddr = new InetSocketAddress(IPAddress, TcpPort);
        try 
        {
        	
            // open up the channel
            sChannel = SocketChannel.open();
            sChannel.connect(remoteAddr);
            sChannel.socket().setSoTimeout(10000);
            // After a blocking connect the channel is switched to non-blocking, so the read loops
            // poll and enforce their own 10 second idle limits.
            sChannel.configureBlocking(false);
            // With document "a.mp4" and user "u1", the request starts "TX a.mp4\r\nCD 99\r\nFR
            // u1\r\nTO 0\r\n"; the ST, MD and RM lines appear only when those fields are positive
            // or non-empty.
            String msg="";
    		if (chat.Text.length()>0)
    			msg+="TX "+chat.Text+"\r\n";
    		msg+="CD "+String.valueOf(chat.command_id)+"\r\n";
    		if (chat.Fromid.length()>0)
    			msg+="FR "+chat.Fromid+"\r\n";
    		if (chat.To.length()>0)
    			msg+="TO "+chat.To+"\r\n";
    		if (chat.Status>0)
    			msg+="ST "+String.valueOf(chat.Status)+"\r\n";
    		if (chat.Mode>0)
    			msg+="MD "+String.valueOf(chat.Mode)+"\r\n";
    		if (chat.Room.length()>0)
    			msg+="RM "+chat.Room+"\r\n";
            msg+=".\r\n..\r\n";
            sendMessage(sChannel,msg);
            readBuffer.clear();
            boolean dots_found=false;
            boolean ok_found=false;
            StringBuffer str_buffer=new StringBuffer();
            Chattext answers=new Chattext("");
            boolean statusOKsent=false;
            // number of decoded chunks written so far
            long read_count=0;
            // Header phase: the clock restarts only when a read returns data, so 10 seconds of
            // silence ends the wait.
            long wait_start=System.currentTimeMillis();
            while (true) 
        	{
        		if (System.currentTimeMillis()-wait_start>10000)
        		{
        			Log.d("actif.connection", "progress: no answer so break");
        			dots_found=false;
        			break;
        		}
        		// A read of -1 means the peer closed the connection.
        		if (!(sChannel.read(readBuffer)!=-1))
        		{
        			Log.d("actif.connection", "progress: no more data break, balance len="+String.valueOf(str_buffer.length()));
        			dots_found=false;
        			break;
        		}
        		// Flip to expose the bytes just read, then decode and append them to the text left
        		// over from earlier reads.
        		readBuffer.flip();
        		if (readBuffer.hasRemaining())
        			wait_start=System.currentTimeMillis();
        		str_buffer.append(asciiDecoder.decode(readBuffer).toString());
        		
        		String asf=str_buffer.toString();
        		
        		           		
        		// Strips leading markers and parses each complete block that ends with "\r\n.\r\n"
        		// at the front of the buffer.
        		while (true)
        		{
	           		int idxo=asf.indexOf("..\r\n");
	           		if (idxo==0)
	           		{
	           			str_buffer.delete(0,idxo+4);
	           			asf=str_buffer.toString();
	           			Log.d("actif.connection", "progress: found dot dot \r\n, break balance len="+String.valueOf(str_buffer.length()));  
	           			break;
	           		}    
	           		idxo=asf.indexOf("\r\n..\r\n");
	           		if (idxo==0)
	           		{
	           			str_buffer.delete(0,idxo+4);
	           			asf=str_buffer.toString();
	           			Log.d("actif.connection", "!FOUND double dots! before proceed="+String.valueOf(str_buffer.length())); 
	           			if (str_buffer.length()<=2)
	           			{
	           				dots_found=true;
	           				break;
	           			}
	           		}
	           		idxo=asf.indexOf(".\r\n");
	           		if (idxo==0)
	           		{
	           			str_buffer.delete(0,idxo+3);
	           			asf=str_buffer.toString();
	           			if (str_buffer.length()==0)
	           				break;
	           			Log.d("actif.connection", "progress:found dot \r\n, break balance len="+String.valueOf(str_buffer.length())); 
	           		}
	           		// A block such as one whose status is 1 and text is "5242880" sets fileSize to
	           		// 5242880 and marks the header as accepted.
	           		idxo=asf.indexOf("\r\n.\r\n");
	           		if (idxo>=0)
	           		{
	           			String s=asf.substring(0,idxo+5);
	           			answers.Init(s);
	           			int ret=answers.FillNext();
	           			if (ret==1)
	           			{
	           				Log.d("actif.connection", "progress: size:"+answers.Text+" status:"+answers.Status);
	           				if (answers.Status==1)
	               			{
	           					fileSize=Long.valueOf(answers.Text);
	           					ok_found=true;
	               			}
	           				else
	           				{
	           					 // For command id 400 a refused request removes the matching
	           					 // metadata entry.
	           					 if (cmdid==400)
	           						BravivexApplication.getHelper(context).delete_meta_data_entry("local_video_content_"+sync_id, id);
	           				}
	           			}
	           			else
	           				Log.d("actif.connection", "progress: ret=0");
	           			// Deleting only up to the dot leaves the block's final "\r\n" in front,
	           			// which the payload readers see as an empty line and skip, and which lets
	           			// a following "\r\n..\r\n" match at position 0.
	           			str_buffer.delete(0,idxo+3);
	           			asf=str_buffer.toString();
	           			// Once the accepted status is seen, scanning stops so the remaining text
	           			// is treated as payload.
	           			if (ok_found && !statusOKsent)
	           			{
	           					statusOKsent=true;
	           					break;
	           			}
	           		}
	           		else
	           			break;
        		}
        		// A "\r\n..\r\n" anywhere in the remaining text, or one flagged above, ends the
        		// header phase.
        		int idxo=asf.indexOf("\r\n..\r\n");
        		if (idxo>=0 || dots_found)
        		{
        			Log.d("actif.connection", "progress: !FOUND double dots!"); 
        			str_buffer.delete(0,idxo+6);
        			Log.d("actif.connection", "progress: 1.Double dots, break");
        			break;
        		}
        		readBuffer.clear();
        	}
            // Without a status of 1 nothing is written and the partial file is left as it was.
            if (!ok_found)
            {
            	sChannel.close();
            	Log.d("actif.connection", "close connection");
            	return false;	
            }
            readBuffer.clear();
            // Append mode, so resumed bytes follow the ones already on disk.
            fo = new FileOutputStream (output.getPath(),true);
            long start_time = System.currentTimeMillis();
            String t=str_buffer.toString();
            
            Log.d("actif.connection", "progress: start:"+t);
            // Text that arrived together with the header is the first payload and is decoded
            // before any further reads.
            this.reader = new BufferedReader(new StringReader(t),8196);
            
            String str="",oldstr="";
            long savelen=0;
            String o;
            int len=0;
	        // A line of "." or ".." ends the transfer and skips the streaming loop; "..." is
	        // ignored. A line of 80 Base64 characters decodes to 60 bytes and is written; a
	        // shorter piece is kept in oldstr and parsing stops, so the next read can complete it.
	        while ((str = reader.readLine()) != null)
	        {
	        	if (str.length()>0)
				{
	        		if (str.equals(".."))
	        		{
	        			ok_found=false;
						break;
	        		}
	        		if (str.equals("."))
	        		{
	        			ok_found=false;
	        			break;
	        		}
	        		if (str.equals("..."))//bizarre dots
					{
						str="";
		    			Log.d("actif.connection", "progress: ignoring....1");
						continue;
					}
					o=oldstr;
	        		if (o.length()>0)
					{
						str=o+str;
						oldstr="";
					}
	        		if (str.equals("..."))//bizarre dots
					{
	        			str="";
		    			Log.d("actif.connection", "progress: ignoring....1");
						continue;
					}
	        		if (str.length()>=4)
	        		{
						while (str.length()<4)
								str=str+"=";
						byte[] data=Base64.decode(str);
						len=data.length;
						if (len>=60)
						{
							if (read_count==0)
	        					Log.d("actif.connection", "progress:"+read_count+"]"+str);
							fo.write(data,0,len);
							savelen+=len;	
							lapsedSize+=len;
							read_count++;
						}
						else
						{
							
							oldstr=str;
							break;
						}
	        		}
					else
					{
						oldstr=str;
						break;
					}
				}
			}
	    	// From here the only carry-over between reads is oldstr.
	    	str_buffer.setLength(0);
	    	readBuffer.clear();
	    	// true until the first progress report has been published
	    	boolean firstloop=true;
	    	    
	    	// Streaming phase: each read is decoded and parsed on its own, and 10 seconds without
	    	// data ends the loop.
	    	while (ok_found) 
	       	{
	       		if (System.currentTimeMillis()-start_time>10000)
	       		{
	       			Log.d("actif.connection", "progress: no activity so break");
	       			break;
	       		}
	       		
	       		int nbytes = sChannel.read(readBuffer);
	       		if (nbytes == -1) 
	       		{
	       			Log.d("actif.connection", "progress: 2:nbytes < 0");
	       			break;
	       		}
	       		if (nbytes>0)
	       		{
	           		start_time = System.currentTimeMillis();
	           		readBuffer.flip();
	           		str_buffer.append(asciiDecoder.decode(readBuffer).toString());
	           		String asf=str_buffer.toString();
	       			// The held fragment from the previous read is prepended to the first non-empty
	       			// line of this read.
	       			reader = new BufferedReader(new StringReader(asf),8196);
	       			while ((str = reader.readLine()) != null)
	       			{
	   	            	if (System.currentTimeMillis()-start_time>10000)
	   	        		{
	   	        			Log.d("actif.connection", "progress: no activity so break:"+nbytes);  
	   	        			break;
	   	        		}
	       				if (str.length()>0)
						{
	       					if (str.equals(".."))
	       					{
	       						ok_found=false;
								break;
	       					}	
	       					if (str.equals("."))
	       					{
	       						ok_found=false;
								break;
	       					}	
	       					if (str.equals("..."))//bizarre dots
							{
								oldstr="";
								continue;
							}
	       					o=oldstr;
	   	            		if (o.length()>0)
	   	            		{
	   	            			str=o+str;
	   	            			oldstr="";
	   	            		}
	       					if (str.equals("..."))//bizarre dots
	       					{
	       						oldstr="";
	       						continue;
	       					}
	   	            		if (str.length()>=4)
	   	            		{
								byte[] data=Base64.decode(str);
								
								len=data.length;
								if (len>=60)
								{
									
									if (read_count==0)
	   		        					Log.d("actif.connection", "progress:"+read_count+"]"+str);
									
	       							fo.write(data,0,len);
	       							savelen+=len;	
	       							lapsedSize+=len;
									// Reports at the first write and then after each 204800 bytes;
									// with 1048576 of 4194304 bytes received, d3 is 0.25, so the
									// broadcast carries 25 and 0.25.
									if (savelen>204800 || firstloop) //200K
	   	           	        		{
										long pSec=System.currentTimeMillis()-start_time;
	   		        					double d1=lapsedSize;
	   		        					double d2=fileSize;
	   		        					double d3=d1/d2;
	   		        					int iprogress=(int) (100*d3);
	   		        					float download_progress=(float)d3;
	        							publishResults(file_path,file.getAbsolutePath(),150,iprogress,download_progress);
	   		        					long diskSpace=BravivexApplication.get_external_path().getUsableSpace();
	   		        					Log.d("actif.connection", "progress: size:"+lapsedSize+"/"+fileSize+" len:"+len+" available space="+String.valueOf(diskSpace)+" time_lapse:"+pSec);
	       								savelen=0;
										firstloop=false;
	   	           	        		}
									read_count++;
								}
								else
								{
									oldstr=str;
									break;
								}
	   	            		}
	   	            		else
	   	            		{
								oldstr=str;
								break;
	   	            		}
						}
	       			}
	       		}
	       		// While no end marker has been seen, the buffers are cleared and reading
	       		// continues; the text after a held fragment in this read is not kept.
	       		if (ok_found)
	       		{
	       			str_buffer.setLength(0);
	       			readBuffer.clear();
	       			continue;
	       		}
    			// After an end marker, the held fragment is padded with "=" to at least four
    			// characters and written even if it decodes to fewer than 60 bytes, since the last
    			// data line can be short.
    			if (oldstr.length()>0)
    			{
    				while (oldstr.length()<4)
    					oldstr=oldstr+"=";
    				byte[] data=Base64.decode(oldstr);
    				fo.write(data,0,data.length);
    				len=data.length;
    				lapsedSize+=data.length;
    				Log.d("actif.connection", "progress: 1. size:"+lapsedSize+"/"+fileSize+" len:"+len+" str:"+oldstr);
    				oldstr="";
    			}
    			else
    			if (str!=null)
    				Log.d("actif.connection", "progress: size:"+lapsedSize+"/"+fileSize+" len:"+len+" str:"+str);
    			break;
	       	}
    		// Writes a fragment still held when the loop ended by timeout or closed connection;
    		// the branch above clears oldstr, so a fragment is never written twice.
    		if (oldstr.length()>0)
        	{
    			while (oldstr.length()<4)
    				oldstr=oldstr+"=";
				byte[] data=Base64.decode(oldstr);
        		fo.write(data,0,data.length);
        		len=data.length;
        		lapsedSize+=data.length;
		    	Log.d("actif.connection", "progress: 2. size:"+lapsedSize+"/"+fileSize+" len:"+len+" str:"+oldstr);
        	}
    		Log.d("actif.connection", "progress: size:"+lapsedSize+"/"+fileSize+" len:"+len);
    		// The stream is closed before the rename so all appended bytes are on disk.
    		fo.close();
    		sChannel.close();
            // Success: a final broadcast with 100 and 1.0 is sent before the disk-space check.
            if (lapsedSize>=fileSize && fileSize>0)
            {
            	publishResults(file_path,file.getAbsolutePath(),150,100,1);
            	long diskSpace=BravivexApplication.get_external_path().getUsableSpace();
            	// The final file is deleted first so the rename can take its name; true is
            	// returned even when the rename log reports failure.
            	if (diskSpace>lapsedSize)
                {
            		Log.d("actif.connection", "progress: close:"+String.valueOf(lapsedSize));
	            	Log.d("actif.connection", "progress: delete:"+String.valueOf(lapsedSize));
	           		if (file.exists())
	           			file.delete();
	           		Log.d("actif.connection", "progress: rename:"+String.valueOf(lapsedSize));
	           		output.renameTo(file);
	           		if (file.exists())
						Log.d("actif.connection", "progress: rename_success:"+String.valueOf(lapsedSize));
					else
						Log.d("actif.connection", "progress: rename_failed:"+String.valueOf(lapsedSize));
	           		return true;
                }
                else
                {
                	// Not enough space: the partial file is deleted, so the next attempt starts
                	// from offset 0.
                	if (output!=null && output.exists())
                		output.delete();
                	return false;
                }
            }
            else
            {
            	// A short transfer keeps the partial file, so the next call resumes from its
            	// length.
            	Log.d("actif.connection", "close connection");
            	return false;	
            }
         }
         catch (SocketTimeoutException se) 
         {
        	 // Only a timeout closes the file and channel here; other exceptions are just logged,
        	 // and all of them fall through to return false.
        	 Log.d("actif.connection","error0:"+se.getMessage());
        	 try
        	 {
        		 if (fo!=null)
        			 fo.close();
        		 sChannel.close();
        	 }
        	 catch (IOException ioe)
        	 {}
         }
         catch (IOException ioe) 
         {
        	 Log.d("actif.connection","error1:"+ioe.getMessage());
         }
          catch (Exception e) 
         {
        	 Log.d("actif.connection","error2:"+e.getMessage());
         }
        return false;
    }

    /**
     * Adds up the bytes each write call sends until the whole remaining content is out, pausing 10
     * ms after every call; an exception ends the loop without being reported.
     */
    private void channelWrite (SocketChannel sChannel, ByteBuffer writeBuffer)
    {
  		long nbytes = 0;
  		long to_send = writeBuffer.remaining();
  		
  		// loop on the channel.write() call since it will not necessarily
  		// write all bytes in one shot
  		try
  		{
  			while (nbytes != to_send)
  			{
  				nbytes += sChannel.write(writeBuffer);
  		
  				try
  				{	
  					Thread.sleep(CHANNEL_WRITE_SLEEP);
  				}
  				catch (InterruptedException e){}
  			}
  		}
  		catch (Exception e)
  		{
  			
  		}
  	// Rewinding puts the position back to 0; prepWriteBuffer clears the buffer before the next
  	// message.
  	writeBuffer.rewind();
    }
    
    /**
     * Encodes with the platform default charset; a message over 4096 bytes makes put throw
     * BufferOverflowException, which openConnection catches and turns into false.
     */
    private void prepWriteBuffer(String stringData)
  	{
  		writeBuffer.clear();
  		writeBuffer.put(stringData.getBytes());
  		writeBuffer.flip();
  	
  	}
}
