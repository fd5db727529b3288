/*
 * Wraps JDBC access for one database: an init call sets the URL and credentials, picks a driver
 * class and DBTYPE from markers in the URL, and builds a connection pool. Every query method gets
 * a connection from that pool through getConn and hands it back through close in a finally block,
 * so connections are reused rather than closed. The pool is a stack behind synchronized methods
 * and creates a new connection whenever it is empty. The no-argument constructor keeps the field
 * defaults and builds the pool on the first getConn.
 */
package com.prineza.toolkit.jdbc;

import com.prineza.dictionary.bsd.PropertiesTool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class DBUtil {
	protected String driverUrl="jdbc:oracle:thin:@127.0.0.1:1521:orcl";
	protected String driverClass=DRIVER_ORACLE;
		
	protected String user="LABDICT";
	protected String password="<password>";
	/**
	 * Set only by init(driverUrl, user, pwd); stays null until an init runs.
	 */
	protected DBTYPE _type;
	
	public enum DBTYPE
	{
		oracle,mysql,dm,access_odbc,access_jdbc
	}
	protected static final String DRIVER_ORACLE = "oracle.jdbc.driver.OracleDriver";
	protected static final String DRIVER_MYSQL = "com.mysql.jdbc.Driver";
	protected static final String DRIVER_DM = "dm.jdbc.driver.DmDriver";
	protected static final String DRIVER_ACCESS = "sun.jdbc.odbc.JdbcOdbcDriver";
	
	public DBUtil(){}
	/**
	 * Reads jdbc.url, jdbc.username and jdbc.password through PropertiesTool and passes them on to
	 * the URL-based init.
	 */
	public DBUtil(String properties){
		this.init(properties);
	}
	public DBUtil(String _driverUrl,String _user,String _pwd){
		this.init(_driverUrl,_user,_pwd);
	}
	public DBUtil(String _type,String _ip,String _port,String _sid,String _encode,String _user,String _pwd){
		this.init(_type,_ip,_port,_sid,_encode,_user,_pwd);
	}
	protected void init(String properties) {
		PropertiesTool pt=new PropertiesTool(properties);
		this.init(pt.getValue("jdbc.url"),pt.getValue("jdbc.username"),pt.getValue("jdbc.password"));
	}
	protected void init(String _type,String _ip,String _port,String _sid,String _encode,String _user,String _pwd){
		this.init("jdbc:"+_type+"://"+_ip+":"+_port+"/"+_sid+"?characterEncoding="+_encode,_user,_pwd);
	}
	protected void init(String _driverUrl,String _user,String _pwd) {		
		driverUrl=_driverUrl;
		String url=_driverUrl.toLowerCase();
		user=_user; password=_pwd;
		
		// The marker is matched on the lower-cased URL, so "jdbc:Oracle:thin" is found at index 4;
		// any URL that matches none of the markers falls to access_jdbc.
		if(url.indexOf(":oracle:")>0){
			_type=DBTYPE.oracle;
			driverClass=DRIVER_ORACLE;
		}
		else if(url.indexOf(":mysql:")>0){
			_type=DBTYPE.mysql;
			driverClass=DRIVER_MYSQL;
		}
		else if(url.indexOf(":dm:")>0){
			_type=DBTYPE.dm;
			driverClass=DRIVER_DM;
		}
		else if(url.indexOf(":access:") > 0) {
			_type=DBTYPE.access_odbc;
			driverClass=DRIVER_ACCESS;
		}
		else {
			_type=DBTYPE.access_jdbc;
			driverClass="com.hxtt.sql.access.AccessDriver";
		}
		// Builds the pool at once, so the first connection opens here; a pool that already exists
		// is kept.
		this.getConnPool();
	}
	
	protected ConnectionPool connPools;
	private ConnectionPool getConnPool(){
		if(connPools==null)connPools=new ConnectionPool(this);
		return connPools;
	}
	/**
	 * LIFO pool: the constructor opens initialPoolSize connections and pushes them, and a failure
	 * is only printed, so the pool can start empty.
	 */
	class ConnectionPool{
		private Stack<Connection> st=new Stack<Connection>();
		private DBUtil dbu;
		public int initialPoolSize=1;
		private ConnectionPool(DBUtil dbu){
			this.dbu=dbu;
			for(int i=0;i<initialPoolSize;i++){
				Connection conn=null;
				try {
					conn = createConnection();
					returnConnection(conn);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		public synchronized Connection getConnection() throws Exception{
			if(st.size()>0){
				System.out.println("get");
				return st.pop();
			}else{
				return createConnection();
			}
		}
		public synchronized void returnConnection(Connection conn){
			System.out.println("return");
			// Nothing limits the stack, so it holds every connection given back.
			st.push(conn);
		}	
		private Connection createConnection() throws Exception{
			// Loading the driver class lets it register with DriverManager before getConnection
			// runs.
			Class.forName(dbu.driverClass).newInstance();
			Connection connection=DriverManager.getConnection(dbu.driverUrl,dbu.user,dbu.password);
			System.out.println("create");
			return connection;
		}
	}
	public String getIdentity() {
		String url = driverUrl;
		if(driverUrl.indexOf("?")>0)
			url =  driverUrl.substring(0,driverUrl.indexOf("?"));
		url = url.replaceAll(":", "").replaceAll("\\.","").replaceAll("/", "");
		return url;
	}
	public boolean isOracle(){
		if (this._type==DBTYPE.oracle) 
			return true;
		else
			return false;
	}
	public boolean isMysql(){
		if (this._type==DBTYPE.mysql) 
			return true;
		else
			return false;
	}
	public boolean isDm(){
		if (this._type==DBTYPE.dm) 
			return true;
		else
			return false;
	}
	/**
	 * Only access_odbc counts; a URL that fell to access_jdbc gives false.
	 */
	public boolean isAccess(){
		if (this._type==DBTYPE.access_odbc) 
			return true;
		else
			return false;
	}
	/**
	 * Prints any failure and returns null, so the callers' own try blocks then fail on the null
	 * connection.
	 */
	public Connection getConn(){
		try {
			return this.getConnPool().getConnection();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}
	/**
	 * Commits by hand only when auto-commit is off; any failure prints the message with the SQL
	 * and returns false, and the finally block still gives the connection back.
	 */
	public boolean execute(String sql){
		Statement dbState=null;
		Connection conn=null;
		try {
			conn=this.getConn();
			dbState=conn.createStatement();
			dbState.executeUpdate(sql);
			dbState.clearBatch();
			dbState.close();
			if(!conn.getAutoCommit())conn.commit();
		} catch (Exception e) {			
			System.out.println("DBUtil.execute:"+e.getMessage()+sql);
			return false;
		}finally{
			if(dbState!=null){
				try {
					dbState.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			this.close(conn);
		}
		return true;
	}
	/**
	 * Each row becomes an Object[] whose slots follow the order of cols, read by column label;
	 * failures are printed and rethrown unchecked.
	 */
	public List<Object[]> schData(String sql,String[] cols){
		List<Object[]> list=new ArrayList<Object[]>();
		Statement dbState=null;
		Connection conn=null;
		try {
			conn=this.getConn();
			dbState = conn.createStatement();
	        ResultSet rs =dbState.executeQuery(sql);
			
	        while (rs.next()) {
	        	Object[] line = new Object[cols.length];
	        	for(int i=0;i<cols.length;i++) {
	        		if(cols[i].getClass().getName().indexOf("String")>0) {
	        			line[i] = rs.getString(cols[i]);
	        		}else {
	        			line[i]=rs.getLong(cols[i]);
	        		}
	        	}
				list.add(line);
	        }
	        return list;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			throw new RuntimeException(e);
		}finally{
			if(dbState!=null){
				try {
					dbState.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			this.close(conn);
		}
	}
	/**
	 * Oracle matches the upper-cased user as owner and constraints named PK…; MySQL looks in
	 * information_schema under the schema from getDbName.
	 */
	public String getPKName(String tableName) {	
		ResultSet dbRS=null;
		String result = "";
		PreparedStatement dbState = null;	
		Connection conn=null;
		String sql="";
		String[] params = new String[0];
		try {
			switch (_type) {
			case oracle:
				sql = "SELECT T.COLUMN_NAME FROM USER_CONS_COLUMNS T "
					+ " WHERE T.OWNER = ?"
					+ " AND T.TABLE_NAME LIKE ?"
					+ " AND T.CONSTRAINT_NAME LIKE 'PK%'";
				params = new String[]{user.toUpperCase(), tableName};
				break;
			case mysql:
				sql = "select COLUMN_NAME from information_schema.columns where TABLE_SCHEMA=?"
						+ " and TABLE_NAME=?"
						+ " and COLUMN_KEY='PRI'";
				params = new String[]{this.getDbName(), tableName};
				break;
			default:
				break;
			}
			conn=this.getConn();
			dbState = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				dbState.setString(i + 1, params[i]);
			}
			dbState.execute();
			dbRS = dbState.getResultSet();			
			// Keeps the last row, so a key over several columns gives only one lower-cased name,
			// and no rows leave "".
			while (dbRS.next()) {
				result = dbRS.getString(1).toLowerCase();				
			}
		}
		catch (Exception e) {
			System.out.println("表读取失败");
			e.printStackTrace();
		}finally{
			if(dbState!=null){
				try {
					dbState.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			this.close(conn);
		}
		return result;
	}
    //获取数据库名
	protected String getDbName(){
	    String db = "";
	    switch (_type) {
		case oracle:	    	
			break;
		case mysql:
			db = driverUrl.substring(driverUrl.lastIndexOf("/")+1);
			if(db.indexOf("?")>0) 
				db = db.substring(0,db.indexOf("?"));
			break;
		default:			
			break;
		}	    
	    return db;
	}
	/**
	 * Returns column 1 of the last row, or 0 when there are no rows.
	 */
	public long count(String sql){
		long sum=0;
		Statement dbState=null;
		Connection conn=null;
		try {
			conn=this.getConn();
			dbState = conn.createStatement();
	        ResultSet rs =dbState.executeQuery(sql);
	        while (rs.next()) {
				sum=rs.getLong(1);
	        }
	        return sum;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			throw new RuntimeException(e);
		}finally{
			if(dbState!=null){
				try {
					dbState.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			this.close(conn);
		}
	}
	/**
	 * Gives the connection back to the pool rather than closing it, and ignores null.
	 */
	public void close(Connection conn){	
		if(conn!=null)this.getConnPool().returnConnection(conn);
	}
	public DBTYPE get_type() {
		return _type;
	}
	
}
