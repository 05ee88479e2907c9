package com.solnelix.runningman.service.pojo;

public enum StatementType
{
    //跑单收入
    RUNNING,
    //提现
    WITHDRAW,
    //奖励
    AWARD
}
