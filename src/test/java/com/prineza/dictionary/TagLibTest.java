/*
 * Renders each dictionary JSP tag without a container. TestSupport.render gives a tag a mock page
 * context over src/main/webapp with context path /dictionary, calls doStartTag and returns what it
 * wrote. The tag helper sets the four common attributes, and assertContains checks fragments
 * rather than the whole markup. The fragments it checks are the widget class, the data url, the
 * chosen value and the script object bound to the field, which is named after the field name plus
 * "Dict". A style is a kind, optionally followed by a colon and options in braces.
 */
package com.prineza.dictionary;

import static com.prineza.dictionary.TestSupport.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prineza.dictionary.taglib.BaseTagLib;
import com.prineza.dictionary.taglib.IncludeListTagLib;
import com.prineza.dictionary.taglib.IncludeTreeTagLib;
import com.prineza.dictionary.taglib.InsertListTagLib;
import com.prineza.dictionary.taglib.InsertTreeTagLib;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each tag drawn through doStartTag, as a page does, over the shipped catalogs.
 */
public class TagLibTest {

	@BeforeClass
	public static void prepare() throws Exception {
		TestSupport.prepare();
	}

	/**
	 * Returns the same instance with its own type, so callers can still use setters of the
	 * subclass such as setCssWidth or setReadonly.
	 */
	private static <T extends BaseTagLib> T tag(T tag, String dictId, String name, String style, String value) {
		tag.setDictId(dictId);
		tag.setName(name);
		tag.setStyle(style);
		tag.setValue(value);
		return tag;
	}

	/**
	 * The failure message holds both the missing part and the whole output.
	 */
	private static void assertContains(String html, String... parts) {
		for (String part : parts) {
			assertTrue(part + " in " + html, html.contains(part));
		}
	}

	@Test
	public void insertListDrawsComboboxesAndRadios() throws Exception {
		// combo_normal loads its entries from insertList_combNormal and selects the value through
		// the script object; false marks a single-choice box.
		assertContains(render(tag(new InsertListTagLib(), "DEMO_BOOK", "book", "combo_normal", "2")),
				"class='easyui-combobox'", "url:'/dictionary/dict?method=insertList_combNormal&dictId=DEMO_BOOK&dynroot=',",
				"bookDict.select('2')", "var bookDict=new DictCombobox($('#book'),false,'DEMO_BOOK');");
		// The _multi suffix turns on multiple choice, and the brace options, here panelHeight:200,
		// are copied into the widget options.
		assertContains(render(tag(new InsertListTagLib(), "DEMO_BOOK", "books", "combo_normal_multi:{panelHeight:200}", "")),
				"multiple:true", "panelHeight:200,", "new DictCombobox($('#books'),true,'DEMO_BOOK');");
		// combo_rein links this box to the field named by target; on each select it calls _rein
		// with the chosen id and its own name, and its url carries dynroot=_JAVAMAO instead of an
		// empty dynroot.
		assertContains(render(tag(new InsertListTagLib(), "DEMO_REGION", "province", "combo_rein:{target:city,load:true}", "")),
				"targetName='city'", "insertList_combRein&dictId=DEMO_REGION&dynroot=_JAVAMAO", "onSelect:function(record){_rein(record.id,'province');}");
		// enu_radio draws one radio per entry and checks the one equal to the value; each radio's
		// id is the field name followed by a number.
		assertContains(render(tag(new InsertListTagLib(), "DICTIONARY_DBTYPE", "dbtype", "enu_radio", "mysql")),
				"<input type='radio' name='dbtype' value='mysql' checked id='dbtype1' text='mysql'", "new DictRadio(");
	}

	@Test
	public void insertTreeDrawsACombotreeThatOpensToItsValue() throws Exception {
		// The tree loads lazily through asynchTree and, on load, opens down to the value through
		// _asynchExpandTo.
		assertContains(render(tag(new InsertTreeTagLib(), "DEMO_REGION", "area", "asynch_single", "3201")),
				"class='easyui-combotree' value='3201'", "url:'/dictionary/dict?method=asynchTree&dictId=DEMO_REGION&dynroot=',",
				"_asynchExpandTo(areaDict,'3201',node,data)", "new DictCombotree($('#area'),false,'DEMO_REGION')");
		assertContains(render(tag(new InsertTreeTagLib(), "DEMO_REGION", "area2", "smart_multi", "")),
				"multiple ", "bindSmartTree(area2Dict)");
	}

	@Test
	public void includeListDrawsADatalistWithGridColumns() throws Exception {
		// Brace options of bill_grid are field:title pairs; the columns parameter lists their
		// fields in order, each followed by a comma.
		IncludeListTagLib list = tag(new IncludeListTagLib(), "DEMO_BOOK", "books", "bill_grid:{text:书名,author:Author}", "1");
		list.setCssWidth("300px");
		assertContains(render(list), "style='width:300px'", "class='easyui-datalist'", "method=insertList_combGrid&columns=text,author,&dictId=DEMO_BOOK",
				"{field:'author',title:'Author',width:80}", "new DictDatalist($('#books'),false,'DEMO_BOOK')");
	}

	@Test
	public void includeTreeDrawsATreeWithCheckboxes() throws Exception {
		// synch_multi loads the whole tree through synchTree and draws checkboxes.
		assertContains(render(tag(new IncludeTreeTagLib(), "DEMO_REGION", "regions", "synch_multi", "1101")),
				"class='easyui-tree' value='1101'", "url:'/dictionary/dict?method=synchTree&dictId=DEMO_REGION&dynroot=',",
				"_synchExpandTo(regionsDict,'1101',node,data)", "checkbox:true", "new DictTree($('#regions'),true,'DEMO_REGION')");
		IncludeTreeTagLib readonly = tag(new IncludeTreeTagLib(), "DEMO_REGION", "fixed", "synch_multi", "1101");
		// A read-only tree blocks selecting and checking unless the script object's showing flag
		// is truthy; !! turns that flag into a boolean.
		readonly.setReadonly(true);
		assertContains(render(readonly), "onBeforeSelect:function(){return !!fixedDict.showing;}", "onBeforeCheck:function(){return !!fixedDict.showing;}");
	}

	@Test
	public void protoInsertListDrawsPlainHtml() throws Exception {
		// The proto tag writes a plain select with a default width of 172px; combo_group puts each
		// group of entries in its own optgroup.
		String html = render(tag(new com.prineza.dictionary.proto.taglib.InsertListTagLib(), "DEMO_BOOK", "pbook", "combo_group", "5"));
		assertContains(html, "<select name='pbook' id='pbook' dictId='DEMO_BOOK' val='5' style='width:172px'", "<optgroup label=\"现代文学\">",
				"<option value='5' selected>围城</option>", "new ProtoDictCombobox($('#pbook'),'DEMO_BOOK')");
		// A comma-separated value checks each of the listed boxes.
		assertContains(render(tag(new com.prineza.dictionary.proto.taglib.InsertListTagLib(), "DICTIONARY_ENCODE", "enc", "enu_checkbox", "utf8,gbk")),
				"value='gbk' checked name='enc'", "new ProtoDictCheckbox(");
		// combo_smart in the proto tag writes only this span and nothing else.
		assertEquals("<span style='color:red;background:silver'>研发中</span>",
				render(tag(new com.prineza.dictionary.proto.taglib.InsertListTagLib(), "DEMO_BOOK", "s", "combo_smart", "")));
	}

	@Test
	public void eachTagShowsItsErrorForAnUnknownDictionaryAndABadStyle() throws Exception {
		// All five tags share the error handling checked below.
		BaseTagLib[] tags = { new InsertListTagLib(), new InsertTreeTagLib(), new IncludeListTagLib(), new IncludeTreeTagLib(),
				new com.prineza.dictionary.proto.taglib.InsertListTagLib() };
		for (BaseTagLib one : tags) {
			// An unknown dictionary id gives a message naming the id.
			assertContains(render(tag(one, "NO_SUCH", "x", "", "")), "字典目录未配置Id为＂NO_SUCH＂的字典");
			// An unknown style kind is reported with the style underlined.
			assertContains(render(tag(one, "DEMO_BOOK", "x", "bogus", "")), "style='<u>bogus</u>'配置错误");
		}
		// bill_grid without brace options has no columns to draw and says so.
		assertContains(render(tag(new IncludeListTagLib(), "DEMO_BOOK", "x", "bill_grid", "")), "未设置列属性");
	}
}
