package org.zennoza.app.AccountHistory;

/**
 * One time record. The values are kept as the server sent them, so a JSON null arrives as "null".
 */
public class DtrHistoryModel {

    private final String date;
    private final String time_in;
    private final String time_out;
    private final String it_remarks;
    private final String accounts_visited;

    public DtrHistoryModel(String date, String time_in, String time_out, String it_remarks, String accounts_visited) {
        this.date = date;
        this.time_in = time_in;
        this.time_out = time_out;
        this.it_remarks = it_remarks;
        this.accounts_visited = accounts_visited;
    }

    public String getDate() {
        return date;
    }

    public String getTime_in() {
        return time_in;
    }

    public String getTime_out() {
        return time_out;
    }

    public String getIt_remarks() {
        return it_remarks;
    }

    public String getAccounts_visited() {
        return accounts_visited;
    }
}
