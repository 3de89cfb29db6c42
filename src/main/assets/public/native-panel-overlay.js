// Panel overlay page: draws the panel state the app hands over and reports where it drew it
// and what the player did, through LandaVelPanelBridge.
(function () {
  'use strict';
  var bridge = window.LandaVelPanelBridge;
  var root = document.getElementById('panel');
  var session = 0;

  function post(msg) {
    var text = JSON.stringify(msg);
    if (bridge && text.length <= 8192) bridge.postMessage(text);
  }
  function control(c) {
    if (!/^p[0-9]{1,9}$/.test(c.key)) return null;
    var el = document.createElement(c.type === 'input' ? 'input' : 'button');
    if (c.type === 'input') {
      el.value = c.value || '';
      el.oninput = function () { post({ type: 'input', session: session, key: c.key, value: el.value }); };
      el.onchange = function () { post({ type: 'change', session: session, key: c.key, value: el.value }); };
    } else {
      el.textContent = c.label || c.key;
      el.onclick = function () { post({ type: 'click', session: session, key: c.key, value: c.value || '' }); };
    }
    return el;
  }

  window.LandaVelPanelRender = function (state) {
    root.textContent = '';
    if (!state || !state.open) { root.style.display = 'none'; return; }
    session = state.session || 0;
    var title = document.createElement('div');
    title.textContent = state.title || '';
    root.appendChild(title);
    (state.controls || []).forEach(function (c) { var el = control(c); if (el) root.appendChild(el); });
    root.style.display = 'block';
    var r = root.getBoundingClientRect();
    post({ type: 'painted', revision: state.revision || 0, viewportWidth: window.innerWidth,
      rect: { left: r.left, top: r.top, right: r.right, bottom: r.bottom } });
  };

  post({ type: 'ready' });
})();
