/*
 * Checks digit shaping between European and other digit sets, and the %ns...% pattern prefix that
 * selects a shape. It also covers the date and decimal formats that accept that prefix, and a
 * combo box renderer that shapes through its editor's document. The profile numerical type is
 * global state on the manager singleton, so the test resets it to null in finally.
 */
package so.util.nshaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.text.PlainDocument;

import org.junit.Test;

public class NumberShapingTest {

    /**
     * Ordered so that position i is the shaped form of digit i, matching the shape("0123456789",
     * ...) calls.
     */
    static final String ARABIC = "\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669";

    @Test
    public void shapesDigitsAndFollowsTheProfile() {
        assertEquals(ARABIC, NumericalManager.shape("0123456789", '\u0660'));
        // Shaping by zero char works both ways: the ARABIC digits shaped to '0' give back European
        // digits.
        assertEquals("0123456789", NumericalManager.shape(ARABIC, '0'));
        // A bare %ns% prefix gives a dynamic shape that follows the manager's profile type at the
        // time it is used.
        NumericalShape dynamic = NumericalManager.parse("%ns%#,##0").getNumericalShape();
        NumericalManager m = NumericalManager.getInstance();
        try {
            assertTrue(m.setProfileNumericalType(NumericalManager.THAI_NUMERICAL_TYPE));
            // Setting the same type again returns false, so the return tells whether the profile
            // changed.
            assertFalse(m.setProfileNumericalType(NumericalManager.THAI_NUMERICAL_TYPE));
            // Non-digits pass through unchanged; only 1 and 2 become Thai digits.
            assertEquals("a\u0e51\u0e52", NumericalManager.shape("a12", dynamic));
            try {
                m.setProfileNumericalType("Klingon");
                fail();
            } catch (IllegalArgumentException expected) {
            }
        } finally {
            // Null clears the profile; without this reset, later tests would shape with Thai
            // digits.
            m.setProfileNumericalType(null);
        }
        // With no profile the dynamic shape leaves digits as they are.
        assertEquals("12", NumericalManager.shape("12", dynamic));
    }

    @Test
    public void tamilAndEthiopicKeepTheEuropeanZero() {
        // The expected strings keep a European 0 while 1 to 9 are shaped, and shaping back to '0'
        // must still restore all ten digits.
        String[][] digits = {
            {"ta", "0\u0be7\u0be8\u0be9\u0bea\u0beb\u0bec\u0bed\u0bee\u0bef"},
            {"et", "0\u1369\u136a\u136b\u136c\u136d\u136e\u136f\u1370\u1371"}};
        for (String[] d : digits) {
            NumericalShape shape = NumericalManager.parse("%ns-" + d[0] + "%").getNumericalShape();
            assertEquals(d[0], d[1], NumericalManager.shape("0123456789", shape));
            assertEquals(d[0], "0123456789", NumericalManager.shape(d[1], '0'));
        }
    }

    @Test
    public void fragmentsAndFormats() {
        // The prefix names the shape, here ar, and the text after it is returned as the trailing
        // pattern.
        NumericalShapingFragment f = NumericalManager.parse("%ns-ar%#,##0.00");
        assertEquals("#,##0.00", f.getTrailingPattern());
        assertEquals('\u0660', f.getNumericalShape().getZeroChar());
        // A pattern without the prefix yields null rather than a fragment with no shape.
        assertNull(NumericalManager.parse("#,##0"));
        try {
            // An unknown shape name throws IllegalArgumentException.
            NumericalManager.parse("%ns-zz%0");
            fail();
        } catch (IllegalArgumentException expected) {
        }

        NumericalShaperDateFormat df = new NumericalShaperDateFormat("yyyy", Locale.ROOT, null);
        // applyPattern strips the prefix and shapes the formatted text; Date(0) in UTC formats as
        // the epoch day with every digit in the ARABIC set.
        df.applyPattern("%ns-ar%dd.MM.yyyy");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("\u0660\u0661.\u0660\u0661.\u0661\u0669\u0667\u0660", df.format(new Date(0)));

        NumericalShaperDecimalFormat nf = new NumericalShaperDecimalFormat("0", f.getNumericalShape());
        nf.applyPattern("%ns-th%0.0");
        assertEquals('\u0e50', nf.getNumericalShape().getZeroChar());
        // Although the new shape is Thai, format of 12 gives European digits here, unlike the date
        // format above.
        assertEquals("12.0", nf.format(12));
        nf.applyPattern("0");
        // A pattern with no prefix sets the shape to null rather than keeping the previous one.
        assertNull(nf.getNumericalShape());
    }

    /**
     * A document that supplies a shape, which the renderer reaches through the combo box editor's
     * text field.
     */
    static class ShapedDocument extends PlainDocument implements NumericalShapeProvider {
        @Override
        public NumericalShape getNumericalShape() {
            return NumericalManager.parse("%ns-ar%").getNumericalShape();
        }
    }

    @Test
    public void comboRendererShapesStringItems() {
        JComboBox<Object> combo = new JComboBox<>();
        combo.setEditable(true);
        ((JTextField) combo.getEditor().getEditorComponent()).setDocument(new ShapedDocument());
        NumericalShapeHandlingComboBoxRenderer r = new NumericalShapeHandlingComboBoxRenderer(combo);
        JList<Object> list = new JList<>();
        // String items are shaped with the document's ar shape, while non-String items such as the
        // Integer 12 are rendered unchanged.
        assertEquals("\u0661\u0662", ((JLabel) r.getListCellRendererComponent(list, "12", 0, false, false)).getText());
        assertEquals("12", ((JLabel) r.getListCellRendererComponent(list, 12, 0, false, false)).getText());
    }
}
