/*
 * A servlet mapped to /dict that answers GET and POST alike, choosing a private handler from the
 * method request parameter. The handlers read dictionary entries, catalogs and groups through
 * DictBuffer's static methods, and most build their JSON by string concatenation. A trailing comma
 * after each element is removed by cutTail before the brackets are added. The tree handlers treat
 * the id _JAVAMAO as the top root whenever no other root is given. Edit locks live in a static map
 * shared by every request and are guarded by a static synchronized method.
 */
package com.prineza.dictionary;

import com.prineza.dictionary.bsd.DictBean;
import com.prineza.dictionary.bsd.DictCatalog;
import com.prineza.dictionary.bsd.DictGroup;
import com.prineza.dictionary.bsd.DictMapping;
import com.prineza.dictionary.bsd.DictService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet(urlPatterns = { "/dict" })
public class DictAction extends HttpServlet {
	
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
	}
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Every method can be called with either verb, because GET is simply passed on to doPost.
		doPost(request,response);
	}
	// An unknown or missing method parameter matches no branch, so res stays empty and the reply
	// body is empty.
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String method = request.getParameter("method");
		// This header is set before any branch runs, so even the early return below sends it.
		response.setHeader("Cache-Control","no-cache,must-revalidate");
		String dictId=request.getParameter("dictId");
		String dynroot=request.getParameter("dynroot");
		
		String res="";
		// Returning here skips the encoding and the writer, so this reply carries no body.
		if("showDictTree".equals(method))
		{
			// 打开可视化字典选择框，不需要什么操作
			return;
		}
		else if("insertList_combNormal".equals(method))
		{
			res=insertList_combNormal(dictId,dynroot);
		}
		else if("insertList_combRein".equals(method))
		{
			res=insertList_combRein(dictId,dynroot);
		}
		else if("insertList_combGroup".equals(method))
		{
			res=insertList_combGroup(dictId,dynroot);
		}
		else if("insertList_combInfo".equals(method))
		{
			res=insertList_combInfo(dictId,dynroot);
		}
		else if("insertList_combGrid".equals(method))
		{
			String columns=request.getParameter("columns");
			res=insertList_combGrid(dictId,columns,dynroot);
		}
		else if("insertList_combSmart".equals(method))
		{
			String text=request.getParameter("q");
			// The default parameter is read only when q is absent, not when q is present but
			// empty.
			if(text==null)
			{
				text=request.getParameter("default");
			}
			res=insertList_combSmart(dictId,text);
		}
		else if("getDictById".equals(method))
		{
			String id=request.getParameter("id");
			res=getDictById(dictId,id);
		}
		else if("getDictByText".equals(method))
		{
			String text=request.getParameter("text");
			res=getDictByText(dictId,text);
		}
		else if("asynchTree".equals(method))
		{
			String id=request.getParameter("id");
			res=asynchTree(dictId,id,dynroot);
		}
		else if("synchTree".equals(method))
		{
			res=synchTree(dictId,dynroot);
		}
		else if("trackTree".equals(method))
		{
			String id=request.getParameter("id");
			res=trackTree(dictId,id);
		}
		else if("trackTreeText".equals(method))
		{
			String text=request.getParameter("text");
			res=trackTreeText(dictId,text);
		}
		else if("schGroup".equals(method))
		{
			res=schGroup();
		}
		else if("vieGroup".equals(method))
		{
			String id=request.getParameter("id");
			res=vieGroup(id);
		}
		else if("updGroup".equals(method))
		{
			// The update and delete branches assign nothing to res, so the client gets an empty
			// body.
			updGroup(request);
		}
		else if("delGroup".equals(method))
		{
			String id=request.getParameter("id");
			delGroup(id);
		}
		else if("schCatalogByGroup".equals(method))
		{
			String id=request.getParameter("id");
			res=schCatalogByGroup(id);
		}
		else if("vieCfg".equals(method))
		{
			String id=request.getParameter("id");
			res=vieCfg(id);
		}
		else if("updCfg".equals(method))
		{
			res=updCfg(request);
		}
		else if("vieDict".equals(method))
		{
			String id=request.getParameter("id");
			String pid=request.getParameter("pid");
			res=vieDict(id,pid,dictId);
		}
		else if("updDict".equals(method))
		{
			res=updDict(request);
		}
		else if("delDict".equals(method))
		{
			String id=request.getParameter("id");
			res=delDict(id,dictId);
		}
		else if("updCache".equals(method))
		{
			String id=request.getParameter("id");
			String cfg=request.getParameter("cfg");
			updCache(id,cfg);
		}
		
		// The encoding must be set before getWriter is called, or the writer would keep the
		// container's default charset.
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(res);
	}

	/**
	 * 获得一级列表Json；
	 */
	private String insertList_combNormal(String dictId, String dynroot) {
		// Each entry is written as {getExp}, with a comma after it. A blank dynroot lists every
		// entry, otherwise only entries whose pid equals dynroot are listed. Two entries give
		// "{a},{b}," and then "[{a},{b}]", while no entries give "[]".
		List<DictBean> list=DictBuffer.getDict(dictId);
		String res="";
		if(_empty(dynroot))
		{
			for(DictBean dict : list)
			{
				res+="{"+DictBuffer.getExp(dict,dictId)+"},";
			}
		}
		else
		{
			for(DictBean dict : list)
			{
				if(dynroot.equals(dict.getPid()))
				{
					res+="{"+DictBuffer.getExp(dict,dictId)+"},";
				}
			}
		}
		res="["+cutTail(res)+"]";
		return res;
	}
	/**
	 * 获得递归列表json；
	 */
	private String insertList_combRein(String dictId, String dynroot) {
		// List-type catalogs filter the flat list by pid, and only the exact id _JAVAMAO returns
		// it unfiltered. Tree-type catalogs take the children of the node whose id is dynroot.
		DictCatalog ca=DictBuffer.getDictCatalogById(dictId);
		List<DictBean> list=null;
		if(ca.isListType())
		{
			if("_JAVAMAO".equals(dynroot))
			{
				list=DictBuffer.getDict(dictId);
			}
			else
			{
				List<DictBean> tmpl=DictBuffer.getDict(dictId);
				list=new ArrayList<DictBean>();
				for(DictBean bean : tmpl)
				{
					if(dynroot.equals(bean.getPid()))
					{
						list.add(bean);
					}
				}
			}
		}
		else
		{
			list=DictBuffer.getDictById(dictId,dynroot).getChildren(dictId);
		}
		String res="";
		for(DictBean dict : list)
		{
			res+="{"+DictBuffer.getExp(dict,dictId)+"},";
		}
		res="["+cutTail(res)+"]";
		return res;
	}

	// Splits exp at commas into a name and a value, and is true when the entry's expression under
	// that name equals the value. For example "grp,A" checks that getExp("grp") is "A". A null or
	// empty exp gives false, and a non-empty exp needs at least one comma.
	private boolean filter(DictBean dict, String exp) {
		if(exp!=null && exp.length()>0)
		{
			String[] nv=exp.split(",");
			String name=nv[0];
			String value=nv[1];
			String ori=dict.getExp(name);
			if(ori.equals(value))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获得分组列表json；
	 */
	private String insertList_combGroup(String dictId, String dynroot) {
		List<DictBean> list=DictBuffer.getDict(dictId);
		String res="";
		if(_empty(dynroot))
		{
			for(DictBean dict : list)
			{
				// This filters like insertList_combNormal and adds a group property, e.g.
				// {...,"group":"A"}.
				res+="{"+DictBuffer.getExp(dict,dictId)+",\"group\":\""+dict.getExp("grp")+"\"},";
			}
		}
		else
		{
			for(DictBean dict : list)
			{
				if(dynroot.equals(dict.getPid()))
				{
					res+="{"+DictBuffer.getExp(dict,dictId)+",\"group\":\""+dict.getExp("grp")+"\"},";
				}
			}
		}
		res="["+cutTail(res)+"]";
		return res;
	}
	
	/**
	 * 获得带说明信息的列表json；
	 */
	private String insertList_combInfo(String dictId, String dynroot) {
		List<DictBean> list=DictBuffer.getDict(dictId);
		String res="";
		if(_empty(dynroot))
		{
			for(DictBean dict : list)
			{
				// This filters like insertList_combNormal, but each object also carries an info
				// property.
				res+="{"+DictBuffer.getExp(dict,dictId)+",\"info\":\""+dict.getExp("info")+"\"},";
			}
		}
		else
		{
			for(DictBean dict : list)
			{
				if(dynroot.equals(dict.getPid()))
				{
					res+="{"+DictBuffer.getExp(dict,dictId)+",\"info\":\""+dict.getExp("info")+"\"},";
				}
			}
		}
		res="["+cutTail(res)+"]";
		return res;
	}
	
	/**
	 * 获得多列表格列表json；
	 */
	private String insertList_combGrid(String dictId, String columns, String dynroot) {
		// The columns parameter must be present, since it is split at once. With columns
		// "id,text,code", an entry 1/One whose code is X becomes
		// {"id":"1","text":"One","code":"X"}.
		String[] cols=columns.split(",");
		List<DictBean> list=DictBuffer.getDict(dictId);
		String res="";
		if(_empty(dynroot))
		{
			for(DictBean dict : list)
			{
				res+="{\"id\":\""+dict.getId()+"\",\"text\":\""+dict.getLabel()+"\",";
				for(String col : cols)
				{
					// id and text are written first for every row, so repeating them in columns
					// would add duplicate keys.
					if(!col.equalsIgnoreCase("id") && !col.equalsIgnoreCase("text"))
					{
						res+="\""+col+"\":\""+dict.getExp(col)+"\",";
					}
				}
				// This removes the comma after the last property before the object is closed; if
				// only id and text were written, it removes the comma after text.
				res=cutTail(res)+"},";
			}
		}
		else
		{
			for(DictBean dict : list)
			{
				if(dynroot.equals(dict.getPid()))
				{
					res+="{\"id\":\""+dict.getId()+"\",\"text\":\""+dict.getLabel()+"\",";
					for(String col : cols)
					{
						if(!col.equalsIgnoreCase("id") && !col.equalsIgnoreCase("text"))
						{
							res+="\""+col+"\":\""+dict.getExp(col)+"\",";
						}
					}
					res=cutTail(res)+"},";
				}
			}
		}
		res="["+cutTail(res)+"]";
		return res;
	}
	
	/**
	 * 获得拟标下拉列表json；
	 */
	private String insertList_combSmart(String dictId, String text) throws UnsupportedEncodingException {
		if(text==null)
		{
			text="";
		}
		// The parameter's characters are turned back into their ISO-8859-1 bytes and decoded as
		// UTF-8. This recovers UTF-8 text that the container decoded as ISO-8859-1.
		text=new String(text.getBytes("ISO8859-1"),"UTF-8");
		// Ideographic spaces become plain spaces, and the quote, percent, underscore and
		// double-quote characters are stripped before the search.
		text=text.replaceAll("\u3000", " ");
		text=text.replaceAll("'", "");
		text=text.replaceAll("%", "");
		text=text.replaceAll("_", "");
		text=text.replaceAll("\"", "");
		text=text.trim();
		// A double space at index 0 is impossible here because trim ran first. Each pass shortens
		// every run, so four spaces become two and then one.
		while(text.indexOf("  ")>0)
		{
			text=text.replaceAll("  ", " ");
		}
		// The single spaces left are turned into commas, so "red  apple" is passed on as
		// "red,apple".
		text=text.replaceAll(" ", ",");
		List<DictBean> list=DictBuffer.getListLikeLabel(dictId,text,10);
		// No match gives an empty string, not the "[]" that the other list handlers return.
		if(list==null || list.size()==0)
		{
			return "";
		}
		String res="";
		for(DictBean dict : list)
		{
			res+="{"+DictBuffer.getExp(dict,dictId)+"},";
		}
		res="["+cutTail(res)+"]";
		return res;
	}
	
	/**
	 * 生成树的级联列表json；
	 */
	private String asynchTree(String dictId, String id, String dynroot) {
		// An empty id falls back to dynroot, and then to _JAVAMAO, so a first request without an
		// id loads the configured root.
		String res="";
		if(id==null || id.equals(""))
		{
			id=dynroot;
		}
		if(id==null || id.equals(""))
		{
			id="_JAVAMAO";
		}
		String state="";
		DictBean root=DictBuffer.getDictById(dictId,id);
		List<DictBean> list=root.getChildren(dictId);
		int n=0;
		for(DictBean dict : list)
		{
			state="";
			if(dict.getChildren(dictId).size()>0)
			{
				// 有子节点时标记为折叠状态
				state=",\"state\":\"closed\"";
			}
			res+="{"+DictBuffer.getExp(dict,dictId)+state+"},";
			// The check runs before n is incremented and after the entry is appended, so the loop
			// breaks once n reaches 101. That happens on the 102nd child, so at most 102 children
			// are sent.
			if(n++>100)
			{
				break;
			}
		}
		// On the first load, id equals dynroot and the root is returned as a single node that
		// wraps its children. When a node is expanded, its children are returned bare.
		if(id.equals(dynroot))
		{
			res="[{"+DictBuffer.getExp(root,dictId)+",\"children\":["+cutTail(res)+"]}]";
		}
		else
		{
			res="["+cutTail(res)+"]";
		}
		return res;
	}

	/**
	 * 生成树的级联列表json；
	 */
	private String synchTree(String dictId, String dynroot) {
		// The whole subtree is built in one call through the recursive getTreeCode.
		String rootId="_JAVAMAO";
		if(dynroot!=null && !dynroot.equals(""))
		{
			rootId=dynroot;
		}
		String res="";
		DictBean root=DictBuffer.getDictById(dictId,rootId);
		res=getTreeCode(root,dictId);
		if(rootId.equals("_JAVAMAO"))
		{
			// For the top root only the array is wanted, and ,"children": is exactly 12
			// characters, so substring(12) leaves "[...]". A root with no children gives "" and is
			// sent as "[]".
			res=res.length()>0 ? res.substring(12) : "[]";
		}
		else
		{
			res="[{"+DictBuffer.getExp(root,dictId)+res+"}]";
		}
		return res;
	}

	/**
	 * 获得将字典树写入客户端的代码；
	 */
	private String getTreeCode(DictBean root, String dictId) {
		// Recursion goes as deep as the tree. A leaf returns "", so it gets no children key, and a
		// node with children A and B yields ,"children":[{A...},{B...}].
		String res="";
		List<DictBean> list=root.getChildren(dictId);
		if(list.size()>0)
		{
			for(DictBean dict : list)
			{
				res+="{"+DictBuffer.getExp(dict,dictId)+getTreeCode(dict,dictId)+"},";
			}
			res=",\"children\":["+cutTail(res)+"]";
		}
		return res;
	}

	/**
	 * 根据节点ID，定位展开节点；
	 */
	private String trackTree(String dictId, String id) {
		// id may hold several ids separated by commas, but a leading comma (indexOf 0) keeps the
		// whole string as one id. Ids not found are skipped. Each id is appended, and its
		// ancestors below _JAVAMAO are put in front of everything gathered so far. For a with
		// parent p and b with parent q, the result is "q,p,a,b".
		String res="";
		String[] ids=null;
		if(id.indexOf(",")>0)
		{
			ids=id.split(",");
		}
		else
		{
			ids=new String[]{id};
		}
		for(String dd : ids)
		{
			DictBean dict=DictBuffer.getDictById(dictId,dd);
			if(dict==null)
			{
				continue;
			}
			res+=","+dict.getId();
			for(DictBean pdict=dict.getParent(dictId);pdict!=null;pdict=pdict.getParent(dictId))
			{
				if(pdict.getId().equals("_JAVAMAO"))
				{
					break;
				}
				res=","+pdict.getId()+res;
			}
		}
		if(res.length()>0)
		{
			// Every id and ancestor was added with a leading comma, so only the first character
			// needs to be removed.
			res=res.substring(1);
		}
		return res;
	}
	
	/**
	 * 根据名称文字，定位展开节点；
	 */
	private String trackTreeText(String dictId, String text) throws UnsupportedEncodingException {
		// The text is re-decoded in the same way as in insertList_combSmart. The first label match
		// is returned with its ancestors first, so child c under p gives "p,c", and _JAVAMAO is
		// left out.
		if(text==null)
		{
			return "";
		}
		text=new String(text.getBytes("ISO8859-1"),"UTF-8");
		text=text.trim();
		if(text.equals(""))
		{
			return "";
		}
		String res="";
		DictBean dict=DictBuffer.getDictLikeLabel(dictId,text);
		if(dict==null)
		{
			return "";
		}
		res=dict.getId();
		for(DictBean pdict=dict.getParent(dictId);pdict!=null;pdict=pdict.getParent(dictId))
		{
			if(pdict.getId().equals("_JAVAMAO"))
			{
				break;
			}
			res=pdict.getId()+","+res;
		}
		return res;
	}
	
	/**
	 * 根据Id获得节点信息；
	 */
	private String getDictById(String dictId, String id) {
		DictBean dict=DictBuffer.getDictById(dictId,id);
		return dict.getJson();
	}
	
	/**
	 * 根据名称，定位节点；
	 */
	private String getDictByText(String dictId, String text) throws UnsupportedEncodingException {
		text=new String(text.getBytes("ISO8859-1"),"UTF-8");
		DictBean dict=DictBuffer.getDictByLabel(dictId,text);
		return dict.getJson();
	}

	public void destroy() 
	{
		super.destroy();
	}

	// This removes the last character whatever it is, so callers only pass strings that end in a
	// comma or are empty. Empty input stays empty, which is why an empty list becomes "[]".
	private String cutTail(String res) {
		if(res.length()>0)
		{
			return res.substring(0, res.length()-1);
		}
		return res;
	}

	private boolean _empty(String dynroot)
	{
		// Whitespace-only counts as empty, so a dynroot of " " lists every entry.
		if(dynroot==null || dynroot.trim().equals(""))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 查询所有字典分组；
	 */
	private String schGroup() {
		// Only groups that report isEditable are included in the array.
		List<DictGroup> glist=DictBuffer.schDictGroup();
		String res="";
		for(DictGroup dict : glist)
		{
			if(dict.isEditable())
			{
				res+=dict.getJson()+",";
			}
		}
		res="["+cutTail(res)+"]";
		return res;
	}
	
	/**
	 * 查看单个字典分组；
	 */
	private String vieGroup(String group) {
		// A blank id returns the JSON of a new, empty group. Otherwise the group is looked up
		// under the id with ".xml" appended.
		DictGroup dict;
		if(group==null || group.length()==0)
		{
			dict=new DictGroup();
		}
		else
		{
			dict=DictBuffer.schDictGroup(group+".xml");
		}
		return dict.getJson();
	}

	// Builds a new group from the request. The database url, username and password are set only
	// when url is non-empty.
	private void updGroup(HttpServletRequest request) {
		DictGroup group=new DictGroup();
		group.setId(request.getParameter("id"));
		group.setDesc(request.getParameter("desc"));
		String dbUrl=request.getParameter("url");
		if(dbUrl!=null && dbUrl.length()>0)
		{
			group.setDbUrl(dbUrl);
			group.setDbUsername(request.getParameter("username"));
			group.setDbPassword(request.getParameter("password"));
		}
		DictBuffer.updDictGroup(group);
	}

	private void delGroup(String group) {
		DictBuffer.delDictGroup(group);
	}

	private String schCatalogByGroup(String groupid) {
		List<DictCatalog> glist=DictBuffer.schDictCatalogByGroup(groupid);
		String res="";
		for(DictCatalog dict : glist)
		{
			// Each catalog becomes id, text (its tabledesc) and edit, with edit sent as the string
			// "true" or "false".
			res+="{\"id\":\""+dict.getId()+"\",\"text\":\""+dict.getTabledesc()+"\",\"edit\":\""+dict.isEdit()+"\"},";
		}
		res="["+cutTail(res)+"]";
		return res;
	}

	private String vieCfg(String id) {
		DictCatalog dc=DictBuffer.getDictCatalogById(id);
		// An unknown id is logged, and a new catalog with style T#D#N is returned instead of an
		// error.
		if(dc==null)
		{
			DictBuffer.log("未找到字典目录"+id);
			dc=new DictCatalog();
			dc.setStyle("T#D#N");
			return dc.getJson().toJSONString();
		}
		return dc.getJson().toJSONString();
	}

	// The id parameter is required and stored in upper case. The style is joined from style_struct
	// and style_store with a fixed #N, so T and D give "T#D#N".
	private String updCfg(HttpServletRequest request) {
		String group=request.getParameter("group");//根据所在分组找到字典目录文件
		DictCatalog reqdc=new DictCatalog();
		reqdc.setId(request.getParameter("id").toUpperCase());
		reqdc.setTabledesc(request.getParameter("tabledesc"));
		reqdc.setTablename(request.getParameter("tablename"));
		reqdc.setRoot(request.getParameter("root"));
		reqdc.setStyle(request.getParameter("style_struct")
				+"#"+request.getParameter("style_store")+"#N");
		reqdc.setOrderBy(request.getParameter("orderBy"));
		reqdc.setMode(request.getParameter("mode"));
		DictMapping mapping;
		// Mode "0" builds the mapping from the mode1 id, pid and label parameters; any other mode
		// uses the mode2 code, sequence, label and depth parameters.
		if(reqdc.getMode().equals("0"))
		{
			mapping=new DictMapping(request.getParameter("mode1_id"),
									request.getParameter("mode1_pid"),
									request.getParameter("mode1_label"),
									reqdc.isListType());
		}
		else
		{
			mapping=new DictMapping(request.getParameter("mode2_code"),
									request.getParameter("mode2_sequence"),
									request.getParameter("mode2_label"),
									request.getParameter("mode2_depth"));
		}
		reqdc.setMapping(mapping);
		reqdc.setPattern(request.getParameter("pattern"));
		reqdc.setEdit(Boolean.parseBoolean(request.getParameter("edit")));
		reqdc.setSql(request.getParameter("sql"));
		reqdc.setExp(request.getParameter("exp"));
		reqdc.setGroup(group);
		// With no driver URL, the database URL of the group stored under group+".xml" is used.
		if(reqdc.getDriverUrl()==null || reqdc.getDriverUrl().length()==0)
		{
			reqdc.setDriverUrl(DictBuffer.schDictGroup(group+".xml").getDbUrl());
		}
		
		DictBuffer.addCatalog(group, reqdc);
		return "";
	}

	private String vieDict(String id, String pid, String dictId) {
		DictBean dict;
		// A blank id returns a new blank entry that already has the requested pid.
		if(id==null || id.length()==0)
		{
			dict=new DictBean("","","");
			dict.setPid(pid);
		}
		else
		{
			dict=DictBuffer.getDictById(dictId, id);
		}
		return dict.getJson();
	}

	private String updDict(HttpServletRequest request) {
		String id=request.getParameter("id");
		String pid=request.getParameter("pid");
		String label=request.getParameter("text");
		String dictId=request.getParameter("dictId");
		DictBean dict=null;
		boolean add=false;
		// With an id, the stored entry is updated; without one, a new entry is added. pid and
		// label are overwritten in both cases.
		if(id!=null && id.length()>0)
		{
			dict=DictBuffer.getDictById(dictId, id);
			add=false;
		}
		else
		{
			dict=new DictBean();
			add=true;
		}
		dict.setPid(pid);
		dict.setLabel(label);
		if(add)
		{
			DictBuffer.addDict(dictId, dict);
		}
		else
		{
			DictBuffer.updDict(dictId, dict);
		}
		return dict.getJson();
	}

	// This always answers "1".
	private String delDict(String id, String dictId) {
		DictBuffer.delDict(dictId,id);
		return "1";
	}

	// A blank id answers "0". When cfg is "true", the catalog configuration cache is refreshed
	// before the data cache.
	private String updCache(String dictid, String cfg) {
		if(dictid==null || dictid.equals(""))
		{
			return "0";
		}
		if("true".equals(cfg))
		{
			DictBuffer.updCfgCache(dictid);
		}
		DictBuffer.updCache(dictid);
		return "1";
	}
	
	// Tries to take the edit lock on dictId for the caller's session and prints true or false.
	private String lock(HttpServletRequest request, HttpServletResponse response)
	{
		response.setHeader("Cache-Control","no-cache,must-revalidate");
		HttpSession session=request.getSession();
		String dictId=request.getParameter("dictId");
		boolean canEdit;
		try {
			canEdit = lock(dictId,session.getId(),true);
			response.getWriter().print(canEdit);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	// Maps each dictionary id to the session id that holds its lock. It is static, so every
	// request to this servlet class shares it.
	private static Map<String,String> locks=new HashMap<String,String>();
	// Locking succeeds only when no session holds the dictionary, even if the same session asks
	// again. Unlocking removes the entry only for the holding session, yet it returns true in
	// every case.
	private synchronized static boolean lock(String dictid,String sessionid,boolean lock)
	{
		if(lock)
		{
			if(locks.get(dictid)!=null)
			{
				return false;
			}
			else
			{
				locks.put(dictid, sessionid);
				return true;
			}
		}
		else
		{
			if(locks.get(dictid)==null)
			{
				return true;
			}
			else
			{
				if(locks.get(dictid).equals(sessionid))
				{
					locks.remove(dictid);
					return true;
				}
				else
				{
					return true;
				}
			}
		}
	}
	
	// Null gives "". Characters above 255 become decimal references, so U+4E2D becomes "&#20013;",
	// and all other characters are copied unchanged.
	private static String covertCode(String content) 
	{
	   if (content == null) 
	   {
		   return "";
	   } 
	   else 
	   {
	      String res="";
	      for(int i=0;i<content.length();i++)
	      {
	    	  char ch=content.charAt(i);
	    	  if(ch>255)
	    	  {
	    		  res+="&#"+(int)ch+";"; 
	    	  }
	    	  else
	    	  {
	    		  res+=ch;
	    	  }
	      }
	      
	      return res;
	   }
	}
	
	private DictService getService()
	{
		return DictBuffer.getService();
	}
}
