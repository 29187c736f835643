/*
 * Holds the backend endpoint addresses as static strings. Each is built at class load by appending
 * a path to one base chosen once, so every request in the app targets the same server.
 */
package org.zennoza.app.Constants;

public class API{

    public static String test = "http://192.168.4.24:8585/";
    public static String annap1 = "https://service-one.example/";
    public static String annap2 = "http://192.168.14.7:8585/";
    public static String annap3 = "https://service-two.example/";

    /**
     * Selects the server: the system property "api.url" when set (runs and tests point it at the
     * backend stand-in), else annap3. Each base ends in "/", so API becomes base + "api/" and
     * login_api becomes base + "api/login".
     */
    public static String URL = System.getProperty("api.url", annap3);
    /**
     * These fields are computed once at class initialisation and are not final. Assigning a new
     * URL later therefore leaves API and every endpoint below on the old base.
     */
    public static String API = URL + "api/";

    public static String login_api = API + "login";
    public static String register_api = API + "register";

    public static String change_password = API + "changePassword";
    public static String update_profile = API+ "update_profile";
    public static String check_verification_status = API+ "check_collector_verification";

    public static String get_companies = API + "get_companies";
    public static String get_teams = API + "get_teams";
    public static String get_company_team_branches = API + "get_company_team_branches";

    public static String get_notification = API + "notifications";

    public static String check_new_notification = API+ "collector/checkNewNotifications";
    public static String check_notification = API + "check_notifications";
    public static String mark_all_as_read = API + "mark_all_as_read";

    public static String check_announcement = API + "check_announcement";
    /**
     * The endpoint AlertService polls each minute with the stored bearer token.
     */
    public static String alert_collector = API + "check_alert";

    public static String locate_api = API + "locate/collector";
    public static String timeout_api = API + "locate/collectortimeout";
    public static String locate_borrower_api = API+ "locate/borrower";

    public static String get_task_details = API + "collector/getTask";
    public static String update_task_status = API + "collector/updateStatus";
    public static String task_status_done = API + "collector/doneTask";

    public static String logout_user = API + "logout";

    //START COLLECTOR PROFILE API
    public static String get_collector_profile = API +"collector/getCollectorProfile";
    public static String get_account_history = API+"collector/account_history";
    public static String specific_account_history = API+"collector/specific/account_history";
    //END COLLECTOR PROFILE API

    public static String post_under_surveillance = API+"locate/under_surveilance/collector";
    /**
     * Built on URL rather than API, so this path sits directly under the base without the "api/"
     * segment.
     */
    public static String download_apk = URL + "download-apk";
    public static String refresh_account_list = API + "refresh_account_list";

    public static String assist_task_check = API+"fetchTaskId";
    /**
     * Ends with a slash, so any value appended to it becomes the next path segment.
     */
    public static String done_task_check = API+"checkTaskId/";

    //ADD ADDRESS
    public static String add_new_address = API +"add_new_address";
    public static String update_current_address = API+"update_current_address";

    //DTR
    public static String dtr_history = API+"collector/dtr_history";




}
