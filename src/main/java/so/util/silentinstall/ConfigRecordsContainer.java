/*
 * Stores arbitrary Recordable objects, one per runtime class, keyed by getClass().getName(). In
 * record mode, addComponent collects them, and save appends one "record" element per entry, with
 * the key as its "class" attribute, under a "records" element below root, then writes the doc to
 * the record file once. In replay mode, parse finds the "config" element and its first "records"
 * child list, and handleRecord turns each "record" element back into an object by loading the
 * named class, instantiating it and calling its loadFrom. getRecordProps then hands a record back
 * by class name.
 */
package so.util.silentinstall;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import so.util.StringUtil;

public class ConfigRecordsContainer extends AbstractConfigContainer<Recordable> {

  private static final String TAG = "config";

  /**
   * The key is the concrete class name, so two records of the same class collide while a subclass
   * instance gets its own entry.
   */
  private final Map<String, Recordable> records = new HashMap<String, Recordable>();

  /**
   * Set only after a complete write; afterwards save is a no-op.
   */
  private boolean saved = false;

  public ConfigRecordsContainer(File configFile, boolean rwMode) {
    super(configFile, rwMode);
  }

  public static ConfigRecordsContainer createInstance(File silentFile, boolean isInRecordMode) {

    ConfigRecordsContainer instance = null;
    if (silentFile != null) {
      instance = new ConfigRecordsContainer(silentFile, isInRecordMode);
    }
    return instance;
  }

  /**
   * Emptiness is judged by StringUtil.isEmptyString; a usable record path wins over the replay
   * path, and with neither the result is null.
   */
  public static ConfigRecordsContainer createInstance(String recordFile, String replayFile) {
    if (!StringUtil.isEmptyString(recordFile)) { // record mode has priority
      return createInstance(new File(recordFile), true);
    }
    else if (!StringUtil.isEmptyString(replayFile)) {
      return createInstance(new File(replayFile), false);
    }
    return null;
  }

  /**
   * getElementsByTagName searches all descendants, so an existing "records" element at any depth
   * is reused. Only when none exists is a new one appended directly under root, and later calls
   * then find that one.
   */
  private Element getRecordsNode() {
    prepareDoc();
    NodeList recordsNode = root.getElementsByTagName("records");
    Element recordsElem;
    if (recordsNode == null
        || recordsNode.getLength() == 0) {
      recordsElem = doc.createElement("records");
      root.appendChild(recordsElem);
    }
    else {
      recordsElem = (Element) recordsNode.item(0);
    }

    return recordsElem;
  }

  @Override
  public void addComponent(Recordable record) {
    if (isRecordMode()) {
      prepareDoc();
      // Removing before putting detects the duplicate; the newest record of a class is kept.
      Recordable oldComponent = records.remove(record.getClass().getName());
      if (oldComponent != null) { // duplicated
        System.err.println("Error!!! Duplicated record for the same setup component: '"
            + record.getClass().getName() + "'");
      }
      records.put(record.getClass().getName(), record);
    }
  }

  /**
   * Expects the name exactly as Class.getName() gives it, e.g. with '$' for a nested class.
   */
  public Recordable getRecordProps(String className) {
    return records.get(className);
  }

  @Override
  public String getTag() {
    return TAG;
  }

  @Override
  public void loadFrom(Element configElem) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void writeTo(Document doc, Element configElem) {
    // Wraps each record in its own "record" element carrying the class name before appending it to
    // configElem, so every record writes into a separate parent.
    if (!records.isEmpty()) {
      for (Map.Entry<String, Recordable> entry : records.entrySet()) {
        String className = entry.getKey();
        Recordable currentRecord = entry.getValue();
        Element recordElem = doc.createElement("record");
        recordElem.setAttribute("class", className);
        currentRecord.writeTo(doc, recordElem);
        configElem.appendChild(recordElem);
      }
    }

  }

  public void save() {
    if (isRecordMode() && !saved) {
      // Builds the same record elements as writeTo, but under the "records" node.
      final Element recordsElem = getRecordsNode();
      if (!records.isEmpty()) {
        for (Map.Entry<String, Recordable> entry : records.entrySet()) {
          Element recordElem = doc.createElement("record");
          recordElem.setAttribute("class", entry.getKey());
          Recordable currentRecord = entry.getValue();
          currentRecord.writeTo(doc, recordElem);
          recordsElem.appendChild(recordElem);
        }
      }

      // writing the edited dom object to your file
      try {
        TransformerFactory tFactory = TransformerFactory.newInstance();
        tFactory.setAttribute("indent-number", 2);
        Transformer trans = tFactory.newTransformer();
        trans.setOutputProperty(OutputKeys.INDENT, "yes");
        trans.setOutputProperty(OutputKeys.METHOD, "xml");

        // forcing usage of forward slash
        String fpath = setupRecordFile.getAbsolutePath();
        // Turns platform separators into forward slashes before FileWriter opens the path.
        if (File.separatorChar != '/') {
          fpath = fpath.replace(File.separatorChar, '/');
        }
        // The writer is closed, so the file is complete and its handle freed.
        try (FileWriter fWriter = new FileWriter(fpath)) {
          StreamResult result = new StreamResult(fWriter);
          doc.normalize();
          DOMSource source = new DOMSource(doc);
          trans.transform(source, result);
        }
        // A failure leaves saved false, so a later save call retries the whole write, including
        // appending the record elements again.
        saved = true;

      } catch (TransformerConfigurationException ex) {
        // Errors are only logged, not reported to the caller.
        Logger.getLogger(ConfigRecordsContainer.class.getName()).log(Level.SEVERE, null, ex);
      } catch (FileNotFoundException ex) {
        Logger.getLogger(ConfigRecordsContainer.class.getName()).log(Level.SEVERE, null, ex);
      } catch (TransformerException ex) {
        Logger.getLogger(ConfigRecordsContainer.class.getName()).log(Level.SEVERE, null, ex);
      } catch (IOException ex) {
        Logger.getLogger(ConfigRecordsContainer.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }

  /**
   * Clears earlier records so that re-parsing does not mix two files.
   */
  public void parse() throws FileNotFoundException {
    if (!records.isEmpty()) {
      records.clear();
    }

    // XML FILE
    openXMLFile();
    Element tagElem = null;

    if (TAG.equals(root.getNodeName())) {
      tagElem = root;
    } else {
      NodeList configNodeList = root.getElementsByTagName(TAG);
      if (configNodeList != null && configNodeList.getLength() > 0) {
        tagElem = (Element) configNodeList.item(0);
      }
    }

    if (tagElem == null) {
      throw new IllegalStateException("Parsing error!!! The xml input is not valid. "
          + "There is no 'config' element.");
    }

    Node recordsNode = null;
    // Only the first "records" element under the config element is read; "record" elements outside
    // it are ignored.
    NodeList recordsNodeList = tagElem.getElementsByTagName("records");
    if (recordsNodeList != null && recordsNodeList.getLength() > 0) {
      recordsNode = recordsNodeList.item(0);
    }

    if (recordsNode != null) {
      for (Node recordNode = recordsNode.getFirstChild(); recordNode != null;
          recordNode = recordNode.getNextSibling()) {
        // Element names match in any case, and non-element nodes such as whitespace text are
        // skipped.
        if (recordNode.getNodeType() == Element.ELEMENT_NODE
            && "record".equalsIgnoreCase(recordNode.getNodeName())) {

          // A null result, from an unknown class or a failed instantiation, is simply skipped.
          Recordable record = handleRecord((Element) recordNode);

          if (record != null) {
            Recordable duplicatedRecord = records.put(record.getClass().getName(), record);
            if (duplicatedRecord != null) { // duplicated key? problem!
              System.err.println("Parsing error!!! Duplicated record for the same class name: '"
                  + duplicatedRecord.getClass().getName() + "'");
            }
          }
        }
      }
    }

  }

  /**
   * The class named in the "class" attribute must be loadable and have an accessible no-argument
   * constructor. An unknown class silently yields null, instantiation failures are logged and also
   * yield null, and a class that is not a Recordable throws ClassCastException to the caller.
   */
  private Recordable handleRecord(Element elem) {
    String className = elem.getAttribute("class");

    Recordable record = null;
    try {
      Class recordClass = Class.forName(className);
      record = (Recordable) recordClass.newInstance();
      record.loadFrom(elem);
    } catch (ClassNotFoundException ex) {
      // nothing to do
    } catch (InstantiationException ex) {
      Logger.getLogger(ConfigRecordsContainer.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IllegalAccessException ex) {
      Logger.getLogger(ConfigRecordsContainer.class.getName()).log(Level.SEVERE, null, ex);
    }

    return record;
  }
}
