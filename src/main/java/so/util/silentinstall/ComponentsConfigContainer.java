/*
 * Holds setup-component selections keyed by component key and moves them between an XML file and
 * memory. In replay mode, parse reads the file through openXMLFile, finds the "components" element
 * and fills the map through loadFrom. In record mode, addComponent collects records, and save
 * writes them into getContainerNode of the shared doc and then serialises the whole doc, indented,
 * to the record file. The saved flag stops further writes after the first successful save.
 * isComponentSelected and getComponentSelected only read the map, so they reflect whichever of
 * those two paths ran.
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

public class ComponentsConfigContainer extends AbstractConfigContainer<SetupComponentRecord> {
  private static final String TAG = "components";

  /**
   * Keyed by SetupComponentRecord.getKey(); a later record with the same key replaces the earlier
   * one. As a HashMap it gives writeTo no insertion order.
   */
  private final Map<String, SetupComponentRecord> recordComponents =
      new HashMap<String, SetupComponentRecord>();

  /**
   * Becomes true only after the file was fully written; from then on save does nothing, so
   * components added later are never written.
   */
  private boolean saved = false;

  public ComponentsConfigContainer(File configFile, boolean recMode) {
    super(configFile, recMode);
  }

  /**
   * A null file gives a null instance rather than an exception, so callers must check the result.
   */
  public static ComponentsConfigContainer createInstance(
      File silentFile, boolean isInRecordMode) {

    ComponentsConfigContainer instance = null;
    if (silentFile != null) {
      instance = new ComponentsConfigContainer(silentFile, isInRecordMode);
    }
    return instance;
  }

  /**
   * A null, empty or whitespace-only path such as "  " returns null; otherwise it delegates to the
   * File overload.
   */
  public static ComponentsConfigContainer createInstance(String setupFile, boolean inRecordMode) {
    if (setupFile == null
        || setupFile.trim().length() == 0) {
      return null;
    }

    return createInstance(new File(setupFile), inRecordMode);
  }

  /**
   * Example: with both paths non-blank, the record path is used with recMode true and the replay
   * path is ignored; with both blank or null the result is null.
   */
  public static ComponentsConfigContainer createInstance(String recordFile, String replayFile) {
    if (recordFile != null
        && recordFile.trim().length() > 0) { // record mode has priority
      return createInstance(new File(recordFile), true);
    }
    else if (replayFile != null
        && replayFile.trim().length() > 0) {
      return createInstance(new File(replayFile), false);
    }
    return null;
  }

  public String getTag() {
    return TAG;
  }

  public SetupComponentRecord getComponentSelected(String key) {
    return recordComponents.get(key);
  }

  /**
   * An unknown key counts as not selected instead of failing.
   */
  public boolean isComponentSelected(String componentKey) {
    SetupComponentRecord component = recordComponents.get(componentKey);
    return component != null
        && component.isSelected();
  }

  /**
   * Ignored outside record mode. On a duplicate key the clash is reported on stderr and the new
   * record replaces the old one.
   */
  public void addComponent(SetupComponentRecord component) {
    if(isRecordMode()) {

      prepareDoc();

      SetupComponentRecord oldComponent = recordComponents.remove(component.getKey());
      if(oldComponent != null) { // duplicated
        System.err.println("Error!!! Duplicated record for the same setup component: '"
            + component.getKey() + "'");
      }
      recordComponents.put(component.getKey(), component);
    }
  }

  @Override
  public void loadFrom(Element elem) {
    // Only direct element children named "component" (any case) become records; text, comments and
    // deeper elements are skipped, and for a duplicate key the last one read is kept.
    for(Node componentNode = elem.getFirstChild(); componentNode != null;
        componentNode = componentNode.getNextSibling()) {
      if (componentNode.getNodeType() == Element.ELEMENT_NODE
          && "component".equalsIgnoreCase(componentNode.getNodeName())) {
        SetupComponentRecord component = new SetupComponentRecord();
        component.loadFrom((Element) componentNode);
        SetupComponentRecord duplicatedComponent = recordComponents.put(component.getKey(), component);
        if(duplicatedComponent != null) { // duplicated key? problem!
          System.err.println("Parsing error!!! Duplicated setup component for the same key: '"
              + duplicatedComponent.getKey() + "'");
        }
      }
    }
  }

  /**
   * Each record appends its own "component" element under elem; an empty map adds nothing.
   */
  public void writeTo(Document doc, Element elem) {
    if(!recordComponents.isEmpty()) {
      for(Map.Entry<String, SetupComponentRecord> entry : recordComponents.entrySet()) {
        final SetupComponentRecord currentComponent = entry.getValue();
        currentComponent.writeTo(doc, elem);
      }
    }
  }

  /**
   * Only in record mode and only until one write succeeds: components go into the container node,
   * then the whole doc is written.
   */
  public void save() {
    if (isRecordMode() && !saved) {
      final Element componentsElem = getContainerNode();
      writeTo(doc, componentsElem);

      // writing the edited dom object to your file
      try {
        TransformerFactory tFactory = TransformerFactory.newInstance();
        // Together with INDENT "yes", this gives two-space indentation in the written file.
        tFactory.setAttribute("indent-number", 2);
        Transformer trans = tFactory.newTransformer();
        trans.setOutputProperty(OutputKeys.INDENT, "yes");
        trans.setOutputProperty(OutputKeys.METHOD, "xml");

        // forcing usage of forward slash
        String fpath = setupRecordFile.getAbsolutePath();
        // On systems with another separator, e.g. C:\tmp\rec.xml becomes C:/tmp/rec.xml before the
        // writer opens it.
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
        // Reached only when transform finished without an exception, so a failed write leaves
        // saved false and a later save tries again.
        saved = true;

      } catch (TransformerConfigurationException ex) {
        // Failures are logged at SEVERE and not rethrown, so the caller cannot tell from save
        // whether the file was written.
        Logger.getLogger(ComponentsConfigContainer.class.getName()).log(Level.SEVERE, null, ex);
      } catch (FileNotFoundException ex) {
        Logger.getLogger(ComponentsConfigContainer.class.getName()).log(Level.SEVERE, null, ex);
      } catch (TransformerException ex) {
        Logger.getLogger(ComponentsConfigContainer.class.getName()).log(Level.SEVERE, null, ex);
      } catch (IOException ex) {
	  Logger.getLogger(ComponentsConfigContainer.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }

  /**
   * Clears earlier results first so that a second parse does not mix entries from two files.
   */
  public void parse() throws FileNotFoundException {
    if(!recordComponents.isEmpty()) {
      recordComponents.clear();
    }

    // XML FILE
    openXMLFile();
    Element componentsElem = null;

    // The root itself may be the "components" element; otherwise the first descendant with that
    // name anywhere in the tree is used.
    if (TAG.equals(root.getNodeName())) {
      componentsElem = root;
    }
    else {
      NodeList componentsNodeList = root.getElementsByTagName(TAG);
      if(componentsNodeList != null && componentsNodeList.getLength() > 0) {
        componentsElem =  (Element)componentsNodeList.item(0);
      }
    }

    // A file without that element fails with the unchecked IllegalStateException, not the declared
    // FileNotFoundException.
    if (componentsElem == null) {
      throw new IllegalStateException("Parsing error!!! The xml input is not valid. "
          + "There is no 'components' element.");
    }
    loadFrom(componentsElem);
  }

  /**
   * Searches every "component" element in doc for a matching "key" attribute and returns the first
   * element child of the first match that has one, or null. Matches without element children are
   * passed over, and key must not be null.
   */
  public Element findComponentChild(String key) {
    NodeList componentsList = doc.getElementsByTagName("component");
    if(componentsList != null
        && componentsList.getLength() > 0) {
      for(int i = 0; i < componentsList.getLength(); i++) {
        Element elem = (Element)componentsList.item(i);
        if(key.equals(elem.getAttribute("key"))) {
          for(Node componentNodeChild = elem.getFirstChild(); componentNodeChild != null;
                componentNodeChild = componentNodeChild.getNextSibling()) {
            if (componentNodeChild.getNodeType() == Element.ELEMENT_NODE) {
              return (Element) componentNodeChild;
            }
          }
        }
      }
    }
    return null;
  }
}
