/*
 * Exercises the /dict action through TestSupport.call, which takes method and parameter name-value
 * pairs and returns the response text, mostly JSON arrays that the tests parse. The data comes
 * from the demo dictionaries DEMO_BOOK, DEMO_REGION and DICTIONARY_ENCODE, with prepare run once
 * before all tests. Non-ASCII parameter values go through iso first, and the last test calls
 * DictBuffer.parseJson directly.
 */
package com.prineza.dictionary;

import static com.prineza.dictionary.TestSupport.call;
import static com.prineza.dictionary.TestSupport.iso;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prineza.dictionary.bsd.KeyVal;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reading methods of /dict, against the demo tables of the test database.
 */
public class DictActionTest {

	@BeforeClass
	public static void prepare() throws Exception {
		TestSupport.prepare();
	}

	/**
	 * Joins each element's id with a trailing comma, so [{id:4},{id:5}] gives "4,5," and an empty
	 * array gives "".
	 */
	private static String ids(String json) {
		String res = "";
		for (Object o : JSON.parseArray(json)) {
			res += ((JSONObject) o).getString("id") + ",";
		}
		return res;
	}

	/**
	 * The first entry carries its author and grp exp columns as JSON keys beside id and text;
	 * passing dynroot 2 cuts the six entries down to ids 4 to 6.
	 */
	@Test
	public void listsEntriesWithTheirExpColumns() throws Exception {
		JSONArray all = JSON.parseArray(call("method", "insertList_combNormal", "dictId", "DEMO_BOOK"));
		assertEquals(6, all.size());
		JSONObject first = all.getJSONObject(0);
		assertEquals("红楼梦", first.getString("text"));
		assertEquals("曹雪芹", first.getString("author"));
		assertEquals("古典名著", first.getString("grp"));
		assertEquals("4,5,6,", ids(call("method", "insertList_combNormal", "dictId", "DEMO_BOOK", "dynroot", "2")));
	}

	/**
	 * combGroup and combInfo each add one field named after their method, and with columns
	 * text,author, combGrid returns three keys per entry.
	 */
	@Test
	public void listsGroupInfoAndGridColumns() throws Exception {
		JSONObject group = JSON.parseArray(call("method", "insertList_combGroup", "dictId", "DEMO_BOOK", "dynroot", "2")).getJSONObject(0);
		assertEquals("现代文学", group.getString("group"));
		JSONObject info = JSON.parseArray(call("method", "insertList_combInfo", "dictId", "DEMO_BOOK")).getJSONObject(1);
		assertEquals("明代神魔小说", info.getString("info"));
		JSONObject grid = JSON.parseArray(call("method", "insertList_combGrid", "dictId", "DEMO_BOOK", "columns", "text,author,")).getJSONObject(2);
		assertEquals(3, grid.size());
		assertEquals("施耐庵", grid.getString("author"));
		assertEquals("4,5,6,", ids(call("method", "insertList_combGrid", "dictId", "DEMO_BOOK", "columns", "text,author,", "dynroot", "2")));
	}

	/**
	 * dynroot _JAVAMAO lists the top entries and any other id lists that entry's children; for
	 * DEMO_BOOK the root gives all six.
	 */
	@Test
	public void cascadeGivesChildrenOfTheSelectedEntry() throws Exception {
		assertEquals("11,31,32,", ids(call("method", "insertList_combRein", "dictId", "DEMO_REGION", "dynroot", "_JAVAMAO")));
		assertEquals("3201,3202,", ids(call("method", "insertList_combRein", "dictId", "DEMO_REGION", "dynroot", "32")));
		assertEquals("1,2,3,4,5,6,", ids(call("method", "insertList_combRein", "dictId", "DEMO_BOOK", "dynroot", "_JAVAMAO")));
		assertEquals("1,2,3,", ids(call("method", "insertList_combRein", "dictId", "DEMO_BOOK", "dynroot", "1")));
	}

	/**
	 * Space-separated words in q must all occur in a label, and when none match the answer is an
	 * empty string, not []. The default parameter also finds an entry, and with no q ten region
	 * entries come back.
	 */
	@Test
	public void smartSearchFindsLabelsWithEveryTypedWord() throws Exception {
		assertEquals("1,", ids(call("method", "insertList_combSmart", "dictId", "DEMO_BOOK", "q", iso("红楼"))));
		assertEquals("32,", ids(call("method", "insertList_combSmart", "dictId", "DEMO_REGION", "q", iso("江 苏"))));
		assertEquals("5,", ids(call("method", "insertList_combSmart", "dictId", "DEMO_BOOK", "default", iso("围城"))));
		assertEquals("", call("method", "insertList_combSmart", "dictId", "DEMO_BOOK", "q", iso("红楼 呐喊")));
		assertEquals(10, JSON.parseArray(call("method", "insertList_combSmart", "dictId", "DEMO_REGION")).size());
	}

	/**
	 * Without dynroot the three top regions come back with children nested; with dynroot 31 that
	 * entry comes first with its two children.
	 */
	@Test
	public void synchTreeNestsChildren() throws Exception {
		JSONArray tree = JSON.parseArray(call("method", "synchTree", "dictId", "DEMO_REGION"));
		assertEquals(3, tree.size());
		JSONObject nanjing = tree.getJSONObject(2).getJSONArray("children").getJSONObject(0);
		assertEquals("南京市", nanjing.getString("text"));
		assertEquals("玄武区", nanjing.getJSONArray("children").getJSONObject(0).getString("text"));
		JSONArray sub = JSON.parseArray(call("method", "synchTree", "dictId", "DEMO_REGION", "dynroot", "31"));
		assertEquals("上海市", sub.getJSONObject(0).getString("text"));
		assertEquals(2, sub.getJSONObject(0).getJSONArray("children").size());
		assertEquals("no entry has the root as parent", "[]", call("method", "synchTree", "dictId", "DEMO_BOOK"));
	}

	/**
	 * Nodes with children get state closed and leaves have no state key; id lists that entry's
	 * children, while dynroot gives the entry itself with its children inside.
	 */
	@Test
	public void asynchTreeGivesOneLevelClosedWhereChildrenExist() throws Exception {
		JSONArray top = JSON.parseArray(call("method", "asynchTree", "dictId", "DEMO_REGION"));
		assertEquals("closed", top.getJSONObject(0).getString("state"));
		JSONArray jiangsu = JSON.parseArray(call("method", "asynchTree", "dictId", "DEMO_REGION", "id", "32"));
		assertEquals("closed", jiangsu.getJSONObject(0).getString("state"));
		assertEquals(null, jiangsu.getJSONObject(1).getString("state"));
		JSONObject root = JSON.parseArray(call("method", "asynchTree", "dictId", "DEMO_REGION", "dynroot", "11")).getJSONObject(0);
		assertEquals("北京市", root.getString("text"));
		assertEquals(2, root.getJSONArray("children").size());
	}

	/**
	 * A path runs from the top entry down to the one asked for, and two ids give one list holding
	 * both paths. trackTreeText finds the entry by part of its text and gives "" when nothing
	 * matches.
	 */
	@Test
	public void trackTreeGivesThePathFromTheTop() throws Exception {
		assertEquals("32,3201,320102", call("method", "trackTree", "dictId", "DEMO_REGION", "id", "320102"));
		assertEquals("31,11,1101,3104", call("method", "trackTree", "dictId", "DEMO_REGION", "id", "1101,3104"));
		assertEquals("32,3201,320104", call("method", "trackTreeText", "dictId", "DEMO_REGION", "text", iso("秦淮")));
		assertEquals("", call("method", "trackTreeText", "dictId", "DEMO_REGION", "text", iso("浦东")));
	}

	/**
	 * Comparing whole strings also fixes the key order id, text, pid; the DICTIONARY_ENCODE entry
	 * has an empty pid.
	 */
	@Test
	public void getsOneEntryByIdOrText() throws Exception {
		assertEquals("{\"id\":\"3201\",\"text\":\"南京市\",\"pid\":\"32\"}", call("method", "getDictById", "dictId", "DEMO_REGION", "id", "3201"));
		assertEquals("{\"id\":\"gbk\",\"text\":\"gbk\",\"pid\":\"\"}", call("method", "getDictByText", "dictId", "DICTIONARY_ENCODE", "text", "gbk"));
		assertEquals("6", JSON.parseObject(call("method", "getDictByText", "dictId", "DEMO_BOOK", "text", iso("边城"))).getString("id"));
	}

	/**
	 * Braces and the spaces around keys and values are dropped, but quotes stay; "" splits into
	 * one piece with no colon, so nothing is added.
	 */
	@Test
	public void parseJsonKeepsPairsInOrderAndValuesAsWritten() {
		assertEquals("a=b|c='d'|", pairs(DictBuffer.parseJson("{a:b, c:'d'}")));
		assertEquals("target=city|load=true|", pairs(DictBuffer.parseJson("target:city,load:true")));
		assertTrue(DictBuffer.parseJson("").isEmpty());
	}

	/**
	 * Renders pairs as key=val| so their order and values can be compared as one string.
	 */
	private static String pairs(List<KeyVal> list) {
		String res = "";
		for (KeyVal kv : list) {
			res += kv.getKey() + "=" + kv.getVal() + "|";
		}
		return res;
	}
}
