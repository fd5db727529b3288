/*
 * Drives the /dict servlet end to end through TestSupport.call, which turns name/value pairs into
 * request parameters, runs DictAction.doGet and returns the response body. The tests cover editing
 * of groups, catalogs and entries, and reloading of the cache. Results are checked three ways: as
 * returned JSON or text, as catalog XML files under the dictionary.dictCfg folder, and as rows
 * counted straight from the table with DBUtil. Each test removes what it creates, or restores what
 * it changes in finally blocks, because every test class shares one database and one catalog
 * folder.
 */
package com.prineza.dictionary;

import static com.prineza.dictionary.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prineza.common.Constant;
import com.prineza.toolkit.jdbc.DBUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The editing methods of /dict: groups, catalogs, entries and the cache.
 */
public class DictAdminTest {

	/**
	 * TestSupport.prepare sets a static flag, so the schema load and folder reset happen once per
	 * JVM whichever test class runs first.
	 */
	@BeforeClass
	public static void prepare() throws Exception {
		TestSupport.prepare();
	}

	@Test
	public void groupIsWrittenListedViewedAndDeleted() throws Exception {
		// A new group gets its own catalog file, named from the dictCfg value, "_catalog_" and the
		// group id.
		call("method", "updGroup", "id", "testgroup", "desc", "测试分组", "url", "");
		// The path is built by plain concatenation, so it points into the folder only when the
		// dictCfg value ends with a separator.
		assertTrue(new File(Constant.getConstant("dictionary.dictCfg") + "_catalog_testgroup.xml").exists());
		String groups = call("method", "schGroup");
		assertTrue(groups, groups.contains("\"id\":\"testgroup\""));
		assertTrue(groups.contains("\"id\":\"dictionarydemo\""));
		// The group with id "dictionary" is left out of schGroup, while the shipped demo group is
		// listed.
		assertFalse("the built-in group is not editable", groups.contains("\"id\":\"dictionary\""));
		JSONObject group = JSON.parseObject(call("method", "vieGroup", "id", "testgroup"));
		assertEquals("测试分组", group.getString("desc"));
		// editable comes back as the string "true", not as a JSON boolean.
		assertEquals("true", group.getString("editable"));
		call("method", "delGroup", "id", "testgroup");
		assertFalse(call("method", "schGroup").contains("testgroup"));
		assertFalse(new File(Constant.getConstant("dictionary.dictCfg") + "_catalog_testgroup.xml").exists());
	}

	@Test
	public void catalogPostedWithUpdCfgIsReadBackAndBuildsItsTreeByDepth() throws Exception {
		call("method", "updGroup", "id", "testcfg", "desc", "目录");
		// Mode 1 takes its code, order, label and depth from the named demo_region columns (id,
		// sort, label, depth).
		call("method", "updCfg", "group", "testcfg", "id", "region_code", "tabledesc", "按层级",
				"tablename", "demo_region", "root", "", "style_struct", "T", "style_store", "D", "orderBy", "id",
				"mode", "1", "mode2_code", "id", "mode2_sequence", "sort", "mode2_label", "label", "mode2_depth", "depth",
				"pattern", "", "edit", "true", "sql", "", "exp", "");
		// The catalog posted as region_code is read back as REGION_CODE.
		JSONObject cfg = JSON.parseObject(call("method", "vieCfg", "id", "REGION_CODE"));
		assertEquals("按层级", cfg.getString("tabledesc"));
		assertEquals("T", cfg.getString("style_struct"));
		assertEquals("depth", cfg.getString("mode2_depth"));
		assertEquals("testcfg", cfg.getString("group"));
		// Each catalog of the group is listed with its tabledesc as text and its edit flag.
		assertEquals("[{\"id\":\"REGION_CODE\",\"text\":\"按层级\",\"edit\":\"true\"}]", call("method", "schCatalogByGroup", "id", "testcfg"));
		// For one id, trackTree returns the chain of ancestors first and the id last: 320104 gives
		// 32, 3201, 320104.
		assertEquals("32,3201,320104", call("method", "trackTree", "dictId", "REGION_CODE", "id", "320104"));
		// A comma list of ids comes back as the same list here.
		assertEquals("11,31,32", call("method", "trackTree", "dictId", "REGION_CODE", "id", "11,31,32"));
		// With cfg=true, updCache rereads the catalog files, and the posted catalog is still there
		// because updCfg wrote it to file.
		call("method", "updCache", "id", "REGION_CODE", "cfg", "true");
		assertEquals("按层级", JSON.parseObject(call("method", "vieCfg", "id", "REGION_CODE")).getString("tabledesc"));
		call("method", "delGroup", "id", "testcfg");
		// Deleting the group does not stop vieCfg from returning REGION_CODE.
		assertEquals("T", JSON.parseObject(call("method", "vieCfg", "id", "REGION_CODE")).getString("style_struct"));
	}

	@Test
	public void entryIsAddedUpdatedAndDeletedInItsTable() throws Exception {
		// An empty id asks for a blank entry that carries only the given pid, ready to fill in.
		assertEquals("{\"id\":\"\",\"text\":\"\",\"pid\":\"2\"}", call("method", "vieDict", "dictId", "DEMO_BOOK", "id", "", "pid", "2"));
		// An empty id makes updDict insert a row; the id it hands back is 7, one past the six
		// shipped rows counted at the end.
		JSONObject added = JSON.parseObject(call("method", "updDict", "dictId", "DEMO_BOOK", "id", "", "pid", "2", "text", "家"));
		assertEquals("7", added.getString("id"));
		// Reading the table directly bypasses the dictionary cache, so this proves the row was
		// written and that the label column holds the text.
		DBUtil db = new DBUtil("jdbc.properties");
		assertEquals(1, db.count("select count(*) from demo_book where id='7' and label='家' and pid='2'"));
		// A non-empty id makes updDict update the row, here changing the parent as well as the
		// label.
		call("method", "updDict", "dictId", "DEMO_BOOK", "id", "7", "pid", "1", "text", "春");
		assertEquals("{\"id\":\"7\",\"text\":\"春\",\"pid\":\"1\"}", call("method", "vieDict", "dictId", "DEMO_BOOK", "id", "7"));
		assertEquals(1, db.count("select count(*) from demo_book where id='7' and label='春' and pid='1'"));
		// delDict answers with the number of rows removed, as text.
		assertEquals("1", call("method", "delDict", "dictId", "DEMO_BOOK", "id", "7"));
		assertEquals(0, db.count("select count(*) from demo_book where id='7'"));
		assertEquals(6, JSON.parseArray(call("method", "insertList_combNormal", "dictId", "DEMO_BOOK")).size());
	}

	@Test
	public void updCacheReadsChangedRowsAndCatalogFilesAgain() throws Exception {
		DBUtil db = new DBUtil("jdbc.properties");
		call("method", "insertList_combNormal", "dictId", "DICTIONARY_DBTYPE");
		assertEquals("无锡市", JSON.parseObject(call("method", "getDictById", "dictId", "DEMO_REGION", "id", "3202")).getString("text"));
		// The row changes underneath the cache, so getDictById keeps serving the old label until
		// the cache is reloaded.
		assertTrue(db.execute("update demo_region set label='无锡' where id='3202'"));
		try {
			assertEquals("无锡市", JSON.parseObject(call("method", "getDictById", "dictId", "DEMO_REGION", "id", "3202")).getString("text"));
			// Without cfg, updCache rereads rows but not catalog files, as the second half of the
			// test shows.
			call("method", "updCache", "id", "DEMO_REGION");
			assertEquals("无锡", JSON.parseObject(call("method", "getDictById", "dictId", "DEMO_REGION", "id", "3202")).getString("text"));
		} finally {
			// The label and the cache are put back so that other tests see the shipped value.
			db.execute("update demo_region set label='无锡市' where id='3202'");
			call("method", "updCache", "id", "DEMO_REGION");
		}
		// TestSupport.prepare copied this shipped catalog into the folder when it drew its first
		// tag.
		Path file = Paths.get(Constant.getConstant("dictionary.dictCfg"), "_catalog_dictionary.xml");
		String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		Files.write(file, xml.replace("字符编码", "编码").getBytes(StandardCharsets.UTF_8));
		try {
			// The file changed, but without cfg the cached description stays the same.
			call("method", "updCache", "id", "DICTIONARY_ENCODE");
			assertEquals("字符编码", JSON.parseObject(call("method", "vieCfg", "id", "DICTIONARY_ENCODE")).getString("tabledesc"));
			call("method", "updCache", "id", "DICTIONARY_ENCODE", "cfg", "true");
			assertEquals("编码", JSON.parseObject(call("method", "vieCfg", "id", "DICTIONARY_ENCODE")).getString("tabledesc"));
		} finally {
			// The original bytes and the cached catalog are restored, even when an assertion
			// fails.
			Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
			call("method", "updCache", "id", "DICTIONARY_ENCODE", "cfg", "true");
		}
	}
}
