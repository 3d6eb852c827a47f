// Helpers shared by healthsherpa.js and health-drugs.js: finding fields and buttons by the
// words a person reads on the page, setting values the page's own scripts see, reading
// labelled values, waiting with a time limit and turning dates into another format.
(function () {
  function norm(s) { return String(s == null ? '' : s).replace(/\s+/g, ' ').trim().toLowerCase(); }
  function visible(el) { return !el.hidden && el.type !== 'hidden' && !el.closest('[hidden]'); }
  function matches(text, words) {
    var t = norm(text);
    return t !== '' && words.some(function (w) { return t.indexOf(norm(w)) >= 0; });
  }
  function labelOf(el) {
    if (el.labels && el.labels.length) return el.labels[0].textContent;
    var id = el.getAttribute('aria-labelledby');
    var by = id && document.getElementById(id);
    return by ? by.textContent : '';
  }
  // A label's text first, then name, id, placeholder and aria-label.
  function field(words) {
    var all = Array.prototype.filter.call(document.querySelectorAll('input, select, textarea'), visible);
    var readers = [labelOf,
      function (el) { return el.name; }, function (el) { return el.id; },
      function (el) { return el.placeholder; }, function (el) { return el.getAttribute('aria-label'); }];
    for (var i = 0; i < readers.length; i++) {
      for (var j = 0; j < all.length; j++) if (matches(readers[i](all[j]), words)) return all[j];
    }
    return null;
  }
  // Within scope when given, else the whole page.
  function button(words, scope) {
    var all = (scope || document).querySelectorAll('button, [role=button], a, input[type=submit], input[type=button]');
    for (var i = 0; i < all.length; i++) {
      var el = all[i];
      if (visible(el) && !el.disabled && matches(el.textContent || el.value || el.getAttribute('aria-label'), words)) return el;
    }
    return null;
  }
  // Sets through the element's own prototype setter, so frameworks that track the value see
  // the change, then fires input and change. A select takes an option by value or text.
  function setValue(el, value) {
    value = String(value);
    if (el.tagName === 'SELECT') {
      var opt = Array.prototype.find.call(el.options, function (o) {
        return norm(o.value) === norm(value) || norm(o.textContent) === norm(value);
      });
      if (!opt) return false;
      value = opt.value;
    }
    var proto = Object.getPrototypeOf(el);
    var setter = Object.getOwnPropertyDescriptor(proto, 'value');
    if (setter && setter.set) setter.set.call(el, value); else el.value = value;
    el.dispatchEvent(new Event('input', { bubbles: true }));
    el.dispatchEvent(new Event('change', { bubbles: true }));
    return true;
  }
  // The value beside a label: a dt's dd, a th's td, or the next element after the label.
  function labelled(words) {
    var all = document.querySelectorAll('dt, th, label, strong, span, div');
    for (var i = 0; i < all.length; i++) {
      var el = all[i];
      if (el.children.length > 0 || !matches(el.textContent, words)) continue;
      var next = el.nextElementSibling;
      var text = next ? next.textContent.trim() : '';
      if (text) return text;
    }
    return null;
  }
  // Resolves with the first truthy value of check, or null once ms have passed.
  function waitFor(check, ms) {
    var end = Date.now() + ms;
    return new Promise(function (resolve) {
      (function poll() {
        var v = null;
        try { v = check(); } catch (e) {}
        if (v) return resolve(v);
        if (Date.now() >= end) return resolve(null);
        setTimeout(poll, 100);
      })();
    });
  }
  // 'YYYY-MM-DD' or 'MM/DD/YYYY' into the format a field takes: 'iso' or 'us'.
  function date(value, format) {
    var s = String(value || '').trim(), m = s.match(/^(\d{4})-(\d{1,2})-(\d{1,2})$/), y, mo, d;
    if (m) { y = m[1]; mo = m[2]; d = m[3]; } else {
      m = s.match(/^(\d{1,2})\/(\d{1,2})\/(\d{4})$/);
      if (!m) return null;
      mo = m[1]; d = m[2]; y = m[3];
    }
    mo = ('0' + mo).slice(-2); d = ('0' + d).slice(-2);
    return format === 'iso' ? y + '-' + mo + '-' + d : mo + '/' + d + '/' + y;
  }
  function dateFor(el, value) { return date(value, el.type === 'date' ? 'iso' : 'us'); }
  function sleep(ms) { return new Promise(function (r) { setTimeout(r, ms); }); }
  window.QdpParse = { norm: norm, field: field, button: button, setValue: setValue, labelled: labelled,
    waitFor: waitFor, date: date, dateFor: dateFor, sleep: sleep };
})();
