// Game monitor for the native game screen: keeps the stats and panel state, posts them to the
// app through LandaVelGameBridge and answers the app's native commands. Safe to run twice.
(function () {
  'use strict';
  if (window.__LANDAVEL_MONITOR__) return;
  var bridge = window.LandaVelGameBridge;
  var seq = 0, pending = {}, panelRevision = 0, panelSession = 1, speedActive = true;
  var stats = { active: false, visible: true, theme: 'ios26', win: '--', winHidden: false, profit: '--',
    profitLoss: false, mode: '', strategy: '', strategyRunning: false, provider: '', free: [] };
  var panel = { open: false, id: '' };

  function post(action, extra) {
    if (!bridge) return null;
    var id = 'm' + (++seq);
    var msg = Object.assign({ id: id, action: action }, extra || {});
    bridge.postMessage(JSON.stringify(msg));
    return id;
  }
  function report(next) {
    Object.assign(stats, next || {});
    post('uiStats', { stats: stats });
  }
  function showPanel(id) {
    var open = !(panel.open && panel.id === id);
    panel = { open: open, id: id };
    panelRevision++;
    post('panelView', { panel: { open: open, revision: panelRevision, session: panelSession, title: id,
      controls: open ? [{ key: 'p1', type: 'button', label: '關閉' }] : [] } });
    return open ? 'open' : 'closed';
  }

  window.LandaVelNativeNav = { open: function (id) { return bridge ? showPanel(String(id)) : 'blocked'; } };
  window.LandaVelNativeStats = {
    toggleWin: function () { report({ winHidden: !stats.winHidden }); },
    resetProfit: function () { report({ profit: '0', profitLoss: false }); }
  };
  window.LandaVelNativeStrategy = { stop: function () { report({ strategyRunning: false }); } };
  window.LandaVelGameSpeedLifecycle = { setActive: function (on) { speedActive = !!on; } };

  window.LandaVelMonitor = {
    report: report,
    isActive: function () { return speedActive; },
    megaWin: function () { post('megaWinHaptic'); },
    saveSettings: function (s) { post('saveSettings', { settings: JSON.stringify(s) }); },
    onboardingSeen: function () { post('onboardingSeen'); },
    verify: function () {
      return new Promise(function (resolve) { var id = post('verify'); if (id) pending[id] = resolve; else resolve(null); });
    }
  };

  if (bridge) bridge.onmessage = function (event) {
    var data;
    try { data = JSON.parse(event.data); } catch (e) { return; }
    if (data.nativeCommand === 'nav') {
      var result = showPanel(String(data.target));
      post('navResult', { commandId: data.commandId, target: data.target, result: result });
    } else if (data.nativeCommand === 'stats') {
      var fn = window.LandaVelNativeStats[data.target];
      if (fn) fn();
    } else if (data.nativeCommand === 'strategyStop') {
      window.LandaVelNativeStrategy.stop();
    } else if (data.nativeCommand === 'panelEvent') {
      if (data.event && data.event.key === 'p1') showPanel(panel.id);
    } else if (data.id && pending[data.id]) {
      pending[data.id](data);
      delete pending[data.id];
    }
  };
  window.__LANDAVEL_MONITOR__ = true;
})();
