package com.obrito.signagelib;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.Chattext;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;

public class OnceServiceCore extends BaseService {
	private boolean queue_display_mode;
	private int bKeepRunning;
	DatagramSocket udp_socket;

	
	private static int UDP_SERVER_PORT = 14084;
	private static int MAX_UDP_DATAGRAM_LEN = 2400;
	private static int MAX_CALL_QUEUE = 14;
	public ArrayList<MixedArray> call_list;
	public Map call_list_queue;
	public final Lock _mutex;
	class loadCalcSolat extends AsyncTask<Context, ProgressBar, JSONArray> {

		@Override
		protected JSONArray doInBackground(Context... params) {
			
			do_load_calc_notify();
			
			return null;	
		}

		@Override
	    protected void onPostExecute(final JSONArray result) {
		}

	}

	private class MyDatagramReceiver extends Thread{
		private String lastMessage = "";
		@Override
		public void run() {
			bKeepRunning = 2;
			Log.d("onceServiceCore","playsound(1): starting udp server on port:"+UDP_SERVER_PORT);
			int buff_size = MAX_UDP_DATAGRAM_LEN;

			byte[] message = new byte[buff_size];
			DatagramPacket packet = new DatagramPacket(message, message.length);

			Chattext chattext;
			try {
				udp_socket = new DatagramSocket(UDP_SERVER_PORT);
				int next = 0;
				bKeepRunning = 3;
				while(bKeepRunning >= 3){
					
					udp_socket.receive(packet);

					lastMessage = new String(message, 0, packet.getLength());
					Log.d("onceServiceCore","playsound(1):"+lastMessage);
					
					chattext = new Chattext(lastMessage);
					next = chattext.FillNext();

					Log.d("onceServiceCore","playsound(1):"+chattext.Text+" next:"+next);
					

					boolean command_handled = false;

					if(chattext.Text.length()>=9 && chattext.Size>0 && chattext.Text.substring(0, 9).equals("/QPTICKET")){
						doPrintTicket(chattext,1);
						command_handled = true;
					}
					if(chattext.Text.length()>=5 && queue_display_mode && ! command_handled && chattext.Text.substring(0, 5).equals("/call") && chattext.Size>0){

						byte[] text_ba = chattext.ByteArray.toByteArray();
						try {
							String text = new String(text_ba,"UTF-8");
							
							Log.d("onceServiceCore","playsound(1):"+text);
							//prevent 2 call request for same queue number
							if(chattext.Mode >= 1){
								MixedArray callx = Pherialize.unserialize(text).toArray();
								
								if(callx != null){
									long max_time = 0,time_lapse;
									_mutex.lock();
									callx.put("time_start", System.currentTimeMillis());
									if(call_list_queue.get(chattext.Mode) == null){
										call_list_queue.put(chattext.Mode, callx);
										call_list.add(callx);
										Log.d("onceServiceCore","playsound(1): inserted: mode: "+chattext.Mode+" queue_num:"+callx.getArray(0).getString("queue_num")+" size:"+call_list_queue.size());
									}else{
										Log.d("onceServiceCore","playsound(1): already inserted: mode: "+chattext.Mode+" queue_num:"+callx.getArray(0).getString("queue_num")+" size:"+call_list_queue.size());
									}
									// queue full: drop the entry that has waited longest
									if(call_list_queue.size()>MAX_CALL_QUEUE){
										int key = 0,removekey = 0;
										max_time=0;
										for (Iterator<Integer> it=call_list_queue.keySet().iterator(); it.hasNext(); ) {
											key = it.next();
											MixedArray call = (MixedArray) call_list_queue.get(key);
											long time_start = call.getLong("time_start");
											time_lapse = System.currentTimeMillis() - time_start;
											Log.d("onceServiceCore","playsound(1): key:"+key+" time_lapse:"+time_lapse);
											if(time_lapse > max_time){
												removekey = key;
												max_time = time_lapse;
											}
										}
										if(removekey>0){
											call_list_queue.remove(removekey);
											Log.d("onceServiceCore","playsound(1): removekey:"+removekey+" max_time:"+max_time);
										}
									}
									_mutex.unlock();
								}
							}
						}catch(IOException e){
							Log.d("onceServiceCore","playsound(1): IOException:"+e.getStackTrace());
							
						}
					}
					
					
					
				}
			} catch (Throwable e) {
				Log.d("onceServiceCore","playsound(1): Throwable:"+e.getStackTrace());
			}
			if(udp_socket!=null) {
				udp_socket.close();
				udp_socket = null;
				
				Log.d("onceServiceCore","playsound(1): stopped udp server on port:"+UDP_SERVER_PORT);
			}
			bKeepRunning = 0;
		}

		public void kill() {
			bKeepRunning = 0;  	
		}

		public String getLastMessage() {
			return lastMessage;
		}

	}
}
