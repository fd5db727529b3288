/*
 * Holds a dictionary group's id, description, edit flag and database connection settings. Every
 * String getter turns null into "", and getJson renders all the fields as one JSON object.
 */
package com.prineza.dictionary.bsd;

public class DictGroup {

	public DictGroup(){

	}
	public DictGroup(String id, String desc){
		this.id = id;
		this.desc = desc;
	}

	private String id;
	private String desc;
	
	private boolean editable;
	private String dbUrl;
	private String dbUsername;
	private String dbPassword;

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public String getDbUrl() {
		return this.dbUrl==null?"":this.dbUrl;
	}

	public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}

	public String getDbUsername() {
		return this.dbUsername==null?"":this.dbUsername;
	}

	public void setDbUsername(String dbUsername) {
		this.dbUsername = dbUsername;
	}

	public String getDbPassword() {
		return this.dbPassword==null?"":this.dbPassword;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public String getId() {
		return this.id==null?"":this.id;
	}
	public void setId(String id) {
		this.id=id;
	}
	
	public String getDesc() {
		return this.desc==null?"":this.desc;
	}
	public void setDesc(String desc) {
		this.desc=desc;
	}

    /**
     * desc is emitted twice, as text and as desc. editable is written as the quoted string "true"
     * or "false", and the password is included with the rest.
     */
    public String getJson(){
    	return "{" +
    			"\"id\":\""+getId()+"\"," +
    			"\"text\":\""+getDesc()+"\"," +
    			"\"desc\":\""+getDesc()+"\"," +
    			"\"editable\":\""+isEditable()+"\"," +
    			"\"url\":\""+getDbUrl()+"\"," +
    			"\"username\":\""+getDbUsername()+"\"," +
    			"\"password\":\""+getDbPassword()+"\"}";
    }
}
