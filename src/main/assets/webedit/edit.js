/*
 * The note body editor that WebEditView drives: a contenteditable div edited with
 * document.execCommand. Changes, the text state at the caret and clicks go back to the app through
 * the "Android" object that WebEditView adds.
 */
var editor, range = null;

// The body as saved: the reload stamps that replaceImage puts on image sources are dropped.
function html() {
    return editor.innerHTML.replace(/(<img[^>]*src="[^"?]*)\?\d+"/g, '$1"');
}

function changed() {
    Android.onChange(html(), document.queryCommandEnabled('undo'), document.queryCommandEnabled('redo'));
}

// "rgb(255, 0, 0)" becomes "#ff0000"; a transparent colour becomes "".
function hex(c) {
    var m = /rgba?\((\d+),\s*(\d+),\s*(\d+)(?:,\s*([\d.]+))?\)/.exec(c);
    if (!m) return c;
    if (m[4] === '0') return '';
    return '#' + [m[1], m[2], m[3]].map(function (v) {
        return ('0' + (+v).toString(16)).slice(-2);
    }).join('');
}

function state() {
    var types = ['bold', 'italic', 'underline', 'strikeThrough', 'subscript', 'superscript'].filter(function (c) {
        return document.queryCommandState(c);
    });
    Android.onState(window.getSelection().toString(), types.join(','), String(document.queryCommandValue('fontSize')),
        hex(document.queryCommandValue('foreColor')), hex(document.queryCommandValue('backColor')));
}

function inEditor(s) {
    return s.rangeCount > 0 && editor.contains(s.getRangeAt(0).commonAncestorContainer);
}

// Commands sent while the editor has no caret (e.g. after picking an image) act where the caret
// last was, or at the end of the body (set before focus, which would put the caret at the start).
function restore() {
    var s = window.getSelection();
    if (inEditor(s)) return editor.focus();
    if (!range) {
        range = document.createRange();
        range.selectNodeContents(editor);
        range.collapse(false);
    }
    s.removeAllRanges();
    s.addRange(range);
    editor.focus();
}

function exec(cmd, value) {
    restore();
    document.execCommand(cmd, false, value == null ? '' : value); // a null would become e.g. <hr id="null">
    changed();
    state();
}

// The body is reported as given, so the app still knows its own placeholder (the page would
// write its attributes back in other quotes); the undo steps of the body before it are not shown.
function setHtml(h) {
    editor.innerHTML = h;
    range = null;
    Android.onChange(h, false, false);
}

function setBaseFontSize(px) {
    editor.style.fontSize = px + 'px';
}

function attr(s) {
    return s.replace(/&/g, '&amp;').replace(/"/g, '&quot;').replace(/</g, '&lt;');
}

// Several images inserted one after another each get their own line.
function insertImage(src, alt, multi) {
    var img = '<img src="' + attr(src) + '" alt="' + attr(alt) + '">';
    exec('insertHTML', multi ? img + '<br>' : img);
}

// Images are matched by file name, so "../a.jpg" and "file:///.../a.jpg" find the same one.
function eachImage(src, fn) {
    var name = src.split('?')[0].split('/').pop();
    [].slice.call(editor.getElementsByTagName('img')).forEach(function (img) {
        if ((img.getAttribute('src') || '').split('?')[0].split('/').pop() === name) fn(img);
    });
}

function deleteImage(src) {
    eachImage(src, function (img) {
        img.parentNode.removeChild(img);
    });
    changed();
}

// The file behind the image was rewritten: a new stamp makes the page load it again.
function replaceImage(src) {
    eachImage(src, function (img) {
        img.setAttribute('src', img.getAttribute('src').split('?')[0] + '?' + Date.now());
    });
    changed();
}

window.onload = function () {
    editor = document.getElementById('editor');
    editor.addEventListener('input', changed);
    editor.addEventListener('click', function (e) {
        var t = e.target, a = t.closest('a');
        if (t.tagName === 'IMG') {
            var src = t.src.split('?')[0];
            Android.onBodyClick(src, src.indexOf('file:') === 0 ? '1' : '0', 'Image');
        } else if (a) {
            Android.onBodyClick(a.href, a.href, 'Link');
        } else {
            Android.onBodyClick('', '', 'None');
        }
    });
    document.addEventListener('selectionchange', function () {
        var s = window.getSelection();
        if (inEditor(s)) range = s.getRangeAt(0);
        state();
    });
    Android.onReady();
};
