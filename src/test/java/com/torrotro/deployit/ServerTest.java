/*
 * Tests boot and garbage collection on real repositories in temporary homes; each test destroys or
 * stops every repository it starts, and the collection test checks results by counting the data
 * store's files on disk.
 */
package com.torrotro.deployit;

import static org.junit.Assert.assertEquals;

import com.torrotro.deployit.jcr.JackrabbitRepositoryFactoryBean;
import com.torrotro.deployit.jcr.JcrTemplate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.jcr.Repository;
import javax.jcr.SimpleCredentials;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void bootCreatesRepositoryWhereAdminLogsInAndAnonymousReadsRoot() throws Exception {
        // The home does not exist yet; booting creates the repository there.
        File home = new File(temp.getRoot(), "repo");
        JackrabbitRepositoryFactoryBean factory = Server.bootRepository(new XlpJcrRepositoryConfig(TestSettings.withHome(home)));
        try {
            assertEquals("jcr_admin", admin(factory.getObject()).execute(session -> session.getUserID()));
            // Anonymous with an empty password may read the root, whose path is "/".
            assertEquals("/", as(factory.getObject(), "anonymous", "").execute(session -> session.getRootNode().getPath()));
        } finally {
            factory.destroy();
        }
    }

    /**
     * The collector's shutdown flag is static and never reset, so this test posts the
     * ShutdownEvent last, and no other test runs the collector.
     */
    @Test
    public void collectorRemovesBinariesUnreferencedSinceEarlierBootUntilShutdownIsPosted() throws Exception {
        File home = new File(temp.getRoot(), "repo");
        XlpJcrRepositoryConfig config = new XlpJcrRepositoryConfig(TestSettings.withHome(home));
        JackrabbitRepositoryFactoryBean factory = Server.bootRepository(config);
        admin(factory.getObject()).execute(session -> {
            for (String name : new String[]{"dropped", "kept"}) {
                byte[] data = new byte[4096];
                // The first byte is the name's length, 7 for dropped and 4 for kept, so the two
                // binaries differ and are stored as two records.
                data[0] = (byte) name.length();
                session.getRootNode().addNode(name).setProperty("data", session.getValueFactory().createBinary(new ByteArrayInputStream(data)));
            }
            session.save();
            session.getNode("/dropped").remove();
            session.save();
            return null;
        });
        // The first repository is closed before counting and before the Server boots the same
        // home.
        factory.destroy();
        // Removing dropped left its record on disk.
        assertEquals(2, dataStoreRecords(home));

        // With a 3600-second interval the scheduler does not fire during the test; collections are
        // run by direct calls.
        Server server = new Server(config, 3600);
        server.garbageCollectionService.runGarbageCollector();
        // Only dropped's record, unreferenced since the earlier boot, is gone.
        assertEquals(1, dataStoreRecords(home));
        admin(server.factory.getObject()).execute(session -> {
            session.getNode("/kept").remove();
            session.save();
            return null;
        });
        server.stop();
        // Mark dates the records it finds two seconds ahead; wait until "kept" is older than that.
        Thread.sleep(2500);

        server = new Server(config, 3600);
        server.garbageCollectionService.runGarbageCollector();
        server.stop();
        // Counted after stop(), so the collection has ended; kept's record, now unreferenced and
        // past the sleep, still remains.
        assertEquals(1, dataStoreRecords(home));
    }

    private static long dataStoreRecords(File home) throws IOException {
        // try-with-resources closes the directory stream that Files.walk keeps open; only regular
        // files count, not folders.
        try (Stream<Path> files = Files.walk(new File(home, "repository/datastore").toPath())) {
            return files.filter(Files::isRegularFile).count();
        }
    }

    private static JcrTemplate admin(Repository repository) {
        return as(repository, "jcr_admin", "jcr_admin");
    }

    private static JcrTemplate as(Repository repository, String user, String password) {
        return new JcrTemplate(repository, new SimpleCredentials(user, password.toCharArray()));
    }
}
