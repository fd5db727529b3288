/*
 * Base JSP tag that holds the attributes shared by the dictionary tags, checks a style attribute
 * against the styles each tag kind accepts, and renders errors as inline HTML. The container fills
 * the protected fields through the setters. A subclass calls init before rendering, then calls
 * valid with its tag kind; on failure it returns _error with one of the templates, whose ${dictId}
 * and ${style} placeholders are filled with escaped values. init also stores the context path in
 * the shared static projectName and seeds default dictionary config files into the configured
 * directory.
 */
package com.prineza.dictionary.taglib;

import com.prineza.common.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.io.IOUtils;

public class BaseTagLib extends TagSupport {
	
	/**
	 * Styles accepted by the includeList tag. valid matches by prefix, so any style starting with
	 * one of these passes, and the list also fills the tooltip of the matching error template.
	 */
	private static final String[] includeListArr={"bill_normal","bill_normal_multi","bill_group","bill_group_multi","bill_info","bill_info_multi","bill_grid","bill_grid_multi","bill_checkbox","bill_checkbox"};
	/**
	 * Styles accepted by the includeTree tag, also shown in its error tooltip.
	 */
	private static final String[] includeTreeArr={"synch_single","synch_multi","asynch_single","asynch_multi"};
	/**
	 * Styles accepted by the insertList tag.
	 */
	private static final String[] insertListArr={"enu_radio","enu_checkbox","combo_normal","combo_normal_multi","combo_group","combo_group_multi","combo_info","combo_info_multi","combo_grid","combo_grid_multi","combo_smart","combo_rein"};
	private static final String[] insertTreeArr={"synch_single","synch_multi","asynch_single","asynch_multi","smart_single","smart_multi"};
	/**
	 * Styles accepted when valid is called with "protoInsertList"; they are a subset of the
	 * insertList styles.
	 */
	private static final String[] protoInsertListArr={"enu_radio","enu_checkbox","combo_normal","combo_group","combo_smart","combo_rein"};

	
	/**
	 * 用户传入的Id
	 */
	protected String dictId;
	
	/**
	 * name属性
	 */
	protected String name = "";
	
	/**
	 * style属性
	 */
	protected String style = "";
	
	/**
	 * CSS长度，如："200px"，"90%"，"auto"
	 */
	protected String cssWidth;
	
	/**
	 * CSS高度，如："200px"，"90%"，"auto"
	 */
	protected String cssHeight;
	
	/**
	 * value属性
	 */
	protected String value = "";
	
	/**
	 * feedBack属性
	 */
	protected String feedBack = "";
	
	/**
	 * 当前web项目名称
	 */
	protected static String projectName;

	/**
	 * 事件绑定对象
	 */
	protected String bind = "";
	
	/**
	 * dynroot属性
	 */
	protected String dynroot = "";

	/**
	 * 非空标记
	 */
	protected String required = "false";
	

	/**
	 * Error templates are HTML with ${dictId} and ${style} placeholders that only _error fills in;
	 * printed as they are, the placeholders would show literally.
	 */
	protected static final String ERROR_INFO_NO_CATALOG = "<span style='color:red;background:silver'>［字典目录未配置Id为＂${dictId}＂的字典。］<u style='background:yellow' title='请检查字典目录配置（dictionary/_catalog_*.xml）'>提示！</u></span>";
	/**
	 * Commas in the allowed-style list become "&#10;" so each style shows on its own line in the
	 * tooltip.
	 */
	protected static final String ERROR_INFO_INVALID_INCLUDELIST_STYLE = "<span style='color:red;background:silver'>［includeList（＂${dictId}＂）style='<u>${style}</u>'配置错误。］<u style='background:yellow' title='应为："+Arrays.toString(includeListArr).replace(",", "&#10;")+"'>提示</u></span>";
	protected static final String ERROR_INFO_INVALID_INCLUDETREE_STYLE = "<span style='color:red;background:silver'>［includeTree（＂${dictId}＂）style='<u>${style}</u>'配置错误。］<u style='background:yellow' title='应为："+Arrays.toString(includeTreeArr).replace(",", "&#10;")+"'>提示</u></span>";
	protected static final String ERROR_INFO_INVALID_INSERTTREE_STYLE = "<span style='color:red;background:silver'>［insertTree类字典（＂${dictId}＂）style='<u>${style}</u>'配置错误。］<u style='background:yellow' title='应为："+Arrays.toString(insertTreeArr).replace(",", "&#10;")+"'>提示</u></span>";
	protected static final String ERROR_INFO_INVALID_INSERTLIST_STYLE = "<span style='color:red;background:silver'>［insertList类字典（＂${dictId}＂）style='<u>${style}</u>'配置错误。］<u style='background:yellow' title='应为："+Arrays.toString(insertListArr).replace(",", "&#10;")+"'>提示</u></span>";
	protected static final String ERROR_INFO_BILL_GRID = "<span style='color:red;background:silver'>［字典＂${dictId}＂，未设置列属性。］<u style='background:yellow' title='bill_grid:{label:书名,author:作者,publish:出版社}'>提示！</u></span>";
	protected static final String ERROR_INFO_INVALID_PROTO_INSERTLIST_STYLE = "<span style='color:red;background:silver'>［insertList类字典（＂${dictId}＂）style='<u>${style}</u>'配置错误。］<u style='background:yellow' title='应为："+Arrays.toString(protoInsertListArr).replace(",", "&#10;")+"'>提示</u></span>";
	
	/**
	 * 检查标签字典style属性值是否正确
	 * @param type：传入标签名
	 * @return 标签可用或不可用
	 */
	protected boolean valid(String type){
		// Each tag kind maps to one style array; any other kind string, including null, returns
		// false.
		if("includeList".equals(type))return _valid(includeListArr);
		if("includeTree".equals(type))return _valid(includeTreeArr);
		if("insertList".equals(type))return _valid(insertListArr);
		if("insertTree".equals(type))return _valid(insertTreeArr);
		if("protoInsertList".equals(type))return _valid(protoInsertListArr);
		return false;
	}
	
	/**
	 * 检查标签style属性值是否有效
	 * @param arr 标签可用style数组
	 * @return
	 */
	private boolean _valid(String[] arr){
		// An empty style always fails. A match needs only a prefix: "bill_grid:{label:书名}" passes
		// through "bill_grid", and "bill_normal_multi" would already pass through "bill_normal".
		if(style.length()==0){
			return false;
		}
		boolean valid=false;//确定可用
		for(String item:arr){
			if(style.startsWith(item)){
				valid=true;
				break;
			}
		}
		return valid;
	}
	
	protected void init(){
		// projectName is static, so the first tag rendered in the application sets it and copies
		// the config files for every later instance, one tag at a time. A root context path gives
		// "", so this block then runs again on every call.
		synchronized(BaseTagLib.class){
			if(projectName==null || projectName.equals("")){
				// The context path loses every slash and backslash, so "/shop" becomes "shop".
				// Subclasses put it back behind a slash when they build request URLs.
				HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
				projectName=req.getContextPath();	
				projectName=projectName.replace("\\","");
				projectName=projectName.replace("/","");
			
				// The configured value is joined to the file names with no separator, so it must
				// end with one for the files to land inside the directory.
				String path=Constant.getConstant("dictionary.dictCfg");
			
				File dictcatalog=new File(path+"_catalog_dictionary.xml");
				// The three default files are copied together only when the catalog file is
				// missing, so existing configuration is not overwritten.
				if(!dictcatalog.exists()){//配置目录未建立，拷贝默认的目录配置文件
					copy("/dictionary/_dictcfg/_catalog_dictionary.xml",path+"_catalog_dictionary.xml",req);
					copy("/dictionary/_dictcfg/_DICTIONARY_DBTYPE.xml",path+"_DICTIONARY_DBTYPE.xml",req);
					copy("/dictionary/_dictcfg/_DICTIONARY_ENCODE.xml",path+"_DICTIONARY_ENCODE.xml",req);
				}
				// Unlike the defaults above, the demo catalog is copied whenever debug is on and
				// this block runs, replacing any existing copy.
				if(Constant.getBooleanConstant("dictionary.debug")){//测试状态，拷贝默认测试字典目录配置文件
					copy("/dictionary/_dictcfg/_catalog_dictionarydemo.xml",path+"_catalog_dictionarydemo.xml",req);
				}
			
			}
		}
	}
	
	/**
	 * 根据资源文件复制资源文件到指定发布目录
	 * @param resource 项目中资源文件
	 * @param target   目标路径
	 * @param req 请求体
	 */
	private void copy(String resource,String target,HttpServletRequest req){
		// Copies a web-application resource to a file on disk as UTF-8 text. An IOException is
		// printed and swallowed, so init carries on and its caller cannot tell that a copy failed.
		InputStream in=null;
		InputStreamReader isr=null;
		OutputStream out=null;
		OutputStreamWriter osw=null;
		try{
			in = req.getServletContext().getResourceAsStream(resource);//相对路径
			isr=new InputStreamReader(in,"UTF-8");
			out = new FileOutputStream(target);
			osw = new OutputStreamWriter(out,"UTF-8");
			IOUtils.copy(isr,osw);
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			// The writer is closed before its stream, so its buffered characters are flushed into
			// the file first.
			IOUtils.closeQuietly(osw);
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(isr);
			IOUtils.closeQuietly(in);
		}
	}
	
	/**
	 * 替换错误提示项（统一）
	 * @param error
	 * @return
	 */
	protected String _error(String error){
		// Both values are HTML-escaped before they go into the template, so a dictId such as a<b
		// shows as text rather than as markup.
		error=error.replace("${dictId}", escapeHtml(dictId)).replace("${style}", escapeHtml(style));
		return error;
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, e.g. "it's" becomes "it&#39;s";
	 * null is returned unchanged.
	 */
	private static String escapeHtml(String s){
		if(s==null){
			return null;
		}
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
	
	/**
	 * 转换为驼峰模式
	 * @param key
	 * @return
	 */
	protected String hump(String key){
		// A leading "on" is dropped and the first letter upper-cased, so "onClick" and "click"
		// both give "Click". At least one character must remain, or substring throws.
		if(key.startsWith("on")){
			key=key.substring(2);
		}
		key=key.substring(0,1).toUpperCase()+key.substring(1);
		return key;
	}


	/**
	 * CSS长度，如："200px"，"90%"，"auto"
	 */
	public String getCssWidth() {
		return cssWidth;
	}

	public void setCssWidth(String cssWidth) {
		this.cssWidth = cssWidth;
	}

	/**
	 * CSS高度，如："200px"，"90%"，"auto"
	 */
	public String getCssHeight() {
		return cssHeight;
	}

	public void setCssHeight(String cssHeight) {
		this.cssHeight = cssHeight;
	}
	
	/**
	 * 用户传入的Id
	 */
	public String getDictId() {
		return dictId;
	}


	public void setDictId(String dictId) {
		this.dictId = dictId;
	}

	/**
	 * feedBack属性
	 */
	public String getFeedBack() {
		return feedBack;
	}

	public void setFeedBack(String feedBack) {
		this.feedBack = feedBack;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * style属性值
	 * @return
	 */
	public String getStyle() {
		// Never returns null, even though the field itself could be set to null.
		return style==null?"":style;
	}

	public void setStyle(String style) {
		// Trimming here lets " bill_normal " pass the prefix check in _valid.
		this.style = style.trim();
	}
	

	/**
	 * bean-value属性
	 * @return
	 */
	public String getValue() {
		return value;
	}


	public void setValue(String value) {
		this.value = value;
	}


	public String getDynroot() {
		return dynroot;
	}


	public void setDynroot(String dynroot) {
		this.dynroot = dynroot;
	}


	public String getBind() {
		return bind;
	}


	public void setBind(String bind) {
		this.bind = bind;
	}


	public String getRequired() {
		return required;
	}


	public void setRequired(String required) {
		this.required = required;
	}
	
}
