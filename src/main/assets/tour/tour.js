var LANGUAGES = ['en', 'de', 'fr', 'it', 'es', 'zh'];

function contains(list, code) {
    for (var i = 0; i < list.length; i++) {
        if (list[i] === code) return true;
    }
    return false;
}

function flagOf(code) {
    return document.getElementById(code + '_flag');
}

/* Sets the text of the element with that id. */
function setValue(id, text) {
    var e = document.getElementById(id);
    if (e) e.textContent = text == null ? '' : text;
}

/* Shows only the flags of the given language codes. */
function showFlags(list) {
    for (var i = 0; i < LANGUAGES.length; i++) {
        flagOf(LANGUAGES[i]).style.display = contains(list, LANGUAGES[i]) ? 'inline-block' : 'none';
    }
}

/* Marks the flag of that language code as the selected one. */
function setFlagSelected(code) {
    for (var i = 0; i < LANGUAGES.length; i++) {
        var f = flagOf(LANGUAGES[i]);
        var base = f.className.replace(/ ?selected/g, '');
        f.className = LANGUAGES[i] === code ? base + ' selected' : base;
    }
}

/* Makes the flags of the given language codes clickable (click://<code>_flag), the others not. */
function activateFlags(list) {
    for (var i = 0; i < LANGUAGES.length; i++) {
        var f = flagOf(LANGUAGES[i]);
        var base = f.className.replace(/ ?inactive/g, '');
        f.className = contains(list, LANGUAGES[i]) ? base : base + ' inactive';
    }
}

/* Shows the single-day block (date and times) when flag is true. */
function singleDay(flag) {
    var e = document.getElementById('singleDayBlock');
    if (e) e.style.display = flag ? 'block' : 'none';
}
