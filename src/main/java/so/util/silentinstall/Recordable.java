/*
 * Contract for objects that read from and write to DOM elements.
 */
package so.util.silentinstall;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface Recordable {

  public void loadFrom(Element elem);

  public void writeTo(Document doc, Element elem);
}
