package ibts.server.auth;

import java.util.HashSet;
import java.util.Set;

/**
 * Encapsulates a securable entity, such as a user, with an id and 
 * the capabilities that id has.
 * 
 */
public class Agent {

    /** ID number of this agent. */
    private int id;

    /** Capabilities this agent has. */
    private Set<Integer> capabilities;

    /**
     * Creates a new agent with the given id.
     * 
     * @param id The id of the agent.
     */
    public Agent(int id) {
        this.id = id;
        this.capabilities = new HashSet<Integer>();
    }

    /**
     * Grants the capability {@code c} to this agent.
     * 
     * @param c The capability to grant.
     */
    public void addCapability(int c) {
        this.capabilities.add(c);
    }

    /**
     * Checks whether this agent has the capability {@code c}.
     * 
     * @param c The capability to check.
     * @return true if the agent may perform the corresponding operation, false otherwise.
     */
    public boolean hasCapability(int c) {
        return this.capabilities.contains(c);
    }

}
