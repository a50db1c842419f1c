/*
 * Runs a bound Android service that connects to one BLE gamepad over GATT, turns its input reports
 * into button and axis arrays broadcast as intents, and drives vibration writes from a worker
 * thread. initialize() must run first, since connect() and the GATT helpers give up without an
 * adapter. connect() then starts connectGatt, and the callback broadcasts the state, starts
 * service discovery, enables report notifications and queues one vibration. Each report, whether
 * notified or read, goes through handleCharacteristic, which drops repeats and masks bytes, and
 * then through dispatchPacket, which decodes it by its first byte. The command queue links Alert
 * to the vibration thread, and close() ends that thread with a negative value.
 */
package com.xj.gamesir.sdk.bluetooth.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.Constants;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

// 负责与手柄通信 service
@SuppressLint("NewApi")
public class BluetoothBLeService extends Service {
	private String deviceAddress;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;

	/**
	 * Holds STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED; connect() sets connecting,
	 * and the GATT callback sets connected or disconnected.
	 */
	private int connectionState = STATE_DISCONNECTED;

	/**
	 * The vibration thread runs one vibrate() for each positive value it takes; Alert() puts 1 and
	 * close() puts -1, which ends the thread's loop.
	 */
	private BlockingQueue<Integer> commandQueue = new LinkedBlockingQueue<Integer>();

	/**
	 * Created once by initialize() and set back to null by close() after it has been joined.
	 */
	private Thread commandThread = null;
	/**
	 * Set by handleServices when the encode control characteristic is found; vibrate() writes to
	 * it, and while it is null the write only logs and returns.
	 */
	private BluetoothGattCharacteristic encodeControlCharacteristic = null;

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	/**
	 * Passed to handleServices as isEncode and checked in onCharacteristicWrite; while false,
	 * discovery writes the two-byte value and handle writes lead to a read of the control
	 * characteristic.
	 */
	private static boolean encodeMode = false;

	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";


	public final static UUID GAMESIR_BLE_SERVICE_UUID = UUID
			.fromString(SampleGattAttributes.GAMESIR_BLE_SERVICE_UUID_STR);

	public final static UUID GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID = UUID
			.fromString(SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR);


	private static final String TAG = BluetoothBLeService.class.getSimpleName();
	//移动以及按键方向数据对应
	float motionValues[] = new float[8];
	/**
	 * keyCodes holds 1 for pressed and 0 for released: 0 to 9 are A, B, X, Y, L1, R1, L2, R2,
	 * select and start, 10 to 13 the hat's up, down, left and right, 14 and 15 the thumb buttons
	 * and 16 mode; motionValues holds the sticks at 0 to 3, the triggers at 4 and 5 and hat x and
	 * y at 6 and 7.
	 */
	int keyCodes[] = new int[17];
	/**
	 * Bit code of the last hat position: 1 up, 2 down, 4 left, 8 right, with diagonals as sums
	 * such as 5 for up-left and 10 for down-right; 0 is neutral.
	 */
	public int hatchange;

	/**
	 * Enables the notifications of the gamepad service's handle and encode handle characteristics,
	 * so that Android hands their reports to onCharacteristicChanged, and finds the encode control
	 * characteristic and keeps it for later vibration writes. A null list does nothing, and
	 * exceptions are printed rather than thrown.
	 */
	private void handleServices(List<BluetoothGattService> serviceList,
			boolean isEncode) {
		try {
			if (serviceList == null) {
				return;
			}
			for (BluetoothGattService ser : serviceList) {
				String serviceUUID = ser.getUuid().toString();
				// 处理手柄 service
				if (SampleGattAttributes.GAMESIR_BLE_SERVICE_UUID_STR
						.equals(serviceUUID)) {
					List<BluetoothGattCharacteristic> listCha = ser
							.getCharacteristics();
					for (BluetoothGattCharacteristic gs : listCha) {
						// 打开手柄数据上报的通知
						if (SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR.equals(gs.getUuid().toString())
								|| SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR.equals(gs.getUuid().toString())) {
							setCharacteristicNotification(gs, true);
						}
						if (gs.getUuid()
								.toString()
								.equals(SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_CONTROL_UUID_STR)) {
							encodeControlCharacteristic = gs;
							// The two-byte value is written only outside encode mode; that write
							// then reaches onCharacteristicWrite, which reads the same
							// characteristic back because it is not a handle characteristic.
							if (!isEncode) {
								byte[] changeToEncodeData = new byte[] {07,00};
								LogUtil.d(GamesirUtil.LOGTAG, "write ChangeToEncodeCharacteristic");
								writeCharactertisticData(
										encodeControlCharacteristic,
										changeToEncodeData);
							}
						}
					}
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	// Implements callback methods for GATT events that the app cares about. For
	// example,connection change and services discovered.
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		// A successful connect stops scanning, broadcasts the device name and starts discovery,
		// which continues in onServicesDiscovered; any status other than success is handled like a
		// disconnect.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			LogUtil.d(GamesirUtil.LOGTAG,
					"--1111---onConnectionStateChange  status = " + status
							+ " newState=" + newState);

			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					connectionState = STATE_CONNECTED;
					BluetoothInstance.getInstance().scanLeDevice(
							getApplicationContext(), false);

					Intent intent = new Intent(Constants.ACTION_BLE_CONNECTED);
					intent.putExtra(Constants.BLE_DEVICE_NAME,
							bluetoothAdapter.getRemoteDevice(deviceAddress)
									.getName());
					sendBroadcast(intent);

					// Uses the field rather than the gatt argument; for a connection started by
					// connect() they are the same object.
					bluetoothGatt.discoverServices();

					// 通过蓝牙连接的方式，将BT MAC传递到native层
					Gamesir.setBTMac(BtaddrToHex(bluetoothAdapter
							.getRemoteDevice(deviceAddress).getAddress()));

				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					connectionState = STATE_DISCONNECTED;

					Intent intent = new Intent(Constants.ACTION_BLE_DISCONNECTED);
					intent.putExtra(Constants.BLE_DEVICE_NAME,
							bluetoothAdapter.getRemoteDevice(deviceAddress)
									.getName());
					sendBroadcast(intent);
					// disconnect() drops the field without closing it, so the gatt argument is
					// closed here.
					BluetoothBLeService.this.disconnect();
					gatt.close();
				}
			} else {
				LogUtil.d(GamesirUtil.LOGTAG, "onConnectionStateChange received: " + status);
				connectionState = STATE_DISCONNECTED;

				Intent intent = new Intent(Constants.ACTION_BLE_DISCONNECTED);
				intent.putExtra(Constants.BLE_DEVICE_NAME,
						bluetoothAdapter.getRemoteDevice(deviceAddress)
								.getName());
				sendBroadcast(intent);
				BluetoothBLeService.this.disconnect();
				// The failed attempt's gatt is closed too, as disconnect() has cleared the field.
				gatt.close();

			}

		}


		// encodeMode only chooses the isEncode flag handed to handleServices; once notifications
		// are set up, Alert() queues one vibration, which the worker thread sends about 400 ms
		// later.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			LogUtil.d(GamesirUtil.LOGTAG,
					"--2222---onServicesDiscovered  status = " + status);

			if (status == BluetoothGatt.GATT_SUCCESS) {

				if (encodeMode) {
					handleServices(getSupportedGattServices(), true);
				} else {
					handleServices(getSupportedGattServices(), false);
				}
				Alert();
			}
			else {
				System.out.println("onServicesDiscovered received: " + status);
			}
		}

		// Reads of either handle characteristic are decoded like notifications and, while running
		// is true, read again at once, so reads repeat as a polling loop until stopRead() clears
		// the flag.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				byte[] localBytes = characteristic.getValue();

				if (LogUtil.isDebug) {
					StringBuilder stringBuilder = new StringBuilder();
					for (byte byteChar : localBytes)
						stringBuilder.append(String.format("%02x ", byteChar & 0xFF));
				}

				if (SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR
						.equals(characteristic.getUuid().toString())
						|| SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR
						.equals(characteristic.getUuid().toString())) {
					handleCharacteristic(Constants.KEY_CODE_FROM_SERVICE,
							characteristic);
					if (running) {
						readCharacteristic(characteristic);
					}
				}
			}
		}

		// Notifications take the same decode path as reads; handleCharacteristic drops a value
		// equal to the previous one.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			LogUtil.d(GamesirUtil.LOGTAG,
					"--4444---onCharacteristicChanged  status ");
			handleCharacteristic(Constants.KEY_CODE_FROM_SERVICE,
					characteristic);
		}

		// After a write to a handle characteristic it reads the control characteristic (the encode
		// control one in encode mode) and then the device info characteristic; a write to any
		// other characteristic is followed by a read of that same characteristic.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			LogUtil.i(
					GamesirUtil.LOGTAG,
					"--5555---onCharacteristicWrite  characteristic uuid = "
							+ SampleGattAttributes.lookup(characteristic
									.getUuid().toString(), " unkonw"));

			if (SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR
					.equals(characteristic.getUuid().toString())
					|| SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR
					.equals(characteristic.getUuid().toString())) {
				if (!encodeMode) {
					BluetoothGattCharacteristic controlCharacteristic = gatt
							.getService(
									UUID.fromString(SampleGattAttributes.GAMESIR_BLE_SERVICE_UUID_STR))
							.getCharacteristic(
									UUID.fromString(SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_CONTROL_UUID_STR));
					readCharacteristic(controlCharacteristic);
				} else {
					LogUtil.d(GamesirUtil.LOGTAG,"start read encode characteristic");
					BluetoothGattCharacteristic encodeCharacteristic = gatt
							.getService(
									UUID.fromString(SampleGattAttributes.GAMESIR_BLE_SERVICE_UUID_STR))
							.getCharacteristic(
									UUID.fromString(SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_CONTROL_UUID_STR));
					readCharacteristic(encodeCharacteristic);
				}

				BluetoothGattCharacteristic deviceInfoCharacteristic = gatt
						.getService(
								UUID.fromString(SampleGattAttributes.GAMESIR_BLE_SERVICE_UUID_STR))
						.getCharacteristic(
								UUID.fromString(SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_DEVICEINFO_UUID_STR));
				readCharacteristic(deviceInfoCharacteristic);
			} else {
				readCharacteristic(characteristic);
			}
		}

		// The RSSI, reliable-write and descriptor callbacks only log and defer to the base class.
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			LogUtil.d(GamesirUtil.LOGTAG,
					"--6666---onReadRemoteRssi  status = " + status);

			super.onReadRemoteRssi(gatt, rssi, status);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
			LogUtil.i(GamesirUtil.LOGTAG,
					"--7777---onReliableWriteCompleted  status = " + status);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			LogUtil.d(GamesirUtil.LOGTAG,
					"--8888---onDescriptorRead  status = " + status);
			super.onDescriptorRead(gatt, descriptor, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			LogUtil.d(GamesirUtil.LOGTAG,
					"--9999---onDescriptorWrite  status = " + status);
			super.onDescriptorWrite(gatt, descriptor, status);
		}
	};

	/**
	 * Sends an intent carrying only the action, with no extras.
	 */
	private void broadcastAction(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Parses a colon-separated MAC string two hex digits at a time, stepping three characters to
	 * skip each separator, and stops after six bytes or at the end of the string. Example:
	 * "12:34:56:78:9A:BC" gives 0x12, 0x34, 0x56, 0x78, 0x9A and 0xBC, the last two stored as
	 * negative bytes.
	 */
	public byte[] BtaddrToHex(String address) {
		byte[] buf = new byte[6];
		int len = address.length();
		for (int i = 0, j = 0; (i < len) && (j < 6); i += 3, j++) {
			// Characters i and i+1 form the two hex digits; parseInt with radix 16 throws
			// NumberFormatException on a character that is not a hex digit.
			buf[j] = (byte) Integer.parseInt(
					address.substring(i, i + 1) + address.substring(i + 1, i + 2), 16);
		}
		return buf;
	}
	/**
	 * Cleared by stopRead() and set again by startRead() or by any readCharacteristic() call;
	 * onCharacteristicRead reads a handle characteristic again only while this is true.
	 */
	private boolean running = true;

	/**
	 * vibrate() calls this on the worker thread before its write, so onCharacteristicRead issues
	 * no further read after the one in flight.
	 */
	public void stopRead() {
		running = false;
		LogUtil.d(GamesirUtil.LOGTAG, "stopRead() isRunning = " + running);
	}

	public void startRead() {
		running = true;
		LogUtil.d(GamesirUtil.LOGTAG, "startRead() isRunning = " + running);
	}
	/**
	 * Turns a characteristic value into unsigned ints and hands them to dispatchPacket. Null or
	 * empty values are ignored, and a value equal to the last one handled returns early, so a held
	 * state produces a single broadcast. The comparison uses the raw bytes, before any decoding.
	 */
	private void handleCharacteristic(String action,
			BluetoothGattCharacteristic characteristic) {
		final byte[] data = characteristic.getValue();
		if (data != null && data.length > 0) {

			if (Arrays.equals(data, lastValue)) {
				return;
			}

			// Keeps the array returned by getValue() for the next comparison.
			lastValue = data;
			int dataInt[] = new int[data.length];
			for (int i = 0; i < dataInt.length; i++) {
				// Sign-extends, so byte 0xFF is -1 here until the mask below.
				dataInt[i] = data[i];
			}

			// 通过蓝牙模块上传的数据包是16个字节，数据内容是加密的，需要通过sdk先做解码后再解析
			if (SampleGattAttributes.GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR
					.equals(characteristic.getUuid().toString())
					&& dataInt.length == 16) {
				// Only 16-byte values from the encode handle characteristic go through
				// Gamesir.decryJoyData; all other values are used as read.
				dataInt = Gamesir.decryJoyData(dataInt);
			}

			for (int i = 0; i < dataInt.length; i++) {
				// Masking after decoding puts each entry in 0 to 255, so -1 becomes 255 and -95
				// becomes 161, the form the packet type switch compares against.
				dataInt[i] = dataInt[i] & 0x0FF;
			}

			dispatchPacket(dataInt);
		}
	}

	/**
	 * Maps a byte from 0 to 255 onto about -1 to 1 around a center of 128, snapping both ends and
	 * a dead zone near the center. Examples: 0 gives -1, 2 gives -0.984 and snaps to -1, 3 stays
	 * at -0.977, 129 and 130 give 0.008 and 0.016 and snap to 0, and 255 gives 0.992 and snaps to
	 * 1.
	 */
	private float normalizeAxis(int v) {
		float fv = ((v - 128.0f) / 128.0f);
		if (fv < -0.98) {
			fv = -1;
		}
		if (fv > 0.98) {
			fv = 1;
		}
		if (fv > -0.02 && fv < 0.02) {
			fv = 0;
		}
		return fv;
	}

	private String lastText = "";

	// 完成蓝牙模块上传数据的解析
	private void dispatchPacket(int data[]) {
		// Decodes by the first byte: 161 is an input report and 201 a status report, and any other
		// type is ignored. An input report reads indexes up to 10 and a status report up to 19.
		StringBuilder text = new StringBuilder();
		float tmp;
		switch (data[0]) {
			// 数据上传类型，摇杆数据上传
			case 161:
				// Bytes 2 to 5 are the two sticks, each axis passed through normalizeAxis.
				motionValues[0] = normalizeAxis(data[2]);
				motionValues[1] = normalizeAxis(data[3]);
				motionValues[2] = normalizeAxis(data[4]);
				motionValues[3] = normalizeAxis(data[5]);
			
				// Triggers reuse normalizeAxis and then set every negative result to 0, so only
				// bytes above the center move them; for example 100 gives 0, 192 gives 0.5 and 255
				// gives 1.
				tmp = normalizeAxis(data[6]);
			
				if (tmp > 0.98) {
				tmp = 1.0f;}
				if (tmp < 0.002) {
				tmp = 0.0f;}
				motionValues[4] = tmp;
				tmp = normalizeAxis(data[7]);
			
				if (tmp > 0.98) {
				tmp = 1.0f;}
				if (tmp < 0.002) {
				tmp = 0.0f;}
				motionValues[5] = tmp;

				// A
				if ((data[8] & 0x01) == 0x01) {
					// Each button entry ends as 1 when its bit is set and 0 otherwise; byte 8
					// holds A, B, X, Y, L1 and R1 at bits 0x01, 0x02, 0x08, 0x10, 0x40 and 0x80.
					if (keyCodes[0] != 1) {
						keyCodes[0] = 1;
					}
				} else {
					if (keyCodes[0] != 0) {
						keyCodes[0] = 0;
					}
				}
				// B
				if ((data[8] & 0x02) == 0x02) {
					if (keyCodes[1] != 1) {
						keyCodes[1] = 1;
					}
				} else {
					if (keyCodes[1] != 0) {
						keyCodes[1] = 0;
					}
				}
				// X
				if ((data[8] & 0x08) == 0x08) {
					if (keyCodes[2] != 1) {
						keyCodes[2] = 1;
					}
				} else {
					if (keyCodes[2] != 0) {
						keyCodes[2] = 0;
					}
				}
				// Y
				if ((data[8] & 0x10) == 0x10) {
					if (keyCodes[3] != 1) {
						keyCodes[3] = 1;
					}
				} else {
					if (keyCodes[3] != 0) {
						keyCodes[3] = 0;
					}
				}
				// L1
				if ((data[8] & 0x40) == 0x40) {
					if (keyCodes[4] != 1) {
						keyCodes[4] = 1;
					}
				} else {
					if (keyCodes[4] != 0) {
						keyCodes[4] = 0;
					}
				}
				// R1
				if ((data[8] & 0x80) == 0x80) {
					if (keyCodes[5] != 1) {
						keyCodes[5] = 1;
					}
				} else {
					if (keyCodes[5] != 0) {
						keyCodes[5] = 0;
					}
				}
				// L2
				if ((data[9] & 0x01) == 0x01) {
					// Byte 9 holds L2 0x01, R2 0x02, select 0x04, start 0x08, mode 0x10, ThumbL
					// 0x20 and ThumbR 0x40; mode is stored at index 16, after the hat entries.
					if (keyCodes[6] != 1) {
						keyCodes[6] = 1;
					}
				} else {
					if (keyCodes[6] != 0) {
						keyCodes[6] = 0;
					}
				}
				// R2
				if ((data[9] & 0x02) == 0x02) {
					if (keyCodes[7] != 1) {
						keyCodes[7] = 1;
					}
				} else {
					if (keyCodes[7] != 0) {
						keyCodes[7] = 0;
					}
				}
				// MODE
				if ((data[9] & 0x10) == 0x10) {
					if (keyCodes[16] != 1) {
						keyCodes[16] = 1;
					}
				} else {
					if (keyCodes[16] != 0) {
						keyCodes[16] = 0;
					}
				}
				// select
				if ((data[9] & 0x04) == 0x04) {
					if (keyCodes[8] != 1) {
						keyCodes[8] = 1;
					}
				} else {
					if (keyCodes[8] != 0) {
						keyCodes[8] = 0;
					}

				}
				// start
				if ((data[9] & 0x08) == 0x08) {
					if (keyCodes[9] != 1) {
						keyCodes[9] = 1;
					}
				} else {
					if (keyCodes[9] != 0) {
						keyCodes[9] = 0;
					}
				}
				// ThumbL
				if ((data[9] & 0x20) == 0x20) {
					if (keyCodes[14] != 1) {
						keyCodes[14] = 1;
					}
				} else {
					if (keyCodes[14] != 0) {
						keyCodes[14] = 0;
					}
				}
				// ThumbR
				if ((data[9] & 0x40) == 0x40) {
					if (keyCodes[15] != 1) {
						keyCodes[15] = 1;
					}
				} else {
					if (keyCodes[15] != 0) {
						keyCodes[15] = 0;
					}
				}
				
				// 方向键
				switch (data[10] & 0x0f) {
					// The low nibble of byte 10 gives the hat position, running clockwise from 1
					// for up through 8 for up-left; 0 and 9 to 15 count as neutral. Each position
					// sets hatchange and an x, y pair in motionValues 6 and 7, with -1 meaning
					// left or up.
					case 8:
						hatchange = 5;//左上
						motionValues[6]= -1.0f;
						motionValues[7]= -1.0f;
						break;
					case 1://上
						hatchange = 1;
						motionValues[6]= 0.0f;//x
						motionValues[7]= -1.0f;//y
						break;
					case 2://右上
						hatchange = 9;
						motionValues[6]=1.0f;
						motionValues[7]=-1.0f;
						break;
					case 3://右
						hatchange = 8;
						motionValues[6]=1.0f;
						motionValues[7]=0.0f;
						break;
					case 4://右下
						hatchange = 10;
						motionValues[6]=1.0f;
						motionValues[7]=1.0f;
						break;
					case 5://下
						hatchange = 2;
						motionValues[6]=0.0f;
						motionValues[7]=1.0f;
						break;
					case 6://左下
						hatchange = 6;
						motionValues[6]=-1.0f;
						motionValues[7]=1.0f;
						break;
					case 7://左
						hatchange = 4;
						motionValues[6]=-1.0f;
						motionValues[7]=0.0f;
						break;
					default:
						hatchange = 0;
						motionValues[6]=0.0f;
						motionValues[7]=0.0f;
						break;
				}
			
				// 上
				if ((hatchange & 0x01) == 0x01) {
					// The four direction entries come from hatchange's bits, so a diagonal presses
					// two of them; for example, hat 4 sets hatchange 10, which presses down (0x02)
					// and right (0x08).
					if (keyCodes[10] != 1) {
						keyCodes[10] = 1;
					}
				} else {
					if (keyCodes[10] != 0) {
						keyCodes[10] = 0;
					}
				}
				// 下
				if ((hatchange & 0x02) == 0x02) {
					if (keyCodes[11] != 1) {
						keyCodes[11] = 1;
					}
				} else {
					if (keyCodes[11] != 0) {
						keyCodes[11] = 0;
					}
				}
				// 左
				if ((hatchange & 0x04) == 0x04) {
					if (keyCodes[12] != 1) {
						keyCodes[12] = 1;
					}
				} else {
					if (keyCodes[12] != 0) {
						keyCodes[12] = 0;
					}
				}
				// 右
				if ((hatchange & 0x08) == 0x08) {
					if (keyCodes[13] != 1) {
						keyCodes[13] = 1;
					}
				} else {
					if (keyCodes[13] != 0) {
						keyCodes[13] = 0;
					}
				}
				
				// Each input report that gets past the repeat check broadcasts both whole arrays
				// under KEY_CODE_FROM_SERVICE, with KEY_INDEX fixed at 100.
				Intent keyIntent = new Intent(Constants.KEY_CODE_FROM_SERVICE);
				keyIntent.putExtra(Constants.KEY_INDEX, 100);
				keyIntent.putExtra(Constants.KEY_CODE, keyCodes);
				keyIntent.putExtra(Constants.KEY_3D, motionValues);
				sendBroadcast(keyIntent);
				break;
			case 201:// 电量、版本等操作
				
				// Builds one text with the raw bytes in hex, followed by the fields decoded from
				// fixed offsets.
				text.append("电量、版本原始数据:");
				for (int d : data) {
					text.append(String.format("%02x ", (d&0x0FF)));
				}
				text.append("\n数据解析");
				// Each version prints as major.minor in two decimal digits from a byte pair with
				// the major byte second: hardware 8 and 7, Bluetooth 10 and 9, software 12 and 11;
				// data[8] 1 and data[7] 5 print as 01.05.
				text.append("\n硬件版本 =" + String.format(" %02d.%02d", data[8], data[7]));
				text.append("\t蓝牙版本 =" + String.format(" %02d.%02d", data[10], data[9]));
				text.append("\t软件版本 =" + String.format(" %02d.%02d", data[12], data[11]));
				
				// The year is a little-endian 16-bit value: byte 14 then byte 13, each as two hex
				// digits, parsed back as hex; 0x01 and 0x02 give 0x0102, which is 258. Month, day,
				// hour and minute follow from bytes 15 to 18, and the battery level from byte 19.
				int year = Integer.valueOf(String.format("%02x", data[14]) + String.format("%02x", data[13]), 16);
				text.append("\n" + year+ "年");
				text.append(String.format("%02d月", data[15]));
				text.append(String.format("%02d日", data[16]));
				
				text.append(String.format("%02d时", data[17]));
				text.append(String.format("%02d分", data[18]));
				
				text.append(" 电量:" + String.format("%02d", data[19]));
				

				// The status text goes out on the same action as input reports and is told apart
				// by the STATE_DATA extra.
				Intent stateIntent = new Intent(Constants.KEY_CODE_FROM_SERVICE);
				stateIntent.putExtra(Constants.STATE_DATA, text.toString());
				sendBroadcast(stateIntent);
				break;

		}
		
	}

	// Binder类，对外提供Service对象
	public class LocalBinder extends Binder {
		/**
		 * Lets a client bound in the same process call the service's public methods directly.
		 */
		public BluetoothBLeService getService() {
			return BluetoothBLeService.this;
		}
	}

	/**
	 * Every bind returns the same LocalBinder instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.d(GamesirUtil.LOGTAG, "onBind");
		return binder;
	}

	/**
	 * When the last client unbinds, close() stops the vibration thread and closes any gatt still
	 * held.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// After using a given device, you should make sure that
		// BluetoothGatt.close() is called such that resources are cleaned up
		// properly.
		close();
		return super.onUnbind(intent);
	}

	private final IBinder binder = new LocalBinder();
	/**
	 * The last raw value passed through handleCharacteristic, shared by all handle
	 * characteristics.
	 */
	private byte[] lastValue = null;
	private long lastTime = 0;

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * 
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through
		// BluetoothManager.

		if (bluetoothManager == null) {
			// The manager is fetched once and the adapter on every call; if either is missing,
			// false is returned before the vibration thread is started.
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

			if (bluetoothManager == null) {
				LogUtil.e(GamesirUtil.LOGTAG,
						"Unable to initialize BluetoothManager.");
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			LogUtil.e(GamesirUtil.LOGTAG,
					"Unable to obtain a BluetoothAdapter.");
			return false;
		}

		// 开启震动的线程
		if (commandThread == null) {
			// The thread blocks on the queue and runs one vibrate() for each positive command; -1
			// from close() ends the loop, and any exception, including an interrupt, ends the
			// thread quietly.
			commandThread = new Thread(new Runnable() {

				@Override
				public void run() {
					int cmd;
					try {
						while ((cmd = commandQueue.take()) > 0) {
							vibrate();
						}
					} catch (Exception e) {
					}
				}

			});
		}
		commandThread.start();

		return true;
	}

	/**
	 * Queues one vibration; the queue is an unbounded LinkedBlockingQueue, so put() waits only if
	 * Integer.MAX_VALUE commands are already pending.
	 */
	public void Alert() {
		try {
			// 启动蓝牙游戏手柄的震动
			commandQueue.put(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Time, in whole seconds, of the last connect() that passed the argument checks.
	 */
	private long lastConnectAttempt = 0;

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address
	 *            The device address of the destination device.
	 *
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connect(final String address) {
		// Seconds since the epoch. While a connect is still pending, a new call less than 2 s
		// after the last one is refused: attempts at 1000 s and 1001 s give false, and at 1002 s
		// the call goes ahead.
		long currentConnect = System.currentTimeMillis() / 1000;
		if (connectionState == STATE_CONNECTING) {
			LogUtil.d(GamesirUtil.LOGTAG, "current is STATE_CONNECTING");
			long dur = currentConnect - lastConnectAttempt;
			// reject if last connect is about 2 seconds
			if (dur < 2) {
				return false;
			}
		}
		if (bluetoothAdapter == null || address == null) {
			return false;
		}

		final BluetoothDevice device = bluetoothAdapter
				.getRemoteDevice(address);
		if(device == null){
			return false;
		}
		
		// Recorded only after the adapter, address and device checks pass.
		lastConnectAttempt = currentConnect;
		// Previously connected device. Try to reconnect.
		if (deviceAddress != null && address.equals(deviceAddress)
				&& bluetoothGatt != null) {
			// A call with the same address and a live gatt reuses it through
			// BluetoothGatt.connect() instead of creating a new one.
			LogUtil.d(GamesirUtil.LOGTAG,
					"Trying to use an existing mBluetoothGatt for connection.");
			if (bluetoothGatt.connect()) {
				// device exist and waiting for connecting
				connectionState = STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}

		// We want to directly connect to the device, so we are setting the
		// autoConnect parameter to false.
		if (bluetoothGatt != null) {	
			// A gatt for another device is disconnected and closed before a new one is made, so
			// only one gatt is held at a time.
			bluetoothGatt.disconnect();
			bluetoothGatt.close();
			bluetoothGatt = null;
			LogUtil.d(GamesirUtil.LOGTAG, "set mBluetoothGatt is null in connect");
		}

		LogUtil.d(GamesirUtil.LOGTAG, "start call device.connectGatt");
		// The outcome arrives later in onConnectionStateChange; until then the state stays
		// connecting, which the 2 s check above relies on.
		bluetoothGatt = device.connectGatt(this, false, gattCallback);

		deviceAddress = address;
		connectionState = STATE_CONNECTING;

		return true;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The
	 * disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect() {
		// Requests the disconnect and drops the field without closing it; the gatt is closed in
		// onConnectionStateChange, which receives it as an argument. With no adapter or gatt, this
		// only logs.
		LogUtil.d(GamesirUtil.LOGTAG, "----call disconnect  ");

		// disconnect use the same gatt
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			if (bluetoothAdapter == null) {
				LogUtil.d(GamesirUtil.LOGTAG, "----mBluetoothAdapter is null  ");
			}
			if (bluetoothGatt == null) {
				LogUtil.d(GamesirUtil.LOGTAG, "----mBluetoothGatt is null  ");
			}
			LogUtil.w(GamesirUtil.LOGTAG, "BluetoothAdapter not initialized");
			return;
		}
		bluetoothGatt.disconnect();
		bluetoothGatt=null;
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure
	 * resources are released properly.
	 */
	public void close() {

		LogUtil.d(GamesirUtil.LOGTAG, "----call close BluetoothBLService");

		// The vibration thread is stopped even when disconnect() has already cleared the gatt.
		if (commandThread != null) {
			try {
				// The -1 fails the loop's greater-than-zero test; join() then waits, including
				// through a vibrate() already under way with its 400 ms of sleeps.
				commandQueue.put(-1);
				commandThread.join();
				LogUtil.d(GamesirUtil.LOGTAG, "alert thread end!");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			commandThread = null;
		}
		// The gatt is closed only if the field still holds one; after disconnect() it is already
		// null.
		if (bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.close();
		bluetoothGatt = null;
	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read
	 * result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic
	 *            The characteristic to read from.
	 */
	public boolean readCharacteristic(
			BluetoothGattCharacteristic characteristic) {
		// Every read request sets running back to true, so a call after stopRead() restarts the
		// polling loop in onCharacteristicRead. Returns false with no adapter or gatt, and
		// otherwise the result of BluetoothGatt.readCharacteristic.
		running = true;
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			LogUtil.w(GamesirUtil.LOGTAG, "BluetoothAdapter not initialized");
			return false;
		}
		
		return bluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Enables or disables notification on a give characteristic.
	 *
	 * @param characteristic
	 *            Characteristic to act on.
	 * @param enabled
	 *            If true, enable notification. False otherwise.
	 */
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		// Changes only the local BluetoothGatt setting for the characteristic; no descriptor is
		// written here.
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			LogUtil.w(GamesirUtil.LOGTAG, "BluetoothAdapter not initialized");
			return;
		}
		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 *
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		// Null when no gatt is held; handleServices returns early on null.
		if (bluetoothGatt == null) {
			return null;
		}

		return bluetoothGatt.getServices();
	}

	/**
	 * Sets the value, uses the default write type, which expects a response, and retries a refused
	 * write on the caller's thread, which sleeps between tries.
	 */
	public void writeCharactertisticData(
			BluetoothGattCharacteristic characteristic, byte[] vibrateData) {
		if (characteristic == null) {
			LogUtil.e(GamesirUtil.LOGTAG, "link loss charateristic not found!");
			return;
		}
		characteristic.setValue(vibrateData);
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		boolean status = bluetoothGatt.writeCharacteristic(characteristic);

		LogUtil.i(
				GamesirUtil.LOGTAG,
				"writeCharacteristic uuid = "
						+ SampleGattAttributes.lookup(characteristic.getUuid()
								.toString(), " unknow uuid ")
						+ "  return status = " + status);

		int count = 0;
		// count runs from 0 to 10 before each retry, so up to 11 retries, 5 ms apart, follow the
		// first attempt; a retry whose sleep throws is not counted.
		while (!status && count <= 10) {
			try {
				Thread.sleep(5);
				status = bluetoothGatt.writeCharacteristic(characteristic);
				count++;
				LogUtil.i(GamesirUtil.LOGTAG,
						"----xxxxx writeCharacteristic retry status = "
								+ status);

			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e(GamesirUtil.LOGTAG, e.getMessage());
			}
		}
	}

	/**
	 * 震动控制
	 */
	private void vibrate() {
		// Runs on the vibration thread: waits 300 ms, stops the read loop, waits another 100 ms
		// and then writes Constants.VIBRATION_DATA to the encode control characteristic.
		// Exceptions are printed, and the thread goes on to the next command.
		try {
			Thread.sleep(300);
			stopRead();
			Thread.sleep(100);
			writeCharactertisticData(encodeControlCharacteristic,
					Constants.VIBRATION_DATA);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
