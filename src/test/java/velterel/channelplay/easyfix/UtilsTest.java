package velterel.channelplay.easyfix;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import velterel.channelplay.easyfix.util.ZipCreator;
import velterel.channelplay.easyfix.utils.NetworkUtils;

public class UtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void formatDateGivesTheStoredFormAndKeepsIt() {
        String stored = NetworkUtils.formatDate("2024-03-05 14:07:33");
        assertEquals("2024-03-05 14:07", stored);
        assertEquals(stored, NetworkUtils.formatDate(stored));
        assertEquals(stored, NetworkUtils.formatDate("2024-03-05T14:07:33"));
    }

    @Test
    public void zipCreatorTakesSubFolders() throws Exception {
        File source = tmp.newFolder("57_questionnaire");
        FileUtils.writeStringToFile(new File(source, "57_proofDoc_3/a.jpg"), "a", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(source, "b.jpg"), "b", StandardCharsets.UTF_8);
        String base = source.getPath() + "_1234";

        new ZipCreator(source.getPath(), base);

        Set<String> names = new TreeSet<>();
        try (ZipFile zip = new ZipFile(base + ".zip")) {
            for (ZipEntry entry : Collections.list(zip.entries())) names.add(entry.getName());
            assertEquals("a", new String(zip.getInputStream(zip.getEntry("57_proofDoc_3/a.jpg")).readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(Set.of("57_proofDoc_3/a.jpg", "b.jpg"), names);
    }
}
