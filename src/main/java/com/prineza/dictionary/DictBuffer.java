package com.prineza.dictionary;

import com.prineza.common.Constant;
import com.prineza.dictionary.bsd.DBUtil;
import com.prineza.dictionary.bsd.DictBean;
import com.prineza.dictionary.bsd.DictCatalog;
import com.prineza.dictionary.bsd.DictGroup;
import com.prineza.dictionary.bsd.DictService;
import com.prineza.dictionary.bsd.KeyVal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the groups and catalogs of the catalog folder, read on first use, and each dictionary's
 * entries once read, sorted with Comp.
 */
public class DictBuffer {

	/** Id of a tree's virtual root: its children are the entries whose pid is the catalog's root. */
	private static final String ROOT = "_JAVAMAO";

	private static DictService service;
	private static Map<String, DictGroup> groups;
	private static Map<String, DictCatalog> catalogs;
	private static Map<String, List<DictBean>> dicts = new HashMap<String, List<DictBean>>();

	static {
		new DBUtil().initDefault("jdbc.properties");
	}

	public static synchronized DictService getService() {
		if (service == null) {
			service = new DictService(Constant.getConstant("dictionary.dictCfg"));
		}
		return service;
	}

	/**
	 * Reads the catalog files on first use, and again while the folder holds none.
	 */
	private static synchronized Map<String, DictCatalog> catalogs() {
		if (catalogs == null || catalogs.isEmpty()) {
			Map<String, DictCatalog> cas = new LinkedHashMap<String, DictCatalog>();
			groups = getService().readGroups(cas);
			for (DictGroup group : groups.values()) {
				register(group);
			}
			catalogs = cas;
		}
		return catalogs;
	}

	private static Map<String, DictGroup> groups() {
		catalogs();
		return groups;
	}

	private static void register(DictGroup group) {
		if (group.getDbUrl().length() > 0) {
			new DBUtil().init(group.getDbUrl(), group.getDbUsername(), group.getDbPassword());
		}
	}

	/**
	 * @return the catalog, or null when none has this id
	 */
	public static DictCatalog getDictCatalogById(String id) {
		return catalogs().get(id);
	}

	/**
	 * @return all entries of a dictionary, in order; none for an unknown id
	 */
	public static synchronized List<DictBean> getDict(String dictId) {
		List<DictBean> list = dicts.get(dictId);
		if (list == null) {
			DictCatalog ca = getDictCatalogById(dictId);
			if (ca == null) {
				return new ArrayList<DictBean>();
			}
			list = getService().readDict(ca);
			Collections.sort(list, new Comp());
			dicts.put(dictId, list);
		}
		return list;
	}

	/**
	 * @return the entry, the virtual root for _JAVAMAO, or null when absent
	 */
	public static DictBean getDictById(String dictId, String id) {
		if (ROOT.equals(id)) {
			DictCatalog ca = getDictCatalogById(dictId);
			DictBean root = new DictBean(ROOT, ca == null ? "" : ca.getTabledesc(), "");
			root.setExpList(new ArrayList<KeyVal>());
			return root;
		}
		for (DictBean dict : getDict(dictId)) {
			if (dict.getId().equals(id)) {
				return dict;
			}
		}
		return null;
	}

	private static String root(String dictId) {
		DictCatalog ca = getDictCatalogById(dictId);
		return ca == null || ca.getRoot() == null ? "" : ca.getRoot();
	}

	public static List<DictBean> getChildDict(String dictId, String pid) {
		String parent = ROOT.equals(pid) ? root(dictId) : pid;
		List<DictBean> list = new ArrayList<DictBean>();
		for (DictBean dict : getDict(dictId)) {
			if (dict.getPid().equals(parent)) {
				list.add(dict);
			}
		}
		return list;
	}

	/**
	 * @return the parent entry, the virtual root for a top entry, or null
	 */
	public static DictBean getParentDict(String dictId, String id) {
		DictBean dict = getDictById(dictId, id);
		if (dict == null || ROOT.equals(id)) {
			return null;
		}
		return getDictById(dictId, dict.getPid().equals(root(dictId)) ? ROOT : dict.getPid());
	}

	/**
	 * @return the first entry whose label equals label
	 */
	public static DictBean getDictByLabel(String dictId, String label) {
		for (DictBean dict : getDict(dictId)) {
			if (dict.getLabel().equals(label)) {
				return dict;
			}
		}
		return null;
	}

	/**
	 * @return the first entry whose label contains text
	 */
	public static DictBean getDictLikeLabel(String dictId, String text) {
		for (DictBean dict : getDict(dictId)) {
			if (dict.getLabel().contains(text)) {
				return dict;
			}
		}
		return null;
	}

	/**
	 * @param words comma-separated; an entry's label must contain each of them
	 * @return at most max entries
	 */
	public static List<DictBean> getListLikeLabel(String dictId, String words, int max) {
		String[] ws = words.split(",");
		List<DictBean> list = new ArrayList<DictBean>();
		for (DictBean dict : getDict(dictId)) {
			if (list.size() >= max) {
				break;
			}
			boolean all = true;
			for (String w : ws) {
				all = all && dict.getLabel().contains(w);
			}
			if (all) {
				list.add(dict);
			}
		}
		return list;
	}

	/**
	 * @return the inside of a JSON object: id, text and one value per exp column of the catalog
	 */
	public static String getExp(DictBean dict, String dictId) {
		String res = "\"id\":\"" + dict.getId() + "\",\"text\":\"" + dict.getLabel() + "\"";
		DictCatalog ca = getDictCatalogById(dictId);
		if (ca != null) {
			for (String col : ca.getExpColumns()) {
				res += ",\"" + col + "\":\"" + dict.getExp(col) + "\"";
			}
		}
		return res;
	}

	/**
	 * Reads "{a:b,c:'d'}" or "a:b,c:d" into key-value pairs, in order, values kept as written.
	 */
	public static List<KeyVal> parseJson(String s) {
		List<KeyVal> list = new ArrayList<KeyVal>();
		s = s.trim();
		if (s.startsWith("{") && s.endsWith("}")) {
			s = s.substring(1, s.length() - 1);
		}
		for (String pair : s.split(",")) {
			int i = pair.indexOf(":");
			if (i > 0) {
				list.add(new KeyVal(pair.substring(0, i).trim(), pair.substring(i + 1).trim()));
			}
		}
		return list;
	}

	public static List<DictGroup> schDictGroup() {
		return new ArrayList<DictGroup>(groups().values());
	}

	/**
	 * @param file "&lt;group&gt;.xml"
	 * @return the group of that file, or null
	 */
	public static DictGroup schDictGroup(String file) {
		return groups().get(file.replaceAll("\\.xml$", ""));
	}

	/**
	 * Saves a group, editable, with the catalogs it has.
	 */
	public static synchronized void updDictGroup(DictGroup group) {
		group.setEditable(true);
		register(group);
		groups().put(group.getId(), group);
		getService().writeGroup(group, schDictCatalogByGroup(group.getId()));
	}

	public static synchronized void delDictGroup(String id) {
		for (DictCatalog ca : schDictCatalogByGroup(id)) {
			catalogs().remove(ca.getId());
			dicts.remove(ca.getId());
		}
		groups().remove(id);
		getService().deleteGroup(id);
	}

	public static List<DictCatalog> schDictCatalogByGroup(String id) {
		List<DictCatalog> list = new ArrayList<DictCatalog>();
		for (DictCatalog ca : catalogs().values()) {
			if (ca.getGroup().equals(id)) {
				list.add(ca);
			}
		}
		return list;
	}

	/**
	 * Adds a catalog to a group, or replaces the one with its id, and writes the group's file.
	 */
	public static synchronized void addCatalog(String group, DictCatalog catalog) {
		catalog.setGroup(group);
		catalogs().put(catalog.getId(), catalog);
		dicts.remove(catalog.getId());
		getService().writeGroup(schDictGroup(group + ".xml"), schDictCatalogByGroup(group));
	}

	/**
	 * Adds an entry under the next free numeric id.
	 */
	public static void addDict(String dictId, DictBean dict) {
		int max = 0;
		for (DictBean one : getDict(dictId)) {
			try {
				max = Math.max(max, Integer.parseInt(one.getId()));
			} catch (NumberFormatException e) {
				// not a numeric id
			}
		}
		dict.setId(String.valueOf(max + 1));
		getService().insertDict(getDictCatalogById(dictId), dict);
		updCache(dictId);
	}

	public static void updDict(String dictId, DictBean dict) {
		getService().updateDict(getDictCatalogById(dictId), dict);
		updCache(dictId);
	}

	public static void delDict(String dictId, String id) {
		getService().deleteDict(getDictCatalogById(dictId), id);
		updCache(dictId);
	}

	/**
	 * Reads the catalog files again.
	 */
	public static synchronized void updCfgCache(String dictId) {
		catalogs = null;
	}

	/**
	 * Drops the entries of a dictionary, to be read again.
	 */
	public static synchronized void updCache(String dictId) {
		dicts.remove(dictId);
	}

	public static void log(String s) {
		System.out.println("[dictionary] " + s);
	}
}
