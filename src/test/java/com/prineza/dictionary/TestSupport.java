package com.prineza.dictionary;

import com.prineza.common.Constant;
import com.prineza.dictionary.taglib.BaseTagLib;
import com.prineza.dictionary.taglib.InsertListTagLib;
import com.prineza.toolkit.jdbc.DBUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * Fills the test database with the demo schema, empties the test catalog folder, and runs the
 * servlet and the tags as the container does.
 */
public class TestSupport {

	private static boolean prepared;

	public static synchronized void prepare() throws Exception {
		if (prepared) {
			return;
		}
		prepared = true;
		DBUtil db = new DBUtil("jdbc.properties");
		String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/dictionary_demo.sql")), StandardCharsets.UTF_8);
		for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
			if (sql.trim().length() > 0 && !db.execute(sql)) {
				throw new IllegalStateException(sql);
			}
		}
		File folder = new File(Constant.getConstant("dictionary.dictCfg"));
		folder.mkdirs();
		for (File file : folder.listFiles()) {
			file.delete();
		}
		// the first tag drawn copies the shipped catalogs into the folder
		InsertListTagLib tag = new InsertListTagLib();
		tag.setDictId("DICTIONARY_DBTYPE");
		tag.setName("dbtype");
		render(tag);
	}

	public static String call(String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/dictionary/dict");
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new DictAction().doGet(request, response);
		return response.getContentAsString();
	}

	/** A text as it reaches the servlet on a host that reads the query as ISO-8859-1. */
	public static String iso(String text) {
		return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
	}

	public static String render(BaseTagLib tag) throws Exception {
		MockServletContext context = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
		MockHttpServletRequest request = new MockHttpServletRequest(context);
		request.setContextPath("/dictionary");
		MockHttpServletResponse response = new MockHttpServletResponse();
		response.setCharacterEncoding("UTF-8");
		tag.setPageContext(new MockPageContext(context, request, response));
		tag.doStartTag();
		return response.getContentAsString();
	}
}
