// Evaluated in a site's page to save a download only the page can read: fetches the URL and posts
// its bytes to tennaDownloadHost in base64 pieces under the token, each after the host's "ok" for
// the one before, then done; or the error.
(function () {
  var token = %%TENNA_DOWNLOAD_TOKEN%%;
  var url = %%TENNA_DOWNLOAD_URL%%;
  var host = window.tennaDownloadHost;
  var PIECE = 256 * 1024;

  function send(message) {
    message.token = token;
    host.postMessage(JSON.stringify(message));
  }

  fetch(url).then(function (response) {
    if (!response.ok) throw new Error('HTTP ' + response.status);
    return response.arrayBuffer();
  }).then(function (buffer) {
    var bytes = new Uint8Array(buffer);
    var offset = 0;
    function next() {
      if (offset >= bytes.length) {
        host.removeEventListener('message', acknowledged);
        send({done: true});
        return;
      }
      var piece = bytes.subarray(offset, offset + PIECE);
      offset += piece.length;
      var text = '';
      for (var i = 0; i < piece.length; i += 0x8000) {
        text += String.fromCharCode.apply(null, piece.subarray(i, i + 0x8000));
      }
      send({data: btoa(text)});
    }
    function acknowledged(event) {
      if (event.data === 'ok') next();
    }
    host.addEventListener('message', acknowledged);
    next();
  }).catch(function (error) {
    send({error: String(error && error.message || error)});
  });
})();
