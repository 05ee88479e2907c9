/*
 * Declares account operations: sign-up, login, validation codes, margin payment, statements,
 * withdrawal, profile reads and edits, password reset, position, work status, feedback and
 * messages. Most return nothing and answer through a RequestCallback; getToken and the three
 * page-address methods return strings directly.
 */
package com.solnelix.runningman.service.api;

import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.pojo.PayType;
import com.solnelix.runningman.service.pojo.UserType;
import com.solnelix.runningman.service.pojo.WorkStatus;

import java.util.Map;

import org.json.JSONObject;

public interface UserApi {
    /**
     * Pulls the token out of a user-info object locally, with no request sent.
     */
    String getToken(JSONObject userInfo);

    void signUp(String mobile, String password, String validateCode, UserType type,
                String distributor, String userName, RequestCallback callback);

    void login(String mobile, String password, RequestCallback callback);

    void getValidateCode(String mobile, RequestCallback callback);

    void payMargin(String token, PayType type, RequestCallback callback);

    void statement(String token, int page, RequestCallback callback);

    void takeOutMoney(String token, Double money, RequestCallback callback);

    void info(String token, RequestCallback callback);

    /**
     * modifyInfo and patchInfo both merge a free-form field map into the request and differ only
     * in the endpoint they post to.
     */
    void modifyInfo(String token, Map<String, Object> info, RequestCallback callback);

    void patchInfo(String token, Map<String, Object> info, RequestCallback callback);

    void resetPassword(String mobile, String password, String validateCode,
                       RequestCallback callback);

    String payDescription();

    String aboutMe();

    String agreement();

    void position(String token, String latitude, String longitude, RequestCallback callback);

    void run(String token, WorkStatus status, RequestCallback callback);

    void feedback(String contact, String content, RequestCallback callback);

    void message(String token, Integer page, RequestCallback callback);
}
