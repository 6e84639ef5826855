/*
 * Holds one setup component's key and selected flag and maps them to and from a "component"
 * element with "key" and "selected" attributes. When a temporary record file is set, writeTo also
 * copies that file's XML root into the element.
 */
package so.util.silentinstall;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import so.util.StringUtil;

public class SetupComponentRecord implements Recordable {

  private String key;

  private boolean selected;

  private String tmpRecordFile;

  public SetupComponentRecord() {
  }

  public SetupComponentRecord(String key, boolean selected) {
    this.key = key;
    this.selected = selected;
  }

  public SetupComponentRecord(String key, boolean selected, String tmpRecordFile) {
    this(key, selected);
    this.tmpRecordFile = tmpRecordFile;
  }

  public String getKey() {
    return key;
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * Absent attributes keep the current values, and Boolean.parseBoolean treats anything but "true"
   * (any case) as false.
   */
  @Override
  public void loadFrom(Element elem) {
    if (elem == null) {
      return;
    }

    if (elem.hasAttribute("key")) {
      key = elem.getAttribute("key");
    }
    if (elem.hasAttribute("selected")) {
      String strSelected = elem.getAttribute("selected");
      selected = Boolean.parseBoolean(strSelected);
    }
  }

  @Override
  public void writeTo(Document doc, Element elem) {
    if (elem == null) {
      return;
    }

    Element componentElem = doc.createElement("component");
    componentElem.setAttribute("key", getKey());
    componentElem.setAttribute("selected", Boolean.toString(isSelected()));

    // Adding config extra info imported from the temporary record file
    if (!StringUtil.isEmptyString(tmpRecordFile)) {
      // importNode deep-copies the root into doc, which is needed because nodes owned by another
      // Document cannot be appended directly.
      Node rootNode = AbstractConfigContainer.openXMLFile(new File(tmpRecordFile));
      Node child = doc.importNode(rootNode, true);
      componentElem.appendChild(child);
    }
    elem.appendChild(componentElem);
  }
}
