/*
 * Records a deposited check's account, number, amount and status, where the status index selects a
 * label from the status array.
 */
package com.sample.server;

class CheckStatus {
    static String[] status = { "New Deposit","Cleared","Bounced"};
    static final int NEW_DEPOSIT = 0;
    static final int CLEARED = 1;
    static final int BOUNCED = 2;
    long _accountNo;
    int _checkNo;
    double _amount;
    int _statusIndex;

    public CheckStatus(long accountNo, int checkNo, double amount, int statusIndex) {
        _accountNo=accountNo;
        _checkNo=checkNo;
        _amount=amount;
        _statusIndex = statusIndex;
    } 
}
