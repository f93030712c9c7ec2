/*
 * In-memory store of transfer request tuples keyed by id, supporting lookup, replacement, removal,
 * per-bank filtered queries and a console dump.
 */
package ibts.server.transf.storage;

import ibts.api.transf.TransferRequestTuple;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Storage {
	private Map<Integer,TransferRequestTuple> reqs = new HashMap<Integer,TransferRequestTuple>();
	
	public boolean contains(int reqId) {
		return reqs.containsKey(reqId);
	}

	public TransferRequestTuple load(int reqId) {
		return reqs.get(reqId);
	}

	/**
	 * Gathers up to numReqs tuples whose receiver is bankId and whose status matches; which ones
	 * are picked follows HashMap iteration order, and numReqs of zero or less yields an empty set.
	 */
	public Set<TransferRequestTuple> loadIncomingRequests(int bankId, int numReqs, int status) {
		Set<TransferRequestTuple> rs = new HashSet<TransferRequestTuple>();
		for (TransferRequestTuple t : reqs.values())
			if (t.receiverBankId == bankId && t.status == status && rs.size() < numReqs)
				rs.add(t);
		return rs;
	}

	public Set<TransferRequestTuple> loadOutgoingRequests(int bankId, int numReqs, int status) {
		Set<TransferRequestTuple> rs = new HashSet<TransferRequestTuple>();
		for (TransferRequestTuple t : reqs.values())
			if (t.senderBankId == bankId && t.status == status && rs.size() < numReqs)
				rs.add(t);
		return rs;
	}

	public void store(TransferRequestTuple req) {
		// A tuple with an id already present replaces the earlier one.
		reqs.put(req.id, req);
	}

	public void delete(int reqId) {
		reqs.remove(reqId);
	}

	public void dump() {
		for (TransferRequestTuple t : reqs.values()) {
			t.dump();
			System.out.println("");
		}
	}
}
