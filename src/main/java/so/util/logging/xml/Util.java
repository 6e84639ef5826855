/*
 * Static DOM helpers. They make a document builder through ContextClassLoaderUtil and an indenting
 * transformer. The transform writes the XML declaration only for a whole document. The element and
 * attribute adders find the owner document themselves and skip null text or values.
 */
package so.util.logging.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import so.util.ContextClassLoaderUtil;

/**
 * DOM helpers shared by the XML exporter and the file log formatter.
 */
public class Util {

    private Util() {}

    public static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
        return ContextClassLoaderUtil.newDocumentBuilderFactory().newDocumentBuilder();
    }

    /**
     * A transformer that writes indented XML.
     */
    public static Transformer createTransformer() throws TransformerConfigurationException {
        TransformerFactory tFactory = TransformerFactory.newInstance();
        // Sets the indentation to two spaces; setAttribute throws IllegalArgumentException on a
        // factory that does not recognize the attribute.
        tFactory.setAttribute("indent-number", 2);
        Transformer trans = tFactory.newTransformer();
        // INDENT yes adds the line breaks; the width comes from the factory attribute set above.
        trans.setOutputProperty(OutputKeys.INDENT, "yes");
        trans.setOutputProperty(OutputKeys.METHOD, "xml");
        return trans;
    }

    /**
     * A whole document is written with its XML declaration; a single element, one of many written
     * into the same file, without it.
     */
    public static void transform(Transformer transformer, Node node, Result result) throws TransformerException {
        // Set anew on each call, so one transformer shared across calls follows the node of the
        // current call.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
        transformer.transform(new DOMSource(node), result);
    }

    /**
     * Creates, appends and returns the child; the parent may be the document.
     */
    public static Element addElement(Node parent, String name) {
        // A Document has no owner document of its own, which is why it is handled apart.
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element elem = doc.createElement(name);
        parent.appendChild(elem);
        return elem;
    }

    /**
     * The same with a text node, none when text is null.
     */
    public static Element addElement(Element parent, String name, String text) {
        Element elem = addElement(parent, name);
        if (text != null) {
            // The text node comes from the owner document, the same one that created elem.
            elem.appendChild(parent.getOwnerDocument().createTextNode(text));
        }
        return elem;
    }

    /**
     * A null value writes no attribute.
     */
    public static void addAttribute(Element elem, String name, String value) {
        // An empty string still writes the attribute; only null is skipped.
        if (value != null) {
            elem.setAttribute(name, value);
        }
    }
}
