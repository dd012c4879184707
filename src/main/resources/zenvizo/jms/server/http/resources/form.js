// JeeFS console: scripts of the admin pages (loaded by every page, body onLoad="checkAll()").

// the help window, reused by every help link
var corporateWindow = null;

// endpoint kinds of the gateway editor, as the TYPE_0 / TYPE_1 radios name them
var endPointTypes = ["ftp", "smb", "queue", "topic", "mail", "http", "fs"];

// URL scheme of each kind that has a URL, and the page variable holding its default URL
var endPointUrls = {ftp: ["ftp", "ftpUrl_"], smb: ["smb", "smbUrl_"], queue: ["rmi", "jmsUrl_"],
	topic: ["rmi", "jmsUrl_"], http: ["http", "httpUrl_"]};

// shows or hides the element with this id (if the page has it); returns the element
function showElement(id, visible) {
	var e = document.getElementById(id);
	if (e) e.style.display = visible ? "" : "none";
	return e;
}

// enables or disables the fields inside an element, so that a hidden section is not sent
function enableFields(e, enabled) {
	if (!e) return;
	var tags = ["input", "select", "textarea"];
	for (var t = 0; t < tags.length; t++) {
		var l = e.getElementsByTagName(tags[t]);
		for (var i = 0; i < l.length; i++) l[i].disabled = !enabled;
	}
}

// sets up the sections of the page that depend on a choice (destination and gateway editors)
function checkAll() {
	if (document.getElementById("dd_messType")) mapAttr();
	if (document.getElementsByName("TYPE_0").length > 0) endPoints();
}

// opens url in the named window, or shows it in win when that window is still open
function openWindow(win, name, url) {
	if (win == null || win.closed) {
		win = window.open(url, name, "width=640,height=560,resizable=yes,scrollbars=yes");
	}
	else {
		win.location.href = url;
	}
	if (win) win.focus();
	return win;
}

// destination editor: the name/value separator and "save data types" are for map messages only
function mapAttr() {
	var sel = document.getElementById("dd_messType");
	if (!sel) return;
	var map = sel.value == "zenvizo.jms.FSMapMessage";
	showElement("dd_mess_type", map);
	showElement("dd_mess_type1", map);
	showElement("dd_mess_type2", map);
	showElement("dd_mess_type3", map);
}

// gateway editor: the FTP / SMB field separator is for map messages only
function mapMessage() {
	for (var i = 0; i < 2; i++) {
		var sel = document.getElementById("messType_" + i);
		if (sel) showElement("fdlSep_" + i, sel.value == "zenvizo.jms.FSMapMessage");
		sel = document.getElementById("smbMessType_" + i);
		if (sel) showElement("smbFdlSep_" + i, sel.value == "zenvizo.jms.FSMapMessage");
	}
}

// gateway editor: shows the fields of the chosen kind of each endpoint (0 read from, 1 write to)
// and disables the others; the connection fields (URL, user, password) are for the kinds that
// have a URL, which gets the kind's default URL when it does not fit the kind
function endPoints() {
	for (var i = 0; i < 2; i++) {
		var radios = document.getElementsByName("TYPE_" + i);
		var type = "";
		for (var j = 0; j < radios.length; j++) {
			if (radios[j].checked) type = radios[j].value;
		}
		for (var t = 0; t < endPointTypes.length; t++) {
			var on = endPointTypes[t] == type;
			showElement(endPointTypes[t] + "Title_" + i, on);
			enableFields(showElement(endPointTypes[t] + "Param_" + i, on), on);
		}
		var kind = endPointUrls[type];
		enableFields(showElement("connectParam_" + i, kind != null), kind != null);
		var url = document.getElementById("epurl_" + i);
		if (kind && url && url.value.indexOf(kind[0] + ":") != 0 && window[kind[1] + i] != null) {
			url.value = window[kind[1] + i];
		}
		displayQueue(i);
	}
	mapMessage();
}

// gateway editor: a queue or topic of this broker (URL = the broker's registry URL) is chosen
// from a list, one of another broker is typed in
function displayQueue(i) {
	var url = document.getElementById("epurl_" + i);
	var registry = document.getElementById("registryUrl");
	if (!url || !registry) return;
	var local = url.value == registry.value;
	showElement("lqa_" + i, local);
	showElement("lqb_" + i, local);
	showElement("lta_" + i, local);
	showElement("ltb_" + i, local);
	showElement("rqa_" + i, !local);
	showElement("rqb_" + i, !local);
	showElement("rta_" + i, !local);
	showElement("rtb_" + i, !local);
}

function displayQueue_0() {
	displayQueue(0);
}

function displayQueue_1() {
	displayQueue(1);
}
