/*
 * Holds the signed-in user's session state (token, profile, chosen bank account, company, user
 * type, pay status, credit to pay and hotline) and fills it from server JSON. load runs
 * processBaseInfo and then processOtherInfo on the same object, while update asks UserApiImpl for
 * fresh info with the held token and feeds the reply to processOtherInfo before handing it to the
 * caller's callback. Both parsers catch every exception and only log it, so a missing or bad key
 * stops parsing at that point: fields read earlier keep their new values and later ones keep their
 * old values. processOtherInfo writes into the existing User, Bank and Company instances rather
 * than replacing them.
 */
package com.solnelix.runningman.service.pojo;

import android.util.Log;

import com.solnelix.runningman.service.api.impl.UserApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserContext {
    //用户基本信息
    private User user = new User();
    //用户所选银行账户信息
    private Bank bank = new Bank();
    //用户企业信息
    private Company company = new Company();
    //平台支持的所有银行
    private List<String> banks = new ArrayList<>();
    //state状态
    private PayStatus status;
    //用户类型
    private UserType type;
    //token值
    private String token;
    //需支付的信用金
    private double needPayCredit;
    //客服热线
    private String hotLine;

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

    public List<String> getBanks() {
        return banks;
    }

    public void setBanks(List<String> banks) {
        this.banks = banks;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public String getHotLine() {
        return hotLine;
    }

    public void setHotLine(String hotLine) {
        this.hotLine = hotLine;
    }

    public double getNeedPayCredit() {
        return needPayCredit;
    }

    public void setNeedPayCredit(double needPayCredit) {
        this.needPayCredit = needPayCredit;
    }

    public PayStatus getStatus() {
        return status;
    }

    public void setStatus(PayStatus status) {
        this.status = status;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public UserType getType() {
        return type;
    }

    public void setType(UserType type) {
        this.type = type;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Needs token to be set first, through load, processBaseInfo or setToken, because the request
     * is sent with whatever token holds at call time; a null callback is allowed and simply gets
     * no notice.
     */
    public void update(RequestCallback callback) {
        UserApiImpl.getInstance().info(token, new RequestCallback() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null)
                    callback.doFailure(e);
            }

            @Override
            public void onSuccess(Object obj) {
                // Parsing runs before doSuccess, so the caller already sees the refreshed fields;
                // the cast expects the success object to be a JSONObject, and a parse failure is
                // only logged, so doSuccess is still called.
                processOtherInfo((JSONObject) obj);
                if (callback != null)
                    callback.doSuccess(obj);
            }
        });
    }

    public void processBaseInfo(JSONObject userInfo) {
        try {
            // When the key is missing the exception is logged and token keeps its previous value.
            token = userInfo.getString("token");
        } catch (Exception ex) {
            Log.i("rm", "解析账号信息异常");
        }
    }

    public void processOtherInfo(JSONObject otherObj) {
        try {
            JSONObject userObj = otherObj.getJSONObject("user");
            user.setMobile(userObj.getString("mobile"));
            user.setName(userObj.getString("name"));
            // Only codes 0, 1 and 2 are mapped; any other code leaves the previous gender in
            // place.
            switch (userObj.getInt("gender")) {
                case 0:
                    user.setGender(Gender.UNKNOWN);
                    break;
                case 1:
                    user.setGender(Gender.MALE);
                    break;
                case 2:
                    user.setGender(Gender.FEMALE);
                    break;
            }
            user.setAvatar(userObj.getString("avatar"));
            user.setIdCardNo(userObj.getString("idcard"));
            user.setIdCardFront(userObj.getString("idcard_p"));
            user.setIdCardBack(userObj.getString("idcard_o"));
            user.setScore(userObj.getInt("score"));
            // An empty string counts as 0, otherwise the text is parsed, e.g. "12.5" gives 12.5;
            // non-numeric text throws, and the catch below then skips amount and every field after
            // it.
            user.setCredit(userObj.getString("credit").isEmpty() ? 0 : Double.parseDouble(userObj.getString("credit")));
            user.setAmount(userObj.getString("amount").isEmpty() ? 0 : Double.parseDouble(userObj.getString("amount")));


            // The bank object is required: if it is absent the exception skips company, type,
            // status, credit and hotline.
            JSONObject bankObj = otherObj.getJSONObject("bank");
            bank.setBankType(bankObj.getString("bank_type"));
            bank.setBankName(bankObj.getString("bank_name"));
            bank.setBankId(bankObj.getString("bank_id"));

            // Company data is optional; when the key is absent the company fields keep whatever
            // they held before.
            if (otherObj.has("company")) {
                JSONObject companyObj = otherObj.getJSONObject("company");
                company.setName(companyObj.getString("company_name"));
                company.setBusinessLicense(companyObj.getString("business_license"));
                company.setBusinessLicenseId(companyObj.getString("business_license_id"));
            }

            // Only 1 and 2 are mapped; other values leave type unchanged, which is null if it was
            // never set.
            switch (otherObj.getInt("type")) {
                case 1:
                    type = UserType.USER;
                    break;
                case 2:
                    type = UserType.COMPANY;
                    break;
            }

            // Codes 0 to 4 are mapped; any other code leaves status as it was.
            switch (otherObj.getInt("status")) {
                case 0:
                    status = PayStatus.NO_AUDIT;
                    break;
                case 1:
                    status = PayStatus.AUDITING;
                    break;
                case 2:
                    status = PayStatus.PASSED_NO_PAY;
                    break;
                case 3:
                    status = PayStatus.AUDIT_NO_PASS;
                    break;
                case 4:
                    status = PayStatus.USER_DISABLE;
                    break;
            }
            // Uses the same empty-means-zero rule as credit and amount.
            needPayCredit = otherObj.getString("need_pay_credit").isEmpty() ? 0 : Double.parseDouble(otherObj.getString("need_pay_credit"));
            hotLine = otherObj.getString("hotline");
        } catch (Exception ex) {
            Log.i("rm", "解析用户其他信息异常");
        }
    }

    /**
     * Both steps read the same object, so the payload must carry token next to user, bank, type,
     * status and the other keys at its top level; a failure in one step does not stop the other.
     */
    public void load(JSONObject userInfo) {
        processBaseInfo(userInfo);
        processOtherInfo(userInfo);
    }
}
