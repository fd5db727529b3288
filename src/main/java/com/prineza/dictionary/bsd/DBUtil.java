/*
 * Gives the dictionary code SQL access to one database per instance, through a small connection
 * pool owned by that instance. init picks the driver from the URL and registers the instance in a
 * static map keyed by getIdentity of the URL; setDataSource and initDefault call it after reading
 * a properties resource. getDBUtil later looks instances up in that map and falls back to the one
 * registered as default. execute, schData and count each borrow a connection through getConn, run
 * one statement and hand the connection back through close, so init must run before any of them.
 */
package com.prineza.dictionary.bsd;

import com.prineza.common.Constant;
import com.prineza.dictionary.DictBuffer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class DBUtil {

	/**class DBUtil--init() simple param start*/
	public static enum DBTYPE{oracle, mysql, dm, access_odbc, access_jdbc};
    /**
     * These defaults hold only until init overwrites them.
     */
    String driverUrl = "jdbc:oracle:thin:@127.0.0.1:1521:orcl";
    /** The URL as given, which connects; driverUrl is its lower-cased form. */
    String connectUrl = driverUrl;
    String driverClass = DRIVER_ORACLE;
    String user = "LABDICT", password = "LABDICT";
    /**
     * Stays null until init runs, so every isXxx check returns false before then.
     */
    DBTYPE _type;

	/**
	 * The URL is lowercased before matching and for the registry key, but connects as given. Any
	 * URL without ":oracle:", ":mysql:", ":dm:" or ":access:" falls through to the access_jdbc
	 * driver.
	 */
	public void init(String _driverUrl, String _user, String _pwd){
		driverUrl = _driverUrl.toLowerCase();
		connectUrl = _driverUrl;
        user = _user;
        password = _pwd;

		if(driverUrl.indexOf(":oracle:")>0){//jdbc:oracle:thin:@127.0.0.1:1521:orcl
			_type = DBTYPE.oracle;
			driverClass = DRIVER_ORACLE;
		} else if(driverUrl.indexOf(":mysql:")>0){
			_type = DBTYPE.mysql;
			driverClass = DRIVER_MYSQL;
		}
		else if(driverUrl.indexOf(":dm:")>0){
			_type = DBTYPE.dm;
			driverClass = DRIVER_DM;
		}
		else if(driverUrl.indexOf(":access:")>0){// ODBC
			_type = DBTYPE.access_odbc;
			driverClass = DRIVER_ACCESS;
		}
		else{
			_type = DBTYPE.access_jdbc;
			driverClass = "com.hxtt.sql.access.AccessDriver";
		}
		
		// Only the first instance registered for an identity is kept. A later init with the same
		// URL, ignoring case and query string, still configures this instance but leaves the map
		// pointing at the earlier one.
		if(selfMap.get(getIdentity(driverUrl))==null){
			selfMap.put(getIdentity(driverUrl), this);
		}
	}
	
	/**
	 * @param properties即用户自己定义好的连接参数jdbc.properties
	 */
	public void setDataSource(String properties){
		// A missing jdbc.url key yields null, and init then throws a NullPointerException when
		// lowercasing it.
		PropertiesTool pt = new PropertiesTool(properties);
		init(pt.getValue("jdbc.url"),
				pt.getValue("jdbc.username"),
				pt.getValue("jdbc.password"));
	}
	/**
	 * @param properties即用户自己定义好的连接参数jdbc.properties
	 */
	public void initDefault(String properties){
		setDataSource(properties);
		// The first instance passed through initDefault becomes the fallback for getDBUtil; later
		// calls only register under their URL identity via init.
		if(selfMap.get(DEFAULT_DBUTIL)==null){
			selfMap.put(DEFAULT_DBUTIL, this);
		}
	}
	/**
	 * The catalog's data source id must equal a getIdentity key to find an instance; returns null
	 * if neither that id nor a default was registered.
	 */
	public static DBUtil getDBUtil(DictCatalog ca){
		DBUtil util = selfMap.get(ca.getDataSourceId());
		if(util==null){
			return selfMap.get(DEFAULT_DBUTIL);
		}
		return util;
	}
	/**
	 * Static, so it is shared by all instances in the process and holds both URL-identity keys and
	 * DEFAULT_DBUTIL.
	 */
	private static Map<String, DBUtil> selfMap = new HashMap<String, DBUtil>();
	private final static String DRIVER_ORACLE = "oracle.jdbc.driver.OracleDriver";
	private final static String DRIVER_MYSQL = "com.mysql.jdbc.Driver";
	private final static String DRIVER_DM = "dm.jdbc.driver.DmDriver";
	private final static String DRIVER_ACCESS = "sun.jdbc.odbc.JdbcOdbcDriver";
	private final static String DEFAULT_DBUTIL = "DEFAULT_DBUTIL";
	/**class DBUtil--simple param end*/

	public boolean isOracle(){
		if(this._type == DBTYPE.oracle)return true;
		else return false;
	}
	public boolean isMysql(){
		if(this._type == DBTYPE.mysql)return true;
		else return false;
	}
	public boolean isDm(){
		if(this._type == DBTYPE.dm)return true;
		else return false;
	}
	/**
	 * Only access_odbc counts; a URL that fell through to access_jdbc returns false here.
	 */
	public boolean isAccess(){
		if(this._type == DBTYPE.access_odbc)return true;
		else return false;
	}

    /**
     * Commits after the update unless the connection commits by itself. Closing the statement
     * again in finally is harmless because a JDBC close on a closed statement does nothing.
     * Returns false on any error, also when no connection could be had.
     */
    public boolean execute(String sql) {
        boolean success = false;
        Statement dbState = null;
        Connection conn = null;
        try {
            conn = getConn();
            dbState = conn.createStatement();
            dbState.executeUpdate(sql);
            dbState.clearBatch();
            dbState.close();
            if (!conn.getAutoCommit()) conn.commit();
            success = true;
        } catch (Exception e) {
        	// The failing SQL is appended to the log line. The finally block still runs after this
        	// return, so the connection goes back to the pool.
        	DictBuffer.log("DBUtil.execute:" + e.getMessage() + sql);
            return false;
        } finally {
            if (dbState != null){
                try {
                    dbState.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            close(conn);
        }
        return success;
    }

    /**
     * Since cols is a String[], every column is read with getString. Any error is thrown on as a
     * RuntimeException.
     */
    public List<Object[]> schData(String sql, String[] cols) {
        List<Object[]> list = new ArrayList<Object[]>();
        Statement dbState = null;
        Connection conn = null;
        try {
            conn = getConn();
            dbState = conn.createStatement();
            ResultSet rs = dbState.executeQuery(sql);
            while (rs.next()) {
                // One Object[] per row, with values in the order of cols, each looked up by column
                // label.
                Object[] line = new Object[cols.length];
                for(int i=0; i<cols.length; i++){
                	if(cols[i].getClass().getName().indexOf("String")>0){
                        line[i] = rs.getString(cols[i]);
                	}
                	else line[i] = rs.getLong(cols[i]);
                }
                list.add(line);
            }
        }  catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Closing the statement also closes the ResultSet it produced, which is why rs is not
            // closed directly.
            if (dbState != null){
                try {
                    dbState.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            close(conn);
        }
        return list;
    }
    
    /**
     * Keeps the first column of the last row. Returns 0 when there are no rows; a failed query
     * throws a RuntimeException.
     */
    public long count(String sql) {
        long sum = 0;
        Statement dbState = null;
        Connection conn = null;
        try {
            conn = getConn();
            dbState = conn.createStatement();
            ResultSet rs = dbState.executeQuery(sql);
            while (rs.next()) {
            	sum = rs.getLong(1);
            }
        }  catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (dbState != null){
                try {
                    dbState.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            close(conn);
        }
        return sum;
    }
	
	/**
	 * Returns null when the pool is empty and a new connection cannot be made. Callers then fail
	 * on createStatement, which execute turns into false and schData and count into a
	 * RuntimeException.
	 */
	public Connection getConn() {
	        return getConnectionPool().getConnection();
    }
	
    /**
     * The connection is pushed back onto the pool instead of being closed, so the physical
     * connection stays open for reuse.
     */
    public void close(Connection conn) {
        if (conn != null){
            getConnectionPool().returnConnection(conn);
        }
    }
    /**
     * Closes the statement and returns the connection to the pool.
     * @param conn
     * @param dbState
     */
    public void close(Connection conn, Statement dbState) {
        try {
            if (dbState != null)
                dbState.close(); // 关闭对象
        } catch (SQLException e) {
            e.printStackTrace();
        }
        finally{
        	close(conn);
        }
    }
    
	/**
	 * There is one pool per DBUtil instance, created on the first getConn or close; the
	 * synchronized getter keeps two threads from building two pools.
	 */
	private ConnectionPool connPool;
	private synchronized ConnectionPool getConnectionPool(){
		if(connPool==null){
			connPool = new ConnectionPool();
		}
		return connPool;
	}
	/**
	 * Last-in-first-out stack of open connections with no upper limit. getConnection pops one or
	 * makes a new one, and returnConnection pushes it back, so the stack grows to the largest
	 * number of connections ever held at once.
	 */
	class ConnectionPool {
        private Stack<Connection> st;
        /**
         * Counts connections created over the pool's lifetime; it is only logged.
         */
        private int n = 0;
        /**
         * Reset to 0 on every return and by each heartbeat, and incremented after each hourly
         * sleep.
         */
        private int noOpsTm = 0;
        public int initialPoolSize = 1;
        public ConnectionPool(){
        	// dictionary.initialPoolSize replaces the default of 1 only when it parses to a
        	// positive int; a non-numeric value makes Integer.parseInt throw out of the
        	// constructor.
        	String ps_str = Constant.getConstant("dictionary.initialPoolSize");
        	if(ps_str!=null && ps_str.length()>0){
        		int ps_int = Integer.parseInt(ps_str);
        		if(ps_int>0){
        			initialPoolSize = ps_int;
        		}
        	}
        	st = new Stack<Connection>();
        	for(int i=0; i<initialPoolSize; i++){
        		try{
        			// createConnection returns null instead of throwing, so a failed attempt
        			// pushes null, which a later getConnection hands out as is.
        			st.push(createConnection());
        		}catch(Exception e){
        			e.printStackTrace();
        		};//创建并放入
        	}
        	Thread keeper = new Thread(new ConnectionPoolKeeper());
        	// Runs as a daemon, so the keeper does not keep the JVM alive.
        	keeper.setDaemon(true);
        	keeper.start();
        }
        synchronized Connection getConnection(){
        	if(st.size()>0){
        		debug("get"+st.size());
        		return st.pop();
        	}
        	else{
        		return createConnection();
        	}
        }
        synchronized void returnConnection(Connection conn){
        	debug("return"+st.size());
        	st.push(conn);
        	noOpsTm = 0;
        }
        private Connection createConnection() {
    		try {
    			// Loading and instantiating the driver class registers it with DriverManager. The
    			// connection uses connectUrl in its original case, while driverUrl is only logged.
    			Class.forName(driverClass).newInstance();
    			debug(driverUrl);
    			Connection connection = DriverManager.getConnection(connectUrl, user, password);
    			n++;
    			debug("create"+n);
    			return connection;
    		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException
    				| SQLException e) {
    			e.printStackTrace();
    		}
    		return null;
    	}
    	private void debug(String s){
    		DictBuffer.log(s+"\t("+driverUrl+")");
    	}
    	class ConnectionPoolKeeper implements Runnable{
    		@Override
    		public void run() {
    			try {
    				while(true){
    					// Goes through execute, so each beat borrows and returns a pooled
    					// connection; a false result is ignored and the loop continues.
    					execute("select 1 from dual");
    					noOpsTm = 0;
    					debug("DICTIONARY HEARTBEAT(PER HOUR)——PITPAT...PITPAT...");
    					// 1000*60*60 ms is 3,600,000 ms, one hour; an interrupt here leaves the
    					// loop and ends the thread.
    					Thread.sleep(1000*60*60);
    					noOpsTm++;
    				}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
        	
        }
	}
	public DBTYPE get_type() {
		return _type;
	}
	
	public static String getIdentity(String url){
		if(url==null) return "";
		if(url.indexOf("?")>0){
			url=url.substring(0, url.indexOf("?"));
		}
		url=url.replaceAll(":","_").replaceAll("\\.","_").replaceAll("/","_");
		return url;
	}
}
