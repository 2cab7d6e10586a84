;// Appended to a site's service worker. It takes a port to the app from the site's window or the
// wake page, shows it the site's token, and gives the worker what the app does for it over that
// port: notifications, push subscription state, periodic sync, openWindow and fetches of other
// https origins. Deliveries from the wake page are dispatched as push, notificationclick,
// notificationclose and periodicsync events.
(function () {
  var TOKEN = %%NAPP_SITE_TOKEN%%;
  var BINARY = %%NAPP_BINARY%%;
  var WAKE_PAGE = %%NAPP_WAKE_PAGE%%;
  var MAX_CHUNK = 512 * 1024;
  var MAX_STAGED = 2;

  var nativeFetch = self.fetch.bind(self);
  var registration = self.registration;
  var port = null;
  var portWaiters = [];
  var calls = {};
  var nextId = 1;

  // === The port ===

  function take(given) {
    port = given;
    port.onmessage = function (event) {
      receive(event.data);
    };
    port.postMessage(JSON.stringify({m: 'hello', p: {a: TOKEN}}));
    var waiters = portWaiters;
    portWaiters = [];
    waiters.forEach(function (waiter) {
      waiter(port);
    });
  }

  function portReady() {
    if (port) return Promise.resolve(port);
    return new Promise(function (resolve, reject) {
      portWaiters.push(resolve);
      if (portWaiters.length === 1) want();
      setTimeout(function () {
        var at = portWaiters.indexOf(resolve);
        if (at < 0) return;
        portWaiters.splice(at, 1);
        reject(new Error('The app did not answer'));
      }, 10000);
    });
  }

  // A window of the site asks the app for a port; without one, the app is asked directly.
  function want() {
    self.clients.matchAll({type: 'window', includeUncontrolled: true}).then(function (windows) {
      windows.forEach(function (client) {
        client.postMessage({type: 'napp.port.wanted'});
      });
      if (!windows.length) nativeFetch('/.napp/port').catch(function () {});
    });
  }

  function receive(data) {
    var message;
    if (typeof data === 'string') {
      message = JSON.parse(data);
      if ('b' in message) message.bytes = fromBase64(message.b);
    } else {
      var length = new DataView(data).getUint32(0);
      message = JSON.parse(new TextDecoder().decode(new Uint8Array(data, 4, length)));
      message.bytes = new Uint8Array(data, 4 + length);
    }
    var call = calls[message.id];
    if (!call) return;
    if (call.fetch) return call.fetch(message);
    delete calls[message.id];
    if ('err' in message) call.reject(new Error(message.err));
    else call.resolve(message.ok);
  }

  function call(m, p) {
    return portReady().then(function (to) {
      return new Promise(function (resolve, reject) {
        var id = nextId++;
        calls[id] = {resolve: resolve, reject: reject};
        to.postMessage(JSON.stringify({id: id, m: m, p: p || {}}));
      });
    });
  }

  function toBase64(bytes) {
    var text = '';
    for (var i = 0; i < bytes.length; i += 0x8000) {
      text += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
    }
    return btoa(text).replace(/\+/g, '-').replace(/\//g, '_').replace(/=+$/, '');
  }

  function fromBase64(text) {
    var raw = atob(text.replace(/-/g, '+').replace(/_/g, '/'));
    var bytes = new Uint8Array(raw.length);
    for (var i = 0; i < raw.length; i++) bytes[i] = raw.charCodeAt(i);
    return bytes;
  }

  // A body chunk: a frame of a four-byte header length, the header and the bytes, or as text.
  function sendChunk(to, id, sequence, bytes) {
    if (!BINARY) {
      to.postMessage(JSON.stringify({id: id, m: 'body', i: sequence, b: toBase64(bytes)}));
      return;
    }
    var header = new TextEncoder().encode(JSON.stringify({id: id, i: sequence}));
    var frame = new Uint8Array(4 + header.length + bytes.length);
    new DataView(frame.buffer).setUint32(0, header.length);
    frame.set(header, 4);
    frame.set(bytes, 4 + header.length);
    to.postMessage(frame.buffer);
  }

  // === Fetches of other origins, made by the app ===

  function portFetch(request) {
    var reading = request.method === 'GET' || request.method === 'HEAD' ? null : request.arrayBuffer();
    return Promise.all([portReady(), reading]).then(function (ready) {
      var to = ready[0];
      var body = ready[1] && ready[1].byteLength ? new Uint8Array(ready[1]) : null;
      var headers = {};
      request.headers.forEach(function (value, name) {
        headers[name] = value;
      });
      return new Promise(function (resolve, reject) {
        var id = nextId++;
        var chunks = body ? Math.ceil(body.length / MAX_CHUNK) + 1 : 0;
        var sent = 0;
        var acked = 0;
        var stream = null;

        // At most MAX_STAGED chunks wait for their acknowledgement; an empty chunk ends the body.
        function pump() {
          while (sent < chunks && sent - acked < MAX_STAGED) {
            sendChunk(to, id, sent, body.subarray(sent * MAX_CHUNK, (sent + 1) * MAX_CHUNK));
            sent++;
          }
        }

        function fail(error) {
          delete calls[id];
          reject(error);
          if (stream) stream.error(error);
        }

        calls[id] = {fetch: function (message) {
          if ('ack' in message) {
            acked = Math.max(acked, message.ack + 1);
            pump();
          } else if (message.head) {
            var head = message.head;
            var bodiless = request.method === 'HEAD' || [204, 205, 304].indexOf(head.status) >= 0;
            var readable = bodiless ? null : new ReadableStream({start: function (controller) {
              stream = controller;
            }});
            resolve(new Response(readable, {status: head.status, statusText: head.statusText, headers: head.headers}));
          } else if (message.bytes) {
            try {
              if (stream) stream.enqueue(message.bytes);
            } catch (e) {
              // The reader let go of the body.
            }
            to.postMessage(JSON.stringify({id: id, m: 'ack', i: message.i}));
          } else if (message.end) {
            if (message.err) return fail(new TypeError(message.err));
            delete calls[id];
            if (stream) stream.close();
          } else if ('err' in message) {
            fail(new TypeError(message.err));
          }
        }};
        if (request.signal) {
          request.signal.addEventListener('abort', function () {
            to.postMessage(JSON.stringify({id: id, m: 'abort'}));
            fail(new DOMException('The fetch was aborted', 'AbortError'));
          });
        }
        to.postMessage(JSON.stringify({id: id, m: 'fetch', p: {
          url: request.url, method: request.method, headers: headers, body: !!body}}));
        pump();
      });
    });
  }

  self.fetch = function (input, init) {
    var request = new Request(input, init);
    var url = new URL(request.url);
    if (url.protocol !== 'https:' || url.origin === self.location.origin) return nativeFetch(request);
    return portFetch(request);
  };

  // === What the app does for the worker ===

  function notification(entry) {
    var shown = Object.assign({}, entry.options || {});
    shown.title = entry.title;
    shown.tag = entry.tag;
    shown.close = function () {
      return call('close', {key: entry.key});
    };
    return shown;
  }

  function define(target, name, value) {
    Object.defineProperty(target, name, {value: value, configurable: true});
  }

  define(registration, 'showNotification', function (title, options) {
    return call('notification', {title: String(title), options: options || {}}).then(function () {});
  });

  define(registration, 'getNotifications', function (filter) {
    return call('notifications', {tag: filter && filter.tag}).then(function (entries) {
      return entries.map(notification);
    });
  });

  var subscription = {
    endpoint: '',
    expirationTime: null,
    options: {userVisibleOnly: true},
    getKey: function () {
      return null;
    },
    toJSON: function () {
      return {endpoint: '', keys: {}};
    },
    unsubscribe: function () {
      return call('push', {op: 'unsubscribe'});
    }
  };

  define(registration, 'pushManager', {
    getSubscription: function () {
      return call('push', {op: 'subscribed'}).then(function (subscribed) {
        return subscribed ? subscription : null;
      });
    },
    permissionState: function () {
      return call('push', {op: 'subscribed'}).then(function (subscribed) {
        return subscribed ? 'granted' : 'prompt';
      });
    }
  });

  define(registration, 'periodicSync', {
    register: function (tag, options) {
      return call('periodicsync', {op: 'register', tag: String(tag),
        minInterval: (options && options.minInterval) || 0}).then(function () {});
    },
    getTags: function () {
      return call('periodicsync', {op: 'tags'});
    },
    unregister: function (tag) {
      return call('periodicsync', {op: 'unregister', tag: String(tag)}).then(function () {});
    }
  });

  // The app opens a path of this site only.
  define(self.clients, 'openWindow', function (url) {
    var to = new URL(url, self.location.href);
    var path = to.origin === self.location.origin ? to.pathname + to.search + to.hash : String(url);
    return call('open', {url: path}).then(function () {
      return null;
    });
  });

  // === Deliveries ===

  function dispatch(kind, data) {
    var event = new Event(kind);
    var waits = [];
    event.waitUntil = function (promise) {
      waits.push(promise);
    };
    if (kind === 'push') {
      event.data = {
        text: function () { return data; },
        json: function () { return JSON.parse(data); },
        arrayBuffer: function () { return new TextEncoder().encode(data).buffer; },
        blob: function () { return new Blob([data]); }
      };
    } else {
      var detail = JSON.parse(data);
      if (kind === 'periodicsync') {
        event.tag = detail.tag;
      } else {
        event.notification = notification(detail);
        event.action = detail.action || '';
        event.reply = detail.reply === undefined ? null : detail.reply;
      }
    }
    self.dispatchEvent(event);
    return Promise.allSettled(waits);
  }

  self.addEventListener('message', function (event) {
    var message = event.data;
    if (!message || !event.ports.length) return;
    if (message.type === 'napp.port') {
      take(event.ports[0]);
    } else if (message.type === 'deliver') {
      take(event.ports[0]);
      var source = event.source;
      event.waitUntil(dispatch(message.kind, message.data).then(function () {
        source.postMessage({type: 'napp.done', id: message.id});
      }));
    }
  });

  // The wake page, for a worker that answers the site's requests itself.
  self.addEventListener('fetch', function (event) {
    var url = new URL(event.request.url);
    if (url.origin !== self.location.origin || url.pathname !== '/.napp/wake') return;
    try {
      event.respondWith(new Response(WAKE_PAGE, {headers: {'Content-Type': 'text/html; charset=utf-8'}}));
    } catch (e) {
      // The site's own handler answered first.
    }
  });
})();
