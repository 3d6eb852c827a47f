// HealthSherpa's health lists: drugs through the drug search, doctors by NPI through the
// provider search. Each name or NPI is typed into the search and its suggestion picked.
(function () {
  var P = window.QdpParse;

  function suggestion(text) {
    var want = P.norm(text);
    var all = document.querySelectorAll('[role=option], [role=listbox] li, .suggestion, [data-suggestion]');
    for (var i = 0; i < all.length; i++) if (P.norm(all[i].textContent).indexOf(want) >= 0) return all[i];
    return null;
  }

  // Types each entry into the search, picks its suggestion and presses Add where there is one.
  function addEach(searchWords, entries) {
    var search = P.field(searchWords);
    if (!search) return Promise.resolve(null);
    var added = [], notFound = [];
    return entries.reduce(function (done, entry) {
      return done.then(function () {
        P.setValue(search, entry);
        return P.waitFor(function () { return suggestion(entry); }, 5000).then(function (pick) {
          if (!pick) { notFound.push(entry); return; }
          pick.click();
          var add = P.button(['add']);
          if (add) add.click();
          added.push(entry);
          return P.sleep(300);
        });
      });
    }, Promise.resolve()).then(function () { return { added: added, notFound: notFound }; });
  }

  function fillDrugs(payload) {
    var drugs = payload.drugs || [];
    return addEach(['drug', 'medication', 'prescription'], drugs).then(function (r) {
      if (!r) return { ok: false, error: 'drug_search_not_found' };
      return { ok: true, data: { requested: drugs.length, found: r.added, notFound: r.notFound } };
    });
  }

  function addDoctors(payload) {
    return addEach(['npi', 'doctor', 'provider'], payload.npis || []).then(function (r) {
      if (!r) return { ok: false, error: 'provider_search_not_found' };
      return { ok: true, data: r };
    });
  }

  window.QdpHealthDrugs = { fillDrugs: fillDrugs, addDoctors: addDoctors };
})();
