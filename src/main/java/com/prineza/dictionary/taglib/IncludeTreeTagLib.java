/*
 * Renders a dictionary catalog as an easyui tree from a JSP tag. doStartTag runs init, then
 * getElement, writes the markup to the page, and skips the tag body. getElement checks the catalog
 * and style, and takes the loading URL and the expand-callback prefix from the style. It emits a
 * ul element whose data-options string combines fixed options, dataOption and bindFun output, and
 * the readonly handlers, followed by a script that creates a DictTree variable named from name
 * plus "Dict". The value is escaped once for the HTML attribute and once for the JavaScript
 * literal.
 */
package com.prineza.dictionary.taglib;

import com.prineza.dictionary.DictBuffer;
import com.prineza.dictionary.bsd.DictCatalog;
import com.prineza.dictionary.bsd.KeyVal;

import java.io.IOException;
import java.util.List;

import javax.servlet.jsp.JspWriter;

/**
 * 树型字典标记
 * <p>&nbsp;根据DictCatalog生成easyui树
 */

public class IncludeTreeTagLib extends BaseTagLib {

	/**
	 * When true, getElement adds onBeforeSelect and onBeforeCheck handlers to the tree options.
	 */
	private boolean readonly = false; // 只读属性，取值true或false
	/** 数据选项 dataOptions */
	protected String dataOptions; 
	
	@Override
	public int doStartTag(){
		init();
		String res=getElement();
    	JspWriter out=pageContext.getOut();
    	try {
			out.print(res);
			
		} catch (IOException e) {
			// A write failure is only printed; the tag still returns SKIP_BODY.
			e.printStackTrace();
		}
       return SKIP_BODY;
	}
	
	public String getElement() {
		// 树
		DictCatalog catalog=DictBuffer.getDictCatalogById(this.dictId);
		try {
			// On a null catalog this call throws, so the catch returns the no-catalog error markup
			// instead of failing later.
			catalog.getId();
		} catch (Exception e) {
			DictBuffer.log("字典目录未配置Id为"+dictId+"的字典。");
			return _error(ERROR_INFO_NO_CATALOG);
		}
		// A missing or empty style becomes synch_single, which takes the synchTree URL and the
		// single-select branch.
		if(null==style || style.length()==0) {
			style="synch_single";
		}
		if(!valid( "includeTree") ){
			return _error(ERROR_INFO_INVALID_INCLUDETREE_STYLE);
		}

    	// 列表型字典当作树型字典使用时给出警告
    	if(catalog.isListType()) {
    		DictBuffer.log("警告：［列表型字典＂"+dictId+"＂当作树型字典使用。］");
    	}
    	
		String width="";String height="";
		// Width falls back to 100%, but height stays empty unless cssHeight is set, and only a
		// height produces the scrolling panel wrapper.
		if(null!=cssWidth && !cssWidth.equals("")){
			width="width:"+cssWidth+";";
		}else{
			width="width:100%;";
		}
		if(null!=cssHeight && !cssHeight.equals("")){
			height="height:"+cssHeight+";";
		}
		String res="";
		if (null == value) {
			value = "";
		}
		// The two escapes serve different contexts: the value attribute and the quoted string
		// inside onLoadSuccess.
		String valueAttr = escapeHtml(value);
		String valueJs = escapeJs(value);
		String sty = style;
		// Only this lowercased copy drives the branching; the sty attribute keeps the raw style.
		sty=sty.toLowerCase();
		
		String url="";
		String loadSuccess="";
		// A readonly tree still opens to its value through DictTree.show, but a click neither
		// selects nor checks a node.
		String readonlyOption="";
		if(readonly){
			readonlyOption="	onBeforeSelect:function(){return !!"+name+"Dict.showing;},\r\n"
					+"	onBeforeCheck:function(){return !!"+name+"Dict.showing;},\r\n";
		}
		// Example: "ASYNCH_MULTI" lowercases to "asynch_multi", skips this test because the first
		// letter differs, then gives method=asynchTree, sty "multi" and a call to _asynchExpandTo.
		if(sty.startsWith("synch_")){
			// synchTree 读取树结构方法
			url="/"+projectName+"/dict?method=synchTree&dictId="+dictId+"&dynroot="+dynroot; 
			sty = sty.replace("synch_", "");
			loadSuccess="_synch";
		}else if (sty.startsWith("asynch_")) {
			url="/"+projectName+"/dict?method=asynchTree&dictId="+dictId+"&dynroot="+dynroot; // asynchTree 读取树结构方法
			sty = sty.replace("asynch_", "");
			loadSuccess="_asynch";
		}else {
			// With an unknown prefix, url and loadSuccess stay empty, so the tree gets url '' and
			// calls plain ExpandTo.
			DictBuffer.log("dict_error:不识别的style "+ dictId + "[style]=" + sty   );
		}
		
		if (sty.startsWith("multi")) {
			// 复选框
    		if(height.length()>0){res+="<div class='easyui-panel' style='overflow-y:scroll;"+width+height+"'>";}
    						
			// Lines from dataOption, readonlyOption and bindFun each end in a comma, so they must
			// come before the last option, which has none.
			res += "<ul id='" + name + "' name='" + name
					+ "' class='easyui-tree' value='" + valueAttr
					+ "' tag='include' sty='" + style + "' data-options=\"\r\n"
					+ "	url:'" + url + "',\r\n"
					+ "	method:'get',\r\n"
					+ "	animate:true,\r\n"
					+ "	lines:true,\r\n"
					+ dataOption()
					+ readonlyOption
					+ bindFun()
					+ "	onLoadSuccess:function(node,data){"+loadSuccess+"ExpandTo("+name+"Dict,'"+valueJs+"',node,data);},\r\n"
					+ "	checkbox:true\r\n" + "	\"></ul>"; 
    		if(height.length()>0){res+="</div>";}
			// 加入Dict用于记录树
			res+="<script>"+"	var "+name+"Dict=new DictTree($('#" + name + "'),true" + ",'"+dictId+"');"+"</script>";
		} else {
			// 单选框
    		if(height.length()>0){res+="<div class='easyui-panel' style='overflow-y:scroll;"+width+height+"'>";}
			// Single-select trees set required:false, leave out checkbox, and pass false to
			// DictTree.
			String ul = "<ul id='" + name + "' name='" + name
					+ "' class='easyui-tree' value='" + valueAttr
					+ "' tag='include' sty='" + style + "' data-options=\"\r\n"
					+ "	url:'" + url + "',\r\n"
					+ "	method:'get',\r\n"
					+ "	animate:true,\r\n"
					+ "	lines:true,\r\n"
					+ "	required:false,\r\n"
					+ dataOption()
					+ readonlyOption
					+ bindFun()
					+ "	onLoadSuccess:function(node,data){"+loadSuccess+"ExpandTo("+name+"Dict,'"+valueJs+"',node,data);}\r\n"
					+ "	\"></ul>";
			res += ul;
    		if(height.length()>0){res+="</div>";}
			// 加入Dict用于记录树
			res+="<script>"+"	var "+name+"Dict=new DictTree($('#" + name + "'),false" + ",'"+dictId+"');"+"</script>";
		}
		return res;
	}

	/**
	 * 生成tree属性 dataOptions
	 */
	private String dataOption(){
		// An empty or null dataOptions adds no option lines.
		if(null!=dataOptions && ! dataOptions.equals("")){}else{return "";}
		String res="";
		List<KeyVal> list=DictBuffer.parseJson(dataOptions);
		for (KeyVal kv:list) {
			// Keys and values go into data-options without escaping.
			res+="	"+kv.getKey()+":"+kv.getVal()+",\r\n";
		}
		return res;
	}
	
	/**
	 * 生成函数传递bind属性（树结构暂时只支持树结构方法含有单个record参数）
	 *
	 * <p>&nbsp;bind中每一项生成形如 "onSelect:function(record){...}" 的事件
	 */
	private String bindFun(){
		if(null!=bind && ! bind.equals("")){}else{return "";}
		// 返回 on* (k,v)
		List<KeyVal> list=DictBuffer.parseJson(bind);
		String res="";
		for (KeyVal kv:list) {
			// Each key goes through hump and gets an "on" prefix, and its value is called as a
			// function with the event's record.
			res+="	on"+hump(kv.getKey())+":function(record){"+kv.getVal()+"(	record	)},\r\n";
		}
		return res;
	}

	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				// A single pass means an existing "&amp;" becomes "&amp;amp;" rather than being
				// left as it is.
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJs(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
					|| c == '&' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public String getDataOptions() {
		return dataOptions;
	}

	public void setDataOptions(String dataOptions) {
		this.dataOptions = dataOptions;
	}




}
