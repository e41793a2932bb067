package com.lorvitec.cpit.xmlser;

import com.lorvitec.cpit.util.text.DateTools;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Helpers to write objects as XML elements and read them back. An object's element is named after
 * its class: an {@link XMLSerializable} writes its own element, and Properties are written as
 * {@code <java.util.Properties><property name=".." value=".."/>...</java.util.Properties>}.
 * Documents are written without indentation, and whitespace-only text is dropped when parsing.
 */
public class XMLTools {

    /** The form dates are written in; DateTools.toDate(String) reads it back. */
    public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private static final String PROPERTIES = Properties.class.getName();
    private static final String PROPERTY = "property";
    private static final String NAME = "name";
    private static final String VALUE = "value";

    /**
     * Sets attribute name of e to the text of value: dates in {@link #DATE_PATTERN}, anything else
     * by toString. A null value writes no attribute.
     */
    public static void setAttribute(Element e, String name, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Date) {
            e.setAttribute(name, DateTools.toString((Date) value, DATE_PATTERN));
        } else {
            e.setAttribute(name, value.toString());
        }
    }

    /**
     * Appends the element of o to father. o is an XMLSerializable or a Properties.
     */
    public static void appendObjectTo(Object o, Element father) {
        if (o instanceof XMLSerializable) {
            ((XMLSerializable) o).toXMLElement(father);
        } else if (o instanceof Properties) {
            Document doc = father.getOwnerDocument();
            Element e = doc.createElement(PROPERTIES);
            father.appendChild(e);
            for (Map.Entry<Object, Object> entry : ((Properties) o).entrySet()) {
                Element p = doc.createElement(PROPERTY);
                p.setAttribute(NAME, String.valueOf(entry.getKey()));
                p.setAttribute(VALUE, String.valueOf(entry.getValue()));
                e.appendChild(p);
            }
        } else {
            throw new IllegalArgumentException("Not serializable to XML: " + o.getClass().getName());
        }
    }

    /**
     * Reads the object whose element is n, or the first element among n and its following
     * siblings: a Properties, or a new instance of the XMLSerializable class the element is named
     * after, filled by its buildFromXMLElement.
     * @return the object, or null when there is no element
     * @throws IllegalArgumentException when the element names no XMLSerializable class or the
     *         object cannot be built from it
     */
    public static Object readObjectFrom(Node n) {
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getNextSibling();
        }
        if (n == null) {
            return null;
        }
        Element e = (Element) n;
        String name = e.getNodeName();
        if (PROPERTIES.equals(name)) {
            Properties props = new Properties();
            NodeList list = e.getElementsByTagName(PROPERTY);
            for (int i = 0; i < list.getLength(); i++) {
                Element p = (Element) list.item(i);
                props.setProperty(p.getAttribute(NAME), p.getAttribute(VALUE));
            }
            return props;
        }
        Class<?> c;
        try {
            c = Class.forName(name, false, XMLTools.class.getClassLoader());
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException("Unknown class: " + name, ex);
        }
        if (!XMLSerializable.class.isAssignableFrom(c)) {
            throw new IllegalArgumentException("Not an XMLSerializable class: " + name);
        }
        try {
            XMLSerializable o = (XMLSerializable) c.getDeclaredConstructor().newInstance();
            return o.buildFromXMLElement(e);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Cannot read " + name + " from XML: " + ex, ex);
        }
    }

    /**
     * Writes a document whose root is the element of o to the file at path, replacing it.
     */
    public static void storeToFile(XMLSerializable o, String path) throws IOException, XMLException {
        Files.write(Paths.get(path), toText(toDocument(o)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads back the object stored by {@link #storeToFile(XMLSerializable, String)}.
     * @throws IOException when the file is missing or cannot be read
     * @throws XMLException when its content is not an object's XML
     */
    public static Object buildObjectFromFile(String path) throws XMLException, IOException {
        Document doc = parse(new InputSource(new File(path).toURI().toString()));
        try {
            return readObjectFrom(doc.getDocumentElement());
        } catch (RuntimeException e) {
            throw new XMLException("Cannot read object from " + path, e);
        }
    }

    /**
     * @return a new document whose root element is the element of o
     */
    public static Document toDocument(XMLSerializable o) throws XMLException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new XMLException(e);
        }
        // toXMLElement needs a father element: build under a detached one, then move the element
        // to the document root.
        Element root = o.toXMLElement(doc.createElement("root"));
        doc.appendChild(root);
        return doc;
    }

    /**
     * @return the UTF-8 XML text of doc, with the XML declaration and no indentation
     */
    public static String toText(Document doc) throws XMLException {
        try {
            // A standalone document omits standalone="no" from the declaration.
            doc.setXmlStandalone(true);
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
            t.setOutputProperty(OutputKeys.INDENT, "no");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new XMLException(e);
        }
    }

    /**
     * Parses an XML document and removes its whitespace-only text nodes, so that indented input
     * reads like the unindented form. CDATA sections are kept as they are.
     * @throws XMLException when the input is not well-formed XML
     */
    public static Document parse(InputSource in) throws XMLException, IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) {
                }

                public void error(SAXParseException e) throws SAXException {
                    throw e;
                }

                public void fatalError(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            Document doc = b.parse(in);
            removeWhitespace(doc.getDocumentElement());
            return doc;
        } catch (SAXException | ParserConfigurationException e) {
            throw new XMLException("Invalid XML: " + e.getMessage(), e);
        }
    }

    private static void removeWhitespace(Node n) {
        Node child = n.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                n.removeChild(child);
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                removeWhitespace(child);
            }
            child = next;
        }
    }
}
