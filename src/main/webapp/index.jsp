<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="dict" uri="/WEB-INF/dictionary.tld" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>数据字典示例</title>
<link rel="stylesheet" href="webjars/jquery-easyui/1.5.21/css/easyui.css">
<script src="webjars/jquery-easyui/1.5.21/js/jquery.min.js"></script>
<script src="webjars/jquery-easyui/1.5.21/js/jquery.easyui.min.js"></script>
<script src="dictionary/dictionary.js"></script>
<style>body{font:13px sans-serif} td{padding:4px 8px;vertical-align:top}</style>
</head>
<body>
<h3>数据字典示例</h3>
<table>
<tr><td>insertList combo_normal</td><td><dict:insertList dictId="DEMO_BOOK" name="book" style="combo_normal" value="2"/></td></tr>
<tr><td>insertList combo_group</td><td><dict:insertList dictId="DEMO_BOOK" name="bookgroup" style="combo_group" value="4"/></td></tr>
<tr><td>insertList combo_info</td><td><dict:insertList dictId="DEMO_BOOK" name="bookinfo" style="combo_info" value="3"/></td></tr>
<tr><td>insertList combo_grid</td><td><dict:insertList dictId="DEMO_BOOK" name="bookgrid" style="combo_grid:{text:书名,author:作者,publish:出版社,panelWidth:360}" value="5"/></td></tr>
<tr><td>insertList combo_smart</td><td><dict:insertList dictId="DEMO_REGION" name="smart" style="combo_smart" value="3201"/></td></tr>
<tr><td>insertList combo_rein</td><td><dict:insertList dictId="DEMO_REGION" name="province" style="combo_rein:{target:city,load:true}"/>
	<dict:insertList dictId="DEMO_REGION" name="city" style="combo_rein"/></td></tr>
<tr><td>insertList enu_radio / enu_checkbox</td><td><dict:insertList dictId="DICTIONARY_DBTYPE" name="dbtype" style="enu_radio" value="mysql"/><br>
	<dict:insertList dictId="DICTIONARY_ENCODE" name="encode" style="enu_checkbox" value="utf8,gbk"/></td></tr>
<tr><td>insertTree synch / asynch / smart</td><td><dict:insertTree dictId="DEMO_REGION" name="area" style="synch_single" value="3104"/>
	<dict:insertTree dictId="DEMO_REGION" name="area2" style="asynch_single" value="320102"/>
	<dict:insertTree dictId="DEMO_REGION" name="area3" style="smart_single"/></td></tr>
<tr><td>includeList bill_normal / bill_grid / bill_checkbox</td><td>
	<div style="display:flex;gap:8px">
	<div style="width:160px"><dict:includeList dictId="DEMO_BOOK" name="books" style="bill_normal" value="1" cssHeight="180px" title="图书"/></div>
	<div style="width:320px"><dict:includeList dictId="DEMO_BOOK" name="bookcols" style="bill_grid:{text:书名,author:作者}" value="6" cssHeight="180px" title="图书与作者"/></div>
	<div style="width:160px"><dict:includeList dictId="DICTIONARY_ENCODE" name="encodes" style="bill_checkbox" cssHeight="180px" title="字符编码"/></div>
	</div></td></tr>
<tr><td>includeTree asynch / synch_multi</td><td>
	<div style="display:flex;gap:8px">
	<div style="width:200px"><dict:includeTree dictId="DEMO_REGION" name="regiontree" style="asynch_single" value="320104"/></div>
	<div style="width:200px"><dict:includeTree dictId="DEMO_REGION" name="regionchecks" style="synch_multi" value="1101,3101"/></div>
	</div></td></tr>
<tr><td>protoInsertList</td><td><dict:protoInsertList dictId="DEMO_BOOK" name="pbook" style="combo_normal" value="2"/>
	<dict:protoInsertList dictId="DEMO_BOOK" name="pgroup" style="combo_group" value="5"/>
	<dict:protoInsertList dictId="DICTIONARY_DBTYPE" name="pdbtype" style="enu_radio" value="dm"/>
	<dict:protoInsertList dictId="DICTIONARY_ENCODE" name="pencode" style="enu_checkbox" value="gbk"/></td></tr>
</table>
</body>
</html>
