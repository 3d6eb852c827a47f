// MainActivity.PAGE_SCRIPT, the page side of the bridge, as the WebView injects it on the app's
// origin: ping is answered in the page, unknown actions are refused, the others go native.
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const kt = fs.readFileSync(path.join(__dirname, '../../main/java/com/sybetra/agent/shell/MainActivity.kt'), 'utf8');
const buildConfig = fs.readFileSync(path.join(__dirname, '../../main/java/com/sybetra/agent/shell/BuildConfig.java'), 'utf8');
const VERSION = kt.match(/const val VERSION = "([^"]+)"/)[1];
const PAGE_SCRIPT = kt.match(/val PAGE_SCRIPT = """([\s\S]*?)"""\.trimIndent\(\)/)[1].replace('$VERSION', VERSION)
  .replace(/\$\{BuildConfig\.(\w+)\}/g, (_, name) => buildConfig.match(new RegExp(`${name} = "?([^";]+)`))[1]);

test('ping is answered in the page, unknown actions refused, the rest handed to the native side', async () => {
  const { window } = new JSDOM('', { url: 'https://app.agentportal.example/clients', runScripts: 'outside-only' });
  const native = [];
  const heard = [];
  window.qdpBridge = { postMessage: (m) => native.push(JSON.parse(m)) };
  window.addEventListener('message', (e) => { if (e.data.type === 'qdp-addon:response') heard.push(JSON.parse(JSON.stringify(e.data))); });
  window.eval(PAGE_SCRIPT);
  const ask = (data, origin = window.location.origin) => window.dispatchEvent(new window.MessageEvent('message',
    { data: Object.assign({ source: 'qdp-page', type: 'qdp-addon:request' }, data), origin, source: window }));

  ask({ id: '1', action: 'ping' });
  ask({ id: '2', action: 'format-disk' });
  ask({ id: '3', action: 'eligibility', payload: { firstName: 'Ann' } });
  ask({ id: '4', action: 'eligibility' }, 'https://evil.example');
  ask({ id: 5, action: 'eligibility' });
  await new Promise((r) => setTimeout(r, 50));

  assert.deepStrictEqual(native, [{ id: '3', action: 'eligibility', payload: { firstName: 'Ann' } }]);
  assert.deepStrictEqual(heard.map((m) => [m.id, m.ok, m.error]), [['1', true, undefined], ['2', false, 'unknown_action']]);
  assert.strictEqual(heard[0].data.version, VERSION);
  assert.ok(heard[0].data.capabilities.includes('push'));
});
