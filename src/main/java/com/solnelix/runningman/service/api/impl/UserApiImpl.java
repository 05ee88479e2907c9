/*
 * Sends account requests, each building a JSONObject of form parameters, setting the caller's
 * callback on one shared session and issuing a GET or POST to a fixed path. login and signUp chain
 * requests: each success handler starts the next step, and the final handler merges mobile,
 * password and token into the user-info result before calling the caller's doSuccess. Exceptions
 * while building or sending go to callback.doFailure. The three page methods only return fixed
 * URLs, and a static instance is created at class load.
 */
package com.solnelix.runningman.service.api.impl;

import com.solnelix.runningman.service.api.BaseApi;
import com.solnelix.runningman.service.api.UserApi;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.http.session.Session;
import com.solnelix.runningman.service.http.session.SessionImpl;
import com.solnelix.runningman.service.pojo.PayType;
import com.solnelix.runningman.service.pojo.UserType;
import com.solnelix.runningman.service.pojo.WorkStatus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserApiImpl extends BaseApi implements UserApi {
    private static UserApiImpl ourInstance = new UserApiImpl();
    /**
     * Hides BaseApi's session; all requests here go through this one, which carries the Accept
     * header.
     */
    Session session;

    public static UserApiImpl getInstance() {
        return ourInstance;
    }

    public UserApiImpl() {
        Map<String,String> headers = new HashMap<String,String>();
        headers.put("Accept", "application/x-www-form-urlencoded");
        this.session = new SessionImpl("https://app.delivery.example/cos");
        this.session.setHeaders(headers);
    }

    @Override
    public String getToken(JSONObject userInfo) {
        // Stays null when userInfo is null or has no "token"; the exception is swallowed, so
        // callers must check for null.
        String token = null;
        try {
            token = userInfo.getString("token");
        } catch (Exception e) {
            // ignore
        }

        return token;
    }

    @Override
    public void signUp(final String mobile, final String password,
                       String validateCode, UserType type, String distributor, String userName,
                       final RequestCallback callback) {
        // after sign-up: log in, then fetch the user info
        RequestCallback signUpCallback = new RequestCallback() {
            // Receives what login delivers, which is already the merged user-info object because
            // login runs its own info step; it reads the token from that object and requests
            // user/info once more.
            RequestCallback loginCallback = new RequestCallback() {
                // Set in onSuccess before info is called, so infoCallback, which reads it, sees
                // the token from this login.
                String token;
                RequestCallback infoCallback = new RequestCallback() {
                    @Override
                    public void onFailure(Exception exception) {
                        callback.doFailure(exception);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        // The result must be a JSONObject; the cast sits outside the try, so a
                        // different type is not routed to doFailure.
                        JSONObject res = (JSONObject)result;
                        try {
                            // Overwrites any same-named fields from the server with the mobile,
                            // password and token used here.
                            res.put("mobile", mobile);
                            res.put("password", password);
                            res.put("token", token);

                            callback.doSuccess(res);
                        } catch (Exception e) {
                            callback.doFailure(e);
                        }
                    }
                };

                @Override
                public void onFailure(Exception exception) {
                    callback.doFailure(exception);
                }

                @Override
                public void onSuccess(Object result) {
                    JSONObject json = (JSONObject)result;
                    try {
                        token = json.getString("token");
                        info(token, infoCallback);
                    } catch (Exception e) {
                        callback.doFailure(e);
                    }
                }
            };

            @Override
            public void onFailure(Exception exception) {
                callback.doFailure(exception);
            }

            @Override
            public void onSuccess(Object result) {
                // The sign-up response body is not read; success alone triggers login with the
                // same credentials.
                login(mobile, password, loginCallback);
            }
        };

        JSONObject params = new JSONObject();
        try {
            params.put("type", type.getValue());
            params.put("mobile", mobile);
            params.put("passwd", password);
            params.put("captcha", validateCode);

            // Only COMPANY accounts send company_name, taken from distributor, and user_name;
            // other types leave both out even if they are given.
            if (type == UserType.COMPANY) {
                params.put("company_name", distributor);
                params.put("user_name", userName);
            }

            // Only the first handler is set here; each later step calls login or info, which set
            // their own callbacks on this same session.
            this.session.setCallback(signUpCallback);
            this.session.post("user/signup", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }


    @Override
    public void login(final String mobile, final String password, final RequestCallback callback) {
        JSONObject params = new JSONObject();
        // Wraps the caller's callback: a login success yields a token, which is used to fetch
        // user/info before the caller is answered.
        RequestCallback loginCallback = new RequestCallback() {
            String token;
            RequestCallback infoCallback = new RequestCallback() {
                @Override
                public void onFailure(Exception exception) {
                    callback.doFailure(exception);
                }

                @Override
                public void onSuccess(Object result) {
                    JSONObject res = (JSONObject)result;
                    try {
                        res.put("mobile", mobile);
                        res.put("password", password);
                        res.put("token", token);

                        // Example: an info result {name} reaches the caller as {name, mobile,
                        // password, token}, with the values from this login.
                        callback.doSuccess(res);
                    } catch (Exception e) {
                        callback.doFailure(e);
                    }
                }
            };

            @Override
            public void onFailure(Exception exception) {
                callback.doFailure(exception);
            }

            @Override
            public void onSuccess(Object result) {
                JSONObject json = (JSONObject)result;
                try {
                    // A response without "token" throws here and fails the caller instead of
                    // calling info.
                    token = json.getString("token");
                    info(token, infoCallback);
                } catch (Exception e) {
                    callback.doFailure(e);
                }
            }
        };

        try {
            params.put("mobile", mobile);
            params.put("passwd", password);

            this.session.setCallback(loginCallback);
            this.session.post("user/login", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    @Override
    public void getValidateCode(String mobile, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("mobile", mobile);

            this.session.setCallback(callback);
            this.session.post("captcha/send", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    @Override
    public void payMargin(String token, PayType type, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            // Sends the PayType's id, not the constant itself, as pay_type.
            params.put("pay_type", type.getId());

            this.session.setCallback(callback);
            this.session.post("bond/pay", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    @Override
    public void statement(String token, int page, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            // page is a primitive int here, unlike the Integer page in message, so it can never be
            // null.
            params.put("page", page);

            this.session.setCallback(callback);
            this.session.get("capital/detail", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    @Override
    public void takeOutMoney(String token, Double money, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            // money goes through put(String, Object): a null removes the key, and NaN or infinity
            // makes put throw, which ends in doFailure.
            params.put("amount", money);

            this.session.setCallback(callback);
            this.session.post("capital/take_out", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    @Override
    public void info(String token, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);

            this.session.setCallback(callback);
            // Fetched with POST; this is the step that login and signUp call once a token is
            // obtained.
            this.session.post("user/info", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    @Override
    public void modifyInfo(String token, Map<String, Object> info, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            // Entries are copied after the token, so a map key "token" replaces it; an empty map
            // sends the token alone, and a null map throws into doFailure.
            for (Map.Entry<String, Object> entry : info.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }

            this.session.setCallback(callback);
            this.session.post("user/modify_info", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    @Override
    public void patchInfo(String token, Map<String, Object> info, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            // Same merge as modifyInfo, sent to user/patch_info.
            for (Map.Entry<String, Object> entry : info.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }

            this.session.setCallback(callback);
            this.session.post("user/patch_info", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    @Override
    public void resetPassword(String mobile, String password,
                              String validateCode, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("mobile", mobile);
            params.put("passwd", password);
            params.put("captcha", validateCode);

            this.session.setCallback(callback);
            // No token is sent; mobile, new password and validation code are the whole request.
            this.session.post("user/reset", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    @Override
    public String payDescription() {
        // Returns an address only; nothing is sent and no callback is involved.
        return "https://app.delivery.example/cos/article/special" +
                "?type=security_money";
    }

    @Override
    public String aboutMe() {
        return "https://app.delivery.example/cos/article/special?type=about";
    }

    @Override
    public String agreement() {
        return "https://app.delivery.example/cos/article/special?type=agreement";
    }

    // ================= geographic ===================
    @Override
    public void position(String token, String latitude, String longitude, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            // Coordinates are passed as strings, exactly as the caller formats them.
            params.put("latitude", latitude);
            params.put("longitude", longitude);

            this.session.setCallback(callback);
            this.session.post("geographic/position", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    @Override
    public void run(String token, WorkStatus status, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            // The WorkStatus id, not the constant itself, is sent.
            params.put("status",status.getId());

            this.session.setCallback(callback);
            this.session.post("run", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    @Override
    public void feedback(String contact, String content, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            // The contact goes out under the "mobile" key, and no token is sent.
            params.put("mobile", contact);
            params.put("content", content);

            this.session.setCallback(callback);
            this.session.post("feedback", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }

    @Override
    public void message(String token, Integer page, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            // A null page removes the key, so the request goes without one.
            params.put("page", page);

            this.session.setCallback(callback);
            this.session.get("message/list", params);
        } catch (Exception e) {
            callback.doFailure(e);
        }
    }
}
