/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory (the SDK itself cannot be
 * had). This is billing, so it answers unpaid: there is no WeChat to pay in. sendReq answers a
 * PayReq the way WeChat does, by starting this app's wxapi.WXPayEntryActivity (single top) with
 * the answer in its intent; handleIntent hands that answer to onResp. The answer is always
 * "cancelled".
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
    private static final String EXTRA_COMMAND = "_wxapi_command_type";
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (req.getType() != PayReq.COMMAND_PAY) {
                    return false;
                }
                Intent answer = new Intent();
                answer.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
                answer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                answer.putExtra(EXTRA_COMMAND, PayReq.COMMAND_PAY);
                answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || intent.getIntExtra(EXTRA_COMMAND, 0) != PayReq.COMMAND_PAY) {
                    return false;
                }
                PayResp resp = new PayResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
