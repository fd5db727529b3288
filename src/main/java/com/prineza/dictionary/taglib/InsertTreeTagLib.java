/*
 * Renders a JSP tag as an easyui combotree input followed by an inline script, printed straight to
 * the page output. doStartTag runs init and then getElement. getElement checks the dictionary
 * catalog, sets defaults, and picks a dictionary servlet URL and single or multiple markup from
 * the style's prefix and suffix. Tag attributes such as dictId, name, style, value and bind are
 * inherited fields. getElement writes defaults back into style and value, so they persist on the
 * tag instance. bindFun turns bind into event options, and the two encoders escape the value for
 * an HTML attribute and for a JavaScript string.
 */
package com.prineza.dictionary.taglib;

import com.prineza.dictionary.DictBuffer;
import com.prineza.dictionary.bsd.DictCatalog;
import com.prineza.dictionary.bsd.KeyVal;

import java.io.IOException;
import java.util.List;

/**
* 树形字典插入标签。<br></br>
* 用于向页面自动插入一个树形字典下拉选择框（easyui-combotree）。<br></br>
* 用字典配置文件生成树形字典下拉选择框。<br></br>
* @param projectName 当前使用该标签的工程名，用于拼装字典请求地址。
* @param dynroot 树形字典可以以节点作为树起始点，参数为空表示以根节点为起点。
* @param value 缺省值。
* @param style 字典输入控件的显示类型，缺省为synch_single。可取：（大小写均可）<br></br>
* ①smart_single表示单选下拉选择框（异步模式、智能模糊查询） <br></br>
* ②smart_multi表示多选下拉选择框（异步模式、智能模糊查询）<br></br>
* ③synch_single表示单选下拉选择框（同步模式、一次性加载） <br></br>
* ④synch_multi表示多选下拉选择框（同步模式、一次性加载）<br></br>
* ⑤asynch_single表示单选下拉选择框（异步模式） <br></br>
* ⑥asynch_multi表示多选下拉选择框（异步模式） <br></br>
* @param bind 事件绑定，每个键值对生成一个事件处理函数；其中"clear:函数名"在清空时调用。
* @param required 为"true"时是必填项。
*/
public class InsertTreeTagLib extends BaseTagLib{
	
	private boolean readonly = false;
	
	public int doStartTag() {
		init();
		String res = getElement();
		try {
			pageContext.getOut().print(res);
		} catch (IOException e) {
			// The IOException is printed and swallowed, and SKIP_BODY is still returned, so the
			// tag body is never evaluated either way.
			e.printStackTrace();
		}
		return SKIP_BODY;
	}
	
	public String getElement(){
		
		//检查字典目录中是否配置了该字典
		DictCatalog catalog = DictBuffer.getDictCatalogById(dictId);
		try{
			// Calling getId on the looked-up catalog acts as the presence check: a missing entry
			// makes the call throw, and the catch logs it and returns the error markup instead.
			catalog.getId();
		}catch(Exception e){
			DictBuffer.log("字典目录未配置Id为"+dictId+"的字典。");
			return _error(ERROR_INFO_NO_CATALOG);
		}
		// Defaulting style before valid("insertTree") lets the check and the emitted sty attribute
		// both see synch_single.
		if(style == null||style.length()==0)
			style = "synch_single";
		if(!valid("insertTree")){
			return _error(ERROR_INFO_INVALID_INSERTTREE_STYLE);	
		}
		// A list-type dictionary is only logged as a warning, and rendering continues as a tree.
		if(catalog.isListType()){
			DictBuffer.log("警告：［列表型字典＂"+dictId+
					"＂当作树型字典使用。］");
		}
		String width = "";
		// An absent width falls back to 172px; otherwise cssWidth is used verbatim, e.g. "200px"
		// gives "width:200px".
		if( (cssWidth==null) || (cssWidth.equals("")))
			width = "width:172px";
		else
			width = "width:"+cssWidth;
		String require="";
		if("true".equals(required))
			require = "   required:'true',";

		
		String res = "";
		if(value == null)
			value = "";
		String htmlValue = encodeAttrValue(value);
		String jsValue = encodeJsValue(value);

		String sty = style;
		if( (sty==null) || (sty.equals("")) )
			sty = "synch_single";
		// Prefix matching uses this lower-cased copy, so SMART_MULTI works, while the sty
		// attribute keeps the original spelling.
		sty = sty.toLowerCase();
		
		String url = "";
		String loadSuccess = "";
		
		String clear = "";
		// For bind "clear:onClr,change:f", the text after "clear:" is "onClr,change:f". It is cut
		// at the comma to "onClr" and becomes "onClr($(e.data.target));", appended to the clear
		// icon's handler.
		if(bind!=null && bind.indexOf("clear")>=0){
			clear = bind.substring(bind.indexOf("clear:")+6);
			if(clear.indexOf(",")>0)
				clear = clear.substring(0,clear.indexOf(","));
			clear = clear+"($(e.data.target));";
		}
		
		// Smart styles return early with their own markup, which adds editable:true and a
		// bindSmartTree call. The shared markup below serves only synch_ and asynch_.
		if(sty.startsWith("smart_")){
			
			url = "/"+projectName+"/dict?method=asynchTree&dictId="+dictId+"&dynroot="+dynroot;
			sty = sty.replace("smart_","");

			// With a non-empty value, every load calls _asynchExpandTo with the JavaScript-escaped
			// value, which is needed because nodes arrive lazily.
			if(!value.equals(""))
				loadSuccess = "onLoadSuccess:function(node,data){_asynchExpandTo("+name+"Dict,'"+jsValue+"',node,data);},";
			
			// The multi variant adds the multiple attribute and passes true to DictCombotree. The
			// single variant instead sets panelWidth 300 and passes false.
			if(sty.startsWith("multi")){
				res = "<input id='"+name+"' name='"+name+"' "
						+"class='easyui-combotree' "
						+"value='"+htmlValue+"' "
						+"tag='insert' "
						+"sty='"+style+"' "
						+"style=\'"+width+"\' "
						+"multiple "
						+"data-options=\""+require
						+"\turl:'"+url+"',"
						+bindFun()+loadSuccess
						+"\teditable:true,"
						+"\tmethod:'get',"
						+"   iconWidth:16,"
						+"   icons: [{iconCls:'icon-clear',"
						+"handler: function(e){$(e.data.target).combotree('setValue', '');"+clear+"}}]"
						+"\t\">"
						+"<script>"
						+"\tvar "+name+"Dict=new DictCombotree($('#"+name+"'),true,'"+dictId+"');"
						+"\t$(function(){bindSmartTree("+name+"Dict)});"
						+"</script>";
				return res;
			}

			res = "<input id='"+name+"' name='"+name+"' "
					+"class='easyui-combotree' "
					+"value='"+htmlValue+"' "
					+"tag='insert' "
					+"sty='"+style+"' "
					+"style=\'"+width+"\' "
					+"data-options=\""+require
					+"\turl:'"+url+"',"
					+"\tmethod:'get',"
					+"   iconWidth:16,"
					+"   icons: [{iconCls:'icon-clear',"
					+"handler: function(e){$(e.data.target).combotree('setValue', '');"+clear+"}}],"
					+"\tpanelWidth: 300,"
					+bindFun()+loadSuccess
					+"\teditable:true,"
					+"\t\">"
					+"<script>"
					+"\tvar "+name+"Dict=new DictCombotree($('#"+name+"'),false,'"+dictId+"');"
					+"\t$(function(){bindSmartTree("+name+"Dict)});"
					+"</script>";
			return res;
			
		}else if(sty.startsWith("synch_")){
			
			// The synch_ style gets the synchTree method and no onLoadSuccess option.
			url = "/"+projectName+"/dict?method=synchTree&dictId="+dictId+"&dynroot="+dynroot;
			sty = sty.replace("synch_","");
			
		}else if(sty.startsWith("asynch_")){
			
			url = "/"+projectName+"/dict?method=asynchTree&dictId="+dictId+"&dynroot="+dynroot;
			sty = sty.replace("asynch_","");

			if(!value.equals(""))
				loadSuccess = "onLoadSuccess:function(node,data){_asynchExpandTo("+name+"Dict,'"+jsValue+"',node,data);},";
			
		}else
			DictBuffer.log("dict_error:不识别的style "+dictId+"[style]="+sty);

		// An unrecognised prefix reaches here with an empty url, and sty still holds the whole
		// style string.
		if(sty.startsWith("multi")){
			res = "<input id='"+name+"' name='"+name+"' "
					+"class='easyui-combotree' "
					+"value='"+htmlValue+"' "
					+"tag='insert' "
					+"sty='"+style+"' "
					+"style=\'"+width+"\' "
					+"multiple "
					+"data-options=\""+require
					+"\turl:'"+url+"',"
					+bindFun()+loadSuccess
					+"\tmethod:'get',"
					+"   iconWidth:16,"
					+"   icons: [{iconCls:'icon-clear',"
					+"handler: function(e){$(e.data.target).combotree('setValue', '');"+clear+"}}]"
					+"\t\">"
					+"<script>"
					+"\tvar "+name+"Dict=new DictCombotree($('#"+name+"'),true,'"+dictId+"');"
					+"</script>";
			return res;
		}

		res = "<input id='"+name+"' name='"+name+"' "
				+"class='easyui-combotree' "
				+"value='"+htmlValue+"' "
				+"tag='insert' "
				+"sty='"+style+"' "
				+"style=\'"+width+"\' "
				+"data-options=\""+require
				+"\turl:'"+url+"',"
				+"\tmethod:'get',"
				+"   iconWidth:16,"
				+"   icons: [{iconCls:'icon-clear',"
				+"handler: function(e){$(e.data.target).combotree('setValue', '');"+clear+"}}],"
				+"\tpanelWidth: 300,"
				+bindFun()+loadSuccess
				+"\t\">"
				+"<script>"
				+"\tvar "+name+"Dict=new DictCombotree($('#"+name+"'),false,'"+dictId+"');"
				+"</script>";

		return res;
	}
	
	
	/**
	 * Each key/value pair parsed from bind becomes "on"+hump(key) with a function that calls the
	 * value's function on record. Every entry ends in a comma because more options follow it. A
	 * null or empty bind yields "".
	 */
	private String bindFun(){
		
		if(bind==null || bind.equals(""))
			return "";
		else{
			List<KeyVal> list = DictBuffer.parseJson(bind);		
			String res = "";
			for(KeyVal kv:list){
				res=res+"\ton"+hump(kv.getKey())+":function(record){"+kv.getVal()+"(\trecord\t)},";
			}
			return res;
		}
	}

	/**
	 * The value is written inside a single-quoted attribute, so ' is escaped to &#39; along with
	 * the usual HTML specials.
	 */
	private static String encodeAttrValue(String s){
		// Because '&' is replaced in the same single pass, entities produced for the other
		// characters are not escaped a second time.
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			switch(c){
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

	private static String encodeJsValue(String s){
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			if(c=='\\'||c=='\''||c=='"'||c=='&'||c=='<'||c=='>'||c<0x20||c==0x2028||c==0x2029)
				sb.append(String.format("\\u%04x",(int)c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	public boolean isReadonly() {
		return readonly;
	}
	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}
	
	
}
