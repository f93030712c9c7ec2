package ibts.server.idgen;

import ibts.api.idgen.IdentifierGenerator;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Scanner;

/**
 * This is the server-class implementing the identifier generator, 
 * exported via RMI.
 * 
 */
public class MonolithicIdentifierGeneratorServer implements IdentifierGenerator {

    /** The next free ID not yet distributed. */
    private int nextFreeId;

    /**
     * Creates a new identifier generator server.
     * 
     * @throws IOException if the server state can't be read from disk.
     * 
     */
    public MonolithicIdentifierGeneratorServer() throws IOException {
        load();
    }

    /**
     * Synchronized so that concurrent remote calls never receive overlapping blocks. With
     * nextFreeId 100 and numIds 10, the caller gets 100 and owns 100 to 109, and 110 is persisted.
     */
    @Override
    public synchronized int allocateBlock(int numIds) throws IOException {
        assert numIds >= 0;
        int startOfBlock = nextFreeId;
        nextFreeId = nextFreeId + numIds;
        // Persisted before returning, so after a restart no ID from a block already handed out is
        // issued again.
        store();
        return startOfBlock;
    }

    /**
     * Reads the state of this server from the local filesystem into main mem.
     * Implements the crash recovery method that ensures fault-tolerance of
     * the identifier generator.
     * 
     * @throws IOException if the disk storage of this server cannot be read.
     * 
     */
    private void load() throws IOException {
        // Must run first, because a crash between the delete and the move in store() leaves only
        // idgen.store~.
        recover();
        Path storage = FileSystems.getDefault().getPath("idgen.store");
        try (Scanner scanner = new Scanner(storage)) {
            nextFreeId = scanner.nextInt();
        }
    }

    /**
     * Crash recovery by renaming {@code idgen.store~} to 
     * {@code idgen.store} if the former exists but the latter doesn't.
     * 
     * @throws IOException if the file cannot be renamed.
     * 
     */
    private void recover() throws IOException {
        Path storage = FileSystems.getDefault().getPath("idgen.store");
        Path newStorage = FileSystems.getDefault().getPath("idgen.store~");
        if (Files.exists(newStorage) && !Files.exists(storage)) {
            Files.move(newStorage, storage, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    /**
     * Writes the current state of the identifier generator to disk.
     * Uses a simple form of shadowing-based commit mechanism to guarantee 
     * consistency of the state written to disk. 
     * 
     * @throws IOException if the file cannot be created or written.
     * 
     */
    private void store() throws IOException {
        Path storage = FileSystems.getDefault().getPath("idgen.store");
        Path newStorage = FileSystems.getDefault().getPath("idgen.store~");
        PrintWriter out = new PrintWriter(Files.newOutputStream(newStorage));
        out.println(nextFreeId);
        out.close();
        // PrintWriter reports write errors only through checkError, so this is checked before the
        // old file is deleted.
        if (out.checkError()) {
            throw new IOException("Cannot write " + newStorage);
        }
        // A crash before this line leaves the old value in idgen.store, and recover() ignores the
        // shadow file. allocateBlock had not returned, so no block was issued from the lost value.
        Files.delete(storage);
        Files.move(newStorage, storage, StandardCopyOption.ATOMIC_MOVE);
    }


    public static void main(String[] args) {
        try {
            /* Name for registration with rmiregistry */
            String name = "IdentityGenerator";

            /* Export this object on an anonymous port and bind
               the resulting stub under the given name in the
               local rmiregistry. */
            IdentifierGenerator server = new MonolithicIdentifierGeneratorServer();
            IdentifierGenerator stub = (IdentifierGenerator) UnicastRemoteObject.exportObject(server, 0);
            Registry registry = LocateRegistry.getRegistry();
            // rebind replaces any earlier binding under this name, so a restarted server takes
            // over.
            registry.rebind(name, stub);

            System.out.println("IdentityGenerator bound");
        } catch (Exception e) {
            System.err.println("IdentityGenerator exception:");
            e.printStackTrace();
        }
    }

}
