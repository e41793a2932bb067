package com.lorvitec.cpit.xmlser;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * An object that writes itself as an XML element named after its class and reads itself back
 * from that element. Implementers need a public no-argument constructor, which
 * {@link XMLTools#readObjectFrom(org.w3c.dom.Node)} calls.
 */
public interface XMLSerializable extends Serializable {

    /**
     * Creates the element of this object (named {@code getClass().getName()}) in the owner document
     * of father, appends it to father and returns it.
     */
    Element toXMLElement(Element father);

    /**
     * Fills this object from the element written by {@link #toXMLElement(Element)}.
     * @return this object
     */
    Object buildFromXMLElement(Element e) throws XMLException;
}
