/*
 * Keeps transfer request tuples in the REQUESTS table of an embedded Derby database named
 * TRANSF_STORAGE, over one connection opened by the constructor. Every SQL statement is prepared
 * once there and reused, with its parameters set again on each call. Reads map rows to tuples by
 * column position through makeTuple. Each write commits itself, because auto-commit is off.
 */
package ibts.server.transf.storage;

import ibts.api.transf.TransferRequestTuple;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class JDBCStorage {
	private Connection conn;
	private PreparedStatement containsStmt;
	private PreparedStatement loadStmt;
	private PreparedStatement loadIncomingRequestsStmt;
	private PreparedStatement loadOutgoingRequestsStmt;
	private PreparedStatement insertStmt;
	private PreparedStatement updateStmt;
	private PreparedStatement deleteStmt;
	private PreparedStatement dumpStmt;
	
	/**
	 * Auto-commit is turned off here, so add, update and delete each call commit themselves; reads
	 * never commit.
	 */
	public JDBCStorage() throws SQLException {
		conn = DriverManager.getConnection("jdbc:derby:TRANSF_STORAGE");
		conn.setAutoCommit(false);
		containsStmt = conn.prepareStatement("select 1 from REQUESTS where id = ?"); 
		loadStmt = conn.prepareStatement("select * from REQUESTS where id = ?"); 
		loadIncomingRequestsStmt = conn.prepareStatement("select  * from REQUESTS where receiverBankId = ? and status = ?");
		loadOutgoingRequestsStmt = conn.prepareStatement("select  * from REQUESTS where senderBankId = ? and status = ?");
		insertStmt = conn.prepareStatement("insert into REQUESTS values (?,?,?,?,?,?,?,?,?)");
		updateStmt = conn.prepareStatement("update REQUESTS set status = ?, outcome = ? where id = ?");
		deleteStmt = conn.prepareStatement("delete from REQUESTS where id = ?");
		dumpStmt = conn.prepareStatement("select * from REQUESTS");
	}
	
	public boolean contains(int reqId) throws SQLException {
		ResultSet r = null;
		try {
			containsStmt.setInt(1, reqId);
			r = containsStmt.executeQuery();
			// True when at least one row matches the id.
			return r.next();
		} finally {
			if (r != null)
				r.close();
		}
	}

	public TransferRequestTuple load(int reqId) throws SQLException {
		ResultSet r = null;
		try {
			loadStmt.setInt(1, reqId);
			r = loadStmt.executeQuery();
			// A missing id yields null rather than an exception.
			if (!r.next())
				return null;
			return makeTuple(r);
		} finally {
			if (r != null)
				r.close();
		}
	}

	/**
	 * Columns are read by position 1 to 9, so the table's column order must match the tuple
	 * constructor and the insert in add; the stored timestamp becomes a Date with the same
	 * milliseconds.
	 */
	private TransferRequestTuple makeTuple(ResultSet r) throws SQLException {
		return new TransferRequestTuple(r.getInt(1),r.getInt(2), r.getInt(3), 
				r.getInt(4), r.getInt(5), r.getInt(6), r.getInt(7), r.getInt(8),			
				new Date(r.getTimestamp(9).getTime()));
	}
	
	public Set<TransferRequestTuple> loadIncomingRequests(int bankId, int numReqs, int status) throws SQLException {
		return loadRequestsWith(loadIncomingRequestsStmt, bankId, numReqs, status);

	}

	public Set<TransferRequestTuple> loadOutgoingRequests(int bankId, int numReqs, int status) throws SQLException {
		return loadRequestsWith(loadOutgoingRequestsStmt, bankId, numReqs, status);
	}
	
	private Set<TransferRequestTuple> loadRequestsWith(PreparedStatement stmt, int bankId, int numReqs, int status) throws SQLException {
		// Caps how many rows the query returns. JDBC treats 0 as no limit. The cap stays on the
		// shared statement, so every call sets it again before executing.
		stmt.setMaxRows(numReqs);
		stmt.setInt(1, bankId);
		stmt.setInt(2, status);
		ResultSet r = null;
		try {
			r = stmt.executeQuery();
			// Rows are collected into a HashSet, so the result has no order.
			Set<TransferRequestTuple> rs = new HashSet<TransferRequestTuple>();
			while (r.next()) {
				rs.add(makeTuple(r));
			}
			return rs;
		} finally {
			if (r != null)
				r.close();
		}

	}

	public void add(TransferRequestTuple req) throws SQLException {
		// Values are bound by position in table column order, matching the positions makeTuple
		// reads back.
		insertStmt.setInt(1, req.id);
		insertStmt.setInt(2, req.senderBankId);
		insertStmt.setInt(3, req.senderAccountId);
		insertStmt.setInt(4, req.receiverBankId);
		insertStmt.setInt(5, req.receiverAccountId);
		insertStmt.setInt(6, req.amount);		
		insertStmt.setInt(7, req.status);
		insertStmt.setInt(8, req.outcome);		
		insertStmt.setTimestamp(9, new Timestamp(req.arrivalDate.getTime()));
		insertStmt.executeUpdate();
		conn.commit();
	}

	public void update(TransferRequestTuple req) throws SQLException {
		// Only status and outcome are rewritten; an id with no row changes nothing and raises no
		// error.
		updateStmt.setInt(1, req.status);
		updateStmt.setInt(2, req.outcome);		
		updateStmt.setInt(3, req.id);
		updateStmt.executeUpdate();
		conn.commit();
	}

	public void delete(int reqId) throws SQLException {
		// Deleting an id that is not present leaves the table unchanged.
		deleteStmt.setInt(1, reqId);
		deleteStmt.executeUpdate();
		conn.commit();
	}

	public void dump(PrintStream out) throws SQLException {	
		ResultSet r = null;
		try {
			r = dumpStmt.executeQuery();
			ResultSetMetaData schema = r.getMetaData();
			int columnCount = schema.getColumnCount();
	        for (int i = 1; i <= columnCount; i++) {
	        	// Prints the column names separated by tabs. println("\n") then ends the header
	        	// and adds one blank line.
	        	out.print(schema.getColumnName(i) + "\t");
	        }
	        out.println("\n");
	        while (r.next()) {
		        for (int i = 1; i <= columnCount; i++) {
		        	// Every value is printed through getString, so an SQL NULL appears as the text
		        	// "null".
		        	out.print(r.getString(i) + "\t");	        	
		        }
		        out.println("");
	        }
		} finally {
			if (r != null)
				r.close();
		}
	}
}
