/*
 * Wraps the VK Android SDK for a native caller, covering login, logout, token handling and four
 * API calls: user info, one friend's info, an invitation and a wall post. Each request method
 * starts an asynchronous VKRequest and reports its outcome through RequestCallback, tagged with
 * the caller's cbId so the native side can match replies to calls. Login outcomes flow from the
 * SDK into vkListener and then to LoginCallback. s4eVKInit must run before the other calls: it
 * registers this object for activity lifecycle events, which are forwarded to VKUIHelper, and
 * hands vkListener to the SDK.
 */
package unnamed;

import android.content.Intent;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the VK SDK to native code: every outcome is reported through LoginCallback or
 * RequestCallback, never returned.
 */
class s4eVkontakte extends AbstractActivityEventListener {

    /**
     * Registers this listener before initializing the SDK so that activity results from later
     * authorization reach onActivityResult and are passed on to VKUIHelper.
     */
    public void s4eVKInit(String appKey) {
        HCApplication.addListener(this);
        // VKUIHelper is given the application instance from HCApplication, and every lifecycle
        // forward below uses that same object.
        VKUIHelper.onCreate(HCApplication.getInstance());
        VKSdk.initialize(vkListener, appKey);
    }

    /**
     * Returns at once; whether login succeeded arrives later in vkListener, which calls
     * LoginCallback with the serialized token or with null.
     */
    public void s4eVKLogin(String[] scope, boolean isOauthMode, boolean revokeAccess, boolean forceOAuth) {
        VKSdk.authorize(scope, isOauthMode, revokeAccess);
    }

    /**
     * The token argument is expected in the URL-string form that tokenFromUrlString parses, not as
     * a serialized token.
     */
    public void s4eVKLoginWithToken(String token) {
        VKSdk.setAccessToken(
                VKAccessToken.tokenFromUrlString(token),
                true
        );
    }

    public void s4eVKLogout() {
        VKSdk.logout();
    }

    /**
     * Reports the SDK's current session state; nothing is cached in this class.
     */
    public boolean s4eVKIsLogged() {
        return VKSdk.isLoggedIn();
    }

    /**
     * Chains three requests, each sent from the previous one's onComplete, and builds a single
     * JSON text across them. With user data U, friends 2 and 3, and app friend 3, the callback
     * receives "[U,{"friends":{"items":[2,3]}},{"appfriends":[3]}]".
     */
    public void s4eVKRequestUserInfo(final int cbId) {
        // A one-element array serves as a mutable slot, because the anonymous listeners can only
        // capture final locals.
        final String[] utfJson = new String[1];
        VKRequest request = VKApi.users().get(VKParameters.from("fields", "nickname,email,photo,contacts,country,screen_name,timezone,city,verified,bdate,sex"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    // The user info is kept in this call's own holder so the nested listeners can
                    // extend it; overlapping calls do not share it.
                    utfJson[0] = response.json.get("response").toString();
                } catch (final JSONException e) {
                    // A parse failure here is logged but does not stop the chain, so the friends
                    // request is still sent.
                    System.out.printf("<s4eVKRequestUserInfo> [ERROR] 0: JSONException\n");
                }
                // Sending this request from inside onComplete makes the steps run strictly in
                // order, so the user data is already in the slot before the friend list is added.
                VKRequest request = VKApi.friends().get(VKParameters.from("fields", "id"));
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        JSONArray arr = new JSONArray();
                        JSONObject js = new JSONObject();
                        JSONObject items = new JSONObject();
                        try {
                            // Expects an object holding an "items" array of objects. Only each
                            // element's "id" is copied, so other fields are dropped.
                            arr = response.json.getJSONObject("response").getJSONArray("items");
                            JSONArray arrIds = new JSONArray();
                            for (int i = 0; i < arr.length(); ++i)
                                arrIds.put(arr.getJSONObject(i).get("id"));
                            items.put("items", arrIds);
                            js.put("friends", items);
                            // The array opened here is closed only when the app-users step appends
                            // "]", so utfJson is not valid JSON until that step runs. If the first
                            // step failed, utfJson is still null, which becomes the text "null"
                            // here.
                            utfJson[0] = "[" + utfJson[0] + "," + js.toString();
                        } catch (JSONException e) {
                            System.out.printf("<s4eVKRequestUserInfo> [ERROR] 1: JSONException\n");
                            // Failing here ends the chain; the app-users request is never sent.
                            RequestCallback(null, false, cbId);
                            return;
                        }
                        // The third step runs only after the friend ids have been appended to the
                        // slot.
                        VKRequest request = VKApi.friends().getAppUsers(VKParameters.from("fields", "id"));
                        request.executeWithListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                JSONArray arr = new JSONArray();
                                JSONObject js = new JSONObject();
                                try {
                                    // Unlike the friends.get response above, this one is read as
                                    // a bare array of ids, not an object with "items".
                                    arr = response.json.getJSONArray("response");
                                    JSONArray arrIds = new JSONArray();
                                    for (int i = 0; i < arr.length(); ++i)
                                        arrIds.put(arr.get(i));
                                    js.put("appfriends", arrIds);
                                    // Closes the bracket opened in the friends step, for example
                                    // "[U,{...}" becomes "[U,{...},{"appfriends":[3]}]".
                                    utfJson[0] += "," + js.toString() + "]";
                                } catch (JSONException e) {
                                    System.out.printf("<s4eVKRequestUserInfo> [ERROR] 1/1: JSONException\n");
                                    RequestCallback(null, false, cbId);
                                    return;
                                }
                                // Success is reported even if the first step failed to parse,
                                // since that failure only logged a message.
                                RequestCallback(utfJson[0], true, cbId);
                            }

                            @Override
                            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                                // Each attemptFailed handler reports failure with a null payload
                                // and does not look at the attempt counts.
                                RequestCallback(null, false, cbId);
                            }

                            @Override
                            public void onError(VKError error) {
                                // Prefers errorMessage and falls back to errorReason. The log line
                                // below prints errorMessage even when it is null.
                                String msg = error.errorMessage == null ?
                                        error.errorReason :
                                        error.errorMessage;

                                System.out.printf("<s4eVKRequestUserInfo> error code (%d) description:\n%s\n",
                                        error.errorCode, error.errorMessage);
                                RequestCallback(msg, false, cbId);
                            }
                        });
                    }

                    @Override
                    public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                        RequestCallback(null, false, cbId);
                    }

                    @Override
                    public void onError(VKError error) {
                        String msg = error.errorMessage == null ?
                                error.errorReason :
                                error.errorMessage;

                        System.out.printf("<s4eVKRequestUserInfo> error code (%d) description:\n%s\n",
                                error.errorCode, error.errorMessage);
                        RequestCallback(msg, false, cbId);
                    }
                });
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                RequestCallback(null, false, cbId);
            }

            @Override
            public void onError(VKError error) {
                String msg = error.errorMessage == null ?
                        error.errorReason :
                        error.errorMessage;


                System.out.printf("<s4eVKRequestUserInfo> error code (%d) description:\n%s\n",
                        error.errorCode, error.errorMessage);
                RequestCallback(msg, false, cbId);
            }
        });
    }

    /**
     * Fetches the whole friend list and keeps the entry whose "id" equals id. If no friend
     * matches, utfJson stays null and success is still reported with a null payload.
     */
    public void s4eVKRequestFriendInfo(final int id, final int cbId) {
        VKRequest request = VKApi.friends().get(VKParameters.from("fields", "id,nickname,email,photo,contacts,country,screen_name,timezone,first_name,last_name,sex,bdate,city"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                JSONArray arr;
                String utfJson = null;
                try {
                    arr = response.json.getJSONObject("response").getJSONArray("items");
                    for (int i = 0; i < arr.length(); ++i)
                        if (arr.getJSONObject(i).getInt("id") == id) {
                            JSONArray sArr = new JSONArray();
                            sArr.put(arr.getJSONObject(i));
                            // sArr.toString() already yields "[{...}]", so the result is nested
                            // one level deeper, for example "[[{"id":5,...}]]".
                            utfJson = "[" + sArr.toString() + "]";
                        }
                } catch (JSONException e) {
                    System.out.printf("<s4eVKRequestFriendInfo> [ERROR] 1: JSONException\n");
                    RequestCallback(null, false, cbId);
                    return;
                }
                RequestCallback(utfJson, true, cbId);
            }

            @Override
            public void onError(VKError error) {
                String msg = error.errorMessage == null ?
                        error.errorReason :
                        error.errorMessage;

                System.out.printf("<s4eVKRequestFriendInfo> error code (%d) description:\n%s\n",
                        error.errorCode, error.errorMessage);
                RequestCallback(msg, false, cbId);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                RequestCallback(null, false, cbId);
            }
        });
    }

    /**
     * Sends an apps.sendRequest invite to user id with the given text. The id is passed as its
     * decimal string.
     */
    public void s4eVKInviteFriend(final int id, final String txt, final int cbId) {
        new VKRequest("apps.sendRequest", VKParameters.from("user_id", Integer.toString(id),
                "type", "invite",
                "key", "herokey",
                "text", txt)).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                String utfJson = null;
                try {
                    // getJSONObject throws if "response" is not an object, for example a bare
                    // number, and that case is reported as a failure with null.
                    utfJson = response.json.getJSONObject("response").toString();
                } catch (JSONException e) {
                    System.out.printf("<s4eVKInviteFriend> [ERROR] 1: JSONException\n");
                    RequestCallback(null, false, cbId);
                    return;
                }
                RequestCallback(utfJson, true, cbId);
            }

            @Override
            public void onError(VKError error) {
                String msg = error.errorMessage == null ?
                        error.errorReason :
                        error.errorMessage;

                System.out.printf("<s4eVKInviteFriend> error code (%d) description:\n%s\n",
                        error.errorCode, error.errorMessage);
                RequestCallback(msg, false, cbId);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                RequestCallback(null, false, cbId);
            }
        });
    }

    /**
     * Posts msg with the attachments string, passed unchanged, to the wall identified by id.
     */
    public void s4eVKStreamPublish(final int id, final String msg, final String attach, final int cbId) {
        new VKRequest("wall.post", VKParameters.from("owner_id", Integer.toString(id),
                "message", msg,
                "attachments", attach)).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                String utfJson = null;
                try {
                    // As in the invite call, only an object-valued "response" counts as success.
                    utfJson = response.json.getJSONObject("response").toString();
                } catch (JSONException e) {
                    System.out.printf("<s4eVKStreamPublish> [ERROR] 1: JSONException\n");
                    RequestCallback(null, false, cbId);
                    return;
                }
                RequestCallback(utfJson, true, cbId);
            }

            @Override
            public void onError(VKError error) {
                // Named messg because msg is already taken by the method parameter.
                String messg = error.errorMessage == null ?
                        error.errorReason :
                        error.errorMessage;

                System.out.printf("<s4eVKStreamPublish> error code (%d) description:\n%s\n",
                        error.errorCode, error.errorMessage);
                RequestCallback(messg, false, cbId);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                RequestCallback(null, false, cbId);
            }
        });
    }

    @Override
    public void onResume() {
        // Runs the superclass hook first, then forwards the event to the VK UI helper.
        super.onResume();

        VKUIHelper.onResume(HCApplication.getInstance());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        VKUIHelper.onDestroy(HCApplication.getInstance());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result without filtering requestCode, leaving it to VKUIHelper to pick
        // out the results that belong to the SDK.
        VKUIHelper.onActivityResult(HCApplication.getInstance(), requestCode, resultCode, data);
    }

    /**
     * Receives login and token events from the SDK once s4eVKInit has passed it to
     * VKSdk.initialize.
     */
    private final VKSdkListener vkListener = new VKSdkListener() {
        @Override
        public void onCaptchaError(VKError captchaError) {
            // Shows the captcha dialog without calling LoginCallback, so the native side gets no
            // result from this event.
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
            // A denial is reported as failure with a null token.
            LoginCallback(null, false);
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            // New, accepted and renewed tokens are all reported as success, each passed as the
            // token's serialized string.
            LoginCallback(newToken.serialize(), true);
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {
            LoginCallback(token.serialize(), true);
        }

        @Override
        public void onRenewAccessToken(VKAccessToken token) {
            LoginCallback(token.serialize(), true);
        }
    };

    /**
     * Declared native, so it is implemented in the loaded native library. Every login outcome is
     * delivered through this one entry point.
     */
    public native void LoginCallback(String token, boolean result);

    /**
     * Declared native. utfJson carries the JSON text on success, or an error message or null on
     * failure, and cbId echoes the value given to the request method.
     */
    public native void RequestCallback(String utfJson, boolean result, int cbId);
}
