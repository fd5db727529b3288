/*
 * Loads and saves the settings and entries that DictBuffer caches. readGroups scans the folder for
 * group files, turning each root element into a DictGroup and each catalog element into a
 * DictCatalog; writeGroup rebuilds a file from the same attributes, so both must stay in step with
 * DictCatalog.getJson. readDict takes entries from an XML file beside the group files or from rows
 * fetched through DBUtil for the catalog. insertDict, updateDict and deleteDict change table rows
 * through run, and failures are logged through DictBuffer.log rather than thrown.
 */
package com.prineza.dictionary.bsd;

import com.prineza.dictionary.DictBuffer;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and writes what DictBuffer keeps: the group files (_catalog_&lt;group&gt;.xml) of the
 * catalog folder, the entries of XML dictionaries (_&lt;DICTID&gt;.xml) and the rows of dictionary
 * tables.
 */
public class DictService {

	private static final String CATALOG_PREFIX = "_catalog_";

	/** The catalog folder; it ends with a separator. */
	private String folder;

	public DictService(String folder) {
		this.folder = folder;
	}

	/**
	 * Reads every group file of the folder, in name order.
	 * @param catalogs receives the catalogs of all groups, by id
	 * @return the groups, by id
	 */
	public Map<String, DictGroup> readGroups(Map<String, DictCatalog> catalogs) {
		Map<String, DictGroup> groups = new LinkedHashMap<String, DictGroup>();
		// listFiles gives null when the folder does not exist or is not a directory; the filter
		// keeps only names like _catalog_demo.xml.
		File[] files = new File(folder).listFiles((dir, name) -> name.startsWith(CATALOG_PREFIX) && name.endsWith(".xml"));
		if (files == null) {
			DictBuffer.log("字典目录不存在：" + folder);
			return groups;
		}
		// Files compare by path, so groups and catalogs enter the maps in name order; a catalog id
		// repeated in a later file replaces the earlier one.
		Arrays.sort(files);
		for (File file : files) {
			Element root = read(file);
			if (root == null) {
				continue;
			}
			String name = file.getName();
			// The id is the name without the prefix and the 4 characters of .xml, so
			// _catalog_demo.xml gives demo. A missing attribute reads as an empty string, so an
			// absent url gives "", which DictBuffer.register skips.
			DictGroup group = new DictGroup(name.substring(CATALOG_PREFIX.length(), name.length() - 4), root.getAttribute("desc"));
			group.setEditable(Boolean.parseBoolean(root.getAttribute("editable")));
			group.setDbUrl(root.getAttribute("url"));
			group.setDbUsername(root.getAttribute("username"));
			group.setDbPassword(root.getAttribute("password"));
			groups.put(group.getId(), group);
			NodeList list = root.getElementsByTagName("catalog");
			for (int i = 0; i < list.getLength(); i++) {
				DictCatalog ca = readCatalog((Element) list.item(i), group);
				catalogs.put(ca.getId(), ca);
			}
		}
		return groups;
	}

	/**
	 * A catalog element holds the keys of DictCatalog.getJson, and driverUrl where it has a
	 * database of its own.
	 */
	private DictCatalog readCatalog(Element e, DictGroup group) {
		DictCatalog ca = new DictCatalog();
		ca.setId(e.getAttribute("id"));
		ca.setTabledesc(e.getAttribute("tabledesc"));
		ca.setTablename(e.getAttribute("tablename"));
		ca.setRoot(e.getAttribute("root"));
		// Restores the #N part that getJson leaves out of the stored style.
		ca.setStyle(e.getAttribute("style_struct") + "#" + e.getAttribute("style_store") + "#N");
		ca.setOrderBy(e.getAttribute("orderBy"));
		ca.setMode(e.getAttribute("mode"));
		// getAttribute gives "" rather than null for a missing attribute, so an absent mode takes
		// the second mapping.
		if (ca.getMode().equals("0")) {
			ca.setMapping(new DictMapping(e.getAttribute("mode1_id"), e.getAttribute("mode1_pid"),
					e.getAttribute("mode1_label"), ca.isListType()));
		} else {
			ca.setMapping(new DictMapping(e.getAttribute("mode2_code"), e.getAttribute("mode2_sequence"),
					e.getAttribute("mode2_label"), e.getAttribute("mode2_depth")));
		}
		ca.setPattern(e.getAttribute("pattern"));
		ca.setEdit(Boolean.parseBoolean(e.getAttribute("edit")));
		ca.setSql(e.getAttribute("sql"));
		ca.setExp(e.getAttribute("exp"));
		ca.setGroup(group.getId());
		// Paired with writeGroup, which writes driverUrl only when it differs from the group url,
		// so a write and a read give back the same value.
		ca.setDriverUrl(e.hasAttribute("driverUrl") ? e.getAttribute("driverUrl") : group.getDbUrl());
		return ca;
	}

	/**
	 * Writes the file of a group with its catalogs.
	 */
	public void writeGroup(DictGroup group, List<DictCatalog> catalogs) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("group");
			root.setAttribute("desc", group.getDesc());
			root.setAttribute("editable", String.valueOf(group.isEditable()));
			root.setAttribute("url", group.getDbUrl());
			root.setAttribute("username", group.getDbUsername());
			root.setAttribute("password", group.getDbPassword());
			doc.appendChild(root);
			for (DictCatalog ca : catalogs) {
				Element e = doc.createElement("catalog");
				// Every getJson key but group becomes an attribute, since the file name already
				// names the group; edit is written as true or false for parseBoolean to read back.
				for (Map.Entry<String, Object> kv : ca.getJson().entrySet()) {
					if (!kv.getKey().equals("group")) {
						e.setAttribute(kv.getKey(), String.valueOf(kv.getValue()));
					}
				}
				if (ca.getDriverUrl() != null && !ca.getDriverUrl().equals(group.getDbUrl())) {
					e.setAttribute("driverUrl", ca.getDriverUrl());
				}
				root.appendChild(e);
			}
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			tf.transform(new DOMSource(doc), new StreamResult(groupFile(group.getId())));
		} catch (Exception e) {
			DictBuffer.log("字典分组写入失败：" + group.getId() + " " + e.getMessage());
		}
	}

	public void deleteGroup(String id) {
		groupFile(id).delete();
	}

	private File groupFile(String id) {
		return new File(folder + CATALOG_PREFIX + id + ".xml");
	}

	private Element read(File file) {
		try {
			// Gives the root element, or logs and returns null for a missing or malformed file,
			// which callers then skip.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		} catch (Exception e) {
			DictBuffer.log("字典文件读取失败：" + file + " " + e.getMessage());
			return null;
		}
	}

	/**
	 * Reads the entries of a dictionary, from its XML file or its table, in the order they are
	 * stored; each entry's sort is its place, or its sequence where the catalog names one.
	 */
	public List<DictBean> readDict(DictCatalog ca) {
		List<String> expCols = ca.getExpColumns();
		List<DictBean> list = new ArrayList<DictBean>();
		if (ca.isXmlStore()) {
			// An XML dictionary's entries sit in _<id>.xml in the catalog folder; without that
			// file the dictionary is empty.
			Element root = read(new File(folder + "_" + ca.getId() + ".xml"));
			if (root == null) {
				return list;
			}
			// Entry elements are found at any depth, and each entry's sort is its position in
			// document order.
			NodeList items = root.getElementsByTagName("entry");
			for (int i = 0; i < items.getLength(); i++) {
				Element e = (Element) items.item(i);
				DictBean dict = new DictBean(e.getAttribute("id"), e.getAttribute("label"), e.getAttribute("pid"), i);
				dict.setExpList(new ArrayList<KeyVal>());
				for (String col : expCols) {
					dict.addExp(col, e.getAttribute(col));
				}
				list.add(dict);
			}
			return list;
		}
		DictMapping m = ca.getMapping();
		// Columns follow a fixed layout: id, label, then pid, sequence and depth only where named,
		// then the exp columns. With pid p, no sequence or depth and exp a,b the names are id,
		// label, p, a, b, so pid is 2, seq is -1 and the exp values sit at 5 - 2 + c, indexes 3
		// and 4.
		List<String> cols = new ArrayList<String>(Arrays.asList(m.getIdCol(), m.getLabelCol()));
		int pid = add(cols, m.getPidCol());
		int seq = add(cols, m.getSequenceCol());
		int depth = add(cols, m.getDepthCol());
		cols.addAll(expCols);
		String sql = ca.getSql();
		if (empty(sql)) {
			// Without custom SQL all rows of the table are read, sorted by orderBy when one is
			// given.
			sql = "select * from " + ca.getTablename();
			if (!empty(ca.getOrderBy())) {
				sql += " order by " + ca.getOrderBy();
			}
		}
		String root = ca.getRoot() == null ? "" : ca.getRoot();
		List<Object[]> rows = DBUtil.getDBUtil(ca).schData(sql, cols.toArray(new String[0]));
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = rows.get(i);
			// With no pid column every entry gets the catalog root as parent, making it a top
			// entry; the depth pass below may then change it.
			DictBean dict = new DictBean(str(row[0]), str(row[1]), pid < 0 ? root : str(row[pid]));
			// A sequence that does not parse as an integer falls back to the row index.
			dict.setSort(seq < 0 ? i : toInt(row[seq], i));
			dict.setExpList(new ArrayList<KeyVal>());
			for (int c = 0; c < expCols.size(); c++) {
				dict.addExp(expCols.get(c), str(row[cols.size() - expCols.size() + c]));
			}
			list.add(dict);
		}
		// By depth: the parent is the entry one depth up whose code begins this code.
		for (int i = 0; depth >= 0 && i < list.size(); i++) {
			// Any entry one depth up whose id is a prefix becomes the parent, the last match
			// winning: code 3201 at depth 2 gets parent 32 from a depth-1 row. A depth that does
			// not parse counts as 0.
			for (int j = 0; j < list.size(); j++) {
				if (toInt(rows.get(j)[depth], 0) == toInt(rows.get(i)[depth], 0) - 1
						&& list.get(i).getId().startsWith(list.get(j).getId())) {
					list.get(i).setPid(list.get(j).getId());
				}
			}
		}
		return list;
	}

	/**
	 * Adds a named column.
	 * @return its index, or -1 when the name is empty
	 */
	private static int add(List<String> cols, String col) {
		if (empty(col)) {
			return -1;
		}
		cols.add(col.trim());
		return cols.size() - 1;
	}

	private static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	private static int toInt(Object o, int dflt) {
		try {
			return Integer.parseInt(str(o).trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/**
	 * Inserts an entry into the table of a database dictionary.
	 */
	public void insertDict(DictCatalog ca, DictBean dict) {
		DictMapping m = ca.getMapping();
		// Without a pid column only id and label are inserted; values are bound as strings in
		// column order.
		if (empty(m.getPidCol())) {
			run(ca, "insert into " + ca.getTablename() + " (" + m.getIdCol() + "," + m.getLabelCol() + ") values (?,?)",
					dict.getId(), dict.getLabel());
		} else {
			run(ca, "insert into " + ca.getTablename() + " (" + m.getIdCol() + "," + m.getLabelCol() + "," + m.getPidCol()
					+ ") values (?,?,?)", dict.getId(), dict.getLabel(), dict.getPid());
		}
	}

	/**
	 * Writes the label, and the parent where the table has one, of an entry.
	 */
	public void updateDict(DictCatalog ca, DictBean dict) {
		DictMapping m = ca.getMapping();
		if (empty(m.getPidCol())) {
			run(ca, "update " + ca.getTablename() + " set " + m.getLabelCol() + "=? where " + m.getIdCol() + "=?",
					dict.getLabel(), dict.getId());
		} else {
			// The parameter order label, pid, id matches the placeholders: two in the set clause,
			// one in the where clause.
			run(ca, "update " + ca.getTablename() + " set " + m.getLabelCol() + "=?," + m.getPidCol() + "=? where "
					+ m.getIdCol() + "=?", dict.getLabel(), dict.getPid(), dict.getId());
		}
	}

	public void deleteDict(DictCatalog ca, String id) {
		run(ca, "delete from " + ca.getTablename() + " where " + ca.getMapping().getIdCol() + "=?", id);
	}

	private static boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Parameters bind 1-based as strings, and a commit is issued only when the connection is not
	 * in auto-commit mode. SQL errors are logged with the statement appended, and DBUtil.close
	 * receives the connection and statement either way.
	 */
	private void run(DictCatalog ca, String sql, String... params) {
		DBUtil db = DBUtil.getDBUtil(ca);
		Connection conn = db.getConn();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			ps.executeUpdate();
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (SQLException e) {
			DictBuffer.log("DictService:" + e.getMessage() + sql);
		} finally {
			db.close(conn, ps);
		}
	}
}
