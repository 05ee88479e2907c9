/*
 * Reuses the about screen's layout and back handling, and changes only the web page address it
 * loads.
 */
package com.solnelix.runningman.ui;

import com.solnelix.runningman.service.api.impl.UserApiImpl;

/**
 * 用户协议，显示服务器上的网页
 */
public class AgreementActivity extends AboutActivity {

    @Override
    protected String getPageUrl() {
        return UserApiImpl.getInstance().agreement();
    }
}
