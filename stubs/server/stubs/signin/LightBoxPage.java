/*
 * The sign-in page is held as one HTML text block, and its ETag is derived from that text. The
 * page's script needs init to run first, because storageKey and post read the clientId and
 * guestControllerURL from the stored config. post shows the loader and sends JSON to the guest
 * controller. It hands answer.data to its continuation, or writes the error codes into #error.
 * sync queues a Promise in waiting and asks getLocalData to call onLocalData back, which resolves
 * every queued Promise with the stored guest or null. etag hex-encodes the first 8 bytes of the
 * page's SHA-256 digest and puts them in quotes.
 */
package stubs.signin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Part of the sign-in stand-in (see SignInServer): the lightbox page, a plain stand-in for the
 * service's sign-in web UI. It speaks the SDK's bridge (DIDLightBoxBridge): it defines
 * didNativeToWeb (init, showPage, sync, requestClose, onLocalData) and calls didWebToNative.
 * It has a login and a registration page; both call the stand-in's guest controller, hand the
 * guest to the app with setLocalData under "CLIENTID.guest", report loginSuccess (after
 * createSuccess for a registration) and close.
 */
final class LightBoxPage {

    static final String HTML = """
            <!DOCTYPE html>
            <html>
            <head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <title>Sign in</title>
            <style>
              body { font-family: sans-serif; margin: 0; padding: 16px; background: #ffffff; color: #212121; }
              .page { display: none; }
              .page.on { display: block; }
              input { display: block; width: 100%; box-sizing: border-box; margin: 4px 0 12px; padding: 10px; font-size: 16px; }
              button { width: 100%; padding: 12px; margin-top: 8px; font-size: 16px; border: 0; background: #1565c0; color: #ffffff; }
              button.link { background: #ffffff; color: #1565c0; }
              #close { position: absolute; top: 8px; right: 8px; width: auto; background: #616161; }
              #error { color: #b00020; min-height: 1.2em; }
            </style>
            </head>
            <body>
            <button id="close" type="button">Close</button>
            <div class="page" id="login">
              <h2>Sign in</h2>
              <label>Email or username<input id="loginValue" autocomplete="username"></label>
              <label>Password<input id="loginPassword" type="password"></label>
              <button id="loginButton" type="button">Sign in</button>
              <button id="toRegistration" class="link" type="button">Create an account</button>
            </div>
            <div class="page" id="registration">
              <h2>Create an account</h2>
              <label>Username<input id="username"></label>
              <label>First name<input id="firstName"></label>
              <label>Last name<input id="lastName"></label>
              <label>Email<input id="email" type="email"></label>
              <label>Password<input id="password" type="password"></label>
              <button id="registerButton" type="button">Create account</button>
              <button id="toLogin" class="link" type="button">I have an account</button>
            </div>
            <div class="page" id="ready"></div>
            <p id="error"></p>
            <script>
            (function () {
              var config = {};
              var waiting = [];
              var bridge = function () { return window.didWebToNative; };
              var $ = function (id) { return document.getElementById(id); };
              var storageKey = function () { return config.clientId + '.guest'; };

              function show(name) {
                var pages = document.querySelectorAll('.page');
                for (var i = 0; i < pages.length; i++) {
                  pages[i].className = pages[i].id === name ? 'page on' : 'page';
                }
                $('error').textContent = $(name) ? '' : 'This page is not available here.';
              }

              function errorText(body) {
                var error = body && body.error;
                if (!error || !error.errors || !error.errors.length) {
                  return 'The service could not be reached.';
                }
                return error.errors.map(function (e) {
                  return e.code + (e.inputName ? ' (' + e.inputName + ')' : '');
                }).join(', ');
              }

              function post(path, body, then) {
                bridge().showLoader(true);
                fetch(config.guestControllerURL + path, {
                  method: 'POST',
                  headers: { 'Content-Type': 'application/json; charset=utf-8' },
                  body: JSON.stringify(body)
                }).then(function (response) {
                  return response.json();
                }).then(function (answer) {
                  bridge().showLoader(false);
                  if (answer.data) {
                    then(answer.data);
                  } else {
                    $('error').textContent = errorText(answer);
                  }
                }, function () {
                  bridge().showLoader(false);
                  $('error').textContent = errorText(null);
                });
              }

              function keepGuest(guest) {
                var localData = { data: {} };
                localData.data[storageKey()] = guest;
                bridge().setLocalData(JSON.stringify(localData));
              }

              $('loginButton').onclick = function () {
                post('/guest/login', { loginValue: $('loginValue').value, password: $('loginPassword').value }, function (guest) {
                  keepGuest(guest);
                  bridge().loginSuccess();
                  bridge().close();
                });
              };

              $('registerButton').onclick = function () {
                var profile = {
                  username: $('username').value,
                  firstName: $('firstName').value,
                  lastName: $('lastName').value,
                  email: $('email').value
                };
                post('/guest/register', { profile: profile, password: $('password').value }, function (guest) {
                  keepGuest(guest);
                  bridge().createSuccess();
                  bridge().loginSuccess();
                  bridge().close();
                });
              };

              $('toRegistration').onclick = function () { show('registration'); };
              $('toLogin').onclick = function () { show('login'); };
              $('close').onclick = function () { bridge().close(); };

              window.didNativeToWeb = {
                init: function (nativeConfig) {
                  config = nativeConfig;
                  bridge().setCloseBehavior(true, false);
                  bridge().bridgeReady();
                },
                showPage: function (name, requestData) {
                  show(name);
                },
                sync: function () {
                  return new Promise(function (resolve) {
                    waiting.push(resolve);
                    bridge().getLocalData(JSON.stringify({ callback: 'didNativeToWeb.onLocalData', keys: [storageKey()] }));
                  });
                },
                onLocalData: function (data) {
                  var guest = data && data[storageKey()];
                  var resolves = waiting;
                  waiting = [];
                  resolves.forEach(function (resolve) { resolve(guest || null); });
                },
                requestClose: function () {
                  bridge().close();
                }
              };
            })();
            </script>
            </body>
            </html>
            """;

    private LightBoxPage() {
    }

    /** A strong ETag of the page: it changes exactly when the page does. */
    static String etag() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(HTML.getBytes(StandardCharsets.UTF_8));
            StringBuilder tag = new StringBuilder("\"");
            for (int i = 0; i < 8; i++) {
                tag.append(String.format("%02x", digest[i]));
            }
            return tag.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
