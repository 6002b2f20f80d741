/*
 * Plain mutable holder for a cloud device's identifying values: MAC address, manufacturer, model,
 * UUID, token and device id. Every field is null until its setter is called, and nothing here
 * checks or converts the values.
 */
package com.allavel.CloudShare;

/**
 * 云设备的信息
 */
public class MachineInfo {

	private String mac;
	private String manufacturer;
	private String model;
	private String uuid;
	private String token;
	private String deviceid;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}
}
