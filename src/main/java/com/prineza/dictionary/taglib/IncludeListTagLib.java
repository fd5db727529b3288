/*
 * Renders the includeList dictionary tag as an EasyUI datalist div followed by a script that
 * creates the page's <name>Dict object. doStartTag runs init so that projectName is set, then
 * writes what getElement returns. getElement looks up the catalog for dictId, defaults and
 * validates the style, then picks a branch by style prefix. Each branch points the list at a
 * /<project>/dict URL with its own method parameter and adds the handlers that bindFun builds from
 * bind.
 */
package com.prineza.dictionary.taglib;

import com.prineza.dictionary.DictBuffer;
import com.prineza.dictionary.bsd.DictCatalog;
import com.prineza.dictionary.bsd.KeyVal;

import java.io.IOException;
import java.util.List;

/**
 * 列表型字典标签
 */

public class IncludeListTagLib extends BaseTagLib {
	
	/**
	 * Shown as the list's title attribute after HTML escaping; an unset title renders as empty.
	 */
	private String title;
	
	
	@Override
	public int doStartTag(){
		init();
		String res = getElement();
		try {
			pageContext.getOut().print(res);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The tag body is never evaluated, and an error while writing is printed without stopping
		// the page.
		return SKIP_BODY;
	}

	public String getElement(){
		DictCatalog catalog=DictBuffer.getDictCatalogById(dictId);//按Id取字典目录
		try{
			// Only a probe: if the lookup gives no catalog, such as null, getId throws and the tag
			// renders the no-catalog error instead of the list.
			catalog.getId();
		}catch(Exception e){
			DictBuffer.log("字典目录未配置Id为"+dictId+"的字典。");
			return _error(ERROR_INFO_NO_CATALOG);
		}

		// The default is written back to the field, so valid and bindFun below both see
		// bill_normal.
		if(style==null || style.length()==0){
			style="bill_normal";//缺省省为列表字典
		}
		if(!valid("includeList")){
			return _error(ERROR_INFO_INVALID_INCLUDELIST_STYLE);
		}
		
		// A tree-type catalog is only logged as a warning; the list is still rendered.
		if(!catalog.isListType()){
			DictBuffer.log("警告：［树型字典字典＂"+dictId+"＂当作列表型字典使用。］");
		}

		String width="";
		String height="";
		// With no cssWidth the list fills its container; "200px" gives the inline style
		// width:200px.
		if(cssWidth==null || cssWidth.equals("")){
			width="width:100%";
		}else{
			width="width:"+cssWidth;
		}
		
		// Height goes into data-options rather than the style attribute, and only when set:
		// "300px" gives height:'300px', and otherwise nothing is added.
		if(cssHeight==null || cssHeight.equals("")){
		}else{
			height="height:'"+cssHeight+"',";
		}
		
		String res="";
		// jsString needs a non-null string, so an unset value becomes empty and selects nothing.
		if(value==null){
			value="";
		}
		
		// Branching uses a lower-cased copy, while the grid branch reads columns from the original
		// style so that titles keep their case.
		String sty=style;
		sty=sty.toLowerCase();
		if(sty.startsWith("bill")){//form bill
			sty=sty.replace("bill_", "");
			if(sty.startsWith("normal")){
				boolean multi=false;
				if(sty.endsWith("_multi")){
					multi=true;
				}

				// onLoadSuccess calls the <name>Dict variable that the trailing script declares,
				// so name must form a valid JavaScript identifier; the name city gives cityDict.
				res+="<div id='"+name+"' style='"+width+"'"
				+" class='easyui-datalist' title='"+escapeHtml(getTitle())+"'"
				+" data-options=\""
					+"	url: '/"+projectName+"/dict?method=insertList_combNormal&dictId="+dictId+"',"
						+"	method: 'get',"
							+"	"+height
							+"	singleSelect: "+!multi+","
							+"	onLoadSuccess:function(data){"+name+"Dict.select('"+jsString(value)+"');},"
							+bindFun()
						+"	valueField:'id',"
						+"	textField:'text'"
									+"	\">"
				+"</div>"
							+"<script>"
							+"	var "+name+"Dict=new DictDatalist($('#"+name+"'),"+multi+",'"+dictId+"'); "
							+"</script>";
				return res;
			}
			if(sty.startsWith("grid")){
				boolean multi=false;
				sty=sty.replace("grid_", "");
				// After "grid_" is removed, "bill_grid_multi:{...}" leaves "multi:{...}" and
				// allows multiple selection, while "bill_grid:{...}" leaves "grid:{...}" and stays
				// single-select.
				if(sty.startsWith("multi")){
					multi=true;
				}
				//bill_grid:{label:书名,author:作者,publish:出版社}
				if(sty.indexOf(":")<0){
					return _error(ERROR_INFO_BILL_GRID);
				}else{
					// The columns are cut from the style as given, so titles keep their case; keys
					// are lower-cased: "bill_grid:{Label:Name}" yields field label, title Name.
					String columns=style.substring(style.indexOf(":")+1);
					List<KeyVal> cols=DictBuffer.parseJson(columns);
					String header="";
					String colstr="";
					for(KeyVal col:cols){
						// {label:书名,author:作者} yields columns with field 'label' and field
						// 'author', each 80 wide, and colstr "label,author,", which the URL passes
						// as columns.
						header+="{field:'"+col.getKey().toLowerCase()+"',title:'"+col.getVal()+"',width:80},";
						colstr+=col.getKey().toLowerCase()+",";
					}
					if(header.length()>0){//去掉末尾逗号
						header=header.substring(0,header.length()-1);
					}
					// "bill_grid:" with nothing after the colon also ends here with the
					// missing-columns error.
					if(columns.equals("")){
						return _error(ERROR_INFO_BILL_GRID);
					}

					res+="<div id='"+name+"' name='"+name+"' style='"+width+"' title='"+escapeHtml(getTitle())+"'"
					+" class='easyui-datalist' data-options=\""
						+"	url: '/"+projectName+"/dict?method=insertList_combGrid&columns="+colstr+"&dictId="+dictId+"',"
							+"	method: 'get',"
							+"	"+height
							+"	panelWidth: 500,"
										+"	idField: 'id',"
										+"	textField: 'text',"
										+"	onLoadSuccess:function(data){"+name+"Dict.select('"+jsString(value)+"');},"
										+"	singleSelect:"+!multi+","
										+"	selectOnNavigation:false,"
										+bindFun()
										+"	columns: [["
										+header
										+"	]],"
											+"	fitColumns: true"
				+"\"></div>"
				+"<script>"
				+"	var "+name+"Dict=new DictDatalist($('#"+name+"'),"+multi+",'"+dictId+"');"
				+"</script>";
					return res;
				}
			}
			if(sty.startsWith("group")){
				boolean multi=false;
				if(sty.endsWith("_multi")){
					multi=true;
				}
				
				// Rows are grouped by each record's group field.
				res+="<div id='"+name+"' name='"+name+"' style='"+width+"' title='"+escapeHtml(getTitle())+"'"+" class='easyui-datalist' data-options=\""
				+"	url:'/"+projectName+"/dict?method=insertList_combGroup&dictId="+dictId+"',"
						+"	method:'get',"
						+"	"+height
						+"	valueField:'id',"
						+"	textField:'text',"
						+"	onLoadSuccess:function(data){"+name+"Dict.select('"+jsString(value)+"');},"
						+"	singleSelect:"+!multi+","
						+bindFun()
						+"	groupField:'group'"
						+"	\">"
						+"</div>"
				+"<script>"
				+"	var "+name+"Dict=new DictDatalist($('#"+name+"'),"+multi+",'"+dictId+"');</script>";
				return res;
			}
			if(sty.startsWith("checkbox")){
				// Always multi-select, using the insertList_combNormal data. There is no
				// onLoadSuccess, so the value attribute preselects nothing.
				res+="<div id='"+name+"' style='"+width+"' class='easyui-datalist' title='"+escapeHtml(getTitle())+"' data-options=\"\r\n"
				+"	url: '/"+projectName+"/dict?method=insertList_combNormal&dictId="+dictId+"',\r\n"
						+"	method: 'get',\r\n"
						+"	"+height
						+"	checkbox: true,\r\n"
						+"	textField:'text',\r\n"
						+"	selectOnCheck: false,\r\n"
						+"	singleSelect:false,\r\n"
						+bindFun()
						+"	onBeforeSelect: function(){return true;}\r\n"
						+"	\">"
				+"</div>"
				+"<script>"
				+"	var "+name+"Dict=new DictDatalist_checkbox($('#"+name+"'),true,'"+dictId+"');"//第二个参数true表示多选
				+"</script>";
				return res;
			}
			if(sty.startsWith("info")){
				boolean multi=false;
				if(sty.endsWith("_multi")){
					multi=true;
				}
				
				// textFormatter names a function defined in the script below, which shows each
				// row's text in bold above its info in grey.
				res+="<div id='"+name+"' name='"+name+"' style='"+width+"' title='"+escapeHtml(getTitle())+"'"+" class='easyui-datalist' data-options=\""
				+"	url: '/"+projectName+"/dict?method=insertList_combInfo&dictId="+dictId+"',"
						+"	method: 'get',"
						+"	"+height
						+"	valueField: 'id',"
						+"	textField: 'text',"
						+"	panelWidth: 350,"
						+"	panelHeight: '300px',"
						+"	onLoadSuccess:function(data){"+name+"Dict.select('"+jsString(value)+"');},"
						+bindFun()
						+"	singleSelect:"+!multi+","
						+"	textFormatter: "+name+"FormatItem"
						+"	\"></div>"+
				"<script type='text/javascript'>"
						+"	function "+name+"FormatItem(value,row,index){"//格式化数据信息
						+"		var s = '<span style=\"font-weight:bold\">' + row.text + '</span><br/>' +"
						+"				'<span style=\"color:#888\">' + row.info + '</span>';"
						+"		return s;"
						+"	}"
						+"	var "+name+"Dict=new DictDatalist($('#"+name+"'),"+multi+",'"+dictId+"');"
						+"</script>";
				return res;
			}
		}
		return res;
	}
	
	/**
	 * Turns the bind JSON into datalist event options. For a bill style, {click:save} becomes
	 * onClick:function(index,record){save(index,record)}, and each entry ends in a comma because
	 * more options follow it in data-options.
	 */
	private String bindFun(){
		String sty=style;
		if(sty==null || sty.equals("")){
			sty="bill_normal";
		}
		
		if(bind==null || bind.equals("")){
			return "";
		}
		List<KeyVal> list=DictBuffer.parseJson(bind);
		String res="";
		// For enu_radio the handlers are attached by calling on<Event> methods of <name>Dict
		// instead of being returned as options.
		if("enu_radio".equals(sty)){
			for(KeyVal kv:list){
				res+="	"+name+"Dict.on"+hump(kv.getKey())+"("+kv.getVal()+");";
			}
			return res;
		}
		if(sty.startsWith("bill_normal") || sty.startsWith("bill_group") || sty.startsWith("bill_info") || sty.startsWith("bill_checkbox")){
			for(KeyVal kv:list){
				//index, record
				res+="	on"+hump(kv.getKey())+":function(index,record){" +
							kv.getVal()+"(	index,record	)" +
						"}," +
					"\r\n";
			}
			return res;
		}
		if(sty.startsWith("bill_grid")){
			if(sty.endsWith("_multi")){
				for(KeyVal kv:list){
					res+="	on"+hump(kv.getKey())+":function(index,record){" +
								kv.getVal()+"(	index,record	)" +
							"}," +
						"\r\n";
				}
				return res;
			}else{
				for(KeyVal kv:list){
					//index, record
					res+="	on"+hump(kv.getKey())+":function(index,record){" +
								kv.getVal()+"(	index,record	)" +
							"},"+
						"\r\n";
				}
				return res;
			}
		}

		return res;
		
	}
	
	/**
	 * The same escaping as the base class helper, but without its null check; the callers pass
	 * getTitle, which never returns null.
	 */
	private static String escapeHtml(String s){
		StringBuilder sb=new StringBuilder(s.length());
		for(char c:s.toCharArray()){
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
	
	private static String jsString(String s){
		StringBuilder sb=new StringBuilder(s.length());
		for(char c:s.toCharArray()){
			if((c>='0'&&c<='9')||(c>='a'&&c<='z')||(c>='A'&&c<='Z')){
				sb.append(c);
			}else{
				sb.append(String.format("\\u%04x",(int)c));
			}
		}
		return sb.toString();
	}


	public String getTitle() {
		return title==null?"":title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	
}
