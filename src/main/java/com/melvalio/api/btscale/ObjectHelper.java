/*
 * Converts loosely typed values and slices hex strings for the scale parser, returning 0 or an
 * empty string instead of throwing.
 */
package com.melvalio.api.btscale;

public class ObjectHelper {
	public static int Convert2Int(Object str)
	{
		int valint = 0;
		try {
			valint = Integer.valueOf(str.toString().trim());
		} catch (Exception e) {
		}

		return valint;

	}

	public static float Convert2Float(Object val)
	{
		float valfloat = 0;
		try {
			valfloat = Float.valueOf(val.toString());
		} catch (Exception e) {
		}

		return valfloat;
	}


	/**
	 * Returns the two hex characters of byte index, e.g. index 4 gives characters 8 and 9.
	 */
	public static String GetBluetoothValIndex(String str, int index)
	{
		int start = index * 2;
		int end = (index + 1) * 2;
		String val = "";
		try {
			val = str.substring(start, end);

		} catch (Exception e) {
		}
		return val;
	}


}
