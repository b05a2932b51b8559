package com.obrito.signagelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.imin.printerlib.port.UsbPrinter;
import com.posin.device.Printer;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.Chattext;
import com.bravivex.lib.UserStatus;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends BaseService  {

	public static synchronized void stopThread(ListenClientThread cThread) {
		if (cThread != null) {
			if (cThread.cThread != null) {
				cThread.exit_thread = true;
				if (cThread.readSelector != null) {
					Thread dthread = cThread.cThread;
					cThread.readSelector.wakeup();
					cThread.cThread = null;
					dthread.interrupt();
				}
			}
		}
	}

	public void RegisterQueueTerminal() {
		ListenClientThread t1 = new ListenClientThread();
		t1.LocalCht.command_id = 450;
		if (SignageApplication.QOSUserID.length() > 0) {
			t1.LocalCht.Text = "/*registerm " + SignageApplication.TerminalID + " " + SignageApplication.QOSUserID;
		} else {
			t1.LocalCht.Text = "/*registerm " + SignageApplication.TerminalID;
		}

		t1.LocalCht.Fromid = SignageApplication.UserID;
		t1.LocalCht.To = "COUNTER";
		t1.LocalCht.Room = "COUNTER";

		t1.IPAddress = SignageApplication.serverIpAddress;
		t1.init = true;
		Thread timerThread2 = new Thread(t1);
		t1.ThreadID = timerThread2.getId();
		timerThread2.start();

	}

	public void ContinueLogin() {

		last_time_invoked = System.currentTimeMillis();
		stopThread(SignageApplication.ListenThread);
		SignageApplication.ListenThread = new ListenClientThread();
		SignageApplication.ListenThread.LocalCht.command_id = 101;
		SignageApplication.ListenThread.LocalCht.Mode = 0;
		SignageApplication.ListenThread.LocalCht.Text = "/version " + getAppVersionName();
		SignageApplication.ListenThread.LocalCht.Fromid = SignageApplication.UserID;
		SignageApplication.ListenThread.listen_thread = true;
		SignageApplication.ListenThread.process_id = 146;
		SignageApplication.ListenThread.listen_block = SignageApplication.listen_block;

		SignageApplication.ListenThread.IPAddress = SignageApplication.serverIpAddress;
		startThread(SignageApplication.ListenThread);

	}

	public void RegisterDisplayTerminal() {
		if (registerTermCount < 2) {
			last_time_invoked = System.currentTimeMillis();
			if (SignageApplication.ListenThread != null) {
				stopThread(SignageApplication.ListenThread);
			}
			Log.d("onceServiceCore", "server_time: register display term...:"
					+ String.format("%d", Long.valueOf(System.currentTimeMillis())) + " deviceid:"
					+ SignageApplication.getDeviceId(this));
			ListenClientThread t1 = new ListenClientThread();
			t1.LocalCht.command_id = 450;
			t1.LocalCht.Mode = UDP_SERVER_PORT;
			t1.LocalCht.Text = "/!registerm " + SignageApplication.UserID;
			t1.LocalCht.Fromid = SignageApplication.UserID;
			t1.LocalCht.To = SignageApplication.getDeviceId(this);
			Calendar.getInstance();
			TimeZone tz = TimeZone.getDefault();
			Date now = new Date();
			// local time in seconds
			t1.LocalCht.Room = String.format("%d",
					Long.valueOf(System.currentTimeMillis() / 1000L + tz.getOffset(now.getTime()) / 1000));
			t1.init = true;
			t1.IPAddress = SignageApplication.serverIpAddress;
			t1.process_id = 135;
			Thread timerThread2 = new Thread(t1);
			t1.ThreadID = timerThread2.getId();
			timerThread2.start();
		}
	}

	public synchronized void startThread(ListenClientThread cThread) {
		if (cThread.cThread == null) {
			cThread.cThread = new Thread(cThread);
			cThread.ThreadID = cThread.cThread.getId();
			cThread.cThread.start();
		}
	}

	private static UsbPrinter usbPrinter = null;
	private int registerTermCount = 0;
	private String refresh_keyid = "";
	private boolean refresh_pluggin_now = false;
	private boolean queue_display_mode = false;
	private boolean printer_display_mode = false;
	private static int UDP_SERVER_PORT = 14084;
	private double prevtime = 0;

	private String Department = "";

	private static int MAX_CALL_QUEUE = 14;

	public final Lock _mutex;

	BluetoothAdapter mBluetoothAdapter;
	BluetoothDevice mmDevice;

	static PlugginManager plugginManager;

	public ArrayList<MixedArray> call_list = new ArrayList<MixedArray>();
	public Map call_list_queue = new HashMap();

	@Override
	public void sendAMessage(Chattext cht, int msg) {
		setCounter(0);
		if (cht.Text.length() >= 12) {
			if (queue_display_mode || SignageApplication.get_enable_local_login()) {
				if (cht.Text.substring(0, 10).equals("/extrainfo")) {
					if (cht.Room.equals("refresh_pluggin_now")) {
						refresh_pluggin_now = true;
						refresh_keyid = cht.Text.substring(11);
						Log.d("onceServiceCore", "timer: refresh: refresh_pluggin_now:" + refresh_pluggin_now);
					}
					if (cht.Room.equals("memo")) {
						_mutex.lock();
						String temp_availability = cht.Text.substring(11);
						UserStatus sd = SignageApplication.get_user_status(cht.Fromid);
						mOpenHelper.save_meta_data(cht.Fromid, "availability", temp_availability);
						if (sd != null) {
							if (!temp_availability.equals(sd.availability)) {
								sd.availability = temp_availability;
								sd.last_time_changed = System.currentTimeMillis();
							}
						} else {
							sd = new UserStatus();
							sd.user_id = cht.Fromid;
							sd.availability = temp_availability;
							sd.last_time_changed = System.currentTimeMillis();
							SignageApplication.set_user_status(sd);
						}
						Log.d("onceServiceCore", "local_msg: first: avail:" + temp_availability + " userid:" + cht.Fromid);
						UserStatus aa = SignageApplication.get_user_status(cht.Fromid);
						if (aa != null) {
							Log.d("onceServiceCore", "local_msg: first: avail2:" + aa.availability + " userid:"
									+ cht.Fromid);
						}
						_mutex.unlock();
					} else if (cht.Room.equals("terminal_label")) {
						_mutex.lock();
						String temp_label = cht.Text.substring(11);
						UserStatus sd = SignageApplication.get_user_status(cht.Fromid);
						mOpenHelper.save_meta_data(cht.Fromid, "terminal_label", temp_label);
						if (sd != null) {
							if (!temp_label.equals(sd.terminal_label)) {
								sd.terminal_label = temp_label;
							}
						}
						_mutex.unlock();
					}
				}
			}
		}

		if (cht.Text.length() >= 9) {
			if (cht.Size > 0) {
				if (cht.Text.substring(0, 9).equals("/QPTICKET")) {
					doPrintTicket(cht, 0);
				}
			}
		}

		if (cht.Text.length() >= 14) {
			if (cht.Size > 0) {
				if (cht.Text.substring(0, 14).equals("/ANDROID_PRINT")) {
					Printer printer = null;
					try {
						byte[] byteArray = cht.ByteArray.toByteArray();
						_mutex.lock();
						usbPrinter = new UsbPrinter(this);
						usbPrinter.initPrinter();
						_mutex.unlock();
						if (usbPrinter.getPrinterStatus() >= 0) {
							Log.d("onceServiceCore", "printer: usb");
							_mutex.lock();
							usbPrinter.writePort(byteArray, cht.Size);
							_mutex.unlock();
						} else {
							Log.d("onceServiceCore", "printer: default");
							printer = Printer.newInstance();
							printer.getOutputStream().write(byteArray);
						}
					} catch (Throwable e) {
						e.printStackTrace();
						Log.e("onceServiceCore", "print:" + e.getMessage());
					} finally {
						if (printer != null) {
							printer.close();
						}
					}
				}
			}
		}
		if (cht.Text.length() >= 12) {
			if (cht.Text.substring(0, 12).equals("/server_time")) {
				plugginManager.offset_second = Integer.valueOf(cht.Room);
				Department = cht.To;
				mOpenHelper.save_meta_data("department", "name", Department);

				Intent intent = new Intent("SERVICE_UPDATE");
				intent.putExtra("update_type", 124);
				intent.putExtra("offset_second", cht.Room);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

			}
		}
		if (cht.Text.length() >= 11) {
			if (cht.Text.substring(0, 11).equals("/device_cmd")) {
				Log.d("onceServiceCore", "timer: refresh: sendAMessage:7: what:" + msg + " txt:" + cht.Text + " Size:"
						+ cht.Size + " From:" + cht.Fromid + " To:" + cht.To + " rm:" + cht.Room + " mode:" + cht.Mode
						+ " status:" + cht.Status);
				byte[] byteArray = cht.ByteArray.toByteArray();
				String jsonarray = new String(byteArray);
				Log.d("device_cmd", jsonarray);
				try {
					JSONObject jobject = new JSONObject(jsonarray);
					Intent intent = getService();
					if (intent != null) {
						intent.putExtra("id", jobject.optInt("id"));
						intent.putExtra("json", jobject.toString());
						intent.putExtra("meta_value", jobject.optString("meta_value"));
						startService(intent);
					}
					if (jobject.has("restart_device")) {
						Log.d("onceServiceCore", "device_cmd: restart_device:" + jobject.optString("restart_device"));
					}
				} catch (JSONException e) {
					Log.d("device_cmd", e.getMessage());
				}
			}
		}

		if (cht.Text.length() >= 10) {
			if (cht.Text.substring(0, 10).equals("/ward_info")) {
				if (plugginManager.qos_mode && plugginManager.ward_info) {
					refreshQOS do_refresh = new refreshQOS();
					do_refresh.execute();
				}
			}
		}
		if (cht.Text.length() >= 6) {
			if (cht.Text.substring(0, 6).equals("/qosid")) {
				plugginManager.qosid = cht.Fromid;
				plugginManager.DisplayGroup = cht.Room;
				plugginManager.QOSServiceID = cht.To;
				if (plugginManager.qos_mode) {
					refreshQOS do_refresh = new refreshQOS();
					do_refresh.execute();
				}
			}
		}

		if (cht.Text.length() >= 14) {
			if (cht.Text.substring(0, 14).equals("/display_group")) {
				if (plugginManager.DisplayGroup.equals(cht.Room)) {
					plugginManager.qosid = cht.Fromid;
					if (plugginManager.qos_mode) {
						refreshQOS do_refresh = new refreshQOS();
						do_refresh.execute();
					}
				}
			}
		}

		if (cht.Text.length() >= 15 && printer_display_mode && queue_display_mode) {
			if (cht.Text.substring(0, 15).equals("/service_button")) {
				JSONArray jarray = new JSONArray();
				JSONObject jObject = new JSONObject();
				try {
					jObject.put("Service", cht.Room);
					jObject.put("Title", cht.To);
					jObject.put("Mode", cht.Fromid);
					String token = "";
					String token1 = "";
					String alias = cht.Text;
					if ((cht.Status & 1) == 1) {
						// skip the command, then alias and alias number
						StringTokenizer st = new StringTokenizer(alias);
						if (st.hasMoreElements()) {
							st.nextElement();
							if (st.hasMoreElements()) {
								token1 = (String) st.nextElement();
								if (st.hasMoreElements()) {
									token = (String) st.nextElement();
								}
							}
						}

					}
					if ((cht.Status & 2) == 2) {
						Log.d("onceServiceCore", "barcode:" + cht.Status + " service:" + cht.Room);
						jObject.put("barcode", 1);
					}
					jObject.put("Alias", token1);
					jObject.put("Alias_Num", token);
					jarray.put(jObject);
					Log.d("Alias", jObject.toString());
					Intent intent = new Intent("SERVICE_UPDATE");
					intent.putExtra("update_type", 125);
					intent.putExtra("jarray", jarray.toString());
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

				} catch (JSONException e) {
				}
			}
		}

		boolean playsound = false;
		if (cht.Text.length() >= 5) {
			if (queue_display_mode) {
				if (cht.Text.substring(0, 5).equals("/call") && cht.Size > 0) {
					byte[] byteArray = cht.ByteArray.toByteArray();
					try {
						String jsonarray = new String(byteArray, "UTF-8");
						Log.d("onceServiceCore", "playsound(0):" + jsonarray);
						if (cht.Mode >= 1) {

							MixedArray queue_details = Pherialize.unserialize(jsonarray).toArray();
							if (queue_details != null) {
								_mutex.lock();
								queue_details.put("time_start", System.currentTimeMillis());
								boolean found = false;
								if (call_list_queue.get(cht.Mode) == null) {
									found = true;
								}
								// mode 1 is always inserted, other modes only once
								if (cht.Mode == 1) {
									found = true;
								}
								if (found) {
									if (cht.Mode > 1) {
										call_list_queue.put(cht.Mode, queue_details);
									}
									call_list.add(queue_details);
									Log.d("onceServiceCore",
											"playsound(0): inserted: mode: " + cht.Mode
													+ " queue_num:" + queue_details.getArray(0).getString("queue_num")
													+ " size:" + call_list_queue.size());
								} else {
									Log.d("onceServiceCore",
											"playsound(0): already inserted:  mode: " + cht.Mode
													+ " queue_num:" + queue_details.getArray(0).getString("queue_num")
													+ " size:" + call_list_queue.size());
								}
								// drop the oldest entry of call_list_queue when it is full
								if (call_list_queue.size() > MAX_CALL_QUEUE) {
									Set keys = call_list_queue.keySet();
									Iterator itr = keys.iterator();
									long max_time = 0;
									int removekey = 0;
									while (itr.hasNext()) {
										int i = (int) itr.next();
										MixedArray queue_details_2 = (MixedArray) call_list_queue.get(i);
										long time_start = queue_details_2.getLong("time_start");
										long time_lapse = System.currentTimeMillis() - time_start;
										Log.d("onceServiceCore", "playsound(0): key:" + i + " time_lapse:"
												+ time_lapse);
										if (time_lapse > max_time) {
											max_time = time_lapse;
											removekey = i;
										}
									}
									if (removekey > 0) {
										call_list_queue.remove(removekey);
										Log.d("onceServiceCore", "playsound(0): removekey:" + removekey + " max_time:"
												+ max_time);
									}
								}
								_mutex.unlock();
							}
						}
						playsound = true;

					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}

		}
		if (!playsound) {
			// We can walk the list (backwards!) of Messengers and calling them
			for (int i = mClients.size() - 1; i >= 0; i--) {
				try {
					Chattext icht = new Chattext("");
					icht.command_id = cht.command_id;
					icht.Fromid = cht.Fromid;
					icht.Mode = cht.Mode;
					icht.Room = cht.Room;
					icht.Size = cht.Size;
					icht.Status = cht.Status;
					icht.Text = cht.Text;
					icht.To = cht.To;
					if (icht.Size > 0) {
						byte[] bytesTosend = cht.ByteArray.toByteArray();
						try {
							icht.ByteArray.write(bytesTosend);
						} catch (IOException e) {
							e.printStackTrace();
						}

					}

					Message message = new Message();
					message.what = msg;
					message.obj = icht;
					mClients.get(i).send(message);
				} catch (RemoteException e) {
					// The client is dead. Remove it from the list;
					// we are going through the list from back to front
					// so this is safe to do inside the loop.
					mClients.remove(i);
				}
			}
		}

	}

	public static String reverseHex(String hex) {
		String reverseHex = "";
		int end = hex.length();
		int start;
		while (end > 0) {
			start = end - 2;
			reverseHex += hex.substring(start, end);
			end = start;

		}
		return reverseHex;

	}

	private String getDoubleAsHexString(double d) {
		long doubleBits = java.lang.Double.doubleToRawLongBits(d);
		return java.lang.Long.toHexString(doubleBits);
	}

	private void Reconnect() {
		last_time_invoked = System.currentTimeMillis();
		if (SignageApplication.ListenThread != null) {
			stopThread(SignageApplication.ListenThread);
		}
		SignageApplication.ListenThread = new ListenClientThread();
		SignageApplication.ListenThread.LocalCht.command_id = 102;
		SignageApplication.ListenThread.LocalCht.Text = "/version " + "1.0.0.0";
		SignageApplication.ListenThread.LocalCht.Fromid = SignageApplication.UserID;
		SignageApplication.ListenThread.listen_thread = true;
		SignageApplication.reconnect = true;
		SignageApplication.ListenThread.listen_block = false;

		SignageApplication.ListenThread.IPAddress = SignageApplication.serverIpAddress;
		startThread(SignageApplication.ListenThread);

	}

	private void CheckAlive() {
		if (SignageApplication.ListenThread != null) {
			Calendar cal = Calendar.getInstance();
			cal.get(Calendar.YEAR);
			cal.get(Calendar.MONTH);
			cal.get(Calendar.DAY_OF_MONTH);
			double val = prevtime;
			long val1 = (long) val;
			long val2 = (long) ((val - val1) * 1000000000000.0);
			String hex = getDoubleAsHexString(val);
			if (hex.length() == 15) {
				hex += "0";
			}
			if (hex.length() == 0) {
				hex = "0000000000000000";
			}
			if (hex.equals("0")) {
				hex = "0000000000000000";
			}
			String s3 = reverseHex(hex);
			Log.d("onceServiceCore", "check_alive: alive prevtime:" + prevtime + "val2:" + val2 + " hex:" + hex
					+ " s3:" + s3);
			ListenClientThread t1 = new ListenClientThread();
			t1.TAG = "check_alive";
			t1.LocalCht.command_id = 450;
			t1.LocalCht.Text = "/alive " + s3;
			t1.LocalCht.Fromid = SignageApplication.UserID;
			t1.LocalCht.To = Long.toString(val1);
			t1.LocalCht.Room = Long.toString(val2);
			t1.bcommand = true;
			t1.encode_fromid = true;
			SignageApplication.check_alive = true;
			SignageApplication.ListenThread.iAlive = 0;
			t1.IPAddress = SignageApplication.serverIpAddress;
			t1.process_id = 134;
			Thread timerThread2 = new Thread(t1);
			t1.ThreadID = timerThread2.getId();
			timerThread2.start();

		}
	}

	public static String getMd5Hash(String s) {
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			byte[] messageDigest = digest.digest(s.getBytes());
			BigInteger number = new BigInteger(1, messageDigest);
			String md5 = number.toString(16);
			while (md5.length() < 32)
				md5 = "0" + md5;
			return md5;
		} catch (NoSuchAlgorithmException e) {
			Log.e("error", "MD5:" + e.getMessage());
			return null;
		}
	}

	public void Login() {
		last_time_invoked = System.currentTimeMillis();
		ListenClientThread t1 = new ListenClientThread();
		t1.LocalCht.command_id = 5;
		t1.LocalCht.Text = getMd5Hash(SignageApplication.Password);
		t1.LocalCht.Fromid = SignageApplication.UserID;
		t1.bcommand = true;
		t1.IPAddress = SignageApplication.serverIpAddress;
		t1.process_id = 124;
		Thread timerThread2 = new Thread(t1);
		t1.ThreadID = timerThread2.getId();
		timerThread2.start();
	}

	void findBT() {
		try {
			Log.d("onceServiceCore", "Bluetooth: findBT");
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				Log.d("onceServiceCore", "Bluetooth: No adapter available");
			}

			if (!mBluetoothAdapter.isEnabled()) {
				Log.d("onceServiceCore", "Bluetooth: not enabled.");
				return;
			}

			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			mmDevice = null;
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					if (device.getName().equals("Printer001")) {
						mmDevice = device;
						break;
					}
				}
			}
			if (mmDevice != null) {
				Log.d("onceServiceCore", "Bluetooth: device found.");
			} else {
				Log.d("onceServiceCore", "Bluetooth: device not found.");
			}
		} catch (Exception e) {
			Log.d("onceServiceCore", "Bluetooth: error." + e.getMessage());

		}
	}

}
