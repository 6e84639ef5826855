package so.util.nshaper;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * Helper class which performs numerical shaping for combo box values.
 */
public class NumericalShapeHandlingComboBoxRenderer extends DefaultListCellRenderer{
        /**
         * Holds reference to host combo box.
         */
        private JComboBox comboBox;

        /**
         * The combo box is kept so that every render can reach the current editor document.
         */
        public NumericalShapeHandlingComboBoxRenderer(JComboBox comboBox){
            this.comboBox = comboBox;
        }

        /**
         * Shapes values which are of String type and if their document implements
         * NumericalShapeProvider interface.
         */
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Only String items are shaped; other values go to the default renderer unchanged.
            if(value instanceof String){
                // The editor component must be a JTextField, or this cast throws
                // ClassCastException.
                JTextField editorComponent = (JTextField)comboBox.getEditor().getEditorComponent();
                Document doc = editorComponent.getDocument();
                if(doc instanceof NumericalShapeProvider){
                    // The shape is read on every render, so a dynamic shape follows profile
                    // changes.
                    NumericalShape numericalShape = ((NumericalShapeProvider)doc).getNumericalShape();
                    if(numericalShape != null){
                        value = NumericalManager.shape((String)value,numericalShape);
                    }//end if
                }//end if
            }//end if

            return super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
        }
    
}
