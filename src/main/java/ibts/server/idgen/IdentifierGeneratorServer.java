package ibts.server.idgen;

import ibts.api.idgen.IdentifierGenerator;

import java.io.IOException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * This is the server-class implementing the identifier generator, 
 * exported via RMI.
 * 
 */
public class IdentifierGeneratorServer implements IdentifierGenerator {

    /** The next free ID not yet distributed. */
    private int nextFreeId;

    /** Storage for identifier generator. */
    private Storage storage;

    /**
     * Creates a new identifier generator server.
     * 
     * @throws IOException if the server state can't be read from disk.
     * 
     */
    public IdentifierGeneratorServer() throws IOException {
        storage = new Storage();
        nextFreeId = storage.load();
    }

    @Override
    public synchronized int allocateBlock(int numIds) throws IOException {
        assert numIds >= 0;
        int startOfBlock = nextFreeId;
        nextFreeId = nextFreeId + numIds;
        storage.store(nextFreeId);
        return startOfBlock;
    }

    public static void main(String[] args) {

        try {
            /* Name for registration with rmiregistry */
            String name = "IdentityGenerator";

            /* Export this object on an anonymous port and bind
               the resulting stub under the given name in the
               local rmiregistry. */
            IdentifierGenerator server = new IdentifierGeneratorServer();
            IdentifierGenerator stub = (IdentifierGenerator) UnicastRemoteObject.exportObject(server, 0);
            Registry registry = LocateRegistry.getRegistry();
            registry.rebind(name, stub);

            System.out.println("IdentityGenerator bound");
        } catch (Exception e) {
            System.err.println("IdentityGenerator exception:");
            e.printStackTrace();
        }
    }


}
