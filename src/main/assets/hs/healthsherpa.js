// HealthSherpa's agent pages: the eligibility lookup on the new-contact form and the
// start-recording control. Each answers { ok, data } or { ok: false, error }.
(function () {
  var P = window.QdpParse;
  var FIELDS = {
    firstName: ['first name'], lastName: ['last name'],
    mbi: ['medicare beneficiary identifier', 'medicare number', 'mbi'], dob: ['date of birth', 'birth', 'dob']
  };

  function lookup(payload) {
    var found = {}, missing = [];
    Object.keys(FIELDS).forEach(function (k) {
      found[k] = P.field(FIELDS[k]);
      if (!found[k]) missing.push(k);
    });
    if (missing.length) return Promise.resolve({ ok: false, error: 'form_not_found', missing: missing });
    P.setValue(found.firstName, payload.firstName);
    P.setValue(found.lastName, payload.lastName);
    P.setValue(found.mbi, payload.mbi);
    P.setValue(found.dob, P.dateFor(found.dob, payload.dob) || payload.dob);
    var form = found.firstName.form;
    var submit = P.button(['create contact', 'save', 'create', 'continue', 'submit']);
    if (submit) submit.click(); else if (form) form.requestSubmit(); else return Promise.resolve({ ok: false, error: 'submit_not_found' });
    // The contact page: /agents/<slug>/contacts/<id>, no longer the new-contact form.
    return P.waitFor(function () { return /\/contacts\/(?!new)[^/]+/.test(location.pathname); }, 30000)
      .then(function (here) {
        if (!here) return { ok: false, error: 'contact_not_created' };
        return P.waitFor(function () { return P.labelled(['part a']) || P.labelled(['part b']); }, 5000).then(function () {
          return { ok: true, data: { contactUrl: location.href, partA: P.labelled(['part a']), partB: P.labelled(['part b']) } };
        });
      });
  }

  function startRecording(payload) {
    var control = P.button(['start recording', 'record call', 'record']);
    if (!control) return Promise.resolve({ ok: false, error: 'record_button_not_found' });
    control.click();
    // The page may ask whom the call is with before it starts.
    return P.waitFor(function () { return P.field(['client name', 'name']); }, 3000).then(function (name) {
      if (name) {
        P.setValue(name, payload.clientName || '');
        var go = P.button(['start', 'continue', 'confirm', 'ok'], name.closest('form, dialog, [role=dialog]') || undefined);
        if (go) go.click();
      }
      return { ok: true };
    });
  }

  window.QdpHealthSherpa = { lookup: lookup, startRecording: startRecording };
})();
