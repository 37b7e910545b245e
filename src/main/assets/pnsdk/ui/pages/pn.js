// Shared by the SDK's pages: the page's parameters, the PN server and the sign-in steps.
// PnSDKNative is the native bridge (com.pn.sdk.wrappWebview.JsApi).
var pn = {
  params: new URLSearchParams(location.search),

  status: function (text) {
    var el = document.getElementById('status');
    if (el) el.textContent = text;
  },

  // POSTs JSON to the PN server (config "server") and calls back with its JSON answer, or null.
  post: function (path, body, done) {
    var server = PnSDKNative.getConfig('server');
    if (!server) {
      pn.status('The PN server is not configured.');
      done(null);
      return;
    }
    body.appid = PnSDKNative.getConfig('appid');
    body.channel = PnSDKNative.getConfig('channel');
    body.langid = PnSDKNative.getConfig('langid');
    body.jwt = PnSDKNative.getConfig('jwt');
    fetch(server + path, {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(body)})
      .then(function (r) { return r.json(); })
      .then(done, function () { pn.status('The PN server cannot be reached.'); done(null); });
  },

  // The PN account service turns a provider's sign-in into the player's JWT.
  signIn: function (r) {
    pn.post('/passport/signin', {provider: r.provider, token: r.token, openid: r.openid, code: r.code}, function (answer) {
      if (answer && answer.jwt) PnSDKNative.signInSuccess(answer.jwt, r.provider, answer.aaStatus || '');
    });
  }
};

// The bridge's answer to PnSDKNative.signIn(provider, extra).
function onSignInResult(r) {
  if (r.success) pn.signIn(r);
  else pn.status('Sign-in with ' + r.provider + ' was not completed.');
}
