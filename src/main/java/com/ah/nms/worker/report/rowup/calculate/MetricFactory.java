/*
 * Builds a registry from service name to rollup worker once, at class load. It reads the component
 * elements of the XML file whose path WorkerMgr holds, and hands workers out by name. Each
 * element's implementation class is instantiated by reflection and kept only if it implements
 * IRepoWorkerLogical. WorkerMgr's logger and configuration path must be set before this class is
 * first touched, because both are read during its static initialization.
 */
package com.ah.nms.worker.report.rowup.calculate;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MetricFactory {
	
	private static Log log = WorkerMgr.getInstance().getLogger();	
	
	/**
	 * Shared by all callers; if a service name appears twice in the file, the later entry replaces
	 * the earlier one.
	 */
	static Map<String, Object> componentMap = new ConcurrentHashMap<String,Object>();

	static {
		try {
			initLogicalService();
		} catch (Exception e) {
			log.error("LogicalLayerFactory.static()", e);
		}
	}

	private static void initLogicalService() {
		String fileName = WorkerMgr.getInstance().getConfigurePath();
		log.info("Load MetricFactory.XML file : "  + fileName);
		SAXReader reader = new SAXReader();

		try {
			// keep external entities out of the configuration file
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = reader.read(new File(fileName));
			document.getRootElement();
			List<?> nodes = document.selectNodes("/root/component");
			Iterator<?> iter = nodes.iterator();
			while (iter.hasNext()) {

				// A bad element is logged and skipped without stopping the rest, for example one
				// missing either attribute or naming an unknown class.
				try {
					Element element = (Element) iter.next();
					Attribute attr = element.attribute("service");
					String component = attr.getValue();
					attr = element.attribute("implementation");
					String impl = attr.getValue();
					log.info("LogicalLayerFactory: " + impl
							+ " implements from " + component);

					Class<?> compClazz = Class
							.forName("com.ah.nms.worker.report.rowup.calculate.IRepoWorkerLogical");
					Class<?> implClazz = Class.forName(impl);
					// The instance is created before the type check, so a class that fails the
					// check is still constructed once.
					Object instance = implClazz.newInstance();

					if (compClazz.isAssignableFrom(implClazz)) {
						componentMap.put(component, instance);						
					} else {
						log.warn("LogicalLayerFactory: " + impl
								+ " does not implements from "
								+ "IRepoWorkerLogical");
					}
				} catch (Exception e) {
					log.error("LogicalLayerFactory.initLogicalService()", e);
				}

			}

		} catch (Exception e) {
			log.error("LogicalLayerFactory.initLogicalService()", e);
		}

	}
	
	
	/**
	 * Returns null for a name that was not loaded, and a null name throws because
	 * ConcurrentHashMap rejects null keys.
	 */
	public static IRepoWorkerLogical getLogicalService(String serviceName) {
			return (IRepoWorkerLogical) componentMap.get(serviceName);
	}

	public static void main(String[] args) {
		System.out.println("MeticFactory");
	}

}
