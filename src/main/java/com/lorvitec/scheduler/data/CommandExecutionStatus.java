package com.lorvitec.scheduler.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Clase Java para CommandExecutionStatus complex type.
 * <p>
 * El siguiente fragmento de esquema especifica el contenido que se espera que haya en esta clase.
 * 
 * <pre>
 * &lt;complexType name="CommandExecutionStatus">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="commandId"/>
 *         &lt;element ref="status"/>
 *         &lt;element ref="commandType"/>
 *         &lt;element ref="resourceHref" minOccurs="0"/>
 *         &lt;element ref="isExecutionInProgress" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "commandId",
    "status",
    "commandType",
    "resourceHref",
    "isExecutionInProgress"
})
@XmlRootElement(name = "CommandExecutionStatus")
public class CommandExecutionStatus {

    // Field access: JAXB binds these fields directly and ignores the accessors. The names in
    // propOrder must match the field names exactly, or creating the JAXB context fails.
    // required=true shapes the schema only. Unmarshalling without schema validation leaves the
    // field of a missing element null.
    @XmlElement(required = true)
    protected String commandId;
    @XmlElement(required = true)
    protected ExecutionStatus status;
    @XmlElement(required = true)
    protected CommandType commandType;
    // Optional element (minOccurs 0), so null is a normal value here.
    protected String resourceHref;
    // defaultValue does not initialise the field. When the element is absent the field stays null,
    // so unboxing the result of isIsExecutionInProgress needs a null check first.
    @XmlElement(defaultValue = "false")
    protected Boolean isExecutionInProgress;

    /**
     * Obtiene el valor de la propiedad commandId.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCommandId() {
        return commandId;
    }

    /**
     * Define el valor de la propiedad commandId.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCommandId(String value) {
        this.commandId = value;
    }

    /**
     * Obtiene el valor de la propiedad status.
     * 
     * @return
     *     possible object is
     *     {@link ExecutionStatus }
     *     
     */
    public ExecutionStatus getStatus() {
        return status;
    }

    /**
     * Define el valor de la propiedad status.
     * 
     * @param value
     *     allowed object is
     *     {@link ExecutionStatus }
     *     
     */
    public void setStatus(ExecutionStatus value) {
        this.status = value;
    }

    /**
     * Obtiene el valor de la propiedad commandType.
     * 
     * @return
     *     possible object is
     *     {@link CommandType }
     *     
     */
    public CommandType getCommandType() {
        return commandType;
    }

    /**
     * Define el valor de la propiedad commandType.
     * 
     * @param value
     *     allowed object is
     *     {@link CommandType }
     *     
     */
    public void setCommandType(CommandType value) {
        this.commandType = value;
    }

    /**
     * Obtiene el valor de la propiedad resourceHref.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getResourceHref() {
        return resourceHref;
    }

    /**
     * Define el valor de la propiedad resourceHref.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setResourceHref(String value) {
        this.resourceHref = value;
    }

    /**
     * Obtiene el valor de la propiedad isExecutionInProgress.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIsExecutionInProgress() {
        // Returns the Boolean wrapper. Null means the element was absent from the document.
        return isExecutionInProgress;
    }

    /**
     * Define el valor de la propiedad isExecutionInProgress.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsExecutionInProgress(Boolean value) {
        this.isExecutionInProgress = value;
    }

}
