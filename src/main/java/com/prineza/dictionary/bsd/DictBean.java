/*
 * Represents one dictionary entry as a tree node. id and pid place it in the tree through
 * getTreeId and getTreePId, label is its text, and setSort also feeds the inherited order field.
 * Extra named values live in an optional KeyVal list read by getExp. Children and parent are
 * fetched from DictBuffer by data source id. The rcolspan, rrowspan and rheight fields only carry
 * values that callers set.
 */
package com.prineza.dictionary.bsd;

import com.prineza.dictionary.DictBuffer;
import com.prineza.toolkit.tree.TreeNode;

import java.util.List;

//group category theme
public class DictBean extends TreeNode{
	private String id,pid,label;

	public Integer sort;

	public DictBean() {
		super();
	}
	public DictBean(String id) {
		super();
		this.id = id;
	}
	/**
	 * Sets sort but not the inherited order; only setSort assigns both.
	 */
	public DictBean(String id, String label, String pid, Integer _sort) {
		this(id, label, pid);
		this.sort = _sort;
	}
	public DictBean(String id, String label, String pid) {
		super();
		this.id = id;
		this.label = label;
		this.pid = pid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		// The setters trim ids, while the constructors store them as given.
		this.id = id == null ? id : id.trim();
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getPid() {
		// A null pid reads as "" here, while getTreePId returns the raw value, which may be null.
		return pid == null ? "" : pid;
	}

	public void setPid(String pid) {
		this.pid = pid == null ? pid : pid.trim();
	}
	@Override
	public String getTreeId(){
		return this.id;
	}
	@Override
	public String getTreePId(){
		return this.pid;
	}
	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer sort) {
		order = this.sort = sort;
	}

	private int rcolspan;
	private int rrowspan;
	private int rheight;
	public int getRCspan() {
		return rcolspan;
	}
	public void setRCspan(int colspan) {
		this.rcolspan = colspan;
	}
	public int getRRspan() {
		return rrowspan;
	}
	public void setRRspan(int rowspan) {
		this.rrowspan = rowspan;
	}
	public int getRHeight() {
		return rheight;
	}
	public void setRHeight(int height) {
		this.rheight = height;
	}
	private List<KeyVal> expList;
	/**
	 * Copies id, pid, label and order into dictTo (a new DictBean if null); the exp list is not copied.
	 * @return dictTo
	 */
	public DictBean clone(DictBean dictTo){
		if(dictTo==null) dictTo=new DictBean();
		// The copy goes through setId and setPid, so its id and pid come out trimmed.
		dictTo.setId(this.id);
		dictTo.setPid(this.pid);
		dictTo.setLabel(this.label);
		dictTo.setOrder(this.order);
		return dictTo;
	}

	/**
	 * 根据dictionarySource数据源id的源，获得此节点的下一级子节点
	 * @param dictionarySource
	 * @return List<DictBean>
	 */
	public List<DictBean> getChildren(String dictionarySource){
		return DictBuffer.getChildDict(dictionarySource, this.id);
	}
	/**
	 * 根据dictionarySource数据源id的源，获得此节点的上级父节点
	 * @param dictionarySource
	 * @return DictBean
	 */
	public DictBean getParent(String dictionarySource){
		return DictBuffer.getParentDict(dictionarySource, this.id);
	}

	// get exp fields, joined with "@@@"
    public String getExp() {
    	// Values are joined in list order and the trailing separator is cut off, so values "a" and
    	// "b" give "a@@@b"; a missing list gives "".
    	String res = "";
    	if(expList ==null) return res;
    	for (KeyVal one : expList) {
        	res +=one.getVal()+"@@@";
		}
        if(!res.equals(""))
        	res =res.substring(0, res.length()-"@@@".length());
        return res;
    }
	//getExp
    public String getExp(String key) {
    	if(expList ==null){DictBuffer.log("没有扩展字段集合");return "";}
    	for (KeyVal one : expList) {
			// Keys match ignoring case and the first match wins. A null key throws here, and an
			// unknown key gives "".
			if (key.equalsIgnoreCase(one.getKey())) {
				return one.getVal();
			}
		}
        return "";
    }
    public void addExp(String key, String val) {
		// setExpList must have supplied a list first, because expList starts as null.
		expList.add(new KeyVal(key, val));
	}
    public void setExpList(List<KeyVal> l) {
		expList=l;
	}
    public String getJson(){
    	// Values are concatenated without escaping; a null id prints as null, and a null pid as an
    	// empty string.
    	return "{" +
    			"\"id\":\""+id+"\"," +
    			"\"text\":\""+getLabel()+"\"," +
    			"\"pid\":\""+getPid()+"\"}";
    }
}
