package com.lorvitec.scheduler.data;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Clase Java para ExecutionStatus.
 * 
 * <p>El siguiente fragmento de esquema especifica el contenido que se espera que haya en esta clase.
 * <p>
 * <pre>
 * &lt;simpleType name="ExecutionStatus">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="PENDING"/>
 *     &lt;enumeration value="IN_PROGRESS"/>
 *     &lt;enumeration value="ERROR"/>
 *     &lt;enumeration value="COMPLETED"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ExecutionStatus")
@XmlEnum
public enum ExecutionStatus {

    PENDING,
    IN_PROGRESS,
    ERROR,
    COMPLETED;

    /**
     * The constant names are the schema enumeration values, so renaming one changes the XML.
     */
    public String value() {
        return name();
    }

    /**
     * Exact, case-sensitive match. "completed" or any unknown text throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public static ExecutionStatus fromValue(String v) {
        return valueOf(v);
    }

}
