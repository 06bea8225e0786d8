/*
 * Reads body-scale broadcasts over Bluetooth LE and reports weight and body-composition values to
 * a listener. After construction with height, age and sex, init gets the adapter, asks the user to
 * turn Bluetooth on if needed and registers a receiver that keeps isOpenBle in step with the
 * adapter state. start then begins an LE scan, and stop ends it and unregisters that receiver.
 * Each matching scan record is cut to a 14-byte block, decoded, passed with the user values to
 * sohelper.getHealth, and the results are posted to mHandler, which calls the listener. The
 * listener should be set before init so that setup errors reach it.
 */
package com.melvalio.api.btscale;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.example.hellojni.HelloJni;

public class MelvaLioBtScaleHelper {
	static {
		System.loadLibrary("melvalio");
	}

	OnYoWeightListener onYoWeightListener;
	HelloJni sohelper;
	private boolean mScanning;
	private static final long SCAN_PERIOD = 10000;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set once a stable reading is reported and cleared by the next non-stable frame, so each
	 * stable weighing reaches stableData only once.
	 */
	boolean isLockData = false;
	/**
	 * 性别：男
	 */
	public final static int Male = 0;// 0：男，1：女
	/**
	 * 性别：女
	 */
	public final static int Female = 1;// 0：男，1：女

	public final static int requestCode = 10005;// 开启蓝牙请求码

	/**
	 * Set by init when the adapter is already on, and afterwards only by the state receiver; start
	 * scans only while it is true.
	 */
	private boolean isOpenBle = false;// 是否打开蓝牙
	private BroadcastReceiver bluetoothState;
	private Context mContext;
	private String factory = "01,V1.1";


	/**
	 * User values passed to getHealth with every decoded record; they are fixed at construction.
	 */
	int height;
	int age;
	int sex;

	private String getFactory() {
		return factory;
	}

	/**
	 * 体脂秤相关事件监听器
	 */
	public interface OnYoWeightListener {

		/**
		 * 无脂肪秤
		 */
		int NoFatDevice = 0;
		/**
		 * 脂肪秤
		 */
		int FatDevice = 1;
		/***************************************************************************/
		/**
		 * 状态:正常称量
		 */
		int State_Normal = 0;
		/**
		 * 状态:超重
		 */
		int State_OverWeight = 1;
		/**
		 * 状态:低压
		 */
		int State_LowVoltage = 2;
		/**
		 * 状态：脱鞋
		 */
		int State_WearOutShoe = 3;
		
		/***************************************************************************/

		/**
		 * 实时数据
		 * 
		 * @param model
		 *            型号
		 * @param weight
		 *            重量
		 */
		public void realtimeData(int model, float weight);
		
		/**
		 * 锁定状态（稳定）
		 * @param devicemodel 体脂秤型号（无脂肪秤、脂肪秤）
		 * @param state 状态（正常称量、超重、低压、脱鞋）
		 * @param weight 体重
		 * @param bmi BMI
		 * @param zhifang 脂肪（脱鞋时没有）
		 * @param jirou 肌肉（脱鞋时没有）
		 * @param shuifen 水分（脱鞋时没有）
		 * @param guluo 骨骼（脱鞋时没有）
		 * @param insidefat 内脏脂肪（脱鞋时没有）
		 * @param insideage 身体年龄（脱鞋时没有）
		 * @param basalmetabolism 基础代谢
		 */
		public void stableData(int devicemodel, int state, float weight,float bmi, float zhifang, float jirou, float shuifen,
				float guluo, float insidefat, int insideage, int basalmetabolism);

		/**
		 * 获取设备型号和硬件版本
		 */
		public void getFactory(String factory);

		/**
		 * 错误信息
		 * 
		 * @param message
		 */
		public void error(String message);

	}

	public MelvaLioBtScaleHelper(Context c, int height, int age, int sex) {
		mContext = c;
		this.height = height;
		this.age = age;
		this.sex = sex;
	}

	/**
	 * 设置监听器
	 * 
	 * @param onYoWeightListener
	 */
	public void setOnYoWeightListener(OnYoWeightListener onYoWeightListener) {
		this.onYoWeightListener = onYoWeightListener;

	}

	// 初始化
	public void init() {
		// 系统版本必须大于等于4.3才能启动BLE 防止崩溃
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)// 如果>=4.3才执行
		{
			try {
				sohelper = new HelloJni();
				final BluetoothManager bluetoothManager = 
						(BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();

				// 首先检测当前蓝牙是不是打开状态，如果是直接设置，如果没有则弹出提示对话框，只有确认后才能去设置状态
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
					isOpenBle = true;
				} else {
					// 弹出开启蓝牙对话框 由用户手动选择
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					((Activity) mContext).startActivityForResult(enableBtIntent, requestCode); // 打开蓝牙的标识为10005
				}

				// 2.监听蓝牙的状态
				if (bluetoothState != null)
					mContext.unregisterReceiver(bluetoothState);
				bluetoothState = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {

						// States other than STATE_OFF and STATE_ON, such as turning on or turning
						// off, leave isOpenBle unchanged.
						int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
						switch (state) {
						case BluetoothAdapter.STATE_OFF:
							isOpenBle = false;
							break;
						case BluetoothAdapter.STATE_ON:
							isOpenBle = true;
							break;

						}
					}
				};

				// 广播注册
				IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
				// A second init replaces the receiver; stop unregisters it.
				mContext.registerReceiver(bluetoothState, filter);// 注册
			} catch (Exception ex) {
				sendError("Initial exception");
			}

		} else {
			sendError("The Android system is too low，it can't support BLE4.0");
		}
	}

	/**
	 * 扫描蓝牙设备
	 * 
	 * @param enable
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			mScanning = true;
			if (mBluetoothAdapter != null)
				mBluetoothAdapter.startLeScan(mLeScanCallback); // onLeScan
		} else {
			mScanning = false;
			if (mBluetoothAdapter != null)
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * 开始扫描蓝牙设备
	 * 
	 * @return 蓝牙已打开并开始扫描时为true
	 */
	public boolean start() {

		// When Bluetooth is off the enable dialog is shown, but isOpenBle stays false until the
		// receiver sees STATE_ON, so this call returns false and start must be called again once
		// Bluetooth is on.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			// 弹出开启蓝牙对话框 由用户手动选择
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			((Activity) mContext).startActivityForResult(enableBtIntent, requestCode); // 打开蓝牙的标识为10005
		}
		if (isOpenBle) {
			scanLeDevice(true);
			return true;
		}
		return false;
	}

	// 停止扫描蓝牙
	public void stop() {
		scanLeDevice(false);
		if (bluetoothState != null) {
			mContext.unregisterReceiver(bluetoothState);
			bluetoothState = null;
		}
	}

	// 扫描蓝牙设备回调
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, final byte[] scanRecord) {
			try {
				// The raw record is read as text only to look for the marker; records without it
				// are dropped before any parsing.
				final String verString = new String(scanRecord);
				if (!verString.contains("MelvaLio")) {// 不是体脂设备，跳过
					return;
				}
				final String scanRecordStr = bytesToHex(scanRecord);
				// The 28 hex characters (14 bytes) starting at the first byte 02 are taken; a "02"
				// across a byte boundary is skipped.
				int index = scanRecordStr.indexOf("02");
				// If no "02" sits at an even offset, index ends at -1, the substring below throws
				// and the catch drops the record.
				while (index % 2 == 1)
					index = scanRecordStr.indexOf("02", index + 1);
				// Bytes 4 and 5 of this block form a big-endian weight in tenths: "02" and "BC"
				// give 0x02BC = 700, so weight is 70.0.
				final String val = scanRecordStr.substring(index, index + 2 * 14);// 02是自定义的
				// ------------------------------------------------------------------------------------------------------------
				float weight = Integer.parseInt(
						ObjectHelper.GetBluetoothValIndex(val, 4) + ObjectHelper.GetBluetoothValIndex(val, 5),
						16) / 10f;
				// dz is bytes 6 and 7 read the same way as one 16-bit value; it goes to getHealth
				// and also decides the shoe case below.
				int dz = Integer.parseInt(
						ObjectHelper.GetBluetoothValIndex(val, 6) + ObjectHelper.GetBluetoothValIndex(val, 7),
						16);
				// ------------------------------------------------------------------------------------------------------------
				String realdata = sohelper.getHealth(sex, age, height, weight, dz);
				// A reply with too few fields makes a later valArray index throw, and the catch
				// then drops the whole record.
				String[] valArray = realdata.split(",");
				// 解析结果依次为：BMI、脂肪率、含水率、肌肉率、骨量、内脏脂肪、身体年龄、基础代谢
				float bmi = ObjectHelper.Convert2Float(valArray[0]);// 体重秤 和体脂二合一秤都有 开发人员自行处理
				// Frames with zero weight send nothing to the listener.
				if (weight != 0) {
					int devicestate = Integer
							.parseInt(ObjectHelper.GetBluetoothValIndex(val,8), 16);
					// Byte 11 is read as decimal text, not hex: "15" gives 15 and means
					// NoFatDevice, while "1A" fails to parse, becomes 0 and means FatDevice.
					int deviceMode = ObjectHelper.Convert2Int(ObjectHelper.GetBluetoothValIndex(val, 11));
					if (deviceMode > 10 && deviceMode < 20) {
						deviceMode = OnYoWeightListener.NoFatDevice;
					} else {
						deviceMode = OnYoWeightListener.FatDevice;
					}


					// Bit 1 of byte 8 marks a stable reading and bit 0 marks overweight: 0x03 is a
					// stable overweight reading, 0x01 a live one.
					if (((int) Math.pow(2, 1) & devicestate) > 0) {
						if (isLockData) {
							// While locked, later stable frames return here and so send no
							// realtime message either.
							return;
						}
						isLockData = true;
						float zhifang = ObjectHelper.Convert2Float(valArray[1]) * 100;
						float shuifen = ObjectHelper.Convert2Float(valArray[2]) * 100;
						float jirou = ObjectHelper.Convert2Float(valArray[3]) * 100;
						float guluo = ObjectHelper.Convert2Float(valArray[4]) /10;
						float insidefat = ObjectHelper.Convert2Float(valArray[5])  * 100;
						int insideage= ObjectHelper.Convert2Int(valArray[6]) ;
						int basalmetabolism= ObjectHelper.Convert2Int(valArray[7]) ;
						// 稳定
						if (onYoWeightListener != null) {
							int state = OnYoWeightListener.State_Normal;
							if (((int) Math.pow(2, 0) & devicestate) > 0)
								state = OnYoWeightListener.State_OverWeight;
							// A dz outside 500 to 700 zeroes the composition values; only a
							// fat-capable device also gets State_WearOutShoe, which replaces an
							// overweight state, e.g. dz 450 on a FatDevice gives state 3.
							if (dz < 500 || dz > 700)// 脱鞋事件  dz 500 - 700
							{
								if (deviceMode == OnYoWeightListener.FatDevice)
									state = OnYoWeightListener.State_WearOutShoe;
								zhifang = 0.0f;
								shuifen = 0.0f;
								jirou = 0.0f;
								guluo = 0.0f;
								insidefat = 0.0f;
								basalmetabolism= ObjectHelper.Convert2Int(valArray[7]) ;
								insideage= 0;

							}
							Object[] obj = new Object[] { deviceMode, state, weight, bmi, zhifang, jirou, shuifen,
									guluo, insidefat,insideage,basalmetabolism };
							// Posting to mHandler makes the listener run on the handler's thread
							// rather than in the scan callback.
							Message message = new Message();
							message.what = 2;
							message.obj = obj;
							mHandler.sendMessage(message);
						}
					}else {
						isLockData = false;
					}

					// 实时
					if (onYoWeightListener != null) {
						// Sent for every nonzero frame that is not a repeated stable one,
						// including the frame that first locks, right after its stable message.
						Object[] obj = new Object[] { deviceMode, weight };
						Message message = new Message();
						message.what = 1;
						message.obj = obj;
						mHandler.sendMessage(message);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/*********************************************************************************************/
	Handler mHandler = new Handler() {

		// what 1 carries deviceMode and weight, what 2 carries the eleven stableData values in
		// parameter order; each stable report is followed by getFactory.
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Object[] objs = (Object[]) msg.obj;
				onYoWeightListener.realtimeData(ObjectHelper.Convert2Int(objs[0]), ObjectHelper.Convert2Float(objs[1]));
			} else if (msg.what == 2) {
				Object[] objs = (Object[]) msg.obj;
				onYoWeightListener.stableData(ObjectHelper.Convert2Int(objs[0]), ObjectHelper.Convert2Int(objs[1]), ObjectHelper.Convert2Float(objs[2]),
						ObjectHelper.Convert2Float(objs[3]), ObjectHelper.Convert2Float(objs[4]), ObjectHelper.Convert2Float(objs[5]),
						ObjectHelper.Convert2Float(objs[6]), ObjectHelper.Convert2Float(objs[7]), ObjectHelper.Convert2Float(objs[8]), ObjectHelper.Convert2Int(objs[9]), ObjectHelper.Convert2Int(objs[10]));
				onYoWeightListener.getFactory(getFactory());

			}

			super.handleMessage(msg);
		}
	};

	protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/*********************************************************************************************/
	private static String bytesToHex(byte[] bytes) {
		// Each byte becomes two uppercase hex digits, high nibble first: -1 masks to 0xFF and
		// gives "FF", so offsets in the result are twice the byte offsets.
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Errors are dropped when no listener has been set yet.
	 */
	private void sendError(String msg) {
		if (onYoWeightListener != null)
			onYoWeightListener.error(msg);
	}
}
