/**
 * Client side of the dictionary tags: the objects and functions that their markup calls.
 * Each control finds the context path in its own url ("/<context>/dict?...").
 */

function _ctx(url) {
	return url.substring(0, url.indexOf('/dict?'));
}

function _values(value) {
	return value ? String(value).split(',') : [];
}

/** Combobox of insertList (combo_normal, combo_group, combo_info, combo_rein). */
function DictCombobox(tar, multi, dictId) {
	this.tar = tar;
	this.multi = multi;
	this.dictId = dictId;
}
DictCombobox.prototype.select = function(value) {
	if (!value) {
		return;
	}
	if (this.multi) {
		this.tar.combobox('setValues', _values(value));
	} else {
		this.tar.combobox('setValue', value);
	}
};
/** Shows the default value of a cascade control once, and loads its target with its children. */
DictCombobox.prototype.selectDefault = function(value) {
	if (!value || this.defaulted || this.tar.combobox('getData').length == 0) {
		return;
	}
	this.defaulted = true;
	this.select(value);
	_rein(value, this.tar.attr('id'));
};

/** Combogrid of insertList (combo_grid). */
function DictCombogrid(tar, multi, dictId) {
	DictCombobox.call(this, tar, multi, dictId);
}
DictCombogrid.prototype.select = function(value) {
	if (value) {
		this.tar.combogrid(this.multi ? 'setValues' : 'setValue', this.multi ? _values(value) : value);
	}
};

/** Combobox of insertList (combo_smart) that asks the server as one types. */
function DictSmartCombobox(tar, dictId, value) {
	this.tar = tar;
	this.dictId = dictId;
	this.value = value;
}

/** Shows the default value after the first load only, so that typing is not undone. */
function smartDefaultValue(dict, value) {
	if (value && !dict.defaulted) {
		dict.defaulted = true;
		dict.tar.combobox('setValue', value);
	}
}

/** Cascade: reloads the control named by the targetName of control name with the children of id. */
function _rein(id, name) {
	var src = $('#' + name);
	var target = $('#' + src.attr('targetName'));
	if (!src.attr('targetName') || target.length == 0) {
		return;
	}
	var opts = target.combobox('options');
	opts.valueField = 'id';
	opts.textField = 'text';
	opts.method = 'get';
	target.combobox('clear');
	target.combobox('reload', _ctx(src.combobox('options').url) + '/dict?method=insertList_combRein&dictId='
			+ target.attr('dictId') + '&dynroot=' + encodeURIComponent(id));
}

/** Radio buttons of insertList (enu_radio). */
function DictRadio(tar, dictId) {
	this.tar = tar;
	this.dictId = dictId;
}
DictRadio.prototype.onClick = function(fn) {
	this.tar.on('click', fn);
};
DictRadio.prototype.onChange = function(fn) {
	this.tar.on('change', fn);
};

/** Checkboxes of insertList (enu_checkbox). */
function DictCheckbox(tar, dictId) {
	DictRadio.call(this, tar, dictId);
}
DictCheckbox.prototype = DictRadio.prototype;

/** Datalist of includeList. */
function DictDatalist(tar, multi, dictId) {
	DictCombobox.call(this, tar, multi, dictId);
}
DictDatalist.prototype.select = function(value) {
	var rows = this.tar.datalist('getRows');
	var values = _values(value);
	for (var i = 0; i < rows.length; i++) {
		if ($.inArray(String(rows[i].id), values) >= 0) {
			this.tar.datalist('selectRow', i);
		}
	}
};

/** Datalist with checkboxes of includeList (bill_checkbox). */
var DictDatalist_checkbox = DictDatalist;

/** Tree of includeTree. */
function DictTree(tar, multi, dictId) {
	DictCombobox.call(this, tar, multi, dictId);
}
DictTree.prototype.tree = function() {
	return this.tar;
};
DictTree.prototype.url = function() {
	return this.tar.tree('options').url;
};
DictTree.prototype.show = function(values) {
	// a readonly tree lets a node be selected or checked only while showing is set
	this.showing = true;
	for (var i = 0; i < values.length; i++) {
		var node = this.tar.tree('find', values[i]);
		if (node) {
			this.tar.tree(this.multi ? 'check' : 'select', node.target);
		}
	}
	this.showing = false;
};

/** Combotree of insertTree. */
function DictCombotree(tar, multi, dictId) {
	DictCombobox.call(this, tar, multi, dictId);
}
DictCombotree.prototype.tree = function() {
	return this.tar.combotree('tree');
};
DictCombotree.prototype.url = function() {
	return this.tar.combotree('options').url;
};
DictCombotree.prototype.show = function(values) {
	if (this.multi) {
		this.tar.combotree('setValues', values);
	} else if (values.length > 0) {
		this.tar.combotree('setValue', values[values.length - 1]);
	}
};

/** A whole tree is loaded: opens the nodes of value and shows them. */
function _synchExpandTo(dict, value, node, data) {
	var values = _values(value);
	for (var i = 0; i < values.length; i++) {
		var found = dict.tree().tree('find', values[i]);
		if (found) {
			dict.tree().tree('expandTo', found.target);
		}
	}
	dict.show(values);
}

/** An asynchronous tree loaded a level: asks once for the path to value, then opens it level by level. */
function _asynchExpandTo(dict, value, node, data) {
	if (value && !dict.values) {
		_asynchFind(dict, {method: 'trackTree', id: value}, _values(value));
	} else {
		_asynchOpen(dict);
	}
}

/** Asks the server for the path to open; values are the ids to show, else the last id of the path. */
function _asynchFind(dict, param, values) {
	dict.values = values || [];
	dict.path = [];
	dict.opened = {};
	dict.done = false;
	$.get(_ctx(dict.url()) + '/dict', $.extend({dictId: dict.dictId}, param), function(ids) {
		dict.path = _values(ids);
		dict.values = values || dict.path.slice(-1);
		_asynchOpen(dict);
	}, 'text');
}

function _asynchOpen(dict) {
	if (!dict.path || dict.done) {
		return;
	}
	var tree = dict.tree();
	for (var i = 0; i < dict.path.length; i++) {
		var node = tree.tree('find', dict.path[i]);
		if (!node) {
			return;
		}
		if ($.inArray(dict.path[i], dict.values) < 0 && node.state == 'closed' && !dict.opened[dict.path[i]]) {
			dict.opened[dict.path[i]] = true;
			var loaded = tree.tree('getChildren', node.target).length > 0;
			tree.tree('expand', node.target);
			if (!loaded) {
				// the load of this level calls back here
				return;
			}
		}
	}
	if (dict.path.length > 0) {
		dict.done = true;
		dict.show(dict.values);
	}
}

/** Smart combotree: the typed text finds the first entry whose label contains it, and opens to it. */
function bindSmartTree(dict) {
	var keys = dict.tar.combo('options');
	keys.keyHandler = $.extend({}, keys.keyHandler, {
		query: function(q) {
			dict.tar.combotree('showPanel');
			_asynchFind(dict, {method: 'trackTreeText', text: q}, null);
		}
	});
	var opts = dict.tar.combotree('options');
	var loaded = opts.onLoadSuccess;
	opts.onLoadSuccess = function(node, data) {
		loaded.apply(this, arguments);
		_asynchOpen(dict);
	};
}

/** Plain select of protoInsertList. */
function ProtoDictCombobox(tar, dictId) {
	this.tar = tar;
	this.dictId = dictId;
}

/** Plain radio buttons of protoInsertList. */
var ProtoDictRadio = ProtoDictCombobox;

/** Plain checkboxes of protoInsertList. */
var ProtoDictCheckbox = ProtoDictCombobox;
