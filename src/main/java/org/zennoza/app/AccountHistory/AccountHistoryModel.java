package org.zennoza.app.AccountHistory;

/**
 * One row of the accounts history list. createdAt is the formatted day label of the row.
 */
public class AccountHistoryModel {

    private final String accountId;
    private final String borrowerName;
    private final String status;
    private final String createdAt;

    public AccountHistoryModel(String accountId, String borrowerName, String status, String createdAt) {
        this.accountId = accountId;
        this.borrowerName = borrowerName;
        this.status = status;
        this.createdAt = createdAt;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getBorrowerName() {
        return borrowerName;
    }

    public String getStatus() {
        return status;
    }
}
