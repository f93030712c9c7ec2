package ibts.api.idgen;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of the identifier generator, which hands out
 * blocks of unique identifiers.
 *
 */
public interface IdentifierGenerator extends Remote {

    /**
     * Allocates a block of identifiers no earlier call returned.
     *
     * @param numIds The number of identifiers in the block.
     * @return The first identifier of the block.
     * @throws IOException if the state of the generator cannot be stored.
     */
    int allocateBlock(int numIds) throws RemoteException, IOException;
}
