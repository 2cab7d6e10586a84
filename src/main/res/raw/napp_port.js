// Runs at document start in a site's window. Passes the port the host posts to the page on to the
// site's worker, and asks the host for a port when the worker says it needs one.
(function () {
  var host = window[%%NAPP_HOST_OBJECT%%];
  if (!host || !navigator.serviceWorker) return;

  window.addEventListener('message', function (event) {
    var message;
    try {
      message = JSON.parse(event.data);
    } catch (e) {
      return;
    }
    if (!message || message.type !== 'napp.port' || !event.ports.length) return;
    var port = event.ports[0];
    navigator.serviceWorker.ready.then(function (registration) {
      registration.active.postMessage({type: 'napp.port'}, [port]);
    });
  });

  navigator.serviceWorker.addEventListener('message', function (event) {
    if (event.data && event.data.type === 'napp.port.wanted') {
      host.postMessage(JSON.stringify({jsonrpc: '2.0', id: 0, method: 'napp.port'}));
    }
  });
})();
