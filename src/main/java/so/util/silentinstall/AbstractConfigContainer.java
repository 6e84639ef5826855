/*
 * Holds one DOM document and its root for a container of Recordable items tied to a record file
 * and a fixed record or replay mode. prepareDoc builds an empty document whose root carries
 * getTag() when none is loaded. openXMLFile replaces doc and root with the file's content.
 * getContainerNode then finds the element named by the tag, whichever way the document came. Read
 * and configuration failures become IllegalStateException, apart from a missing file.
 */
package so.util.silentinstall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import so.util.ContextClassLoaderUtil;

/**
 * A container of recordables kept in an XML file: written there in record mode, read back from it
 * in replay mode.
 * @param <R> Recordable element in the container
 */
public abstract class AbstractConfigContainer<R extends Recordable> implements ConfigRecordable<R> {

  /**
   * Null until prepareDoc or openXMLFile sets it; subclasses read and change it directly.
   */
  protected Document doc;

  protected Element root;

  protected final File setupRecordFile;

  private final boolean recordMode;

  public AbstractConfigContainer(File configFile, boolean recordMode) {
    this.setupRecordFile = configFile;
    this.recordMode = recordMode;
  }

  public boolean isRecordMode() {
    return recordMode;
  }

  public boolean isReplayMode() {
    return !recordMode;
  }

  /**
   * The first call makes a new document whose root element is named by the tag; later calls keep
   * it.
   */
  protected void prepareDoc() {
    // Only a null doc triggers creation, so after openXMLFile this keeps the parsed document.
    if (doc == null) {
      try {
        doc = ContextClassLoaderUtil.newDocumentBuilderFactory().newDocumentBuilder().newDocument();
      } catch (ParserConfigurationException ex) {
        throw new IllegalStateException(ex);
      }
      root = doc.createElement(getTag());
      doc.appendChild(root);
    }
  }

  /**
   * The element named by the tag: the root, else the first such element below it.
   */
  protected Element getContainerNode() {
    prepareDoc();
    // When the root does not carry the tag, all descendants are searched in document order; with
    // no match the result is null.
    if (getTag().equals(root.getNodeName())) {
      return root;
    }
    NodeList nodes = root.getElementsByTagName(getTag());
    return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
  }

  /**
   * Reads the record file into the document.
   */
  protected void openXMLFile() throws FileNotFoundException {
    // Overwrites any document prepareDoc made; root becomes the file's document element.
    doc = parse(setupRecordFile);
    root = doc.getDocumentElement();
  }

  /**
   * @return the document element of the file
   */
  public static Node openXMLFile(File file) {
    try {
      return parse(file).getDocumentElement();
    } catch (FileNotFoundException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static Document parse(File file) throws FileNotFoundException {
    // try-with-resources closes the stream whether parsing succeeds or fails.
    try (InputStream in = new FileInputStream(file)) {
      return ContextClassLoaderUtil.newDocumentBuilderFactory().newDocumentBuilder().parse(in);
    } catch (FileNotFoundException ex) {
      throw ex;
    } catch (IOException | ParserConfigurationException | SAXException ex) {
      throw new IllegalStateException("Cannot read " + file, ex);
    }
  }
}
