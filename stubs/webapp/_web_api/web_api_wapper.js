/*
 * Stand-in for /_web_api/web_api_wapper.js, the browser half of the framework, which this code base
 * does not hold. It defines only the members that the scripts written by WebGrid, WebForm and the
 * controls call, so that the pages run; the widgets (date picker, drop-down, editor) do nothing.
 */
var $api = { fn: {}, lang: { grid: { _wg_goto_page: "转到页：" }, form: {} } };
var $wapper = { fn: window, sHiddenFrameName: "w_hidden", api: {} };

$api.fn._IE = function () { return false; };
$api.fn._IE11 = function () { return false; };
$api.fn.sUploadFolderInEditor = "";
$api.fn.htmlEncode = function (s) {
	return String(s).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;").replace(/"/g, "&quot;");
};
$api.fn.writeAjaxPageAnchor = function () {};
$api.fn.writeAjaxPageSelect = function () {};

/* Adds (bAdd) or removes one value in a comma-separated list. */
function setValueBySplit(sList, sValue, bAdd) {
	var a = sList ? String(sList).split(",") : [], r = [];
	for (var i = 0; i < a.length; i++) if (a[i] !== String(sValue) && a[i] !== "") r.push(a[i]);
	if (bAdd) r.push(sValue);
	return r.join(",");
}
function showDateTime() {}
function showDate2() {}
function hideDropDownFrame() {}
function writeDHEdFrame() {}

$wapper.api.include = function () {};
$wapper.afterAjaxFormLoad = function () {};

/* Page remark: "N records, page i/n" and links to the pages, as query-string changes. */
function pageURL(sKey, nPage) {
	var sSearch = location.search.replace(new RegExp("([?&])" + sKey + "=[^&]*&?"), "$1").replace(/[?&]$/, "");
	return location.pathname + sSearch + (sSearch ? "&" : "?") + sKey + "=" + nPage;
}
$wapper.api.writePageInfo = function (nRecords, nPageSize, nPage, nPages) {
	document.write("共" + nRecords + "条，第" + nPage + "/" + nPages + "页 ");
};
$wapper.api.writeAjaxPageInfo = $wapper.api.writePageInfo;
$wapper.api.writePageAnchor = function (nPage, nPages, sKey) {
	for (var i = 1; i <= nPages; i++)
		document.write(i == nPage ? " " + i + " " : " <a href=\"" + pageURL(sKey, i) + "\">" + i + "</a> ");
};
$wapper.api.writePageSelect = function () {};
$wapper.api.writePageTextBox = function () {};

$wapper.api.getForm = function (sName) {
	var form = {
		ajax_form: "", sHiddenFrameName: "w_hidden", encrypt: false, sDHEditorList: "", sFormName: "",
		setFormName: function (sFormName) { this.sFormName = sFormName; },
		dealWithDHEditor: function () {},
		afterAjaxLoad: null
	};
	return ($wapper.fn[sName] = form);
};

$wapper.api.getGrid = function (sName) {
	var grid = {
		sGridId: "", ajax_grid: "", sHiddenFrameName: "w_hidden", sDatabaseTableName: "", sDataSourceProvider: "",
		sIdFields: "", onRowClick: null,
		rowSelector: {
			bMultiSelect: false,
			setSelectedCSS: function () {},
			select: function () {},
			onHeaderCheckbox: function () {}
		},
		setRowSelector: function (sObj, bMulti) { this.rowSelector.bMultiSelect = bMulti; },
		setIdFields: function (sFields) { this.sIdFields = sFields; },
		setDatabaseTableName: function (sTable) { this.sDatabaseTableName = sTable; },
		setDebug: function () {},
		fillSearchCtrlValue: function () {},
		maskOrderField: function () {},
		saveRowSelection: function () {},
		loadRowSelection: function () {},
		editRecord: function () {},
		/* Sorts by the column's OrderExp, switching between ascending and descending. */
		resetOrder: function (nColumn, sKey) {
			var td = document.getElementById("tdHeader_" + this.sGridId + "_" + nColumn);
			var sOrder = td.getAttribute("OrderExp");
			var m = location.search.match(new RegExp("[?&]" + sKey + "=([^&]*)"));
			if (m && decodeURIComponent(m[1].replace(/\+/g, " ")) == sOrder) sOrder += " desc";
			location.href = pageURL(sKey, encodeURIComponent(sOrder));
		}
	};
	return grid;
};
