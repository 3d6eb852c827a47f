// The bundled page scripts (src/main/assets/hs) on small pages of the shape they look for,
// with the page's own scripts played by handlers here.
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

// Values from the page's realm, compared as the runner reads them: as JSON.
const plain = (v) => JSON.parse(JSON.stringify(v));
const read = (name) => fs.readFileSync(path.join(__dirname, '../../main/assets/hs', name), 'utf8');
// As HealthSherpaRunner.call joins them.
const CALL = ['parse.js', 'healthsherpa.js', 'health-drugs.js'].map(read).join('\n;\n');

function page(body, url) {
  const { window } = new JSDOM('<!doctype html><body>' + body + '</body>', { url, runScripts: 'outside-only' });
  window.eval(CALL);
  return window;
}

const HS = 'https://medicare.healthsherpa.com/agents/jane/contacts/new';
const CONTACT_FORM = `<form id="f">
  <label for="fn">First name</label><input id="fn">
  <label for="ln">Last name</label><input id="ln">
  <label for="mbi">Medicare number (MBI)</label><input id="mbi">
  <label for="dob">Date of birth</label><input id="dob" type="date">
  <button type="submit">Create contact</button></form>`;

test('lookup fills the new-contact form and reads the contact page', async () => {
  const w = page(CONTACT_FORM, HS);
  const seen = {};
  w.document.addEventListener('input', (e) => { seen[e.target.id] = e.target.value; });
  w.document.getElementById('f').addEventListener('submit', (e) => {
    e.preventDefault();
    w.history.pushState({}, '', '/agents/jane/contacts/77');
    w.document.body.innerHTML = '<dl><dt>Part A</dt><dd>03/01/2015</dd><dt>Part B</dt><dd>04/01/2016</dd></dl>';
  });
  const r = await w.QdpHealthSherpa.lookup({ firstName: 'Ann', lastName: 'Lee', mbi: '1EG4TE5MK73', dob: '02/03/1950' });
  assert.deepStrictEqual(seen, { fn: 'Ann', ln: 'Lee', mbi: '1EG4TE5MK73', dob: '1950-02-03' });
  assert.deepStrictEqual(plain(r), {
    ok: true, data: { contactUrl: 'https://medicare.healthsherpa.com/agents/jane/contacts/77', partA: '03/01/2015', partB: '04/01/2016' },
  });

  const without = page(CONTACT_FORM.replace('<input id="mbi">', ''), HS);
  const missing = await without.QdpHealthSherpa.lookup({ firstName: 'Ann', lastName: 'Lee', mbi: 'x', dob: '1950-02-03' });
  assert.deepStrictEqual(plain(missing), { ok: false, error: 'form_not_found', missing: ['mbi'] });
});

test('startRecording presses the control and gives the client name', async () => {
  const w = page(`<button id="rec">Start recording</button>
    <div role="dialog" hidden><label for="cn">Client name</label><input id="cn"><button id="go">Start</button></div>`, HS);
  let started = null;
  w.document.getElementById('rec').addEventListener('click', () => { w.document.querySelector('[role=dialog]').hidden = false; });
  w.document.getElementById('go').addEventListener('click', () => { started = w.document.getElementById('cn').value; });
  assert.deepStrictEqual(plain(await w.QdpHealthSherpa.startRecording({ clientName: 'Ann Lee' })), { ok: true });
  assert.strictEqual(started, 'Ann Lee');

  const none = await page('<p>Contact</p>', HS).QdpHealthSherpa.startRecording({ clientName: 'Ann Lee' });
  assert.strictEqual(none.ok, false);
  assert.strictEqual(none.error, 'record_button_not_found');
});

// A search field whose suggestions are the known entries that contain what was typed.
function searchPage(label, known) {
  const w = page(`<label for="q">${label}</label><input id="q"><ul role="listbox"></ul><ol id="list"></ol>`, HS);
  const box = w.document.querySelector('[role=listbox]');
  w.document.getElementById('q').addEventListener('input', (e) => {
    box.innerHTML = '';
    known.filter((k) => e.target.value && k.toLowerCase().includes(e.target.value.toLowerCase())).forEach((k) => {
      const li = w.document.createElement('li');
      li.setAttribute('role', 'option');
      li.textContent = k;
      li.addEventListener('click', () => { w.document.getElementById('list').append(k + ';'); box.innerHTML = ''; });
      box.append(li);
    });
  });
  return w;
}

test('fillDrugs adds each drug through the drug search', async () => {
  const w = searchPage('Search drugs', ['Metformin 500 MG Oral Tablet', 'Lisinopril 10 MG Oral Tablet']);
  const r = await w.QdpHealthDrugs.fillDrugs({ drugs: ['metformin', 'Nodrugatall'] });
  assert.deepStrictEqual(plain(r), { ok: true, data: { requested: 2, found: ['metformin'], notFound: ['Nodrugatall'] } });
  assert.strictEqual(w.document.getElementById('list').textContent, 'Metformin 500 MG Oral Tablet;');

  const none = await page('<p>Drugs</p>', HS).QdpHealthDrugs.fillDrugs({ drugs: ['metformin'] });
  assert.deepStrictEqual(plain(none), { ok: false, error: 'drug_search_not_found' });
});

test('addDoctors adds each doctor by NPI through the provider search', async () => {
  const w = searchPage('Provider NPI', ['Dr. Ann Smith · NPI 1234567890']);
  const r = await w.QdpHealthDrugs.addDoctors({ npis: ['1234567890'] });
  assert.deepStrictEqual(plain(r), { ok: true, data: { added: ['1234567890'], notFound: [] } });
});

test('marketplace-fill fills person_search synchronously and reports what it filled', () => {
  const form = `<form action="/person_search">
    <input name="first_name"><input name="last_name"><input name="dob" placeholder="MM/DD/YYYY">
    <label for="st">State</label><select id="st"><option value="">Choose</option><option value="43">Texas</option></select></form>`;
  const details = { firstName: 'Ann', lastName: 'Lee', dateOfBirth: '1950-02-03', state: 'TX' };
  const code = read('marketplace-fill.js').replace(/__DETAILS__/g, JSON.stringify(details));

  const { window } = new JSDOM(form, { url: 'https://www.healthsherpa.com/person_search', runScripts: 'outside-only' });
  const r = plain(window.eval(code));
  assert.deepStrictEqual(r, { filled: ['firstName', 'lastName', 'dateOfBirth', 'state'], missing: [] });
  assert.strictEqual(window.document.querySelector('[name=dob]').value, '02/03/1950');
  assert.strictEqual(window.document.getElementById('st').value, '43');

  const noState = new JSDOM(form.replace(/<label for="st">.*<\/select>/, ''), { runScripts: 'outside-only' }).window;
  assert.deepStrictEqual(plain(noState.eval(code)), { filled: ['firstName', 'lastName', 'dateOfBirth'], missing: ['state'] });
});
