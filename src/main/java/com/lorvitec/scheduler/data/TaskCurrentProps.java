package com.lorvitec.scheduler.data;

import com.lorvitec.cpit.xmlser.XMLException;
import com.lorvitec.cpit.xmlser.XMLSerializable;
import com.lorvitec.cpit.xmlser.XMLTools;
import com.lorvitec.scheduler.SchedulerException;
import com.lorvitec.scheduler.util.XMLStoreUtils;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Classe que representa as propriedades atuais de uma tarefa
 */
public class TaskCurrentProps implements XMLSerializable {

	private static final long serialVersionUID = -8307434174223839602L;
	
	private static final String TASKID = "TASKID";
	private static final String PROPS = "PROPS";
	
	private Integer taskid; 
	/**
	 * Starts empty rather than null. setProperties may still set null, and addProp, getProp and
	 * removeProp each handle that case.
	 */
	private Properties props = new Properties();
	
	//=========================[XML SERIALIZATION]==========================//
	/**
     * Implementa XMLSerializable.buildFromXMLElement().
     */
	public Object buildFromXMLElement(Element e) throws XMLException {
    	// DOM returns an empty string for a missing attribute, and Integer.valueOf rejects it with
    	// NumberFormatException, so TASKID must be present and numeric.
    	setTaskid(Integer.valueOf(e.getAttribute(TASKID)));
    	// getElementsByTagName searches all descendants. Only the first PROPS element in document
    	// order is used, and only its first child node reaches readObjectFrom.
    	NodeList nodelist = e.getElementsByTagName(PROPS);
        if( nodelist != null && nodelist.getLength() >0 ) {
            Element el = (Element)nodelist.item(0);
            // With no PROPS element, props keeps whatever it held before the call.
            props = (Properties)XMLTools.readObjectFrom(el.getFirstChild());
        }
    	return this;
	}
	
	/**
     * Implementa XMLSerializable.toXMLElement().
     */
	public Element toXMLElement(Element father){
		Document doc = father.getOwnerDocument();
        // The element is named after the runtime class's fully qualified name.
        Element e =  doc.createElement(getClass().getName());
        father.appendChild(e);
        XMLTools.setAttribute(e, TASKID, taskid);
        // With props null no PROPS element is written, and reading back leaves the new object's
        // props empty.
        if( props != null) {
            Element el = doc.createElement(PROPS);
            e.appendChild(el);
            XMLTools.appendObjectTo(props, el);
        }
    	return e;
	}
	
	
	//===============================[GETS E SETS]===========================//
	/**
	 * Retorna o identificador da tarefa.
	 * @return Integer - Identificador da tarefa
	 */
	public Integer getTaskid() {
		return taskid;
	}

	/**
	 * Define o identificador da tarefa.
	 * @param taskid - Identificador da tarefa
	 */
	public void setTaskid(Integer taskid) {
		this.taskid = taskid;
	}
	
	/**
	 * Retorna a lista de propriedades da tarefa.
	 * @return Properties - Lista de propriedades
	 */
	public Properties getProperties() {
		return props;
	}

	/**
	 * Define as propriedades de configuração da tarefa.
	 * @param props - Lista de propriedades
	 */
	public void setProperties(Properties props) {
		this.props = props;
	}
	
	/**
	 * Adiciona uma propriedade. Caso já exista uma propriedade com o mesmo nome ela será sobrescrita.
	 * @param name - Nome da propriedade
	 * @param value - Valor da propriedade
	 */
	public void addProp(String name, String value) {
		if( props == null)
			props = new Properties();
		props.setProperty(name, value);
	}
	
	/**
	 * Obtem o valor de uma propriedade. 
	 * @param name - Nome da propriedade
	 * @return String - Valor da propriedade.
	 */
	public String getProp(String name) {
		if( props != null)
			return props.getProperty(name);
		return null;
	}
	
	/**
	 * Remove a propriedade caso seja encontrada. 
	 * @param name - Nome da propriedade
	 */
	public void removeProp(String name) {
		if( props != null ) {
			if( props.containsKey(name))
				props.remove(name);
		}
	}
	
	//=============================[TESTE]===========================//
	public static void main(String args[]) throws SchedulerException {
		TaskCurrentProps t = new TaskCurrentProps();
		t.setTaskid(234);
		Properties props = new Properties();
		// The key and value contain '=', ':', ',' and ';', so the printed result shows whether
		// these characters survive the store and load round trip.
		props.setProperty("aaasa=asa", "sdmkldsa=v,:a;lue");
		t.setProperties(props);
		XMLStoreUtils.storeToFile("C:/tttt", "sss.xml", t)	;
		TaskCurrentProps loaded = (TaskCurrentProps)XMLStoreUtils.loadFromFile("C:/tttt", "sss.xml");
		System.out.println(loaded.props);
	}
}
