/*
 * Static helpers that move device data to and from JSON. getMachineInfoList fetches and parses a
 * remote list, and the two converters map a single MachineInfo to and from an indented object. In
 * all three methods the JSON field modelnum maps to the model property.
 */
package com.allavel.CloudShare;

import com.allavel.common.Log;
import com.allavel.common.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataInterfaceService {

	private static String TAG = DataInterfaceService.class.getSimpleName();

	/**
	 * 
	 * @param dataIF
	 *            The interface to get data from the Web
	 * 
	 * 
	 * @return The data List which we need
	 */
	public static List<MachineInfo> getMachineInfoList(String dataIF) {

		Log.v(TAG, "GetData begin!! ");

		Log.v(TAG, "dataIF = " + dataIF);

		String requestContent = null;
		JSONObject jsonObj;
		JSONArray machineInfoArray;
		JSONObject jsonMachineInfo;

		List<MachineInfo> machineInfoList = null;

		// Fetches dataIF and reads its machineList array; each entry needs mac, manufacturer, uuid
		// and modelnum. On an IO or JSON error the method returns what it has built so far: null
		// if the failure came before the list was created, otherwise the entries parsed up to that
		// point.
		try {
			requestContent = StringUtil.getStringFromURL(dataIF);

			jsonObj = new JSONObject(requestContent);

			machineInfoArray = jsonObj.getJSONArray("machineList");

			machineInfoList = new ArrayList<MachineInfo>();

			for (int i = 0; i < machineInfoArray.length(); i++) {
				MachineInfo machineInfo = new MachineInfo();
				jsonMachineInfo = (JSONObject) machineInfoArray.get(i);
				Log.v(TAG, "modelnum = " + jsonMachineInfo.getString("modelnum"));
				machineInfo.setMac(jsonMachineInfo.getString("mac"));
				machineInfo.setManufacturer(jsonMachineInfo.getString("manufacturer"));
				machineInfo.setUuid(jsonMachineInfo.getString("uuid"));
				machineInfo.setModel(jsonMachineInfo.getString("modelnum"));
				machineInfoList.add(machineInfo);
			}
		} catch (IOException e) {
			return machineInfoList;
		} catch (JSONException e) {
			return machineInfoList;
		}
		Log.v(TAG, "GetData end!! ");
		return machineInfoList;
	}
	
	/**
	 * Writes only manufacturer, mac, uuid and modelnum, so token and deviceid are not carried.
	 * Returns null if building the JSON fails.
	 */
	public static String convertMachineInfo2Json(MachineInfo machineInfo){
		String result = null;
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("manufacturer", machineInfo.getManufacturer());
			jsonObject.put("mac", machineInfo.getMac());
			jsonObject.put("uuid", machineInfo.getUuid());
			jsonObject.put("modelnum", machineInfo.getModel());
			result = jsonObject.toString(4);
		} catch (JSONException e) {
		}
		return result;
	}
	
	/**
	 * Returns null if the text does not parse. If a key is missing after parsing, it returns a
	 * MachineInfo holding only the fields set before that key.
	 */
	public static MachineInfo convertJson2MachineInfo(String json){
		MachineInfo result = null;
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			result =  new MachineInfo();
			result.setMac(jsonObject.getString("mac"));
			result.setManufacturer(jsonObject.getString("manufacturer"));
			result.setModel(jsonObject.getString("modelnum"));
			result.setUuid(jsonObject.getString("uuid"));
		} catch (JSONException e) {
		}
		return result;
	}
}
