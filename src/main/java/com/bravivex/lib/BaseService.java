/*
 * Provides a base Android service that keeps a list of bound client Messengers, runs a 500 ms
 * timer tick, and on API 26+ runs in the foreground with a blank notification, leaving the empty
 * hook methods for subclasses to fill in. Clients register their replyTo Messenger and then
 * receive integer status codes broadcast in loops over mClients. The inner ListenClientThread
 * talks to a TCP server in a line-based text protocol: it sends one request of two-letter tagged
 * lines ended by ".\r\n..\r\n", splits replies on "\r\n.\r\n" and stops at "\r\n..\r\n". In listen
 * mode it keeps one non-blocking socket under two selectors; otherwise it opens a blocking socket,
 * exchanges one request and its replies, then closes. Connection state is shared through static
 * fields of BravivexApplication and through last_time_invoked, which is pushed back when the
 * listen socket is lost.
 */
package com.bravivex.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseService extends Service  {
	protected DatabaseHandler mOpenHelper;

	/**
	 * Set in onStartCommand from the "stop" or "start" extra; when it is still true at onDestroy,
	 * stopForeground is skipped.
	 */
	protected boolean service_restart = false;
	/**
	 * Once true, later start commands go to defaultStartCommamd instead of launching the activity
	 * again through play().
	 */
	protected boolean ActivityExecuted = false;
	/**
	 * Static, so it is shared by every instance: set true at the end of onCreate and false in
	 * onDestroy.
	 */
	protected static boolean isRunning = false;
	/**
	 * Stamped in onCreate and on each read event from the listen socket; when that socket is lost
	 * it is set 307500 ms into the past instead of to the current time.
	 */
	public long last_time_invoked = 0;

	public void onCreate() {
		super.onCreate();
		last_time_invoked = System.currentTimeMillis();

		mOpenHelper = BravivexApplication.getHelper(this);		
		String serverip = mOpenHelper.get_meta_data("client", "ipaddress", "127.0.0.1");
		BravivexApplication.serverIpAddress=serverip;

		// Notification channels and the two-argument Notification.Builder exist only from API 26,
		// so older devices skip the channel and never call startForeground.
		if (Build.VERSION.SDK_INT >= 26) {		
			String CHANNEL_ID = getStringResourceByName(this,"default_notification_channel_id");
			CharSequence name = getStringResourceByName(this,"app_name");
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
			NotificationManager notificationManager = (NotificationManager)(getSystemService(NOTIFICATION_SERVICE));
			notificationManager.createNotificationChannel(mChannel);

            Notification notification =
                    new Notification.Builder(this, CHANNEL_ID)
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .setContentTitle("")
                            .setContentText("")
						    .build();

			// Id 1 is the notification id; the same notification is removed by
			// stopForeground(true) in onDestroy.
			startForeground(1, notification);

			Log.d(atag,"startForeground");
		}

		Log.d(atag,"Created!");
		// First tick runs at once (delay 0), then every timerInterval ms on the Timer's own
		// background thread, not on the main thread.
		timer.scheduleAtFixedRate(new TimerTask() {

			public void run() {
				onTimerTick();
			}

		}, 0, timerInterval);

		isRunning = true;	
	}


	/**
	 * Initialized when the service object is built, so it already exists when onCreate schedules
	 * on it even though it is declared below.
	 */
	private Timer timer = new Timer();
	private String atag = "baseService";
	public long timerInterval = 500; // 0.5 second
	/**
	 * time_to_check + wait_check is 310000 ms; the listen thread backdates last_time_invoked by
	 * that sum minus 2500, i.e. 307500 ms.
	 */
	public long time_to_check = 300000; // 300 sec = 5 minutes
	public long wait_check = 10000; // 10 sec.
    

	/**
	 * An exception escaping a TimerTask kills the java.util.Timer thread and cancels every later
	 * tick, so all Throwables are caught and logged here.
	 */
	private void onTimerTick() {
		try{
			TimerTick();
		} catch(Throwable t){ //you should always ultimately catch all exceptions in timer tasks.
			Log.e(atag, "Timer: Tick Failed.", t);
		}
	}		

	/**
	 * Called every 500 ms from the Timer thread; overrides must not touch views directly and
	 * should return quickly, because fixed-rate runs catch up after a delay.
	 */
	public void TimerTick() {
		// to be overridden
	}


	/**
	 * Values of Message.what sent by bound clients; 1 and 2 are handled by IncomingHandler itself
	 * and every other value goes to handleMainMessage.
	 */
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_SET_INT_VALUE = 3;
	public static final int MSG_SET_STRING_VALUE = 4;
	public static final int MSG_START_LOGIN= 5;	

	//for command id
	public static final int LOGIN_START = 124;
	public static final int MSG_COMMITTEE_FLAG = 137;
	
	/**
	 * Status codes broadcast to registered clients as Message.what; AFTER_TERMINAL_REGISTER is
	 * passed to sendAMessage after a terminal registration reply.
	 */
	public static final int SET_CONNECT_DONE = 102;
	static final int SET_START_CONNECT = 101;
	public static final int SET_CONNECT_FAILED = 104;
	static final int SET_DISCONNECT = 106;
	public static final int SET_DONE_REGISTER_TERM=107;
	static final int SET_READ_BLOCK_FAILED = 139;
	public static final int SET_LISTEN_CLIENT = 146;
	public static final int AFTER_TERMINAL_REGISTER=998;

	/**
	 * Kept in registration order and may hold duplicates, so a client registered twice gets every
	 * broadcast twice; an entry is dropped when sending to it throws RemoteException.
	 */
	public ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	/**
	 * Built when the service object is created; its Handler binds to the looper of the
	 * constructing thread, and onBind hands out its binder.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	protected UpdateHandler mUpdateHandler = new UpdateHandler();

	public boolean reconnect=false; // set when the listen socket drops
	
	class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				Log.d(atag,"MSG_REGISTER_CLIENT");
				// ArrayList.remove below drops only the first matching entry, so each registration
				// needs its own unregister.
				mClients.add(msg.replyTo);
				break;

			case MSG_UNREGISTER_CLIENT:
				Log.d(atag,"MSG_UNREGISTER_CLIENT");
				mClients.remove(msg.replyTo);
				break;
			default:
				handleMainMessage(msg);
				break;
			}
		}
	}

	public void handleMainMessage(Message msg){
		//overwrite
	}

	/**
	 * Any failure, including a missing package, gives 0 rather than an exception.
	 */
	public int getAppVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Unlike getAppVersionCode, a missing package here surfaces as an unchecked RuntimeException.
	 */
	public String getAppVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}


	/**
	 * Looks a string resource up by name at run time; an unknown name makes getIdentifier return
	 * 0, getString then throws, and the empty string is returned.
	 */
	private String getStringResourceByName(Context context, String aString)
	{
		String packageName = context.getPackageName();
		String res="";
		try{
			res = context.getString(context.getResources().getIdentifier(aString, "string", packageName));
		}catch(Exception e){
		}  
		return res;
	}
	
	// subclasses supply the activity to launch
	public Intent getSignalActivity(){
		return null; //overwrite
	}

	/**
	 * Needs getSignalActivity to return a non-null Intent, because flags are added to it without a
	 * check.
	 */
	public void play(){
		Log.d(atag,"Starting:play!");
		Intent intent_a = getSignalActivity(); 
		// The three flags are distinct single bits, so adding them equals OR-ing them;
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
		intent_a.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);
 		startActivity(intent_a);		
		Log.d(atag,"Starting: play!..done");
	}

	
	/**
	 * Hook for start commands after the first; its return value is ignored, since onStartCommand
	 * always returns START_STICKY itself.
	 */
	public int defaultStartCommamd(Intent intent, int flags, int startId){
		return START_STICKY;
	}

	/**
	 * Example: a first start whose intent lacks "start" leaves ActivityExecuted false, so play()
	 * runs once; every later start, or a start with "start"=true while isRunning is false, goes to
	 * defaultStartCommamd.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(atag, "Starting: Received start id " + startId + ": " + intent+" ActivityExecuted:"+ActivityExecuted);
		// A sticky restart can deliver a null intent, in which case the flags are left as they
		// were.
		if (intent != null){
			if (isRunning){
				service_restart = intent.getBooleanExtra("stop", false);
				Log.i(atag, "Starting: 0. Received start id " + startId + ": " + intent + " ActivityExecuted:"+ActivityExecuted+" service_restart:"+service_restart);
			}else{
				service_restart = intent.getBooleanExtra("start", false);
				Log.i(atag, "Starting: 1. Received start id " + startId + ": " + intent + " ActivityExecuted:"+ActivityExecuted+" service_restart:"+service_restart);		
				if (service_restart){
					ActivityExecuted = true;
					service_restart = false;
				}
			}		
		}
		if (ActivityExecuted == false){
			ActivityExecuted = true;
			play();
		}
		else{
			defaultStartCommamd(intent, flags, startId);
		}

		// START_STICKY asks the system to recreate the service after it is killed, redelivering a
		// null intent.
		return START_STICKY;
	}


	/**
	 * Sends a bare Message with only what set to each registered client.
	 */
	public void sendEmptyMessage(int aWhat){
		int i;

		// Walks from the end so that removing a dead client at index i does not shift the entries
		// still to be visited.
		for (i=mClients.size()-1;i>=0;i--){
			try {
				Message mS = new Message();
				mS.what = aWhat;
				mClients.get(i).send(mS);
			} catch (RemoteException e) {
				mClients.remove(i);
			}	
		}
	}	

	/**
	 * Hook; the listen thread calls it with a null Chattext and process_id to report a failed
	 * connection, and with received replies otherwise.
	 */
	public void sendAMessage(Chattext LocalCht, int aWhat){
		//need override
	}

	/**
	 * Reached through FilterCommand with the reply's command_id as aWhat and the thread's
	 * process_id as command.
	 */
	public void sendAMessage(Chattext LocalCht, int aWhat, int command){
		//need override
	}

	public void service_handleMessage(Message msg){
		//need override
	}

	/**
	 * Messages posted to mUpdateHandler run on its looper thread and are passed on to
	 * service_handleMessage.
	 */
	public class UpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			service_handleMessage(msg);
		}
	}

	/**
	 * Every bind returns the same Messenger; clients then register with MSG_REGISTER_CLIENT and a
	 * replyTo.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();	
		if (timer != null)
			timer.cancel();

		// When service_restart is true the foreground notification is left in place.
		if (service_restart == false){
			stopForeground(true);
		}

		isRunning = false;
	}

	public static boolean isRunning()
	{
		return isRunning;
	}

	
	/**
	 * One instance serves one connection: with listen_thread set it keeps a persistent
	 * non-blocking socket open and reacts to server pushes; otherwise it sends LocalCht once over
	 * a blocking socket, reads the replies and closes.
	 */
	public class ListenClientThread implements Runnable {
		public long ThreadID;
		public Selector readSelector = null;		
		public Selector connectSelector = null;
		public Thread cThread = null;
		private SocketChannel sChannel;
		public int TcpPort = BravivexApplication.TcpPort;
		private ByteBuffer readBuffer;
		private ByteBuffer writeBuffer;
		private CharsetDecoder asciiDecoder;
		/**
		 * Both byte buffers hold 4096 bytes, so one outgoing request must encode to at most that
		 * many bytes or put() throws BufferOverflowException.
		 */
		private static final int BUFFER_SIZE = 4096;
		private static final long CHANNEL_WRITE_SLEEP = 10;
		/**
		 * Makes SET_LISTEN_CLIENT go out only for the first complete reply block on this instance.
		 */
		private boolean listen_init = false;
		public int iCount = 0;
		public int iAlive = 0;
		public String TAG = "CALLBUTTON";
		/**
		 * Snapshot of BravivexApplication.connected taken at the start of run(), used to restore
		 * that flag after a failed or pending connect.
		 */
		boolean original_connected = false;
		/**
		 * When true, FR lines carry the Base64 of BravivexApplication.UserID before Fromid, and
		 * replies with Status above 0 are streamed through FilterCommand.
		 */
		public boolean encode_fromid = false;
		/**
		 * Ensures the caller's sendAMessage(…, process_id) notification is issued at most once per
		 * exchange.
		 */
		boolean ret_process_id = false;
		int CountChatItem = 0;
		public boolean listen_thread = false; // true for the persistent listen socket
		public boolean init;
		/**
		 * Becomes true when an init exchange gets a reply with Status 1; it switches on the second
		 * read phase.
		 */
		private boolean proceed;
		/**
		 * When true, replies are handed to sendAMessage or FilterCommand as they are parsed.
		 */
		public boolean bcommand;
		public boolean listen_block;
		/**
		 * The outgoing request; its fields decide which tagged lines are sent.
		 */
		public Chattext LocalCht;
		public String IPAddress;
		public int process_id;
		public boolean sameidconnected;
		public boolean error_read;
		/**
		 * Counts consecutive end-of-stream reads in processSelectionKey; any read of 0 or more
		 * bytes resets it to 0.
		 */
		private int iCountEOF;
		/**
		 * Checked between selector waits; a thread with it set returns without touching the shared
		 * connection flags afterwards.
		 */
		public boolean exit_thread;


		/**
		 * Besides resetting its own fields, construction clears the app-wide
		 * BravivexApplication.reconnect and check_alive flags.
		 */
		public ListenClientThread(){
			iCount = 0;
			iAlive = 0;
			init = false;
			proceed = false;

			bcommand = false;
			listen_block = false;
			BravivexApplication.reconnect = false;
			LocalCht = new Chattext("");
			IPAddress = "";
			process_id = 0;
			BravivexApplication.check_alive = false;
			sameidconnected = false;
			error_read = false;
			iCountEOF = 0;
			exit_thread = false;
		}

		/**
		 * Java deserialization of a whole byte array; class or I/O errors are logged and give
		 * null.
		 */
		public Object deserializeObject(byte[] b) {
			try {
				ObjectInputStream in = new ObjectInputStream(
						new ByteArrayInputStream(b));
				Object object = in.readObject();
				in.close();

				return object;
			}
			catch(ClassNotFoundException cnfe) {
				Log.e(TAG, "class not found error", cnfe);

				return null;
			}
			catch(IOException ioe) {
				Log.e(TAG, "io error", ioe);

				return null;

			}
		}

		/**
		 * Serializes o with Java object streams; a non-serializable object raises an IOException
		 * and null is returned.
		 */
		public byte[] serializeObject(Object o) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				ObjectOutput out = new ObjectOutputStream(bos);
				out.writeObject(o);
				out.close();

				byte[] buf = bos.toByteArray();

				return buf;
			}
			catch(IOException ioe) {
				Log.e(TAG, "error", ioe);

				return null;
			}
		}

		/**
		 * With ainit false the idle counter iCount is reset to 0 before the reply is forwarded;
		 * with true it is left alone.
		 */
		public void FilterCommand(Chattext cht, boolean ainit)
		{
			if (ainit == false)	
				iCount = 0; //count = 0, for reset

			sendAMessage(cht, cht.command_id, process_id);
		}

		/**
		 * Encodes aString with the platform default charset into writeBuffer and writes it all.
		 */
		private void sendMessage(SocketChannel sChannel, String aString) {
			prepWriteBuffer(aString);
			channelWrite(sChannel, writeBuffer);
		}    	

		/**
		 * Loops because a write may transfer only part of the buffer, sleeping 10 ms after each
		 * attempt; any exception stops the loop with the rest unsent.
		 */
		private void channelWrite(SocketChannel sChannel, ByteBuffer writeBuffer) {
			long nbytes = 0;
			long toWrite = writeBuffer.remaining();

			// Loop on the channel.write() call since it will not necessarily
			// write all bytes in one shot
			while (nbytes != toWrite) {
				try {
					nbytes += sChannel.write(writeBuffer);
				} catch (Exception e) {

					break;
				}

				// Wait for a small bit of time to give the write buffer a chance
				// to drain out
				try {
					Thread.sleep(CHANNEL_WRITE_SLEEP);
				} catch (InterruptedException e) {
					// ignore
				}
			}

			// Position goes back to 0 after the write; prepWriteBuffer clears the buffer before
			// the next use.
			writeBuffer.rewind();
		}


		/**
		 * clear, put, flip leaves position 0 and limit at the byte count, ready for channelWrite.
		 */
		private void prepWriteBuffer(String aString) {
			writeBuffer.clear();
			writeBuffer.put(aString.getBytes());
			writeBuffer.flip();
		}    	    	


		/**
		 * Returns 1 when the connection or read went on normally and 0 when it failed or hit end
		 * of stream; readIncomingMessages treats 0 as fatal.
		 */
		public int processSelectionKey(SelectionKey selKey) throws IOException {
			// Since the ready operations are cumulative,
			// need to check readiness for each operation

			if (selKey.isValid() && selKey.isConnectable()) {
				// Get channel with connection request
				SocketChannel ch = (SocketChannel)selKey.channel();
				// For a non-blocking channel, finishConnect returns false while the connection is
				// still pending and throws if it failed.
				boolean success = ch.finishConnect();
				if (!success) {    		    		
					// connection failed
					selKey.cancel();
					BravivexApplication.connecting = false;

					Log.d(TAG,"CONNECTION FAILED!");

					for (int i=mClients.size()-1;i>=0;i--){
						try {
							Message mS = new Message();
							mS.what = SET_CONNECT_FAILED;
							mClients.get(i).send(mS);
						} catch (RemoteException e) {
							mClients.remove(i);
						}	
					}

					return 0; // 	connection failed		    		
				}

				// Cancels only the key in connectSelector; the OP_READ registration in
				// readSelector stays active.
				selKey.cancel();
				Log.d(TAG,"CONNECTED!");
				ProcessInitialization(ch);

				return 1; //connected success	    		
			}

			if (selKey.isValid() && selKey.isReadable()) {		    	
				SocketChannel sChannel = (SocketChannel)selKey.channel();	

				if (listen_thread){
					Log.d(TAG,"deregister SelectionKey.OP_READ");
					// Read interest is turned off while this read is handled and turned back on
					// below, so the selector does not report the same channel again meanwhile.
					selKey.interestOps(selKey.interestOps() & ~SelectionKey.OP_READ);

					// A read event on the listen socket counts as proof of life, so the idle
					// timestamp is refreshed and the pending alive check cleared.
					if (sChannel == BravivexApplication.listenSocket){
						last_time_invoked = System.currentTimeMillis();
						BravivexApplication.check_alive = false;
						Log.d(TAG,"listen socket invoked!:"+this);
					}
				}

				readBuffer.clear();
				StringBuffer aMessage = new StringBuffer();
				long nbytes = 0;
				int Pos;
				Chattext InChat = new Chattext("");

				// Keeps reading, including zero-byte reads on a non-blocking channel, until end of
				// stream or until the block terminator "\r\n..\r\n" has arrived.
				while (true) {
					nbytes = sChannel.read(readBuffer);

					// On end of stream the loop ends, even if an unterminated message is still
					// queued; complete messages were already parsed on earlier passes.
					if (nbytes == -1) {
						iCountEOF+=1;
						break;
					}
					iCountEOF = 0;
					iCount = 0;

					// flip exposes exactly the bytes just read to the US-ASCII decoder, which
					// throws on any byte above 127.
					readBuffer.flip();
					String strDecode = asciiDecoder.decode(readBuffer).toString();
					aMessage.append(strDecode);
					String temp = aMessage.toString();		    		
					while(true){
						Pos = temp.indexOf("\r\n.\r\n");
						if (Pos<0)
							break;

						// Example: for "CD 5\r\n.\r\n..\r\n", Pos is 4, the message is the first 9
						// chars, and deleting 7 chars leaves "\r\n..\r\n" so the terminator check
						// below finds it at 0.
						String L = temp.substring(0, Pos+5); // one message

						InChat.Init(L);
						while(true){
							int ret = InChat.FillNext();
							if (ret==1)
								FilterCommand(InChat, false); //overwrite							
							else
								break;
						}

						//remove from queue
						aMessage.delete(0, Pos+3);
						temp = aMessage.toString();

					}

					// Without a terminator the buffer is cleared for the next read; with one, the
					// server is acknowledged and reading stops.
					if (temp.indexOf("\r\n..\r\n")==-1){
						readBuffer.clear(); // clear it
					}
					else{
						Log.d(TAG,"!FOUND double dots listen! cmdid="+String.valueOf(InChat.command_id));

						// Same ".\r\n..\r\n" ending that every request uses, sent back as
						// acknowledgement of the block.
						String reply = ".\r\n..\r\n";
						sendMessage(sChannel,reply);

						if (listen_init==false){
							listen_init = true;
							for (int i=mClients.size()-1;i>=0;i--){
								try {
									Message mS = new Message();
									mS.what = SET_LISTEN_CLIENT; 
									mClients.get(i).send(mS);
								} catch (RemoteException e) {
									mClients.remove(i);
								}	
							}
						}
						break;
					}
				}

				// After a terminator break the buffer still holds at least the 6-char
				// "\r\n..\r\n", so a complete block always lands here; the listen thread then
				// re-enables reads and broadcasts process_id as the what code.
				if (aMessage.length() > 0 && iCountEOF == 0){
					if (listen_thread){
						Log.d(TAG,"re-register SelectionKey.OP_READ:"+aMessage.length());

						selKey.interestOps(selKey.interestOps() | SelectionKey.OP_READ);	    								
						sendEmptyMessage(process_id); //only listen thread	    							    							    			
					}				    						
					return 1;
				}else{
					if (sChannel.isConnected()) {
						// A read that hit end of stream is treated as a lost connection, even
						// though the channel still reports itself connected.
						if (iCountEOF >= 1){
							// End of stream on a connected channel is handled as a lost
							// connection.
							Log.d(TAG,"detect -1>=1");
							selKey.cancel();
							if (sChannel == BravivexApplication.listenSocket){
								// Backdates the timestamp by 307500 ms, which is 2500 ms short of
								// time_to_check + wait_check, and marks the socket for reconnect.
								last_time_invoked = System.currentTimeMillis()-(time_to_check+wait_check-2500);
								BravivexApplication.check_alive = true;
								BravivexApplication.connected = false;
								BravivexApplication.disconnected = false;

								reconnect = true;
							}
							return 0;
						}else{
							Log.d(TAG,"still connected ret=1"); 

							if (listen_thread){
								Log.d(TAG,"re-register SelectionKey.OP_READ:0");
								selKey.interestOps(selKey.interestOps() | SelectionKey.OP_READ);	    								
							}

							return 1;
						}
					}else{
						Log.d(TAG,"ret=0");			    			
						selKey.cancel();

						if (sChannel == BravivexApplication.listenSocket){
							last_time_invoked = System.currentTimeMillis()-(time_to_check+wait_check-2500);
							BravivexApplication.check_alive = true;
							BravivexApplication.connected = false;
							BravivexApplication.disconnected = false;

							reconnect = true;						
						}
						return 0;
					}
				}
			}	

			// Keys that are neither connectable nor readable are passed over as success.
			return 1;
		}

		/**
		 * Runs two phases on the listen socket: wait on connectSelector until the connection is
		 * up, then block on readSelector and handle each read until a stop condition, returning
		 * with error_read set on failure.
		 */
		private void readIncomingMessages() {
			boolean connected = false;
			int iResult=1;
			try {
				while (true){
					try {
						// The connect selector is polled only until the connection is marked as
						// established, or the thread is stopped. After that, only readSelector is
						// used.
						while (!BravivexApplication.connected && !exit_thread){
							// On the first pass only, restores connected to its value from before
							// run() cleared it; if that was true, the loop ends after this single
							// select.
							if (connected==false){
								if (original_connected)
									BravivexApplication.connected = true;

								connected = true;
							}

							// Blocks until the connect completes; ProcessInitialization sets
							// connected true on success, which ends this loop.
							BravivexApplication.total_event =  connectSelector.select();		
							if (BravivexApplication.total_event> 0) { // Activity on the Selector	
								Set<SelectionKey> readyKeys =  connectSelector.selectedKeys();	    	

								Iterator<SelectionKey> iter = readyKeys.iterator();	    	    
								while (iter.hasNext()) {
									SelectionKey aKey = iter.next();	    	    	

									// IMPORTANT: Need to remove the key from the queue
									// or a phantom event will be received
									iter.remove();

									try {
										iResult = processSelectionKey(aKey);
										if (iResult==0){
											Log.d(TAG,"cancel selKey.cancel");
											aKey.cancel();	    												
										}
									}catch (IOException e) {
										Log.d(TAG,"error:"+e.getMessage());
										aKey.cancel();
									}
								}	    		    		

								Log.d(TAG,"while loop done");
								
								if (BravivexApplication.disconnected){
									Log.d(TAG,"DISCONNECTED0!");
									return;
								}


							}	    		    		
						}	    			    			    	
			        
						// Blocks until the server sends data; the flags below are checked after
						// every wake-up.
						BravivexApplication.total_event =  readSelector.select();
					} catch (IOException e) {
						Log.d(TAG,"wait for event error");
						error_read = true;
						return;
					}

					if (exit_thread){
						Log.d(TAG,"exit_thread!");						
						return;
					}

					if (BravivexApplication.disconnected){
						Log.d(TAG,"DISCONNECTED1!");
						return;
					}

					if (error_read)
						return;

					// iResult keeps the value of the last key handled in this pass, or of an
					// earlier pass when the set is empty.
					Set<SelectionKey> readyKeys =  readSelector.selectedKeys();	    	
					Iterator<SelectionKey> iter = readyKeys.iterator();

					while (iter.hasNext()) {
						SelectionKey key = iter.next();
						iter.remove();	 	
						try {
							iResult = processSelectionKey(key);
						}catch (IOException e) {
							Log.d(TAG, "read:"+e.getMessage());
							key.cancel();
						}
					}

					// A 0 from processSelectionKey means connect failure or end of stream, so the
					// thread stops reading.
					if (iResult==0){
						Log.d(TAG,"RET=0");
						error_read = true;
						return;
					}
					else{
						if (iResult<0){
							Log.d(TAG,"RET="+String.valueOf(iResult));
							error_read = true;
							return;
						}
					}

					// Another part of the program can set disconnected to ask this loop to end;
					// the same 307500 ms backdating marks the link as lost.
					if (BravivexApplication.disconnected){
						Log.d(TAG,"DISCONNECTED!");
						last_time_invoked = System.currentTimeMillis()-(time_to_check+wait_check-2500);
						BravivexApplication.connected = false;
						return;
					}

					
					// sameidconnected is only read here, so it must be set from outside this
					// method for the loop to end this way.
					if (sameidconnected || error_read)
						break;

				}//while (true)
			}
			catch (Exception e) {
				// Any other exception, such as a decoding error, ends the loop with the same
				// backdating as a lost link.
				Log.d(TAG,e.getMessage()+" LOOP BREAK!");
				last_time_invoked = System.currentTimeMillis()-(time_to_check+wait_check-2500);
				error_read = true;				
			}
		}

		/**
		 * Sends LocalCht as a request right after connecting; a listen thread returns at once,
		 * while a blocking connection reads replies, runs the registration steps when init is set,
		 * then closes.
		 */
		public boolean ProcessInitialization(SocketChannel sChannel) throws IOException {

			Log.d(TAG,"C: Connected:"+IPAddress);	
			if (init){
				BravivexApplication.initializing = true;	    		
			}

			BravivexApplication.disconnected	= false; 
			String cmd = "";
			// Example request for command 5 with only Fromid "A" set: "CD 5\r\nFR
			// A\r\n.\r\n..\r\n"; TX precedes CD only when Text is non-empty.
			if (LocalCht.Text.length()>0)
				cmd = "TX " + LocalCht.Text + "\r\n";
			cmd += "CD " + String.valueOf(LocalCht.command_id) + "\r\n";

			// With encode_fromid an FR line is sent even when Fromid is empty, then holding only
			// the encoded user id.
			if (LocalCht.Fromid.length() > 0){
				if (encode_fromid){
					cmd +=  "FR " + Base64.encodeBytes(BravivexApplication.UserID.getBytes(), 0, BravivexApplication.UserID.length())+" " + LocalCht.Fromid + "\r\n";
				}
				else{
					cmd +=  "FR " + LocalCht.Fromid + "\r\n";
				}
			}
			else{
				if (encode_fromid){
					cmd +=  "FR " + Base64.encodeBytes(BravivexApplication.UserID.getBytes(), 0, BravivexApplication.UserID.length())+" " + "\r\n";
				}		    		
			}

			if (LocalCht.To.length() > 0)
				cmd +=  "TO " + LocalCht.To + "\r\n";

			if (LocalCht.Status > 0)
				cmd += "ST " + String.valueOf(LocalCht.Status) + "\r\n";

			if (LocalCht.Mode > 0)
				cmd += "MD " + String.valueOf(LocalCht.Mode) + "\r\n";

			if (LocalCht.Room.length() > 0)
				cmd +=  "RM " + LocalCht.Room + "\r\n";    	    	

			// Example: 130 bytes give "SZ 130" and three BF lines of 60, 60 and 10 bytes; an empty
			// array still gives one BF line of zero bytes, because the do-while runs once.
			if (LocalCht.qnumber != null){
				cmd +=  "SZ " + String.valueOf(LocalCht.qnumber.length) + "\r\n";	    			
				int dataSize = LocalCht.qnumber.length;	    			
				int offset = 0;
				int nChunkSize;
				do	    			
				{
					nChunkSize = Math.min(60, dataSize - offset);
					String data = Base64.encodeBytes(LocalCht.qnumber, offset, nChunkSize);    			  
					cmd += "BF " + data + "\r\n";
					offset += nChunkSize;
				}
				while (offset < dataSize);
				// Cleared so the payload is sent with only the first request built from this
				// Chattext.
				LocalCht.qnumber=null; //for once
			}

			String query = cmd + ".\r\n..\r\n";  
			Log.d(TAG,"SendMessage");
			sendMessage(sChannel,query);    	

			// The listen socket does not wait for a reply here; incoming data is picked up later
			// through readSelector.
			if (listen_thread){
				BravivexApplication.connected = true;
				Log.d(TAG,"Listen to incoming...listen thread");
				if (BravivexApplication.reconnect == false)
					sendEmptyMessage(SET_CONNECT_DONE); //only listen socket	    				
				return true; //means listen socket!	    			
			}	    	

			readBuffer.clear();    	    	
			StringBuffer aMessage = new StringBuffer();
			boolean finding = false;
			int Pos;
			int nbytes;
			// A blocking read: this loop waits until bytes arrive or the server closes the stream.
			while ((nbytes = sChannel.read(readBuffer)) != -1) {
				readBuffer.flip();

				aMessage.append(asciiDecoder.decode(readBuffer).toString());

				String temp = aMessage.toString();		    		
				while(true){
					// A block that starts with "..\r\n" or ".\r\n" has those markers dropped
					// before message parsing.
					int dotDotPos = temp.indexOf("..\r\n");
					if (dotDotPos==0){
						aMessage.delete(0, dotDotPos + 4);
						break;
					}
					int dotPos = temp.indexOf(".\r\n");
					if (dotPos==0){
						aMessage.delete(0, dotPos + 3);
						break;
					}

					Pos = temp.indexOf("\r\n.\r\n");

					if (Pos<0)
						break;

					String L = temp.substring(0, Pos+5); // one message

					// This LocalCht is a new local that shadows the field, so the outgoing request
					// object is not modified.
					Chattext	LocalCht = new Chattext(L);
					if (LocalCht.FillNext()==1){
						if (bcommand)
							sendAMessage(LocalCht, process_id);

						// Only the first reply with Status 1 during an init exchange is treated as
						// the registration result.
						if (init==true && proceed==false){
							Log.d(TAG,"init=true " + L);	    				
							if (LocalCht.Status==1){
								proceed = true;
								BravivexApplication.DisplayID = LocalCht.To;
								
								if (LocalCht.Text.length() > 0){
									BravivexApplication.TerminalID = LocalCht.Text;
								}

								Log.d(TAG,"fromid="+LocalCht.Fromid);	    						

								// Fromid is split on whitespace. Example: "X 1 7" sets
								// enabled_next true and access_right 7; a non-numeric second or
								// third token makes parseInt throw NumberFormatException.
								StringTokenizer st = new StringTokenizer(LocalCht.Fromid);
								String aToken;
								int aCount=0;
								while (st.hasMoreElements()) {

									aToken = (String)st.nextElement();
									aCount+=1;
									Log.d(TAG,"Token="+String.valueOf(aCount)+" "+aToken);

									if (aCount==2){
										if (Integer.parseInt(aToken)>0){
											BravivexApplication.enabled_next=true;
										}else
											BravivexApplication.enabled_next=false;
									}	    					    							

									if (aCount==3){
										BravivexApplication.access_right = Integer.parseInt(aToken);
									}	    					    							
								}

								if (BravivexApplication.enabled_next)
									Log.d("CB","FIFO Enabled!");
								else
									Log.d(TAG,"FIFO disabled!");											    					    						

								sendAMessage(LocalCht, AFTER_TERMINAL_REGISTER);
							}
						}
					}

					//remove from queue
					aMessage.delete(0, Pos+3);
					temp = aMessage.toString();

					// Right after registration succeeds, message parsing stops for this read so
					// the terminator check below runs next.
					if (proceed){
						if (finding==false){
							finding = true;
							break;
						}
					}

				}

				// Removing Pos1+6 chars drops everything up to and including the terminator.
				int Pos1 = temp.indexOf("\r\n..\r\n");
				if (Pos1 >=0){
					aMessage.delete(0, Pos1+6);
					break;
				}else
					readBuffer.clear();
			}

			// Second phase after registration: every parsed field goes to FilterCommand with ainit
			// true until the next terminator, then the server gets an acknowledgement.
			if (proceed){
				readBuffer.clear();
				while ((nbytes = sChannel.read(readBuffer)) != -1) {
					readBuffer.flip();
					aMessage.append(asciiDecoder.decode(readBuffer).toString());

					String temp = aMessage.toString();	    			    					    			

					while(true){ 
						Pos = temp.indexOf("\r\n.\r\n");
						if (Pos<0)
							break;

						String L = temp.substring(0, Pos+5); // one message
						Chattext	LocalCht = new Chattext(L);

						while(true){
							int ret = LocalCht.FillNext();
							if (ret==1)
								FilterCommand(LocalCht, true); //overwrite clear the count
							else
								break;
						}

						//remove from queue
						aMessage.delete(0, Pos+3);
						temp = aMessage.toString();	    					

					}

					int Pos1 = temp.indexOf("\r\n..\r\n");
					if (Pos1 >=0)
						break;

					readBuffer.clear();
				}

				String reply = ".\r\n..\r\n";
				sendMessage(sChannel,reply);

				if (init){
					sendEmptyMessage(SET_DONE_REGISTER_TERM);
				}	    			
			}	

			if (listen_thread){
				BravivexApplication.connected = true;

				String reply = ".\r\n..\r\n";
				sendMessage(sChannel,reply);
				Log.d(TAG,"Listen to incoming...listen thread");    		

				BravivexApplication.ErrorString = "Connected!";
				sendEmptyMessage(SET_READ_BLOCK_FAILED);
			}else{
				if (init)
					sendEmptyMessage(SET_CONNECT_DONE);

				this.sChannel.close(); // no more input coming
				Log.d(TAG,"SOCKET CLOSE id="+String.valueOf(process_id));
			}	    	

			return true;		
		}

		/**
		 * Sets up buffers and the socket, then either hands a listen socket to
		 * readIncomingMessages or performs one blocking request and reply exchange, ending by
		 * reconciling the BravivexApplication flags.
		 */
		public void run() {
			try {
				boolean dotdot = false;
				// A listen thread replaces the selectors and the previous listen socket, so only
				// one listen connection is open at a time.
				if (listen_thread){  
					if (readSelector!=null){
						readSelector.close();
						readSelector = null;
						BravivexApplication.listenSocket.close();
					}
					if (readSelector == null){
						readSelector = Selector.open();	    				
					}
					//
					if (connectSelector!=null){
						connectSelector.close();
						connectSelector = null;
					}
					if (connectSelector == null)
						connectSelector  = Selector.open();
					//
					if (BravivexApplication.reconnect == false)
						sendEmptyMessage(SET_START_CONNECT);
					BravivexApplication.disconnected = false;
				}

				// Taken before the listen path clears connected, so readIncomingMessages and a
				// failed connect can restore it.
				original_connected = BravivexApplication.connected;

				// Create nio ByteBuffers
				writeBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
				// Direct buffers of 4096 bytes each; a single read takes at most that many bytes,
				// so longer replies arrive over several reads.
				readBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);

				// US-ASCII
				asciiDecoder = Charset.forName("US-ASCII").newDecoder();    		

				// Open a connection to the server
				try {
					if (IPAddress.length()>1){
						if (IPAddress.charAt(0) =='/')
							IPAddress = IPAddress.substring(1);						
					}

					Log.d(TAG,"Connecting..."+IPAddress+" Thread="+String.valueOf(ThreadID)+" TcpPort:"+TcpPort);
					InetSocketAddress socketAddress = new InetSocketAddress(IPAddress, TcpPort);	    			
					sChannel = SocketChannel.open();

					// The listen socket is published to BravivexApplication.listenSocket so
					// processSelectionKey can tell its events apart from others.
					if (listen_thread){
						BravivexApplication.connected = false;
						BravivexApplication.listenSocket = sChannel;
						sChannel.socket().setKeepAlive(true);// Keepalive
					}
					
					// Non-blocking mode is required for selector registration; the same channel
					// gets OP_CONNECT on one selector and OP_READ on the other.
					if (listen_thread){
						sChannel.configureBlocking(false); // configure the channel
						sChannel.register(connectSelector, SelectionKey.OP_CONNECT);
						sChannel.register(readSelector, SelectionKey.OP_READ);
					}else
						sChannel.configureBlocking(true); // configure the channel

					BravivexApplication.connecting = true;
					BravivexApplication.iConnecting = 0;

					// A non-blocking connect usually returns before the link is up;
					// processSelectionKey finishes it when the connect event fires.
					if (listen_thread){
						try{
							sChannel.connect(socketAddress);	    				
						}catch(Exception e){
							BravivexApplication.ErrorString = e.getMessage();
							Log.d(TAG, BravivexApplication.ErrorString);
							sendEmptyMessage(SET_READ_BLOCK_FAILED);
							BravivexApplication.connected = false;
							return;
						}
					}else{
						// Blocks for up to 5000 ms; a timeout throws SocketTimeoutException, which
						// the IOException handler below reports as a failed exchange.
						sChannel.socket().connect(socketAddress, 5000); // 5 s timeout
						if (!sChannel.isConnected() && (listen_thread==false || listen_block)){
							sChannel.close();
							Log.d(TAG,"C: Connecting...failed!");
							if (listen_thread && original_connected)
								BravivexApplication.connected = true;
							return;
						}
					}

					BravivexApplication.connecting = false;
					BravivexApplication.iConnecting = 0;

					// Everything after readIncomingMessages runs once the listen socket's reading
					// has stopped for any reason.
					if (listen_thread){
						Log.d(TAG,"readIncomingMessages()");
						BravivexApplication.disconnected = false;
						readIncomingMessages();
						Log.d(TAG,"readIncomingMessages() Done! Thread="+String.valueOf(ThreadID));

						sChannel.close(); // no more input coming
						// a stopped thread leaves the flags to the listen thread that replaced it
						if (exit_thread)
							return;

						// Order matters: clients hear SET_DISCONNECT before connected is cleared
						// and disconnected is reset.
						if (BravivexApplication.disconnected)
							sendEmptyMessage(SET_DISCONNECT);
						
						if (BravivexApplication.disconnected)
							BravivexApplication.connected = false; 
						
						if (sameidconnected){
							BravivexApplication.connected = false;
							BravivexApplication.auto_login = false;
							BravivexApplication.app_timer_on = false;
						}
						
						BravivexApplication.disconnected = false; 
						BravivexApplication.connecting = false;
						
						// Example: if reading stopped on error_read while connected was still
						// true, disconnected ends up true.
						if (BravivexApplication.connected){
							BravivexApplication.disconnected = true;
						}
						
						return;
					}
				} catch (IOException e) {
					// A listen thread reports the failure to clients directly; a one-shot thread
					// reports it to sendAMessage with a null Chattext.
					Log.d(TAG,"C: Connecting...failed:" + "Exception: " + e.getMessage());					
	    			if (listen_thread){	
	    				BravivexApplication.connecting = false;
	    				sendEmptyMessage(SET_CONNECT_FAILED);
	    			}else{
	    				sendAMessage(null, process_id); //null message mean failed
	    			}	    			
					return;
				}

				Log.d(TAG, "Connected to:"+IPAddress);

				if (init==true){
					BravivexApplication.initializing = true;	    		
				}

				// Same request format as ProcessInitialization builds, here for the blocking path.
				BravivexApplication.disconnected	= false; 
				String cmd = "";
				if (LocalCht.Text.length()>0)
					cmd = "TX " + LocalCht.Text + "\r\n";
				cmd += "CD " + String.valueOf(LocalCht.command_id) + "\r\n";

		    	if (LocalCht.Fromid.length() > 0){
		    		if (encode_fromid){
		    			cmd +=  "FR " + Base64.encodeBytes(BravivexApplication.UserID.getBytes(), 0, BravivexApplication.UserID.length())+" " + LocalCht.Fromid + "\r\n";
		    		}
		    		else{
		    			cmd +=  "FR " + LocalCht.Fromid + "\r\n";
		    		}
		    	}
		    	else{
		    		if (encode_fromid){
		    			cmd +=  "FR " + Base64.encodeBytes(BravivexApplication.UserID.getBytes(), 0, BravivexApplication.UserID.length())+" " + "\r\n";
		    		}		    		
		    	}

				if (LocalCht.To.length() > 0)
					cmd +=  "TO " + LocalCht.To + "\r\n";

				if (LocalCht.Status > 0)
					cmd += "ST " + String.valueOf(LocalCht.Status) + "\r\n";

				if (LocalCht.Mode > 0)
					cmd += "MD " + String.valueOf(LocalCht.Mode) + "\r\n";

				if (LocalCht.Room.length() > 0)
					cmd +=  "RM " + LocalCht.Room + "\r\n";    	    	

				if (LocalCht.qnumber != null){
					cmd +=  "SZ " + String.valueOf(LocalCht.qnumber.length) + "\r\n";	    			
					int dataSize = LocalCht.qnumber.length;	    			
					int offset = 0;
					int nChunkSize;
					do	    			
					{
						nChunkSize = Math.min(60, dataSize - offset);

						String data = Base64.encodeBytes(LocalCht.qnumber, offset, nChunkSize);
						cmd += "BF " + data + "\r\n";
						offset += nChunkSize;
					}
					while (offset < dataSize);
					LocalCht.qnumber=null; //for once
				}

				String query = cmd + ".\r\n..\r\n";  
				sendMessage(sChannel,query);    	
		    	
				readBuffer.clear();

				StringBuffer aMessage = new StringBuffer();
				int nbytes = 0;
				int Pos;
				Chattext InChat=new Chattext("");
				boolean finding = false;
				// Reads until the server closes the stream or a terminator ends the exchange as
				// decided below.
				while (true) {
					nbytes = sChannel.read(readBuffer);

					if (nbytes == -1) {
						Log.d(TAG, "no more data break, balance len="+String.valueOf(aMessage.length()));
						break;
					}		    		

					readBuffer.flip();
					String strDecode = asciiDecoder.decode(readBuffer).toString();
					
					aMessage.append(strDecode);
					String temp = aMessage.toString();		    		
					while(true){
						// A block starting with "..\r\n" means the server has finished; the caller
						// is notified once through sendAMessage with process_id.
						int dotDotPos = temp.indexOf("..\r\n");
						if (dotDotPos==0){
							if (ret_process_id==false){
								BravivexApplication.on_receiving_data = false;
								sendAMessage(InChat, process_id);
								ret_process_id = true; 
							}	    						    						    							    						
							aMessage.delete(0, dotDotPos + 4);
							temp = aMessage.toString();
							Log.d("CB","found dot dot \r\n, break balance len="+String.valueOf(aMessage.length()));
							break;
						}

						// Deleting 4 chars from "\r\n..\r\n" leaves "\r\n", so a buffer of at most
						// 2 chars sets dotdot and ends parsing for this read.
						int dotPos = temp.indexOf("\r\n..\r\n");
						if (dotPos==0){
							if (ret_process_id==false){
								BravivexApplication.on_receiving_data = false;
								sendAMessage(InChat, process_id);	    						    						    			
								ret_process_id = true;
							}	    						    						    							    						

	    					aMessage.delete(0, dotPos + 4);
	    					temp = aMessage.toString();
	    					Log.d(TAG,"!FOUND double dots! before proceed="+String.valueOf(aMessage.length()));
	    					if (aMessage.length() <=2){
	    						dotdot = true;
	    						break;
	    					}	    						
	    				}

						// A leading ".\r\n" left behind by the previous delete is dropped before
						// looking for the next message.
						dotPos = temp.indexOf(".\r\n");
						if (dotPos==0){
							aMessage.delete(0, dotPos + 3);
							temp = aMessage.toString();	    						    			

							if (aMessage.length()==0)
								break;
							else
								Log.d(TAG,"found dot \r\n, break balance len="+String.valueOf(aMessage.length()));
						}

						Pos = temp.indexOf("\r\n.\r\n");
						if (Pos<0)
							break;

						String L = temp.substring(0, Pos+5); // one message

						if (process_id==134){
							Log.d(TAG,String.valueOf(CountChatItem));
						}
						
						// InChat is reused across messages, so after the loop it holds the last
						// reply parsed.
						InChat.Init(L);

						int ret = InChat.FillNext();
						if (ret==1){
							CountChatItem +=1;
							if (bcommand){
								// 124 is the value of LOGIN_START; a reply with non-empty Text
								// sets loginok.
								if (process_id==124){
									if (InChat.Text.length()>0)
										BravivexApplication.loginok = true;
									else
										BravivexApplication.loginok = false;
								}	    							

								ret_process_id = true;
								// Each parsed reply is also copied into the app-wide
								// SharedChattext for other parts of the program to read.
								BravivexApplication.SharedChattext.Fromid = InChat.Fromid;
								BravivexApplication.SharedChattext.Room = InChat.Room;
								BravivexApplication.SharedChattext.Status = InChat.Status;
								BravivexApplication.SharedChattext.Mode = InChat.Mode;

								BravivexApplication.SharedChattext.To = InChat.To;
								BravivexApplication.SharedChattext.Text = InChat.Text;
								BravivexApplication.SharedChattext.command_id = InChat.command_id;
								
								Log.d(TAG,"count:"+String.valueOf(CountChatItem)+" process_id="+String.valueOf(process_id)+
										" size="+String.valueOf(InChat.Size)+" status="+String.valueOf(InChat.Status)+" id="+String.valueOf(InChat.command_id));
								
								// Replies with Status above 0 and encode_fromid set are streamed
								// through FilterCommand; all others go to sendAMessage.
								if (InChat.Status>0){
									if (encode_fromid)
										BravivexApplication.on_receiving_data = true;
									else
										BravivexApplication.on_receiving_data = false;
								}else
									BravivexApplication.on_receiving_data = false;

								if (BravivexApplication.on_receiving_data==false)
									sendAMessage(InChat, process_id);
								else
									FilterCommand(InChat, true);
							}


							if (init==true && proceed==false){
								Log.d(TAG,"init=true " + L);	    				
								if (InChat.Status==1){
									proceed = true;
									BravivexApplication.DisplayID = InChat.To;
									
									if (InChat.Text.length() > 0){
										BravivexApplication.TerminalID = InChat.Text;
									}

									Log.d(TAG,"fromid="+InChat.Fromid);	    						

									StringTokenizer st = new StringTokenizer(InChat.Fromid);
									String aToken;
									int aCount=0;
									while (st.hasMoreElements()) {

										aToken = (String)st.nextElement();
										aCount+=1;
										Log.d(TAG,"Token="+String.valueOf(aCount)+" "+aToken);

										if (aCount==2){
											if (Integer.parseInt(aToken)>0){
												BravivexApplication.enabled_next=true;
											}else
												BravivexApplication.enabled_next=false;
										}	    					    							

										if (aCount==3){
											BravivexApplication.access_right = Integer.parseInt(aToken);
										}	    					    							
									}

									Log.d(TAG,"message handler0.2!");
									sendAMessage(InChat, AFTER_TERMINAL_REGISTER);
								}
							}
							
						}else{
							Log.d(TAG,"ret=0");
						}

						//remove from queue
						aMessage.delete(0, Pos+3);
						temp = aMessage.toString();

						if (process_id==134){
							Log.d(TAG,"3.134="+temp);
						}									

						if (proceed){
							if (finding==false){
								finding = true;
								break;
							}
						}


					}

					// With only dotdot set Pos1 is -1, and delete(0, 5) clears the remaining 2
					// chars, because StringBuffer.delete clamps its end to the length.
					int Pos1 = temp.indexOf("\r\n..\r\n");
					if (Pos1 >=0 || dotdot){
						Log.d(TAG,"!FOUND double dots!");
						// Without encode_fromid a terminator always ends the exchange; with it,
						// reading goes on while the last reply's Status is non-zero.
						if (encode_fromid==false){
							aMessage.delete(0, Pos1+6);
							Log.d(TAG,"1.Double dots, break");
							break;

						}else{
							if (InChat.Status==0){
								aMessage.delete(0, Pos1+6);
								Log.d(TAG,"Status=0, break");
								break; 
							}else
								aMessage.delete(0, Pos1+6);
						}
					}

					readBuffer.clear();
					dotdot = false;
				} //socket read

				// Same second phase as in ProcessInitialization, entered when the registration
				// reply arrived in this exchange.
				if (proceed){
					readBuffer.clear();

					while ((nbytes = sChannel.read(readBuffer)) != -1) {
						readBuffer.flip();
						aMessage.append(asciiDecoder.decode(readBuffer).toString());

						String temp = aMessage.toString();	    			    					    			

						while(true){ 
							Pos = temp.indexOf("\r\n.\r\n");
							if (Pos<0)
								break;

							String L = temp.substring(0, Pos+5); // one message

							InChat.Init(L);
							while(true){
								int ret = InChat.FillNext();
								if (ret==1)
									FilterCommand(InChat, true); //overwrite clear the count
								else
									break;
							}

							//remove from queue
							aMessage.delete(0, Pos+3);
							temp = aMessage.toString();	    					

						}

						int Pos1 = temp.indexOf("\r\n..\r\n");
						if (Pos1 >=0)
							break;

						readBuffer.clear();
					}

					String reply = ".\r\n..\r\n";
					sendMessage(sChannel,reply);

					if (init){
		    			sendAMessage(InChat, SET_DONE_REGISTER_TERM);	    						    			
					}	    			
				}


				// Ordering seen by the caller: SET_DONE_REGISTER_TERM, then SET_CONNECT_DONE, then
				// the reply notification if none was sent yet.
				if (init==true){
					sendAMessage(InChat, SET_CONNECT_DONE);
				}

				// Guarantees a command exchange reports back once even when no terminator was
				// seen, passing whatever InChat last held.
				if (ret_process_id==false && bcommand==true){
					sendAMessage(InChat, process_id);
					ret_process_id = true;
				}	    					    	

				sChannel.close(); // no more input coming
				Log.d(TAG,"SOCKET CLOSE id="+String.valueOf(process_id));
				return;

			}catch (IOException e) {
				Log.d(TAG,e.getMessage()+" id="+String.valueOf(process_id));
			}
			catch(Exception e) {
				// Failures other than I/O, such as parse errors, also clear the app-wide connected
				// flag.
				Log.e(TAG, "Error", e);
				BravivexApplication.connected = false;
			}
		}
	}

}
