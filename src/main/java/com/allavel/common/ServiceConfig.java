/*
 * Builds the list of video service entrances from the system configuration document. Each service
 * element yields a name and an entrance read with SystemConfigs.text. Every instance call builds a
 * new object, and when the document cannot be loaded the list stays null rather than empty.
 */
package com.allavel.common;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 视频服务入口的列表, 来自系统配置
 */
public class ServiceConfig {

	private List<ServiceEntrance> serviceList;

	public static ServiceConfig instance(Application app) {
		ServiceConfig config = new ServiceConfig();
		Document document = SystemConfigs.load(app);
		if (document != null) {
			config.serviceList = new ArrayList<ServiceEntrance>();
			NodeList services = document.getElementsByTagName("service");
			for (int i = 0; i < services.getLength(); i++) {
				// getElementsByTagName returns only elements, so the cast holds.
				Element service = (Element) services.item(i);
				config.serviceList.add(new ServiceEntrance(SystemConfigs.text(service, "name"), SystemConfigs.text(service, "entrance")));
			}
		}
		return config;
	}

	/**
	 * 服务入口; 没有配置时为 null
	 */
	public List<ServiceEntrance> getServiceList() {
		return serviceList;
	}

	public static class ServiceEntrance {

		private final String name;
		private final String entrance;

		ServiceEntrance(String name, String entrance) {
			this.name = name;
			this.entrance = entrance;
		}

		public String getName() {
			return name;
		}

		/**
		 * 服务的主机名
		 */
		public String getEntrance() {
			return entrance;
		}
	}
}
