/*
 * Carries an ordered list of SchedulerCommand objects as a messaging Message and converts it to
 * and from XML. toXMLElement writes one child element per command by delegating to each command's
 * own toXMLElement. buildFromXMLElement reads those children back through XMLTools and appends
 * them to the list held by this instance.
 */
package com.lorvitec.scheduler.message;

import com.lorvitec.cpit.messaging.message.Message;
import com.lorvitec.cpit.xmlser.XMLException;
import com.lorvitec.cpit.xmlser.XMLSerializable;
import com.lorvitec.cpit.xmlser.XMLTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SchedulerCommandList extends Message implements
		XMLSerializable {
	private static final long serialVersionUID = -2281110570007700879L;

	
	private List<SchedulerCommand> schedulerCommandList;
		
	public SchedulerCommandList(){
		schedulerCommandList = new ArrayList<SchedulerCommand>();
	}
	
	/**
	 * The given list is stored as is, not copied, so later changes made through either reference
	 * are visible through the other.
	 */
	public SchedulerCommandList(List<SchedulerCommand> schedulerCommandList){
		this.schedulerCommandList = schedulerCommandList;
	}
	
	public void addCommands(List<SchedulerCommand> cmdList){
		schedulerCommandList.addAll(cmdList);
	}	
	
	@Override
	public Object buildFromXMLElement(Element e) throws XMLException {
		// getElementsByTagName matches descendants at any depth, in document order. Results are
		// appended without clearing entries already in the list.
		NodeList commands = e.getElementsByTagName(SchedulerCommand.class
				.getName());

		for (int i = 0; i < commands.getLength(); i++) {

			Node commandElement = commands.item(i);
			SchedulerCommand command = (SchedulerCommand) XMLTools
					.readObjectFrom(commandElement);

			this.schedulerCommandList.add(command);
		}

		return this;
	}

	@Override
	public Element toXMLElement(Element father) {
		Document doc = father.getOwnerDocument();
		Element e = doc.createElement(this.getClass().getName());
		father.appendChild(e);

		Iterator<SchedulerCommand> it = schedulerCommandList.iterator();
		SchedulerCommand command = null;
		while(it.hasNext()){
			command = it.next();	
			command.toXMLElement(e);
		}
		
		return e;
	}
	
	/**
	 * Returns a new list each call, so adding to or removing from the result leaves this message's
	 * list unchanged.
	 */
	public List<SchedulerCommand> getSchedulerCommandList() {
		return new ArrayList<SchedulerCommand>(schedulerCommandList);
	}
	
}
