package com.lorvitec.scheduler.data;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Clase Java para CommandType.
 * 
 * <p>El siguiente fragmento de esquema especifica el contenido que se espera que haya en esta clase.
 * <p>
 * <pre>
 * &lt;simpleType name="CommandType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="SCHEDULER_STATUS"/>
 *     &lt;enumeration value="SCHEDULER_LOG"/>
 *     &lt;enumeration value="SERVICE_STATUS"/>
 *     &lt;enumeration value="SERVICE_LOG"/>
 *     &lt;enumeration value="FILE_TRANSFER"/>
 *     &lt;enumeration value="OTHER"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "CommandType")
@XmlEnum
public enum CommandType {

    SCHEDULER_STATUS,
    SCHEDULER_LOG,
    SERVICE_STATUS,
    SERVICE_LOG,
    FILE_TRANSFER,
    OTHER;

    /**
     * The constant names are the XML enumeration values, so renaming a constant changes the wire
     * format.
     */
    public String value() {
        return name();
    }

    /**
     * valueOf needs the exact, case-sensitive name. An unknown string throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public static CommandType fromValue(String v) {
        return valueOf(v);
    }

}
