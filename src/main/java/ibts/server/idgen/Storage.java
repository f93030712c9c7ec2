package ibts.server.idgen;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

/**
 * This class manages the persistent storage (disk storage) of the 
 * server state of the identifier generator, including fault tolerance, crash 
 * recovery and atomic commit.
 * 
 */
public class Storage {

    private Path storage;

    private Path newStorage;

    /**
     * Creates a new storage object.
     * 
     */
    public Storage() {
        // Both paths are relative, so they resolve against the server's working directory. They
        // are the same names the server class uses.
        storage = FileSystems.getDefault().getPath("idgen.store");
        newStorage = FileSystems.getDefault().getPath("idgen.store~");
    }

    /**
     * Reads the state of this server from the local filesystem into main mem.
     * Implements the crash recovery method that ensures fault-tolerance of
     * the identifier generator.
     * 
     * @return The recovered persistent value, never smaller than the 
     * value ever written with {@code store()}
     * @throws IOException if the disk storage of this server cannot be read.
     * 
     */
    public int load() throws IOException {
        // Recover first, since a crash between the delete and the move in store() leaves only the
        // shadow file.
        recover();
        try (Scanner scanner = new Scanner(storage)) {
            return scanner.nextInt();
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
    public void store(int value) throws IOException {
        PrintWriter out = new PrintWriter(Files.newOutputStream(newStorage));
        out.println(value);
        out.close();
        // PrintWriter swallows I/O errors. Checking here keeps a partly written shadow from
        // replacing idgen.store.
        if (out.checkError()) {
            throw new IOException("Cannot write " + newStorage);
        }
        // Between this delete and the move, only idgen.store~ exists. recover() completes the
        // rename on the next load.
        Files.delete(storage);
        Files.move(newStorage, storage, StandardCopyOption.ATOMIC_MOVE);
    }

}
