// Fills the Marketplace person_search form with the client's details. Runs synchronously: its
// last expression's value, { filled, missing }, is what evaluateJavascript reads.
(function (details) {
  var STATES = { AL: 'Alabama', AK: 'Alaska', AZ: 'Arizona', AR: 'Arkansas', CA: 'California', CO: 'Colorado',
    CT: 'Connecticut', DE: 'Delaware', DC: 'District of Columbia', FL: 'Florida', GA: 'Georgia', HI: 'Hawaii',
    ID: 'Idaho', IL: 'Illinois', IN: 'Indiana', IA: 'Iowa', KS: 'Kansas', KY: 'Kentucky', LA: 'Louisiana',
    ME: 'Maine', MD: 'Maryland', MA: 'Massachusetts', MI: 'Michigan', MN: 'Minnesota', MS: 'Mississippi',
    MO: 'Missouri', MT: 'Montana', NE: 'Nebraska', NV: 'Nevada', NH: 'New Hampshire', NJ: 'New Jersey',
    NM: 'New Mexico', NY: 'New York', NC: 'North Carolina', ND: 'North Dakota', OH: 'Ohio', OK: 'Oklahoma',
    OR: 'Oregon', PA: 'Pennsylvania', RI: 'Rhode Island', SC: 'South Carolina', SD: 'South Dakota',
    TN: 'Tennessee', TX: 'Texas', UT: 'Utah', VT: 'Vermont', VA: 'Virginia', WA: 'Washington',
    WV: 'West Virginia', WI: 'Wisconsin', WY: 'Wyoming' };
  var WORDS = { firstName: ['first name', 'first_name', 'firstname'], lastName: ['last name', 'last_name', 'lastname'],
    dateOfBirth: ['date of birth', 'birth', 'dob'], state: ['state'] };
  function norm(s) { return String(s == null ? '' : s).replace(/[\s_]+/g, ' ').trim().toLowerCase(); }
  var form = document.querySelector('form[action*="person_search"]') || document;
  var all = Array.prototype.filter.call(form.querySelectorAll('input, select'), function (el) { return el.type !== 'hidden'; });
  function find(words) {
    var readers = [function (el) { return el.labels && el.labels.length ? el.labels[0].textContent : ''; },
      function (el) { return el.name; }, function (el) { return el.id; },
      function (el) { return el.placeholder; }, function (el) { return el.getAttribute('aria-label'); }];
    for (var i = 0; i < readers.length; i++) {
      for (var j = 0; j < all.length; j++) {
        var t = norm(readers[i](all[j]));
        if (t && words.some(function (w) { return t.indexOf(norm(w)) >= 0; })) return all[j];
      }
    }
    return null;
  }
  function set(el, value) {
    var setter = Object.getOwnPropertyDescriptor(Object.getPrototypeOf(el), 'value');
    if (setter && setter.set) setter.set.call(el, value); else el.value = value;
    el.dispatchEvent(new Event('input', { bubbles: true }));
    el.dispatchEvent(new Event('change', { bubbles: true }));
    return true;
  }
  function valueFor(key, el) {
    var v = details[key];
    if (key === 'dateOfBirth' && el.type !== 'date') {
      var p = v.split('-');
      return p[1] + '/' + p[2] + '/' + p[0];
    }
    if (key === 'state' && el.tagName === 'SELECT') {
      var name = norm(STATES[v] || v);
      var opt = Array.prototype.find.call(el.options, function (o) {
        return norm(o.value) === norm(v) || norm(o.textContent) === norm(v) || norm(o.textContent) === name;
      });
      return opt ? opt.value : null;
    }
    return v;
  }
  var filled = [], missing = [];
  Object.keys(WORDS).forEach(function (key) {
    var el = find(WORDS[key]);
    var value = el && valueFor(key, el);
    if (value != null && set(el, value)) filled.push(key); else missing.push(key);
  });
  return { filled: filled, missing: missing };
})(__DETAILS__);
