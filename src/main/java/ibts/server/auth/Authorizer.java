package ibts.server.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines operations that require authorization.
 * Holds a list of agents and their capabilities and 
 * provides a function to query the capabilities.
 * 
 */
public class Authorizer {

    /* We use the following capabilities */

    public static final int SEND = 1;
    public static final int GETCOMPLETEDREQUESTSOF = 2;
    public static final int DELETEREQUEST = 3;
    public static final int GETNEWREQUESTSFOR = 4;
    public static final int ACCEPT = 5;
    public static final int REJECT = 6;
    public static final int DUMPCACHE = 7;
    public static final int DUMPSTORAGE = 8;
    public static final int CLEARCACHE = 9;

    /** List of agents. */
    private Map<Integer, Agent> agents;

    public Authorizer() {
        agents = new HashMap<Integer, Agent>();
        // all standard users
        int[] ids = {111, 150, 123, 100, 102, 255, 222, 268, 234, 396, 333, 326, 382};
        for (int id : ids) {
            Agent a = new Agent(id);
            a.addCapability(SEND);
            a.addCapability(GETCOMPLETEDREQUESTSOF);
            a.addCapability(DELETEREQUEST);
            a.addCapability(GETNEWREQUESTSFOR);
            a.addCapability(ACCEPT);
            a.addCapability(REJECT);
            agents.put(id, a);
        }
        // one admin
        Agent admin = new Agent(666);
        admin.addCapability(DUMPCACHE);
        admin.addCapability(DUMPSTORAGE);
        admin.addCapability(CLEARCACHE);
        agents.put(666, admin);
    }
    
    /**
     * Checks whether the agent identified by {@code id} may perform the
     * operation {@code operation}.
     * 
     * @param id The id of the agent to check.
     * @param operation The operation to check.
     * @return true if the agent may perform the corresponding operation, false otherwise.
     */
    public boolean mayPerform(int id, int operation) {
        Agent a = agents.get(id);
        return a == null ? false : a.hasCapability(operation);
    }

}
