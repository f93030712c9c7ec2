/*
 * JUnit tests drive the IBTS servers against state in the working folder: a Derby database named
 * TRANSF_STORAGE and a text file idgen.store holding the next free identifier. Every test shares
 * that state, so each asserts on ids relative to a block it has just allocated rather than on
 * fixed numbers. Most tests follow one round: allocate an id, send from bank 111 to bank 150, let
 * bank 150 accept or reject, then read or delete the outcome as bank 111. The helpers at the end
 * search result sets and storage dumps for one request id.
 */
package ibts.server;

import static org.junit.Assert.*;

import ibts.api.AuthException;
import ibts.api.IBTS;
import ibts.api.idgen.IdentifierGenerator;
import ibts.api.transf.TransferException;
import ibts.api.transf.TransferManager;
import ibts.api.transf.TransferRequestTuple;
import ibts.api.transf.TransferResult;
import ibts.server.idgen.IdentifierGeneratorServer;
import ibts.server.idgen.MonolithicIdentifierGeneratorServer;
import ibts.server.transf.logic.TransferManagerServer;
import ibts.server.transf.storage.Storage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.derby.tools.ij;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the jobs of the IBTS servers, run in the state folder that
 * surefire starts in (target/test-state).
 *
 */
public class IBTSServerTest {

    /**
     * Secrets used with bank id 111, bank id 150 and administrator id 666 respectively; each test
     * pairs a secret only with that id.
     */
    private static final String S111 = "<PASSWORD_111>";
    private static final String S150 = "<PASSWORD_150>";
    private static final String ADMIN = "<PASSWORD_666>";

    private static final Path STORE = Paths.get("idgen.store");

    /** Sets up the state folder as the README does, where it is missing. */
    @BeforeClass
    public static void setUpState() throws Exception {
        // Derby's lock wait timeout is in seconds, so a call blocked by the exclusive lock in the
        // failed-update test fails within about a second instead of waiting.
        System.setProperty("derby.locks.waitTimeout", "1");
        if (!Files.exists(Paths.get("TRANSF_STORAGE"))) {
            try (Connection conn = DriverManager.getConnection("jdbc:derby:TRANSF_STORAGE;create=true")) {
                // ij.runScript returns the number of failed statements, so zero means the whole
                // schema was created.
                assertEquals(0, ij.runScript(conn, IBTSServerTest.class.getResourceAsStream("/schema.sql"),
                        "UTF-8", System.out, "UTF-8"));
            }
        }
        if (!Files.exists(STORE)) {
            // The store holds the next identifier as text; the shadow-file test parses it back
            // with trim.
            Files.writeString(STORE, "0\n");
        }
    }

    @Test
    public void serversBindAndServeATransferRound() throws Exception {
        // The registry lives in this JVM on the default RMI port, and each server's main is
        // expected to bind into it under the names looked up below.
        Registry registry = LocateRegistry.createRegistry(1099);
        IBTSServer.main(new String[0]);
        IBTS ibts = (IBTS) registry.lookup("IBTS");
        int id = ibts.allocateBlock(1);
        ibts.send(S111, id, 111, 7, 150, 9, 100);
        assertTrue(hasTuple(ibts.getNewRequestsFor(S150, 150, 1000), id));
        ibts.accept(S150, 150, 9, id);
        assertEquals(31, outcomeOf(ibts.getCompletedRequestsOf(S111, 111, 1000), id));

        TransferManagerServer.main(new String[0]);
        assertTrue(hasRow(((TransferManager) registry.lookup("TransferManager")).dumpStorage(), id));
        IdentifierGeneratorServer.main(new String[0]);
        // Both generator servers are looked up under the same name, so each assertion reaches
        // whichever bound last; the ids continue from id because every server reads and writes the
        // same idgen.store.
        assertEquals(id + 1, ((IdentifierGenerator) registry.lookup("IdentityGenerator")).allocateBlock(1));
        MonolithicIdentifierGeneratorServer.main(new String[0]);
        assertEquals(id + 2, ((IdentifierGenerator) registry.lookup("IdentityGenerator")).allocateBlock(1));
    }

    @Test
    public void identifierBlocksDoNotOverlapAndSurviveARestart() throws Exception {
        IBTSServer server = new IBTSServer();
        int first = server.allocateBlock(5);
        // A block of 5 starting at first covers first to first+4, so the next block must start at
        // first+5; the block of 2 then takes first+5 and first+6, leaving first+7 next.
        assertEquals(first + 5, server.allocateBlock(2));
        assertEquals(first + 7, new IdentifierGeneratorServer().allocateBlock(1));
        assertEquals(first + 8, new MonolithicIdentifierGeneratorServer().allocateBlock(1));
        assertEquals(first + 9, new IdentifierGeneratorServer().allocateBlock(1));

        MonolithicIdentifierGeneratorServer monolithic = new MonolithicIdentifierGeneratorServer();
        ExecutorService clients = Executors.newFixedThreadPool(4);
        List<Future<Integer>> blocks = new ArrayList<>();
        // One hundred single-id allocations from four threads must give one hundred different
        // starts; together with the ten ids above, the next free id is first+110.
        for (int i = 0; i < 100; i++) {
            blocks.add(clients.submit(() -> monolithic.allocateBlock(1)));
        }
        Set<Integer> starts = new HashSet<>();
        for (Future<Integer> block : blocks) {
            starts.add(block.get());
        }
        clients.shutdown();
        assertEquals(100, starts.size());
        assertEquals(first + 110, new IdentifierGeneratorServer().allocateBlock(1));
    }

    @Test
    public void identifierStoreIsRecoveredFromALoneShadowFile() throws Exception {
        Path shadow = Paths.get("idgen.store~");
        int next = Integer.parseInt(Files.readString(STORE).trim());
        // Only the shadow file is left, so the server must take the next id from it.
        Files.move(STORE, shadow);
        assertEquals(next, new IdentifierGeneratorServer().allocateBlock(1));
        // This move works only if the previous allocation wrote idgen.store again and removed the
        // shadow; otherwise the target would already exist.
        Files.move(STORE, shadow);
        assertEquals(next + 1, new MonolithicIdentifierGeneratorServer().allocateBlock(1));
        assertFalse(Files.exists(shadow));
    }

    @Test
    public void rejectedRequestIsDeletedOnlyOnceComplete() throws Exception {
        IBTSServer server = new IBTSServer();
        int id = server.allocateBlock(2);
        server.send(S111, id, 111, 7, 150, 9, 100);
        server.send(S111, id + 1, 111, 8, 150, 4, 50);
        // Only the first request is rejected; the second stays new, so deleting it must fail.
        server.reject(S150, 150, 9, id);
        assertEquals(32, outcomeOf(server.getCompletedRequestsOf(S111, 111, 1000), id));

        server.deleteRequest(S111, 111, 7, id);
        assertFalse(hasRow(server.dumpStorage(ADMIN, 666), id));
        // An outcome of -1 means the id no longer appears among completed requests.
        assertEquals(-1, outcomeOf(server.getCompletedRequestsOf(S111, 111, 1000), id));

        assertThrows(TransferException.class, () -> server.deleteRequest(S111, 111, 8, id + 1));
        assertTrue(hasRow(server.dumpStorage(ADMIN, 666), id + 1));
        server.clearCache(ADMIN, 666);
        // After the cache is cleared the undeleted request must still be read back from the
        // database as new.
        assertTrue(hasTuple(server.getNewRequestsFor(S150, 150, 1000), id + 1));
    }

    @Test
    public void unknownRequestIdIsRefused() throws Exception {
        IBTSServer server = new IBTSServer();
        int id = server.allocateBlock(1);
        // The id was allocated but never sent, so no request exists for accept or reject to
        // change.
        assertThrows(TransferException.class, () -> server.accept(S150, 150, 9, id));
        assertThrows(TransferException.class, () -> server.reject(S150, 150, 9, id));
        // Deleting an id that was never sent is expected to return without an exception.
        server.deleteRequest(S111, 111, 7, id);
    }

    @Test
    public void failedDatabaseUpdateIsReportedAndUndone() throws Exception {
        IBTSServer server = new IBTSServer();
        int id = server.allocateBlock(1);
        server.send(S111, id, 111, 7, 150, 9, 100);
        try (Connection lock = DriverManager.getConnection("jdbc:derby:TRANSF_STORAGE")) {
            lock.setAutoCommit(false);
            // With autocommit off, this connection keeps the exclusive table lock until the
            // rollback, so every database update by the server times out.
            lock.createStatement().execute("LOCK TABLE REQUESTS IN EXCLUSIVE MODE");
            assertThrows(SQLException.class, () -> server.accept(S150, 150, 9, id));
            assertThrows(SQLException.class, () -> server.reject(S150, 150, 9, id));
            lock.rollback();
        }
        // The failed updates must leave the request new and undetermined, both in the cache and in
        // the database.
        assertTrue(hasTuple(server.getNewRequestsFor(S150, 150, 1000), id));
        server.accept(S150, 150, 9, id);
        assertEquals(31, outcomeOf(server.getCompletedRequestsOf(S111, 111, 1000), id));
    }

    @Test
    public void clearedCacheIsLoadedAgainFromTheDatabase() throws Exception {
        IBTSServer server = new IBTSServer();
        int id = server.allocateBlock(1);
        server.send(S111, id, 111, 7, 150, 9, 100);
        // The cache dump names each bank it holds requests for; after the send it holds bank 150.
        assertTrue(server.dumpCache(ADMIN, 666).contains("Bank no. 150"));
        assertTrue(hasRow(server.dumpStorage(ADMIN, 666), id));
        server.clearCache(ADMIN, 666);
        assertEquals("", server.dumpCache(ADMIN, 666));
        // Reading bank 150's new requests reloads them from the database, which fills the cache
        // again.
        assertTrue(hasTuple(server.getNewRequestsFor(S150, 150, 1000), id));
        assertTrue(server.dumpCache(ADMIN, 666).contains("Bank no. 150"));
    }

    @Test
    public void callsAreRefusedWithoutSecretOrCapability() throws Exception {
        IBTSServer server = new IBTSServer();
        // A wrong secret is refused, and the message names the id that was refused.
        assertTrue(assertThrows(AuthException.class, () -> server.send("wrong", 1, 111, 7, 150, 9, 100))
                .getMessage().contains("111"));
        assertThrows(AuthException.class, () -> server.dumpCache(S111, 111));
        assertThrows(AuthException.class, () -> server.dumpStorage(S111, 111));
        assertThrows(AuthException.class, () -> server.clearCache(S111, 111));
        // The administrator secret with id 666 may not send, which shows refusal depends on the
        // capability as well as the secret.
        assertTrue(assertThrows(AuthException.class, () -> server.send(ADMIN, 1, 666, 7, 150, 9, 100))
                .getMessage().contains("666"));
    }

    @Test
    public void inMemoryStorageSelectsByBankAndStatus() {
        Storage storage = new Storage();
        TransferRequestTuple fresh = new TransferRequestTuple(1, 111, 7, 150, 9, 100, 1, 30, new Date());
        TransferRequestTuple done = new TransferRequestTuple(2, 150, 9, 111, 7, 50, 2, 31, new Date());
        storage.store(fresh);
        storage.store(done);
        // fresh has receiver bank 150 and status 1, so it is the only incoming match for status 1;
        // done has sender bank 150 and status 2, so it is the only outgoing match.
        assertEquals(Set.of(fresh), storage.loadIncomingRequests(150, 10, 1));
        assertEquals(Set.of(), storage.loadIncomingRequests(150, 10, 2));
        assertEquals(Set.of(done), storage.loadOutgoingRequests(150, 10, 2));
        // The in-memory store must hand back the same object it was given.
        assertSame(fresh, storage.load(1));

        storage.delete(1);
        assertFalse(storage.contains(1));
        assertTrue(storage.contains(2));
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Standard output is captured into a buffer and restored in the finally block so later
        // tests print normally.
        System.setOut(new PrintStream(buffer));
        try {
            storage.dump();
        } finally {
            System.setOut(stdout);
        }
        String[] lines = buffer.toString().split("\n");
        assertEquals(1, lines.length);
        // Only the remaining tuple is printed, its fields tab-separated in declaration order; the
        // date varies, so only the prefix is compared.
        assertTrue(lines[0].startsWith("2\t150\t9\t111\t7\t50\t2\t31\t"));
    }

    private static boolean hasTuple(Set<TransferRequestTuple> tuples, int id) {
        // Status 1 and outcome 30 mark a request that is new and undetermined.
        return tuples.stream().anyMatch(t -> t.id == id && t.status == 1 && t.outcome == 30);
    }

    private static int outcomeOf(Set<TransferResult> results, int id) {
        // -1 stands for no result, since real outcomes are only 31 or 32.
        return results.stream().filter(r -> r.reqId == id).mapToInt(r -> r.outcome).findAny().orElse(-1);
    }

    /** Whether the output of dumpStorage holds a row with this id. */
    private static boolean hasRow(String dump, int id) {
        // The leading newline and trailing tab keep id 12 from matching rows such as 112 or 120.
        return dump.contains("\n" + id + "\t");
    }
}
