/*
 * Renders a JSP custom tag that turns one dictionary into a form control chosen by the style
 * attribute. doStartTag prints the markup that getElement builds. getElement looks up the catalog
 * and entries through DictBuffer and produces either an EasyUI combobox/combogrid variant or a set
 * of radio buttons or checkboxes. Each variant also gets a script that creates a client-side
 * helper named after the field plus "Dict". Event handlers come from bindFun, which reads the same
 * style and bind fields. Field values are escaped with jsString or htmlAttr before they go into
 * inline scripts or attributes.
 */
package com.prineza.dictionary.taglib;

import com.prineza.dictionary.DictBuffer;
import com.prineza.dictionary.bsd.DictBean;
import com.prineza.dictionary.bsd.DictCatalog;
import com.prineza.dictionary.bsd.KeyVal;

import java.io.IOException;
import java.util.List;

import javax.servlet.jsp.JspWriter;

/**
 * 列表型标签
 */
public class InsertListTagLib extends BaseTagLib {

	private boolean readonly = false;

	/**
	 * Calls init() before anything else so inherited attributes are prepared, fills in the default
	 * style, and writes the markup. SKIP_BODY means the tag body is never evaluated, and an
	 * IOException is only printed, so the tag still completes.
	 */
	@Override
	public int doStartTag() {
		init();
		if (style == null || style.equals("")) {
			style = "combo_normal";
		}
		String res = getElement();
		JspWriter out = pageContext.getOut();
		try {
			out.print(res);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return SKIP_BODY;
	}

	/**
	 * Returns the whole control as one HTML string. On a lookup or style failure it returns the
	 * inherited _error output, and for a style outside the combo and enu families it returns an
	 * empty string.
	 */
	public String getElement() {
		String res = "";
		DictCatalog catalog = DictBuffer.getDictCatalogById(dictId);
		// Any exception from getId, including a null catalog for an unknown dictId, is logged and
		// turned into the no-catalog error markup.
		try {
			catalog.getId();
		} catch (Exception e) {
			DictBuffer.log("字典目录未配置Id为" + dictId + "的字典。");
			return _error(ERROR_INFO_NO_CATALOG);
		}

		// The style is defaulted again here because getElement is public and may run without
		// doStartTag.
		if (style == null || style.length() == 0) {
			style = "combo_normal";
		}
		if (!valid("insertList")) {
			return _error(ERROR_INFO_INVALID_INSERTLIST_STYLE);
		}
		// A tree catalog used here only produces a log warning; rendering continues with its
		// entries.
		if (!catalog.isListType()) {
			DictBuffer.log("警告：［树型字典字典＂" + dictId + "＂当作列表型字典使用。］");
		}

		String width = "";
		if (cssWidth == null || cssWidth.equals("")) {
			width = "width:172px";
		} else {
			width = "width:" + cssWidth;
		}

		String require = "";
		if ("true".equals(required)) {
			require = "   required:'true',";
		}

		boolean isParentCode = catalog.isListType();

		List<DictBean> dictList = DictBuffer.getDict(dictId);

		// Later code uses value in equals calls and concatenation, so null is normalised to an
		// empty string.
		if (value == null) {
			value = "";
		}
		String sty = style;
		sty = sty.toLowerCase().trim();

		// Extracts the handler name after "clear:" in bind, up to the next comma, and turns it
		// into a call on the control. For example, "clear:resetA,select:f" gives
		// "resetA($(e.data.target));", which runs after the built-in clear icon empties the box.
		String clear = "";
		if (bind != null && bind.indexOf("clear") >= 0) {
			clear = bind.substring(bind.indexOf("clear:") + 6);
			if (clear.indexOf(",") > 0) {
				clear = clear.substring(0, clear.indexOf(","));
			}
			clear += "($(e.data.target));";
		}
		if (sty.startsWith("combo")) {
			String otherPros = "";
			List<KeyVal> pros = null;
			// The style is lowercased before parsing, so the keys in pros are lowercase; parse
			// compares keys ignoring case, which lets "panelWidth" still match.
			if (sty.indexOf(":") > 0) {
				String panelWidth = "";
				String panelHeight = "";
				String required = "";
				pros = DictBuffer.parseJson(sty.substring(sty.indexOf(":") + 1));
				panelWidth = parse(pros, "panelWidth");
				panelHeight = parse(pros, "panelHeight");
				required = parse(pros, "required");
				if (!panelWidth.equals("")) {
					panelWidth = "	panelWidth:" + panelWidth + ",";
				}
				if (!panelHeight.equals("")) {
					panelHeight = "	panelHeight:" + panelHeight + ",";
				}
				if (!required.equals("")) {
					required = "	required:" + required + ",";
				}
				otherPros = panelWidth + panelHeight + required;
			}

			// Strips the family prefix so that sub-styles such as "normal_multi" or
			// "grid_multi:..." can be matched by startsWith.
			sty = sty.replace("combo_", "");
			if (sty.startsWith("normal")) {// hint 普通型Combobox
				String multi = "false";
				// Only the part before ':' decides multi-select, so "combo_normal_multi:{...}"
				// becomes "normal_multi", which ends with "_multi" and turns multiple on.
				if (sty.split(":")[0].endsWith("_multi")) {
					multi = "true";
				}
				res += "<input id='" + name + "' name='" + name + "' class='easyui-combobox' style='"
						+ width + "' "
						+ "data-options=\""
						+ require
						+ "	url:'"
						+ "/" + projectName + "/dict?method=insertList_combNormal&dictId=" + dictId
						+ "&dynroot="+dynroot+"',"
						+ "	method:'get',"
						+ "   iconWidth:16,"
						+ "   icons: [{"
						+ "iconCls:'icon-clear',"
						+ "handler: function(e){$(e.data.target).textbox('setValue', '');"
						+ clear
						+ "}"
						+ "}],"
						+ "	valueField:'id',"
						+ "	textField:'text',"
						+ "	multiple:"
						+ multi
						+ ","
						+ "	selectOnNavigation:false,"
						+ "	editable:false,"
						+ bindFun() +
						otherPros +
						"	onLoadSuccess:function(){" + name
						+ "Dict.select('" + jsString(value) + "')}" + "\">";

				// The global variable name+"Dict" defined here is the object that onLoadSuccess
				// calls to select the initial value once the remote data arrives.
				res += "<script>"
						+"	var "
						+ name
						+ "Dict=new DictCombobox($('#"
						+ name
						+ "'),"
						+ multi
						+ ",'"
						+ dictId
						+ "'"
						+ ");" + "</script>";

			} else if (sty.startsWith("grid")) {// hint Grid型Combobox
				sty = sty.replace("grid_", "");
				String multi = "false";
				if (sty.startsWith("multi")) {
					multi = "true";
				}
				// A grid needs a column spec after ':'; without it, only a prompt message is
				// returned.
				if (sty.indexOf(":") < 0) {
					res = "请设置显示属性";
					return res;
				}
				// Columns are read from the original-case style rather than the lowercased sty, so
				// titles keep their case; keys are lowercased below.
				String columns = style.substring(style.indexOf(":") + 1);

				List<KeyVal> cols = DictBuffer.parseJson(columns);
				String header = "";
				String colstr = "";
				// Each key other than the panel options becomes an 80px column and joins colstr,
				// which is sent as the columns request parameter. For keys Code and Name the
				// header becomes "{field:'code',...},{field:'name',...}" and colstr becomes
				// "code,name,".
				for (KeyVal col : cols) {
					if (!col.getKey().equalsIgnoreCase("panelWidth")
							&& !col.getKey().equalsIgnoreCase("panelHeight")
							&& !col.getKey().equalsIgnoreCase("required")) {
						header += "{field:'" + col.getKey().toLowerCase() + "',title:'"
								+ col.getVal() + "',width:80},";
						colstr += col.getKey().toLowerCase() + ",";
					}
				}
				// Drops the trailing comma from the last column object so that the columns array
				// literal is well formed; colstr keeps its trailing comma.
				if (header.length() > 0) {
					header = header.substring(0, header.length() - 1);
				}
				// With an empty spec, the prompt text is placed first and the grid input is still
				// appended after it.
				if (columns.equals("")) {
					res = "请设置显示属性";
				}

				res += "<input id='" + name + "' name='" + name + "' class='easyui-combogrid' style='"
						+ width + "' " +
						"data-options=\""
						+ require
						+ "	url: '"
						+ "/" + projectName + "/dict?method=insertList_combGrid&columns=" + colstr
						+ "&dictId=" + dictId
						+ "&dynroot="+dynroot+"',"
						+ "	method: 'get',"
						+ "   iconWidth:16,"
						+ "   icons: [{"
						+ "iconCls:'icon-clear',"
						+ "handler: function(e){$(e.data.target).textbox('setValue', '');"
						+ clear + "}" + "}]," +
						otherPros
						+ "	idField: 'id',"
						+ "	textField: 'text',"
						+ "	multiple:"
						+ multi
						+ ","
						+ "	selectOnNavigation:false,"
						+ "	columns: [["
						+ header
						+ "	]],"
						+ "	editable:false,"
						+ bindFun()
						+ "	onLoadSuccess:function(){"
						+ name
						+ "Dict.select('" + jsString(value) + "')},"
						+ "	fitColumns: true" + "\">";

				res += "<script>"+"	var "
						+ name
						+ "Dict=new DictCombogrid($('#"
						+ name
						+ "'),"
						+ multi
						+ ",'"
						+ dictId
						+ "'"
						+ ");"
						+ "</script>";

			} else if (sty.startsWith("group")) {// hint 分组型Combobox
				String multi = "false";
				if (sty.split(":")[0].endsWith("_multi")) {
					multi = "true";
				}

				res += "<input id='" + name + "' name='" + name + "' class='easyui-combobox' style='"
						+ width + "' "
						+ "data-options=\""
						+ require
						+ "	url:'"
						+ "/" + projectName + "/dict?method=insertList_combGroup&dictId=" + dictId
						+ "&dynroot="+dynroot+"',"
						+ "	method:'get',"
						+ "   iconWidth:16,"
						+ "   icons: [{"
						+ "iconCls:'icon-clear',"
						+ "handler: function(e){$(e.data.target).textbox('setValue', '');"
						+ clear
						+ "}"
						+ "}],"
						+ "	valueField:'id',"
						+ "	textField:'text',"
						+ "	multiple:"
						+ multi
						+ ","
						+ "	editable:false,"
						+ bindFun() +
						otherPros + "	onLoadSuccess:function(){" + name
						+ "Dict.select('" + jsString(value) + "')},"
						+ "	groupField:'group'" + "\">" + "<script>"+"	var "
						+ name
						+ "Dict=new DictCombobox($('#"
						+ name
						+ "'),"
						+ multi
						+ ",'"
						+ dictId
						+ "'"
						+ ");"
						+ "</script>";
			} else if (sty.startsWith("info")) {// hint 信息型Combobox
				String multi = "false";
				if (sty.split(":")[0].endsWith("_multi")) {
					multi = "true";
				}

				// The info variant adds a formatter, defined in the same script block, that shows
				// row.text in bold over row.info in grey.
				res += "<input " + "id='" + name + "' " + "name='" + name
						+ "' " + "class='easyui-combobox' "
						+ "style='" + width + "' "
						+ "data-options=\""
						+ require
						+ "	url: '"
						+ "/" + projectName
						+ "/dict?method=insertList_combInfo&dictId=" + dictId
						+ "&dynroot="+dynroot+"',"
						+ "	method: 'get',"
						+ "   iconWidth:16,"
						+ "   icons: [{"
						+ "iconCls:'icon-clear',"
						+ "handler: function(e){$(e.data.target).textbox('setValue', '');"
						+ clear
						+ "}"
						+ "}],"
						+ "	valueField: 'id',"
						+ "	textField: 'text',"
						+ "	multiple:"
						+ multi
						+ ","
						+ "	editable:false,"
						+ bindFun() +
						otherPros + "	onLoadSuccess:function(){" + name
						+ "Dict.select('" + jsString(value) + "')},"
						+ "	formatter: " + name + "FormatItem"
						+ "\">" +
						"<script type='text/javascript'>"
						+ "	function "
						+ name
						+ "FormatItem(row){"+
						"		var s = '<span style=\"font-weight:bold\">' + row.text + '</span><br/>' +"
						+ "				'<span style=\"color:#888\">' + row.info + '</span>';"
						+ "		return s;" + "	}"
						+ "	var "
						+ name
						+ "Dict=new DictCombobox($('#"
						+ name
						+ "'),"
						+ multi
						+ ",'"
						+ dictId
						+ "'"
						+ ");" + "</script>";
			} else if (sty.startsWith("smart")) {// hint 智能型Combobox
				// The current value's label is looked up on the server side and passed as the
				// default parameter. Remote mode then lets the user type, and smartDefaultValue
				// re-selects the value after loading.
				String text = "";
				if (!value.equals("")) {
					text = DictBuffer.getDictById(dictId, value).getLabel();
				}
				res += "<input id='" + name + "' name='" + name + "' class='easyui-combobox' style='"
						+ width + "' "
						+ "data-options=\""
						+ require
						+ "	url:'"
						+ "/" + projectName
						+ "/dict?method=insertList_combSmart&dictId=" + dictId
						+ "&default=" + text
						+ "',"
						+ "	method: 'get',"
						+ "   iconWidth:16,"
						+ "   icons: [{"
						+ "iconCls:'icon-clear',"
						+ "handler: function(e){$(e.data.target).textbox('setValue', '');"
						+ clear
						+ "}"
						+ "}],"
						+ "	editable:true,"
						+ "	mode:'remote',"
						+ "	onLoadSuccess:function(){smartDefaultValue("
						+ name + "Dict,'" + jsString(value) + "');}," + bindFun()
						+ otherPros + "	valueField:'id',"
						+ "	textField:'text'" + "\">" + "<script type='text/javascript'>"+"	var "+ name
						+ "Dict=new DictSmartCombobox($('#" + name + "')"
						+ ",'" + dictId + "','" + jsString(value) + "'" + ");" + "</script>";
			} else if (sty.startsWith("rein")) {// hint 关联型Combobox
				// pros is null when the style has no ':', so parse returns "" for both keys and
				// the non-loading branch is taken.
				String load = parse(pros, "load");// 支持初始的状态下就加载完（false,true）
				String target = parse(pros, "target");// 数据关联的target

				// With load true, the linked combobox fetches its own data immediately. The
				// HTML-escaped value is kept in the v attribute and read back through
				// tar.attr('v') when loading finishes.
				if (null != load && load.equals("true")) {
					res += "<input id='" + name + "' "
							+ "name='" + name + "' "
							+ "class='easyui-combobox' "
							+ "style='" + width + "' "
							+ "targetName='" + target+ "' "
							+ "dictId='" + dictId + "' "
							+ "v='" + htmlAttr(value) + "' "
							+ "data-options=\""
							+ require
							+ "	url:'"
							+ "/" + projectName
							+ "/dict?method=insertList_combRein&dictId=" + dictId
							+ "&dynroot="+"_JAVAMAO"+"',"
							+ "	method:'get',"
							+ "   iconWidth:16,"
							+ "   icons: [{"
							+ "iconCls:'icon-clear',"
							+ "handler: function(e){$(e.data.target).textbox('setValue', '');"
							+ clear
							+ "}"
							+ "}],"
							+ "	valueField:'id',"
							+ "	textField:'text',"
							+ "	multiple:false,"
							+ "	selectOnNavigation:false,"
							+ "	editable:false,"
							+ bindFun() +
							otherPros + "	onLoadSuccess:function(){" + name
							+ "Dict.selectDefault(" + name
							+ "Dict.tar.attr('v'))}" + "\">";

					res += "<script>"
							+"	var "
							+ name
							+ "Dict=new DictCombobox($('#"
							+ name
							+ "'),"
							+ "false"
							+ ",'"
							+ dictId
							+ "'"
							+ ");" + "</script>";
				} else {
					// Without load, the input has no url, so its data must be supplied later from
					// the client. This branch assigns res rather than appending.
					res = "<input "
							+ "id='" + name + "' "
							+ "name='" + name + "' "
							+ "class='easyui-combobox' "
							+ "style='" + width + "' "
							+ "targetName='" + target + "' "
							+ "dictId='" + dictId+ "' "
							+ "v='" + htmlAttr(value) + "' "
							+ "data-options=\""
							+ bindFun() +
							otherPros+
							"	onLoadSuccess:function(){" + name
							+ "Dict.selectDefault(" + name
							+ "Dict.tar.attr('v'))}" + "\"" +
							"/>";

					res += "<script>" +
							"	var "
							+ name
							+ "Dict=new DictCombobox($('#"
							+ name
							+ "'),"
							+ "false"
							+ ",'"
							+ dictId
							+ "'"
							+ ");" +
							"</script>";
				}
			}

		} else if (sty.startsWith("enu")) {
			sty = sty.replace("enu_", "");
			if (sty.startsWith("radio")) {
				// A radio is checked only when value equals the entry id exactly. The counter i
				// gives each input a unique id, name0, name1 and so on, which its label targets
				// through for.
				String checked = "";
				int i = 0;
				for (DictBean dict : dictList) {
					checked = "";
					if (value != null && value.equals(dict.getId())) {
						checked = "checked";
					}
					res += "<input type='radio' name='" + name + "' value='"
							+ dict.getId() + "' " + checked + " id='" + name
							+ i + "' text='" + dict.getLabel() + "' "
							+ "data=\"{" + DictBuffer.getExp(dict, dictId).replaceAll("\"", "'") + "}\">"
							+ "<label for='" + name + i + "'>" + dict.getLabel()
							+ "</label></input>&nbsp;&nbsp;";
					i++;
				}
				res += "<script>"
						+"	var "
						+ name
						+ "Dict=new DictRadio($(\":radio[name='"
						+ name
						+ "']\"),'"
						+ dictId
						+ "');"
						+ bindFun()
						+ "</script>";
			} else if (sty.startsWith("checkbox")) {
				String checked = "";
				// Wrapping the comma list in commas makes matching whole-token. For values
				// ",1,12," an entry id of 12 is checked, but 2 is not, because ",2," does not
				// occur.
				String values = "," + value + ",";
				int i = 0;
				for (DictBean dict : dictList) {
					checked = "";
					if (values.indexOf("," + dict.getId() + ",") >= 0) {
						checked = "checked";
					}
					res += "<input type='checkbox' " + "value='" + dict.getId()
							+ "' " + checked + " name='" + name + "' id='"
							+ name + i + "' text='" + dict.getLabel() + "' "+ "data=\"{"
							+ DictBuffer.getExp(dict, dictId).replaceAll("\"", "'") + "}\"/>" + "<label for='" + name + i + "'>"
							+ dict.getLabel() + "</label>&nbsp;&nbsp;";
					i++;
				}
				res += "<script>"
						+"	var "
						+ name
						+ "Dict=new DictCheckbox($(\":checkbox[name='"
						+ name
						+ "']\"),'"
						+ dictId
						+ "');" + bindFun() + "</script>";
			} else if (sty.startsWith("block")) {
			}
		}

		return res;
	}

	/**
	 * Builds event wiring for the current style. For combo styles it returns comma-terminated
	 * data-options entries; for enu styles it returns script statements that register handlers on
	 * the client-side Dict object.
	 */
	private String bindFun() {
		String sty = style;

		// A linked combo with no bind still needs onSelect to call _rein with the selected id and
		// this field's name.
		if ((bind == null || bind.equals("")) && sty.startsWith("combo_rein")) {
			return "	onSelect:function(record){_rein(record.id,'" + name
					+ "');},";
		} else if (bind != null && !bind.equals("")) {
			List<KeyVal> list = DictBuffer.parseJson(bind);
			String res = "";

			if ("enu_radio".equals(sty)) {
				for (KeyVal kv : list) {
					res += "	" + name + "Dict.on" + hump(kv.getKey()) + "("
							+ kv.getVal() + ");";
				}
			} else if ("enu_checkbox".equals(sty)) {
				for (KeyVal kv : list) {
					res += "	" + name + "Dict.on" + hump(kv.getKey()) + "("
							+ kv.getVal() + ");";
				}
			} else if (sty.startsWith("combo_normal")
					|| sty.startsWith("combo_group")
					|| sty.startsWith("combo_info")
					|| sty.startsWith("combo_smart")) {
				// Each bind key becomes an "on" option whose function passes the record straight
				// to the handler named in the value.
				for (KeyVal kv : list) {
					res += "	on" + hump(kv.getKey()) + ":function(record){"
							+ kv.getVal() + "(\trecord	)},";
				}
			} else if (sty.startsWith("combo_grid")) {
				// Combogrid events receive a row index before the record, so both are forwarded.
				for (KeyVal kv : list) {
					res += "	on" + hump(kv.getKey()) + ":function(index,record){"
							+ kv.getVal() + "(\tindex,record	)},";
				}
			} else if (sty.startsWith("combo_rein")) {
				// The _rein call is kept whether or not select is bound: a bound select handler
				// runs after it, and without one the default onSelect is added after the loop.
				boolean hasSelect = false;
				for (KeyVal kv : list) {
					if ("select".equals(kv.getKey())) {
						hasSelect = true;
						res += "	onSelect:function(record){_rein(record.id,'"
								+ name + "');" + kv.getVal()
								+ "(\trecord	);},";
					} else {
						res += "	on" + hump(kv.getKey())
								+ ":function(record){" + kv.getVal()
								+ "(\trecord	)},";
					}
				}
				if (!hasSelect) {
					res += "	onSelect:function(record){_rein(record.id,'"
							+ name + "');},";
				}
			}

			return res;
		}
		return "";
	}

	/**
	 * Returns the value of the first key that matches without regard to case, or "" for a null
	 * list or no match; callers test for "" to skip an option.
	 */
	private String parse(List<KeyVal> cols, String key) {
		if (cols == null) {
			return "";
		}
		for (KeyVal col : cols) {
			if (col.getKey().equalsIgnoreCase(key)) {
				return col.getVal();
			}
		}
		return "";
	}

	private String jsString(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == ',' || c == '_' || c == '-' || c == '.' || c == ' ') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	private String htmlAttr(String s) {
		if (s == null) {
			return "";
		}
		// The ampersand is replaced first; otherwise the entities added by the later replacements
		// would be escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

}
