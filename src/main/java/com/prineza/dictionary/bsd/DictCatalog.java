/*
 * Holds the settings of one dictionary as DictService reads them from a catalog element of a group
 * file, and flattens them again through getJson into the keys that DictService writes back as that
 * element's attributes. The style string joins struct and store with '#', so its parts are read by
 * position. The mapping's id and label columns go under mode1_ keys when mode is "0" and under
 * mode2_ keys otherwise, matching the DictMapping constructor that readCatalog picks.
 */
package com.prineza.dictionary.bsd;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One dictionary of a group: where its entries are stored and how they are read.
 */
public class DictCatalog {

	private String id;
	private String tabledesc;
	private String tablename;
	/**
	 * Parent id carried by the top entries; DictBuffer swaps the virtual root for this value when
	 * asked for top-level children.
	 */
	private String root;
	/** STRUCT#STORE#N: STRUCT T tree or L list, STORE D database table or X XML file */
	private String style;
	private String orderBy;
	/**
	 * "0" means the mapping names a parent column; any other value means code, sequence and depth
	 * columns.
	 */
	private String mode;
	private DictMapping mapping;
	private String pattern;
	private boolean edit;
	/**
	 * When set, readDict runs it instead of the select built from tablename and orderBy.
	 */
	private String sql;
	/** extra columns, comma-separated, that go into each entry's exp list */
	private String exp;
	private String group;
	/**
	 * readCatalog falls back to the group's url when the element has none, and writeGroup writes
	 * it only where it differs from that url.
	 */
	private String driverUrl;

	public boolean isListType() {
		return style != null && style.startsWith("L");
	}

	public boolean isXmlStore() {
		// Checks the character at index 2, which is the store letter when the struct part is a
		// single letter, as in T#X#N.
		return style != null && style.startsWith("X", 2);
	}

	/**
	 * @return the exp columns, trimmed, without empty names
	 */
	public List<String> getExpColumns() {
		List<String> cols = new ArrayList<String>();
		// A null exp becomes "", whose split gives one empty name that the check drops, so the
		// list is empty; "author, grp,," gives author and grp.
		for (String col : s(exp).split(",")) {
			if (col.trim().length() > 0) {
				cols.add(col.trim());
			}
		}
		return cols;
	}

	/**
	 * Key of the data source that DBUtil.init registered for driverUrl; "" for the default one.
	 */
	public String getDataSourceId() {
		return DBUtil.getIdentity(driverUrl == null ? null : driverUrl.toLowerCase());
	}

	/**
	 * The catalog under the request parameters that updCfg reads.
	 */
	public JSONObject getJson() {
		// The true flag makes fastjson keep keys in insertion order, so writeGroup emits
		// attributes in this order.
		JSONObject json = new JSONObject(true);
		// For T#D#N the parts are T, D and N; the N is not put in the JSON, and readCatalog
		// appends #N again.
		String[] st = style == null ? new String[0] : style.split("#");
		json.put("id", s(id));
		json.put("tabledesc", s(tabledesc));
		json.put("tablename", s(tablename));
		json.put("root", s(root));
		json.put("style_struct", st.length > 0 ? st[0] : "");
		json.put("style_store", st.length > 1 ? st[1] : "");
		json.put("orderBy", s(orderBy));
		json.put("mode", s(mode));
		// A missing mapping becomes one with all columns null, so every column key comes out
		// empty.
		DictMapping m = mapping == null ? new DictMapping(null, null, null, null) : mapping;
		boolean byParent = "0".equals(mode);
		json.put("mode1_id", byParent ? s(m.getIdCol()) : "");
		json.put("mode1_pid", s(m.getPidCol()));
		json.put("mode1_label", byParent ? s(m.getLabelCol()) : "");
		json.put("mode2_code", byParent ? "" : s(m.getIdCol()));
		json.put("mode2_sequence", s(m.getSequenceCol()));
		json.put("mode2_label", byParent ? "" : s(m.getLabelCol()));
		json.put("mode2_depth", s(m.getDepthCol()));
		json.put("pattern", s(pattern));
		json.put("edit", edit);
		json.put("sql", s(sql));
		json.put("exp", s(exp));
		json.put("group", s(group));
		return json;
	}

	private static String s(String v) {
		return v == null ? "" : v;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTabledesc() {
		return tabledesc;
	}

	public void setTabledesc(String tabledesc) {
		this.tabledesc = tabledesc;
	}

	public String getTablename() {
		return tablename;
	}

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	public String getRoot() {
		return root;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public DictMapping getMapping() {
		return mapping;
	}

	public void setMapping(DictMapping mapping) {
		this.mapping = mapping;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public boolean isEdit() {
		return edit;
	}

	public void setEdit(boolean edit) {
		this.edit = edit;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getDriverUrl() {
		return driverUrl;
	}

	public void setDriverUrl(String driverUrl) {
		this.driverUrl = driverUrl;
	}
}
