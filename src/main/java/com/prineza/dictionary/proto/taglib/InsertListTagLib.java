/*
 * Renders a dictionary-backed form control as an HTML string and writes it into the JSP page.
 * doStartTag initialises the tag, defaults the style and prints whatever getElement builds.
 * getElement reads the catalog and entries from DictBuffer, picks a markup branch from the style
 * prefix (combo or enu), and appends a script that wraps the generated elements in a client-side
 * dictionary object. The helpers turn the bind JSON into handler attributes, entity-escape
 * dictionary text and the current value, and look up options parsed from the style suffix.
 */
package com.prineza.dictionary.proto.taglib;

import com.prineza.dictionary.DictBuffer;
import com.prineza.dictionary.bsd.DictBean;
import com.prineza.dictionary.bsd.DictCatalog;
import com.prineza.dictionary.bsd.KeyVal;
import com.prineza.dictionary.taglib.BaseTagLib;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspWriter;

public class InsertListTagLib extends BaseTagLib {
	private boolean readonly = false;

	/**
	 * Emits the whole control at once and returns SKIP_BODY, so any body content of the tag is
	 * never evaluated.
	 */
	@Override
	public int doStartTag() {
		// Runs before anything reads the tag attributes, because the style default and getElement
		// both depend on the state it prepares.
		this.init();
		if (this.style==null || this.style.equals("")){
			this.style="combo_normal";
		}
		String res = getElement();
		JspWriter out = this.pageContext.getOut();
		try {
			out.print(res);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return SKIP_BODY;
	}

	/**
	 * Public and self-contained: it repeats the style default so a direct caller gets the same
	 * output as doStartTag. An unrecognised style, such as "text" or "enu_block", falls through
	 * every branch and yields an empty string.
	 */
	public String getElement(){
		DictCatalog cata = DictBuffer.getDictCatalogById(this.dictId);
		// A missing catalog makes getId throw, which is caught and turned into the no-catalog
		// error markup instead of an exception.
		try{
			cata.getId();
		}catch(Exception e){
			DictBuffer.log("字典目录未配置Id为"+this.dictId+"的字典。");
			return _error(ERROR_INFO_NO_CATALOG);
		}
		if (this.style==null || this.style.length()==0){
			this.style="combo_normal";
		}
		//校验参数
		if (!this.valid("protoInsertList")){
			return _error(ERROR_INFO_INVALID_PROTO_INSERTLIST_STYLE);
		}
		// A tree-type catalog is only logged as a warning and still rendered as a flat list.
		if (!cata.isListType()){
			DictBuffer.log("警告：［树型字典字典＂"+this.dictId+"＂当作列表型字典使用。］");
		}
		String wid="";
		// With no cssWidth the inline width is 172px. With "200px" it becomes "width:200px".
		if (this.cssWidth==null || this.cssWidth.equals("")){
			wid="width:172px";
		}else{
			wid="width:"+cssWidth;
		}
		List<DictBean> dicts = DictBuffer.getDict(this.dictId);
		String res = "";
		// Forces a non-null value so the equals and split calls below never see null. With no
		// value set, no option is preselected unless an entry id is itself empty.
		if (this.value==null){
			this.value="";
		}
		//插入目前支持的7种类型
		String sty =this.style;
		// Lowercasing makes the prefix checks case-insensitive, but it also lowercases the JSON
		// options after the colon, which is why parse compares keys ignoring case.
		sty=sty.toLowerCase().trim();
		if (sty.startsWith("combo")){//下拉框
			String otherPros = "";
			String multi = "";
			List<KeyVal> colList=null;
			if (sty.indexOf(":")>0){
				String panelWidth="";
				String panelHeight="";
				String required="";
				// Everything after the first colon is parsed as JSON options. For example,
				// "combo_normal:{panelWidth:300}" yields a panelWidth entry of 300.
				colList = DictBuffer.parseJson(sty.substring(sty.indexOf(":")+1));
				panelWidth=parse(colList, "panelWidth");//面板宽度
				panelHeight=parse(colList, "panelHeight");//面板最大高度
				required=parse(colList, "required");//是否必选
				if (!panelWidth.equals("")) panelWidth="	panelWidth:"+panelWidth+",";
				if (!panelHeight.equals("")) panelHeight="	panelHeight:"+panelHeight+",";
				if (!required.equals("")) required="	required:"+required+",";
				otherPros=panelWidth+panelHeight+required;
			}
			// Strips only the "combo_" prefix. "combo_normal_multi" becomes "normal_multi", which
			// starts with normal and ends with _multi.
			sty = sty.replace("combo_", "");
			if (sty.startsWith("normal")){
				multi="false";
				if (sty.endsWith("_multi")) multi="true";
				res = "<select id='"+name+"' name='"+name+"' dictId='"+dictId+"' val='"+escapeHtml(this.value)+"' style='"+wid+"' "+bindFun()+">";
				res += "<option value='' style='color:silver'>请选择</option>";
				// Exactly one option gets selected when its id equals the current value. The empty
				// placeholder option above is selected otherwise.
				for (DictBean dict:dicts){
					if (dict.getId().equals(this.value)){
						res += "<option value='"+escapeHtml(dict.getId())+"' selected>"+escapeHtml(dict.getLabel())+"</option>";
					}else{
						res += "<option value='"+escapeHtml(dict.getId())+"'>"+escapeHtml(dict.getLabel())+"</option>";
					}
				}
				res += "</select>";
				// Declares a page-level script variable named after the field plus "Dict", bound
				// to the select through its id, so the name must be a valid script identifier.
				res+="<script>"+
				"	var "+name+"Dict=new ProtoDictCombobox($('#"+name+"'),'"+dictId+"');"+
				"</script>";
			}else if (sty.startsWith("group")){
				multi="false";
				if (sty.endsWith("_multi")) multi="true";
				// Collects the distinct grp values. A HashMap collapses duplicates, but it does
				// not keep the order in which groups first appear.
				Map<String, String> grpMap=new HashMap<>();
				for (DictBean dict:dicts){
					String grp = dict.getExp("grp");
					grpMap.put(grp, grp);
				}
				res = "<select name='"+name+"' id='"+name+"' dictId='"+dictId+"' val='"+escapeHtml(this.value)+"' style='"+wid+"' "+bindFun()+">";
				res += "<option value='' style='color:silver'>请选择</option>";
				Iterator<String> keyit=grpMap.keySet().iterator();
				String key="";
				String selected="";
				while(keyit.hasNext()){
					key=keyit.next();
					res += "<optgroup label=\""+escapeHtml(key)+"\">";
					for (DictBean dict:dicts){
						// Each group pass rescans all entries and keeps only those whose grp
						// matches, so every entry lands under its own optgroup.
						if (key==null || !key.equals(dict.getExp("grp"))) continue;
						selected="";
						if (dict.getId().equals(this.value)){
							selected = "selected";
						}
						res += "<option value='"+escapeHtml(dict.getId())+"' "+selected+">"+escapeHtml(dict.getLabel())+"</option>";
					}
					res += "</optgroup>";
				}
				res += "</select>";
				res+="<script>"+
				"	var "+name+"Dict=new ProtoDictCombobox($('#"+name+"'),'"+dictId+"');"+
				"</script>";
			}else if (sty.startsWith("smart")){
				multi="false";
				if (sty.endsWith("_multi")) multi="true";
				res = "<select name='"+name+"' dictId='"+dictId+"' val='"+escapeHtml(this.value)+"' style='"+wid+"' multiple='true'>";
				res += "<option value=''>请选择</option>";
				for (DictBean dict:dicts){
					if (dict.getId().equals(this.value)){
						res += "<option value='"+escapeHtml(dict.getId())+"' selected>"+escapeHtml(dict.getLabel())+"</option>";
					}else{
						res += "<option value='"+escapeHtml(dict.getId())+"'>"+escapeHtml(dict.getLabel())+"</option>";
					}
				}
				res += "</select>";
				res += "<script>"+
				"	var "+name+"Dict=new ProtoDictCombobox($('#"+name+"'),"+multi+",'"+dictId+"');"+
				"</script>";
				return "<span style='color:red;background:silver'>研发中</span>";
			}else if (sty.startsWith("rein")){
				multi="false";
				if (sty.endsWith("_multi")) multi="true";
				res = "<select name='"+name+"' dictId='"+dictId+"' val='"+escapeHtml(this.value)+"' style='"+wid+"'>";
				res += "<option value=''>请选择</option>";
				for (DictBean dict:dicts){
					if (dict.getId().equals(this.value)){
						res += "<option value='"+escapeHtml(dict.getId())+"' selected>"+escapeHtml(dict.getLabel())+"</option>";
					}else{
						res += "<option value='"+escapeHtml(dict.getId())+"'>"+escapeHtml(dict.getLabel())+"</option>";
					}
				}
				res += "</select>";
				res += "<script>"+
				"	var "+name+"Dict=new ProtoDictCombobox($('#"+name+"'),"+multi+",'"+dictId+"');"+
				"</script>";
				return "<span style='color:red;background:silver'>研发中</span>";
			}
		}else if (sty.startsWith("enu")){//列举型（可支持单选radio、多选checkbox）
			// The enu branches take radio or checkbox lists. Each input gets the id name plus its
			// index, and its label's for attribute points to that same id.
			sty = sty.replace("enu_", "");
			if (sty.startsWith("radio")){//单选
				int i=0;
				for (DictBean dict:dicts){
					res+="<label for='"+this.name+i+"'>";
					if (this.value!=null && this.value.equals(dict.getId())){
						res += "<input type=\"radio\" name=\""+this.name+"\" value=\""+escapeHtml(dict.getId())+"\" checked id='"+this.name+i+"' text='"+escapeHtml(dict.getLabel())+"' "+bindFun()+"/>";
					}else{
						res += "<input type=\"radio\" name=\""+this.name+"\" value=\""+escapeHtml(dict.getId())+"\" id='"+this.name+i+"' text='"+escapeHtml(dict.getLabel())+"' "+bindFun()+"/>";
					}
					res +=escapeHtml(dict.getLabel())+"</label>&nbsp;&nbsp;";
					i++;
				}
				res += "<script>"+
				"	var "+name+"Dict=new ProtoDictRadio($(\":radio[name='"+name+"']\"),'"+dictId+"');"+
				"</script>";
			}else if (sty.startsWith("checkbox")){//多选
				if (this.value==null || this.value.equals("")){
					int i=0;
					for (DictBean dict:dicts){
						res+="<label for='"+this.name+i+"'>" +
								"<input type='checkbox' value='"+escapeHtml(dict.getId())+"' name='"+this.name+"' id='"
								+this.name+i+"' text='"+escapeHtml(dict.getLabel())+"' "+bindFun()+">"+escapeHtml(dict.getLabel())+"</label>";
						i++;
					}
				}else{
					// The value is a comma-separated id list. "a,b" checks the entries with ids a
					// and b, and because parts are not trimmed, "a, b" only matches a.
					String[] vals = this.value.split(",");
					boolean ifchecked=false;
					int i=0;
					for (DictBean dict:dicts){
						ifchecked=false;
						// The scan stops at the first match, since one match is enough to check
						// the box.
						for (String val:vals){
							if (val.equals(dict.getId())){
								ifchecked=true;
								break;
							}
						}
						res+="<label for='"+this.name+i+"'>";
						if (ifchecked){
							res += "<input type='checkbox' value='"+escapeHtml(dict.getId())+"' checked name='"+this.name+"' id='"+this.name+i+"' text='"+escapeHtml(dict.getLabel())+"' "+bindFun()+"/>";
						}else{
							res += "<input type='checkbox' value='"+escapeHtml(dict.getId())+"' name='"+this.name+"'id='"+this.name+i+"' text='"+escapeHtml(dict.getLabel())+"' "+bindFun()+"/>";
						}
						res+=escapeHtml(dict.getLabel())+"</label>";
						i++;
					}
				}
				res += "<script>"+
				"	var "+name+"Dict=new ProtoDictCheckbox($(\":checkbox[name='"+name+"']\"),'"+dictId+"');"+
				"</script>";
			}else if (sty.startsWith("block")){
				
			}
		}
		
		return res;
	}
	
	/**
	 * Builds the event bindings from the bind JSON, formatted according to the raw, not
	 * lowercased, style. It returns an empty string when bind is null or empty.
	 */
	private String bindFun(){
		String sty =this.style;
		if (this.bind!=null && !this.bind.equals("")){
			List<KeyVal> colList = DictBuffer.parseJson(this.bind);
			String res="";
			// Only these four exact styles get inline attributes. A key such as change with value
			// pick produces on plus the hump form of change, set to "pick(this)".
			if ("enu_radio".equals(sty) || "enu_checkbox".equals(sty) || "combo_normal".equals(sty) || "combo_group".equals(sty) ){
				for (KeyVal col:colList){
					res+=" on"+hump(col.getKey())+"=\""+col.getVal()+"(this)\"";
				}
			}else if (sty.startsWith("combo_smart")){
				for (KeyVal col:colList){
					res+="	on"+hump(col.getKey())+":function(record){"+col.getVal()+"(	record	)},";
				}
			}else if (sty.startsWith("combo_rein")){
				for (KeyVal col:colList){
					// For rein styles, a select key also calls _rein with the field name before
					// the user handler. Other keys produce the same function properties as the
					// smart branch.
					if ("select".equals(col.getKey())){
						res+="	onSelect:function(record){_rein(record,'"+this.name+"');"+col.getVal()+"(	record	);},";
					}else{
						res+="	on"+hump(col.getKey())+":function(record){"+col.getVal()+"(	record	)},";
					}
				}
			}
			return res;
		}
		return "";
	}
	
	
	/**
	 * Returns null for null input, so concatenating the result prints "null".
	 */
	private static String escapeHtml(String s){
		if (s==null) return null;
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped a second time. For example, "a<b" becomes "a&lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Returns the value of the first key that matches ignoring case, or an empty string when the
	 * list is null or has no match. Callers rely on that empty string to leave an option out.
	 */
	private String parse(List<KeyVal> cols,String key){
		if (cols==null) return "";
		for (KeyVal col:cols){
			if (col.getKey().equalsIgnoreCase(key)) return col.getVal();
		}
		return "";
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

}
