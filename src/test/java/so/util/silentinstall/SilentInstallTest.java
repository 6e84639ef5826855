/*
 * Records installer choices to XML in record mode and reads them back in replay mode. This covers
 * both component selections and per-class config records. The mode comes from what createInstance
 * is given, and components are added before save or parse. Lookups answer only from what parse
 * read from the file.
 */
package so.util.silentinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SilentInstallTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A record as an installer panel writes it. */
    public static class DbPanel implements Recordable {
        String host;

        @Override
        public void loadFrom(Element elem) {
            // Reads back the attribute that writeTo set, so the replayed object gets the recorded
            // host.
            host = elem.getAttribute("host");
        }

        @Override
        public void writeTo(Document doc, Element elem) {
            elem.setAttribute("host", host);
        }
    }

    @Test
    public void componentsAreRecordedAndReplayed() throws Exception {
        File nested = tmp.newFile("db.xml");
        Files.writeString(nested.toPath(), "<config><records/></config>");
        File file = new File(tmp.getRoot(), "setup.xml");
        // true selects record mode; the file does not exist yet and is written by save.
        ComponentsConfigContainer rec = ComponentsConfigContainer.createInstance(file, true);
        assertTrue(rec.isRecordMode());
        // The third argument links a nested config file, whose root element findComponentChild
        // later returns.
        rec.addComponent(new SetupComponentRecord("db", true, nested.getPath()));
        rec.addComponent(new SetupComponentRecord("web", false));
        rec.save();
        String xml = Files.readString(file.toPath());
        assertTrue(xml, xml.contains("<components>") && xml.contains("key=\"web\""));

        ComponentsConfigContainer replay = ComponentsConfigContainer.createInstance(file, false);
        assertTrue(replay.isReplayMode());
        // In replay, a component added before parse does not count as selected; only the file
        // decides, so ignored reads as not selected.
        replay.addComponent(new SetupComponentRecord("ignored", true));
        replay.parse();
        assertTrue(replay.isComponentSelected("db"));
        assertFalse(replay.isComponentSelected("web"));
        assertFalse(replay.isComponentSelected("ignored"));
        // The db child is the root element config of the nested file; web had no nested file, so
        // its child is null.
        assertEquals("config", replay.findComponentChild("db").getTagName());
        assertNull(replay.findComponentChild("web"));
    }

    @Test
    public void configRecordsReplayAsTheirClass() throws Exception {
        File file = new File(tmp.getRoot(), "config.xml");
        ConfigRecordsContainer rec = ConfigRecordsContainer.createInstance(file, true);
        DbPanel panel = new DbPanel();
        panel.host = "db.local";
        rec.addComponent(panel);
        rec.save();

        // This overload takes a path string and opens in replay mode, as the next assertion shows.
        ConfigRecordsContainer replay = ConfigRecordsContainer.createInstance(null, file.getPath());
        assertTrue(replay.isReplayMode());
        replay.parse();
        // Records are keyed by class name, and the lookup yields a DbPanel whose host came from
        // the file.
        DbPanel back = (DbPanel) replay.getRecordProps(DbPanel.class.getName());
        assertEquals("db.local", back.host);
    }

    @Test(expected = FileNotFoundException.class)
    public void replayOfAMissingFileFails() throws Exception {
        // Replay of a file that does not exist fails in parse with FileNotFoundException.
        ComponentsConfigContainer.createInstance(new File(tmp.getRoot(), "none.xml"), false).parse();
    }
}
